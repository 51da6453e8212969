package com.sg.telvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void click(android.view.View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TableRow row(MainActivity activity, int i) {
        return (TableRow) ((TableLayout) activity.findViewById(R.id.grid)).getChildAt(i);
    }

    private static String cell(MainActivity activity, int i, int column) {
        return ((Button) row(activity, i).getChildAt(column)).getText().toString();
    }

    private static int rows(MainActivity activity) {
        return ((TableLayout) activity.findViewById(R.id.grid)).getChildCount();
    }

    /** The latest shown AlertDialog whose message contains the text. */
    private static AlertDialog infoDialog(String text) {
        AlertDialog found = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) {
                found = (AlertDialog) d;
            }
        }
        return found;
    }

    @Test
    public void firstLaunchInstallsDefaultsAndALaterLaunchReadsThemBack() {
        MainActivity first = launch();
        assertEquals(6, ((TableRow) ((TableLayout) first.findViewById(R.id.grid1)).getChildAt(0)).getChildCount());
        assertEquals(11, rows(first));
        assertEquals("30 minute reminder", cell(first, 10, 0));
        assertEquals("08:15", cell(first, 10, 1));
        assertEquals("Su", cell(first, 10, 4));
        assertTrue(new File(first.getFilesDir(), MainActivity.FILENAME).exists());

        ((Spinner) row(first, 2).getChildAt(5)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        MainActivity second = launch();
        assertEquals(11, rows(second));
        assertEquals("Antarman Me Jyoti", cell(second, 2, 0));
        assertEquals(1, ((Spinner) row(second, 2).getChildAt(5)).getSelectedItemPosition());
        assertEquals(-1, second.data[2][5]);
    }

    @Test
    public void launchAsksForThePhoneStateThenTheOverlayPermission() {
        MainActivity activity = launch();
        AlertDialog ask = infoDialog("Phone state");
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(29, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        AlertDialog overlay = infoDialog("OVERLAY permission");
        click(overlay.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
