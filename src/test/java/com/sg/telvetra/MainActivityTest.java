/*
 * Exercises MainActivity under Robolectric, starting each test from a freshly launched activity.
 * Tests drive it by clicking views, picking spinner items and answering dialogs, then check the
 * record grid, the activity's data and message arrays, the saved records file and the broadcasts
 * it sent. Every click and selection is followed by idling the main looper, so posted work and new
 * dialogs exist before the assertions run. Relaunching within a test checks that changes survive
 * through the file the activity writes. Broadcasts are matched by their ACTION extra, which names
 * the change: NEW, EDIT, DELETE, SUSPEND, PAUSE or SETTINGS_CHANGED.
 */
package com.sg.telvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // Gives every media source a 10000 ms duration and no preparation delay, so the activity's
        // player can be prepared and started without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        activity = launch();
    }

    private static MainActivity launch() {
        // Idling after launch lets dialogs posted during startup, such as the phone state prompt,
        // appear before a test looks for them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs every task already queued on the main looper without advancing its clock, so
        // delayed tasks stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        // Asserting isEnabled first makes a click on a disabled view fail the test instead of
        // silently doing nothing.
        assertTrue(view.isEnabled());
        view.performClick();
        idle();
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle();
    }

    /** The first view under root that shows the text (a button bound with android:onClick has no id). */
    private static View withText(View root, String text) {
        // The search is depth-first with the parent checked before its children, so the first
        // exact string match in layout order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View mainButton(String text) {
        return withText(activity.getWindow().getDecorView(), text);
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogMessage(Dialog dialog) {
        // Reads the message view of the app's own dialog layout, which the info, error and confirm
        // dialogs checked here share.
        return ((TextView) dialog.findViewById(R.id.message2)).getText().toString();
    }

    /** The latest shown AlertDialog whose message contains the text. */
    private static AlertDialog infoDialog(String text) {
        AlertDialog found = null;
        // All dialogs shown so far are scanned and found is overwritten on each match, so the
        // latest match is returned; String.valueOf keeps a null message from throwing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) {
                found = (AlertDialog) d;
            }
        }
        return found;
    }

    private TableLayout grid() {
        return activity.findViewById(R.id.grid);
    }

    private TableRow row(int i) {
        return (TableRow) grid().getChildAt(i);
    }

    private String cell(int i, int column) {
        return ((Button) row(i).getChildAt(column)).getText().toString();
    }

    private Spinner state(int i) {
        // Column 5 of each record row holds the state spinner; columns 0 to 4 are buttons showing
        // name, first time, last time, interval and days.
        return (Spinner) row(i).getChildAt(5);
    }

    private int savedRecords() throws IOException {
        // The records file starts with an int count of records, so reading only the first int
        // gives the number saved.
        try (DataInputStream in = new DataInputStream(new FileInputStream(activity.getFileStreamPath(MainActivity.FILENAME)))) {
            return in.readInt();
        }
    }

    private static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Filters on the "ACTION" extra, not on Intent.getAction, because that extra names the
        // kind of change.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getStringExtra("ACTION"))) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Opens the record details dialog by tapping the record's name cell. */
    private Dialog details(int i) {
        click(row(i).getChildAt(0));
        return latestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void pickTime(Dialog owner, int button, int hour, int minute) {
        // Opens the TimePickerDialog from the owner dialog's button, sets the time in 24-hour form
        // and confirms it with the positive button, as a user would.
        click(owner.findViewById(button));
        TimePickerDialog picker = (TimePickerDialog) latestDialog();
        picker.updateTime(hour, minute);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void firstLaunchInstallsDefaultsAndALaterLaunchReadsThemBack() throws IOException {
        // The header table has six cells, one per grid column; a first launch installs 11 default
        // records and writes all of them to the file.
        assertEquals(6, ((TableRow) ((TableLayout) activity.findViewById(R.id.grid1)).getChildAt(0)).getChildCount());
        assertEquals(11, grid().getChildCount());
        assertEquals("30 minute reminder", cell(10, 0));
        assertEquals("08:15", cell(10, 1));
        assertEquals("Su", cell(10, 4));
        assertEquals(11, savedRecords());
        ((View) grid().getParent().getParent().getParent()).scrollTo(state(2).getLeft(), 0);
        assertTrue(state(2).getGlobalVisibleRect(new Rect()));

        // Selecting position 1 stores -1 in column 5 of the record, and the relaunch below reads
        // that value back from the file.
        select(state(2), 1);

        activity = launch();
        assertEquals(11, grid().getChildCount());
        assertEquals("Antarman Me Jyoti", cell(2, 0));
        assertEquals(1, state(2).getSelectedItemPosition());
        assertEquals(-1, activity.data[2][5]);
    }

    @Test
    public void launchAsksForThePhoneStateThenTheOverlayPermission() {
        // The phone state prompt comes first at launch, and confirming it requests
        // READ_PHONE_STATE.
        AlertDialog ask = infoDialog("Phone state");
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Result 0 is PackageManager.PERMISSION_GRANTED, so this simulates a grant. The activity
        // then asks for the overlay permission, and that dialog's positive button opens the
        // overlay settings screen.
        activity.onRequestPermissionsResult(29, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        click(infoDialog("OVERLAY permission").getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void addRecordSaveKeepsItAndCloseRemovesIt() throws IOException {
        // Add Record appends an unsaved row at once, giving 12 rows, and opens its details dialog
        // filled with default values.
        click(mainButton("Add Record"));
        assertEquals(12, grid().getChildCount());
        click(latestDialog().findViewById(R.id.save));
        assertEquals("Amritvela Suddh Pawan", cell(11, 0));
        assertEquals("08:00", cell(11, 1));
        assertEquals("20:00", cell(11, 2));
        assertEquals("5", cell(11, 3));
        // The new record's index is 11, the zero-based position after the 11 defaults.
        assertEquals(11, broadcasts("NEW").get(0).getIntExtra("INDEX", -1));
        assertEquals(12, savedRecords());

        click(mainButton("Add Record"));
        assertEquals(13, grid().getChildCount());
        // Closing the dialog of a new, unsaved record removes its row again, so both the grid and
        // entry_count fall back to 12.
        click(latestDialog().findViewById(R.id.close));
        assertEquals(12, grid().getChildCount());
        assertEquals(12, activity.entry_count);
    }

    @Test
    public void editingARecordSavesEveryFieldOfTheDialog() throws IOException {
        Dialog details = details(3);
        assertEquals("Shanti Ki Shakti Se", ((Spinner) details.findViewById(R.id.browse)).getSelectedItem());
        // The dialog shows times in 12-hour form with AM/PM, while the grid shows them in 24-hour
        // form.
        assertEquals("65", text(details, R.id.playduration));
        assertEquals("8:00 AM", text(details, R.id.start_time));
        assertEquals("11:00 AM", text(details, R.id.end_time_t));
        assertEquals("60", text(details, R.id.frequency));
        assertEquals("ALL", text(details, R.id.days));

        select((Spinner) details.findViewById(R.id.browse), 1);
        // inc2 raises the play duration by one, from 65 to 66, and the EDIT broadcast carries the
        // new value at DATA index 7.
        click(details.findViewById(R.id.inc2));
        pickTime(details, R.id.start_time, 9, 15);
        pickTime(details, R.id.end_time_t, 13, 45);
        // The interval is picked as hours and minutes, so 1:30 appears in the grid as 90 minutes.
        pickTime(details, R.id.frequency, 1, 30);
        // Sunday starts checked because the record is active on all days; the grid afterwards
        // shows the choice made in the days dialog applied.
        click(details.findViewById(R.id.days));
        Dialog days = latestDialog();
        assertTrue(((CheckBox) days.findViewById(R.id.Sun)).isChecked());
        click(days.findViewById(R.id.Sun));
        click(((AlertDialog) days).getButton(DialogInterface.BUTTON_NEGATIVE));
        // State position 1 sets the record's column 5 to -1.
        select((Spinner) details.findViewById(R.id.item_state_spinner), 1);
        click(details.findViewById(R.id.save));

        assertFalse(details.isShowing());
        assertEquals("Satya Hi Shiv Hei....", cell(3, 0));
        assertEquals("09:15", cell(3, 1));
        assertEquals("13:45", cell(3, 2));
        assertEquals("90", cell(3, 3));
        assertEquals("M,Tu,W,Th,F,Sa", cell(3, 4));
        assertEquals(1, state(3).getSelectedItemPosition());
        Intent edit = broadcasts("EDIT").get(0);
        assertEquals(3, edit.getIntExtra("INDEX", -1));
        assertEquals(66, edit.getIntArrayExtra("DATA")[7]);
        // MESSAGE holds the record's name at index 0 and its song source at index 1; for the
        // built-in song at spinner position 1 the source is "1".
        assertEquals("1", edit.getStringArrayExtra("MESSAGE")[1]);

        activity = launch();
        assertEquals("Satya Hi Shiv Hei..", cell(3, 0));
        assertEquals("M,Tu,W,Th,F,Sa", cell(3, 4));
        // 126 is the all-days mask 127 without the Sunday bit 1, which matches "M,Tu,W,Th,F,Sa".
        assertEquals(126, activity.data[3][6]);
        assertEquals(-1, activity.data[3][5]);
    }

    @Test
    public void aChosenSongIsStoredOnTheRecordShownAndKeptBySave() {
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "Chooser";
        // Registers an activity for ACTION_CHOOSER so that the package manager can resolve the
        // chooser intent the activity starts.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);

        Dialog details = details(1);
        Spinner songs = details.findViewById(R.id.browse);
        // The last spinner entry, "Choose new songs", starts the chooser instead of selecting a
        // song.
        select(songs, songs.getCount() - 1);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, request.getAction());

        Uri song = Uri.parse("file:///sdcard/Music/evening.mp3");
        // Delivers the picked file as a RESULT_OK result. The spinner then shows the file's name,
        // and the chooser entry stays last.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(song));
        idle();
        assertEquals("evening.mp3", songs.getSelectedItem());
        assertEquals("Choose new songs", songs.getItemAtPosition(songs.getCount() - 1));
        click(details.findViewById(R.id.save));

        assertEquals("evening.mp3", cell(1, 0));
        // message[i][1] keeps the full URI, while message[i][0] keeps the file name shown in the
        // grid.
        assertEquals(song.toString(), activity.message[1][1]);
        activity = launch();
        assertEquals("evening.mp3", activity.message[1][0]);
        assertEquals(song.toString(), activity.message[1][1]);
    }

    @Test
    public void saveRefusesALastTimeBeforeTheFirstAndAnIntervalOutOfRange() {
        Dialog details = details(3);
        // An end time of 07:00 is before the record's 08:00 start, so save shows an error and
        // leaves the dialog open.
        pickTime(details, R.id.end_time_t, 7, 0);
        click(details.findViewById(R.id.save));
        assertEquals("Last time should be greater or equal than first time", dialogMessage(latestDialog()));
        assertTrue(details.isShowing());

        pickTime(details, R.id.end_time_t, 22, 0);
        // With a start of 08:00, 960 minutes remain in the day (1440 - 480). An interval of 17:00
        // is 1020 minutes, over that limit, so save is refused.
        pickTime(details, R.id.frequency, 17, 0);
        click(details.findViewById(R.id.save));
        assertEquals("Interval should be between 1 and time left in a day after play first time", dialogMessage(latestDialog()));
        // Neither refused save changed the record: the last hour stays 11, the interval stays 60,
        // and no EDIT broadcast was sent.
        assertEquals("11:00", cell(3, 2));
        assertEquals(11, activity.data[3][2]);
        assertEquals(60, activity.data[3][4]);
        assertTrue(broadcasts("EDIT").isEmpty());
    }

    @Test
    public void aNoonTimeKeepsItsHourThroughThePicker() {
        // Record 5 starts at noon; confirming the picker without a change must give back the same
        // "12:00 PM" text.
        Dialog details = details(5);
        assertEquals("12:00 PM", text(details, R.id.start_time));
        click(details.findViewById(R.id.start_time));
        click(((TimePickerDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("12:00 PM", text(details, R.id.start_time));
    }

    @Test
    public void testPlaysTheSongAndStopTestStopsIt() {
        Dialog details = details(0);
        // Stop test stays disabled until Test starts playback through the activity's mp player.
        assertFalse(details.findViewById(R.id.stop_test).isEnabled());
        click(details.findViewById(R.id.test));
        assertTrue(activity.mp.isPlaying());
        click(details.findViewById(R.id.stop_test));
        assertFalse(activity.mp.isPlaying());

        // recordhelp opens an info dialog whose text starts with "Record help:".
        click(details.findViewById(R.id.recordhelp));
        assertTrue(dialogMessage(latestDialog()).startsWith("Record help:"));
    }

    @Test
    public void deleteRemovesTheRecordAndTheNextRowsStillEditTheirOwnRecord() throws IOException {
        // Deleting record 4 removes its row, sends one DELETE broadcast for index 4 and rewrites
        // the file with 10 records.
        click(details(4).findViewById(R.id.delete));
        assertEquals(10, grid().getChildCount());
        assertEquals(4, broadcasts("DELETE").get(0).getIntExtra("INDEX", -1));
        assertEquals(10, savedRecords());

        // The rows after the deleted one moved up, so row 4 now opens the dialog of the former
        // record 5, with its own song.
        Dialog details = details(4);
        assertEquals("Shiv Pita Ko Yaad Karo", ((Spinner) details.findViewById(R.id.browse)).getSelectedItem());
        click(details.findViewById(R.id.close));
        assertEquals(10, grid().getChildCount());
    }

    @Test
    public void headerCellsShowTheirColumnHelp() {
        TableRow header = (TableRow) ((TableLayout) activity.findViewById(R.id.grid1)).getChildAt(0);
        click(header.getChildAt(4));
        assertEquals("Scheduled active days of a week", ShadowToast.getTextOfLatestToast());
        // Tapping a header cell shows its help as a toast; the days header cell carries id 1024.
        assertEquals(1024, header.getChildAt(4).getId());
    }

    @Test
    public void rowStateSpinnerSuspendsTheRecordOrDeletesIt() throws IOException {
        // State position 2 suspends the record. Column 5 takes today's day of the year, and a
        // SUSPEND broadcast carries the same value as STATE.
        select(state(6), 2);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        assertEquals(today, activity.data[6][5]);
        Intent suspend = broadcasts("SUSPEND").get(broadcasts("SUSPEND").size() - 1);
        assertEquals(6, suspend.getIntExtra("INDEX", -1));
        assertEquals(today, suspend.getIntExtra("STATE", 0));

        // Position 4 deletes the record, so row 6 now shows the former record 7 and the file holds
        // 10 records.
        select(state(6), 4);
        assertEquals(10, grid().getChildCount());
        assertEquals("Yogi Bano Gyani Bano", cell(6, 0));
        assertEquals(10, savedRecords());
    }

    @Test
    public void clearAllAsksFirstAndYesDeletesEveryRecord() throws IOException {
        click(mainButton("Clear All"));
        // close2 is the cancel choice of the confirm dialog and leaves all 11 records in place.
        click(latestDialog().findViewById(R.id.close2));
        assertEquals(11, grid().getChildCount());

        click(mainButton("Clear All"));
        Dialog confirm = latestDialog();
        assertEquals("Are you sure?", dialogMessage(confirm));
        // close1 confirms, so every record is deleted, the file count becomes 0 and one DELETE
        // broadcast is sent per record, 11 in all.
        click(confirm.findViewById(R.id.close1));
        assertEquals(0, grid().getChildCount());
        assertEquals(0, savedRecords());
        assertEquals(11, broadcasts("DELETE").size());
    }

    @Test
    public void enableStartsTheServiceOnlyWhenThereAreRecords() {
        ToggleButton enable = activity.findViewById(R.id.start);
        Context app = RuntimeEnvironment.getApplication();
        // Enabling starts MainService, stores RUNNING_STATE true in the TELVETRA preferences and
        // enables the pause toggle.
        click(enable);
        assertEquals(MainService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(app.getSharedPreferences("TELVETRA", 0).getBoolean("RUNNING_STATE", false));
        assertTrue(activity.findViewById(R.id.pause).isEnabled());

        // A second click stops the service, stores false and disables pause again.
        click(enable);
        assertEquals(MainService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertFalse(app.getSharedPreferences("TELVETRA", 0).getBoolean("RUNNING_STATE", true));
        assertFalse(activity.findViewById(R.id.pause).isEnabled());

        click(mainButton("Clear All"));
        click(latestDialog().findViewById(R.id.close1));
        // With no records, enabling shows an error, unchecks the toggle and starts no service.
        click(enable);
        assertEquals("Create atleast one record before starting the service", dialogMessage(latestDialog()));
        assertFalse(enable.isChecked());
        assertTrue(shadowOf(activity).getNextStartedService() == null);
    }

    @Test
    public void pauseAddsAnHourPerPressAndClearsWhenThePauseEnds() {
        // Pause is enabled only after the service has been enabled, so the test enables it first.
        click(activity.findViewById(R.id.start));
        ToggleButton pause = activity.findViewById(R.id.pause);
        click(pause);
        // Each press sends a PAUSE broadcast with DURATION 60 and moves the pause end one hour
        // later. Two presses therefore give now plus 2 × 3600000 ms, checked within one minute.
        click(pause);
        assertTrue(pause.isChecked());
        assertEquals(2, broadcasts("PAUSE").size());
        assertEquals(60, broadcasts("PAUSE").get(0).getIntExtra("DURATION", 0));
        long pausedUpto = RuntimeEnvironment.getApplication().getSharedPreferences("TELVETRA", 0).getLong("PAUSE", 0);
        assertTrue(Math.abs(pausedUpto - System.currentTimeMillis() - 2 * 3600_000L) < 60_000);

        // After 90 minutes the pause still holds; after 30 more, at the two-hour mark, the toggle
        // unchecks itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(90));
        assertTrue(pause.isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertFalse(pause.isChecked());
    }

    @Test
    public void settingsStoreTheImageChoicesAndRestoreTheDefaults() throws IOException {
        click(activity.findViewById(R.id.start));
        // Creates and starts the service from the intent that enabling sent, so the MainService
        // statics such as entry_count get set.
        Robolectric.buildService(MainService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        click(mainButton("Settings"));
        Dialog settings = latestDialog();
        // Clicking show_image2 stores SHOW_NEVER true at once.
        click(settings.findViewById(R.id.show_image2));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("TELVETRA", 0).getBoolean("SHOW_NEVER", false));

        // These changes touch record 0 in memory only. Restore puts its start back to 03:30 and
        // its days to ALL (mask 127), and sends one SETTINGS_CHANGED broadcast.
        activity.data[0][0] = 4;
        activity.data[0][6] = 1;
        click(settings.findViewById(R.id.restore));
        assertEquals("03:30", cell(0, 1));
        assertEquals("ALL", cell(0, 4));
        assertEquals(127, activity.data[0][6]);
        assertEquals(1, broadcasts("SETTINGS_CHANGED").size());

        // Factory reset reinstalls the 11 default records in the grid and the file and sends a
        // second SETTINGS_CHANGED broadcast.
        click(withText(settings.getWindow().getDecorView(), "Factory reset"));
        assertEquals(11, grid().getChildCount());
        assertEquals(11, savedRecords());
        assertEquals(2, broadcasts("SETTINGS_CHANGED").size());

        // The delete reaches the running service, whose entry_count drops to 10. Restoring the
        // default records brings both the grid and the service back to 11, and a relaunch reads 11
        // from the file.
        click(details(0).findViewById(R.id.delete));
        assertEquals(10, MainService.entry_count);
        click(withText(settings.getWindow().getDecorView(), "Restore default records"));
        assertEquals(11, grid().getChildCount());
        assertEquals(11, MainService.entry_count);
        activity = launch();
        assertEquals(11, grid().getChildCount());
    }

    @Test
    public void helpShowsEachTextAndShareSendsTheAppText() {
        click(mainButton("Help"));
        View help = latestDialog().getWindow().getDecorView();
        // Each pair is a help button's label and the start of the text its dialog shows.
        String[][] topics = {{"Introduction", "Introduction:"}, {"Usage", "Field and options definitions:"},
                {"Troubleshooting", "Some features are not working"}, {"Other apps", "SECURITY apps"},
                {"Contacts", "Contact Details:"}};
        for (String[] topic : topics) {
            click(withText(help, topic[0]));
            assertTrue(topic[0], dialogMessage(latestDialog()).startsWith(topic[1]));
        }
        click(withText(help, "Share"));
        // Share starts an ACTION_SEND activity carrying the app's text in EXTRA_TEXT.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
