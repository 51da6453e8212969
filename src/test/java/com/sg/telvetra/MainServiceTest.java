/*
 * Exercises MainService together with MainActivity under Robolectric. Tests enable the service
 * from the main screen and create it from the started intent with a ServiceController. They then
 * drive it by replaying its scheduled alarm with a chosen TIME extra, advancing the main looper
 * clock, and sending notification actions, broadcasts and call states. Assertions read the
 * service's static fields, its queue, the posted notification, the next scheduled alarm and the
 * dialogs it shows. The same controller is reused for later start commands, each with a new start
 * id, so they all reach one service instance.
 */
package com.sg.telvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ServiceController<MainService> controller;
    private int startId = 1;

    @Before
    public void setUp() {
        // Each source lasts 100000 ms, longer than the 65 s play durations used here, so playback
        // stopping at 65 s comes from the service and not from the end of the media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100_000, 0));
        // The service keeps its state in statics, as one process would; each test is a fresh process.
        MainService.am = null;
        MainService.sender = null;
        MainService.mp = null;
        MainService.pausedUpto = 0;
        MainService.PAUSE_DURATION = 0;
        MainService.PLAYING_INDEX = -1;
        // Launching the activity first installs the default records before the service is started.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(android.view.View view) {
        view.performClick();
        idle();
    }

    /** Enable on the main screen, then the service as Android creates it from that intent. */
    private MainService enable() {
        click(activity.findViewById(R.id.start));
        // Builds the service from the very intent the activity started, so it receives the same
        // extras.
        controller = Robolectric.buildService(MainService.class, shadowOf(activity).getNextStartedService());
        // Runs create, then startCommand with flags 0 and a fresh start id, as Android would
        // deliver the start.
        controller.create().startCommand(0, startId++);
        idle();
        return controller.get();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // peekNextScheduledAlarm returns the earliest alarm still set, without removing it.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /** The intent of the alarm that registerExactAlarm set, as it fires for the given minute of the day. */
    private void fireAlarmAt(int minutes) {
        // Copies the saved alarm intent and overrides TIME, so the service handles it as if the
        // alarm fired at that minute, without waiting for real time.
        Intent fired = new Intent(shadowOf(alarm().operation).getSavedIntent()).putExtra("TIME", minutes);
        controller.withIntent(fired).startCommand(0, startId++);
        idle();
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its notification under id 250555.
        return shadowOf(manager).getNotification(250555);
    }

    private static void sendAction(int i) throws PendingIntent.CanceledException {
        // Sending the action's PendingIntent has the same effect as tapping that button.
        notification().actions[i].actionIntent.send();
        idle();
    }

    private static boolean playing() {
        return MainService.mp != null && MainService.mp.isPlaying();
    }

    private void save() {
        activity.save(null);
    }

    /** The minute of the day at the given time, as the alarm's TIME extra counts it. */
    private static int minuteOfDay(long millis) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(millis);
        // For example, 08:15 gives 8 × 60 + 15 = 495.
        return at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
    }

    /** The bit of today in the record's active-days mask: Mon 64 ... Sat 2, Sun 1. */
    private static int todayBit() {
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Sunday gives (8 - 1) % 7 = 0, or bit 1;
        // Monday gives 6, or bit 64; Saturday gives 1, or bit 2.
        return 1 << ((8 - Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) % 7);
    }

    @Test
    public void startPostsTheNotificationListensAndSetsTheFirstAlarm() {
        long now = System.currentTimeMillis();
        MainService service = enable();
        Notification started = notification();
        assertEquals("BK's Traffic Control", started.extras.getString(Notification.EXTRA_TITLE));
        // Before anything plays, the notification has no action buttons.
        assertNull(started.actions);
        assertEquals(11, MainService.entry_count);
        assertEquals("Shanti Ki Shakti Se", MainService.message[3][0]);
        // The service registers receivers for the config change, both traffic control actions and
        // screen off, plus a phone state listener.
        for (String action : new String[]{"TC_CONFIG_CHANGED", "TRAFFIC_CONTROL_1", "TRAFFIC_CONTROL_2", Intent.ACTION_SCREEN_OFF}) {
            assertTrue(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
        }
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        assertTrue(shadowOf(tm).getListener() instanceof MainService.PhoneStateChangeListener);

        ShadowAlarmManager.ScheduledAlarm first = alarm();
        assertEquals(AlarmManager.RTC_WAKEUP, first.type);
        // The first alarm is an RTC_WAKEUP alarm set about 15 s after enabling, within a 5 s
        // tolerance.
        assertTrue(Math.abs(first.triggerAtTime - now - 15_000) < 5_000);
        Intent fired = shadowOf(first.operation).getSavedIntent();
        assertEquals("ALARM_EVENT_JANEDOE", fired.getAction());
        // The TIME extra equals the trigger time's minute of the day.
        assertEquals(minuteOfDay(first.triggerAtTime), fired.getIntExtra("TIME", -1));

        click(activity.findViewById(R.id.start));
        assertEquals(MainService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // Destroying the service unregisters its receivers and its phone listener, so a ringing
        // call no longer sets activeCall.
        controller.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("TC_CONFIG_CHANGED")));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(service.activeCall);
    }

    @Test
    public void anAlarmPlaysTheDueRecordShowsTheImageAndStopsAfterThePlayDuration() {
        enable();
        // At 08:00 record 3 is due, so it plays. Its image dialog shows with an animation, and the
        // notification offers Pause and Resume.
        fireAlarmAt(8 * 60);
        assertTrue(playing());
        assertEquals(3, MainService.PLAYING_INDEX);
        ImageView image = ShadowDialog.getLatestDialog().findViewById(R.id.image);
        assertEquals(R.drawable.try11, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertNotNull(image.getAnimation());
        assertEquals("Pause", notification().actions[0].title);
        assertEquals("Resume", notification().actions[1].title);

        // After 65 s, record 3's play duration, playback stops at position 65 s. The actions
        // become Repeat Again and Play Next, and a next alarm is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertFalse(playing());
        assertEquals(65, MainService.mp.getCurrentPosition() / 1000);
        assertEquals("Repeat Again", notification().actions[0].title);
        assertEquals("Play Next", notification().actions[1].title);
        assertEquals("ALARM_EVENT_JANEDOE", shadowOf(alarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void theNextAlarmIsTheNextRepeatOfARecordAfterNow() {
        for (int i = 0; i < activity.entry_count; i++) {
            // Setting state -1 on every record leaves only record 0, set below, able to play.
            activity.data[i][5] = -1;
        }
        // Record 0 runs from 00:00 to 23:58 with a 1-minute interval on all days (mask 127).
        activity.data[0] = new int[]{0, 0, 23, 58, 1, 0, 127, 0, 0, 0};
        save();
        enable();
        int before = minuteOfDay(System.currentTimeMillis());
        fireAlarmAt(before);
        int after = minuteOfDay(System.currentTimeMillis());
        int next = shadowOf(alarm().operation).getSavedIntent().getIntExtra("TIME", -1);
        // The clock may cross a minute boundary between the two reads, so both minutes are
        // accepted. The next alarm is one minute later, unless the minute is already past 23:58
        // (1438 = 23 × 60 + 58), where 5000 is expected.
        assertTrue(next + " after " + before, next == (before < 1438 ? before + 1 : 5000) || next == (after < 1438 ? after + 1 : 5000));
    }

    @Test
    public void onlyActiveRecordsOnAnEnabledDayPlayAndTheOthersDueQueue() {
        int[] atEight = {8, 0, 8, 0, -1, 0, 127, 0, 0, 0};
        activity.data[0] = atEight.clone();
        // Record 0 is inactive through state -1, record 1 is active on every day but today, and
        // record 4 plays from a file URI. All three share the 08:00 slot with default record 3.
        activity.data[0][5] = -1;
        activity.data[1] = atEight.clone();
        activity.data[1][6] = 127 - todayBit();
        activity.data[4] = atEight.clone();
        activity.message[4][1] = "file:///sdcard/Music/evening.mp3";
        save();
        enable();
        fireAlarmAt(8 * 60);
        assertEquals(3, MainService.PLAYING_INDEX);
        // Record 3 plays first and only record 4 waits in the queue; records 0 and 1 are left out.
        assertEquals(1, controller.get().queue.size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        // When record 3 ends after its 65 s, the queued record 4 starts from its file URI and the
        // queue empties.
        assertEquals(4, MainService.PLAYING_INDEX);
        assertTrue(playing());
        assertEquals(DataSource.toDataSource("file:///sdcard/Music/evening.mp3"), shadowOf(MainService.mp).getDataSource());
        assertTrue(controller.get().queue.isEmpty());
    }

    @Test
    public void anAlarmAfterDisablingStopsTheService() {
        MainService service = enable();
        // Clearing RUNNING_STATE directly in the preferences makes the next alarm stop the service
        // without playing.
        app.getSharedPreferences("TELVETRA", 0).edit().putBoolean("RUNNING_STATE", false).commit();
        fireAlarmAt(8 * 60);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(playing());
    }

    @Test
    public void theActivitysConfigBroadcastsChangeTheServicesRecords() {
        enable();
        TableLayout grid = activity.findViewById(R.id.grid);
        ((Spinner) ((TableRow) grid.getChildAt(2)).getChildAt(5)).setSelection(1);
        idle();
        assertEquals(-1, MainService.data[2][5]);

        click(((TableRow) grid.getChildAt(0)).getChildAt(0));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
        assertEquals(10, MainService.entry_count);
        // Deleting record 0 shifts the service's records down, so the former record 1 becomes
        // record 0.
        assertEquals("Satya Hi Shiv Hei....", MainService.message[0][0]);

        click(((TableRow) grid.getChildAt(0)).getChildAt(0));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.inc2));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.save));
        // inc2 plus save raises index 7 of the new record 0 from 0 to 1 in the service.
        assertEquals(1, MainService.data[0][7]);

        click(activity.findViewById(R.id.pause));
        // One pause press sets the service's pausedUpto an hour ahead, within a minute.
        assertTrue(Math.abs(MainService.pausedUpto - System.currentTimeMillis() - 3600_000L) < 60_000);

        activity.newEntry(null);
        idle();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.save));
        assertEquals(11, MainService.entry_count);
        // A new entry saved with its defaults becomes record 10 in the service and starts at hour
        // 8.
        assertEquals(8, MainService.data[10][0]);

        activity.data[0][0] = 4;
        activity.settings(null);
        idle();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.restore));
        // Restore rewrites record 0's start in the service to 05:45.
        assertEquals(5, MainService.data[0][0]);
        assertEquals(45, MainService.data[0][1]);
    }

    @Test
    public void aPauseAfterReEnablingPausesForOneHourOnly() {
        enable();
        ToggleButton pause = activity.findViewById(R.id.pause);
        click(pause);
        click(activity.findViewById(R.id.start));
        controller.destroy();

        enable();
        // The pause set before disabling does not carry over: after re-enabling, one press pauses
        // for one hour from now.
        click(pause);
        assertTrue(Math.abs(MainService.pausedUpto - System.currentTimeMillis() - 3600_000L) < 60_000);
    }

    @Test
    public void notificationActionsPauseResumeThenRepeatOrPlayNext() throws Exception {
        enable();
        fireAlarmAt(8 * 60);
        // While a record plays, action 0 pauses it and action 1 resumes it.
        sendAction(0);
        assertFalse(playing());
        sendAction(1);
        assertTrue(playing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertFalse(playing());
        MediaPlayer played = MainService.mp;
        // After playback ends, action 0 (Repeat Again) releases the old player, whose state
        // becomes END, and plays record 3 again on a new player.
        sendAction(0);
        assertTrue(playing());
        assertEquals(3, MainService.PLAYING_INDEX);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        // After the repeat ends, action 1 (Play Next) moves on to record 4.
        sendAction(1);
        assertTrue(playing());
        assertEquals(4, MainService.PLAYING_INDEX);

        played = MainService.mp;
        // Destroying the service also releases the player in use.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
    }

    @Test
    public void aCallStopsTheAudioAndNothingStartsWhileItLasts() throws Exception {
        enable();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // While the phone rings, a due alarm plays nothing.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        fireAlarmAt(8 * 60);
        assertFalse(playing());

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Once the call ends, a TRAFFIC_CONTROL_1 broadcast starts playback, and taking a call
        // (OFFHOOK) stops it again.
        app.sendBroadcast(new Intent("TRAFFIC_CONTROL_1"));
        idle();
        assertTrue(playing());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(playing());
    }

    @Test
    public void afterBootTheServiceStartsAndStopsUnlessItWasRunning() {
        // BootReceiver answers ACTION_BOOT_COMPLETED by starting the service with AUTO set to
        // true.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent auto = shadowOf(app).getNextStartedService();
        assertTrue(auto.getBooleanExtra("AUTO", false));
        // RUNNING_STATE is unset here, so the auto-started service stops itself.
        ServiceController<MainService> notRunning = Robolectric.buildService(MainService.class, auto).create().startCommand(0, 1);
        assertTrue(shadowOf(notRunning.get()).isStoppedBySelf());
        notRunning.destroy();

        app.getSharedPreferences("TELVETRA", 0).edit().putBoolean("RUNNING_STATE", true).commit();
        // With RUNNING_STATE true, the service keeps running and shows the auto-started toast.
        ServiceController<MainService> running = Robolectric.buildService(MainService.class, auto).create().startCommand(0, 1);
        assertFalse(shadowOf(running.get()).isStoppedBySelf());
        assertEquals("Traffic Control Background Service Auto Started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTheScreenOffTheImageFillsTheScreenAndATouchStopsTheAudio() {
        enable();
        // With the screen off, the image dialog fills the screen and shows "Touch to stop";
        // touching the image stops playback and dismisses the dialog.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        fireAlarmAt(8 * 60);
        Dialog full = ShadowDialog.getLatestDialog();
        assertEquals("Touch to stop", ((android.widget.TextView) full.findViewById(R.id.t)).getText().toString());
        click(full.findViewById(R.id.image));
        assertFalse(playing());
        assertFalse(full.isShowing());
    }
}
