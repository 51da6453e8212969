package com.sg.telvetra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts MainService with AUTO after the device boots. The service stops itself again when it was
 * not running before the reboot.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every boot sends this start; MainService reads AUTO and stops itself unless it was
        // running before.
        Intent service = new Intent(context, MainService.class);
        service.putExtra("AUTO", true);
        context.startService(service);
    }
}
