/*
 * Stand-in for the support library's ContextCompat, which no registry serves in a version that
 * has this call. Only the member that MainActivity calls; it hands on to the framework.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /**
     * Unlike the support library, this has no fallback below API 23.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
