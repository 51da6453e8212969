/*
 * Schedules and plays audio clips in the background: each stored record plays at its start minute
 * and then at a fixed interval until its end minute, on the weekdays its mask allows. Records are
 * loaded from a private file into the static data and message tables, and the app's config
 * broadcasts keep them up to date. Each alarm restarts the service through onStartCommand, which
 * calls computeNextAlarmTime to play what is due and arm the one exact alarm for the next due
 * minute. Clips that come due while another is playing wait in a short queue that onCompleteAction
 * drains. A two-button notification lets the user pause, resume, repeat or skip. Playback is held
 * back during phone calls and until the pausedUpto deadline passes, and bundled clips can also
 * show an overlay image.
 */
package com.sg.telvetra;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MainService extends Service {

    /**
     * Epoch milliseconds until which playback is held back; 0 or any past time means not paused.
     * It is loaded from the PAUSE preference in readParams and moved forward by the PAUSE action.
     */
    static long pausedUpto = 0;
    /**
     * One id is shared by notif and removeNotification, so each new notification replaces the
     * previous one instead of stacking.
     */
    private static int NOTIFICATION_ID = 250555;
    /**
     * Fixed capacity of the record tables. NEW is refused once entry_count reaches it, and index
     * checks use it as the upper bound.
     */
    static int MAX_RECORDS = 50;
    static int deviceVersionNumber = Build.VERSION.SDK_INT;
    /**
     * Single static player shared by every instance and by the delayed timers; null when none has
     * been built.
     */
    static MediaPlayer mp = null;
    /**
     * One row of ints per record. Start hour and minute are in columns 0 and 1, end hour and
     * minute in 2 and 3, the repeat interval in minutes in 4, the suspend state in 5 and the day
     * mask in 6. The play cutoff in seconds is in the column MainActivity.AUDIO_DURATION. Only the
     * first entry_count rows are live.
     */
    static volatile int[][] data = new int[MAX_RECORDS][11];
    /**
     * Two strings per record, parallel to data. Column 1 is the clip: either a number indexing
     * MainActivity.mapping, or a file path or content URI.
     */
    static String[][] message = new String[MAX_RECORDS][2];
    /**
     * Number of live rows in data and message. read replaces it from the file, NEW adds one and
     * DELETE removes one.
     */
    static int entry_count = 0;
    NotificationManager notificationManager;
    boolean STOPPED = false;
    /**
     * Last instance that received a start command. The static tickReceiver forwards every
     * broadcast through it, so it must point at the live service.
     */
    static MainService meService = null;
    static PhoneStateListener phoneStateListener = null;
    /**
     * True from onCreate until onDestroy.
     */
    static boolean RUNNING = false;

    /**
     * Handles every start, including alarm wakeups and boot starts. An alarm that fires after the
     * user turned the scheduler off (RUNNING_STATE false) stops the service. Any other intent that
     * carries an action goes to computeNextAlarmTime. START_STICKY lets the system restart a
     * killed service with a null intent, in which case only the setup done in onCreate runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        STOPPED = false;
        if (MainActivity.DEBUG)
            Log.e("onStartCommand", "Called, thread id : " + Thread.currentThread().getId());

        // Refreshed on each start so that tickReceiver forwards to the current instance.
        meService = this;
        if (intent != null && intent.getAction() != null) {
            if (MainActivity.DEBUG)
                Log.e("onStartCommand", "Called with: " + intent.getAction() + " " + intent.getStringExtra("ACTION"));
            if (intent.getAction().equals("ALARM_EVENT_JANEDOE")) {
                SharedPreferences settings = this.getSharedPreferences("TELVETRA", Context.MODE_PRIVATE);
                boolean runstate = settings.getBoolean("RUNNING_STATE", false);
                if (runstate == false) {
                    Log.e("onStartCommand", "Alarm triggered after disabling");
                    STOPPED = true;
                    stopSelf();
                    return Service.START_NOT_STICKY;
                }
            }
            if (MainActivity.DEBUG)
                Log.e("JANEDOE", "Alarm Fired at:" + new Date(System.currentTimeMillis()));
            // The intent is passed on so its TIME extra is matched against the records. TIME is
            // the minute the alarm was armed for, which can differ from the later actual time.
            computeNextAlarmTime(intent);
        }
        // AUTO marks a start after a reboot; the service keeps running only if the preference says
        // the scheduler was on.
        if (intent != null && intent.getBooleanExtra("AUTO", false)) {
            SharedPreferences settings = this.getSharedPreferences("TELVETRA", Context.MODE_PRIVATE);
            boolean runstate = settings.getBoolean("RUNNING_STATE", false);
            if (runstate == false) {
                if (MainActivity.DEBUG)
                    Log.e("onStartCommand", "Called - after auto reboot, it was not running before reboot");
                STOPPED = true;
                stopSelf();
                return Service.START_NOT_STICKY;
            }
            Toast.makeText(getApplicationContext(), "Traffic Control Background Service Auto Started", Toast.LENGTH_SHORT).show();
        }
        Log.e("onStartCommand", "Done");
        return START_STICKY;
    }

    /**
     * Cancels the notification unless a clip is still playing, so a delayed removal does not hide
     * the controls of a clip that started since. If isPlaying throws on a player in a bad state,
     * the exception is ignored and the notification is cancelled.
     */
    private void removeNotification() {
        try {
            if (mp != null && mp.isPlaying())
                return;
        } catch (Exception e) {
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    int rem = 0;
    BufferedReader br = null;
    int cc = 0;

    /**
     * Mode of the last notification shown: 0 while a clip plays (pause and resume buttons), 1
     * after the queue runs dry (repeat and play-next buttons), 99 at service creation.
     * handleEvents reads this mode to decide what each button does.
     */
    int type = 0;

    /**
     * Posts or replaces the single notification. Tapping it opens MainActivity. The two buttons
     * send the TRAFFIC_CONTROL_1 and TRAFFIC_CONTROL_2 broadcasts, which tickReceiver routes back
     * into handleEvents. How the buttons are attached depends on the API level.
     */
    private void notif(int newType) {
        type = newType;
        String label1 = "Pause";
        String label2 = "Resume";
        if (newType == 1) {
            label1 = "Repeat Again";
            label2 = "Play Next";
        }
        Intent resultIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);

        Intent secondActionIntent = new Intent();
        secondActionIntent.setAction("TRAFFIC_CONTROL_2");
        Intent firstActionIntent = new Intent();
        firstActionIntent.setAction("TRAFFIC_CONTROL_1");

        // Both broadcasts use request code 0 but differ in action, so they are two distinct
        // PendingIntents rather than one overwriting the other.
        PendingIntent firstActionPendingIntent = PendingIntent.getBroadcast(this, 0, firstActionIntent, 0);

        PendingIntent secondActionPendingIntent = PendingIntent.getBroadcast(this, 0, secondActionIntent, 0);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        Notification n = null;
        try {
            // From Marshmallow on, the actions array is assigned on the built notification; mode
            // 99 leaves it without buttons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Notification.Action action1 = new Notification.Action.Builder(android.R.drawable.ic_lock_silent_mode,
                        label1, firstActionPendingIntent).build();
                Notification.Action action2 = new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
                        label2, secondActionPendingIntent).build();
                n = new Notification.Builder(getApplicationContext())
                        .setContentTitle("BK's Traffic Control")
                        .setContentText("Touch for control screen")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setTicker("TC")
                        .build();
                if (newType != 99) {
                    n.actions = new Notification.Action[2];
                    n.actions[0] = action1;
                    n.actions[1] = action2;
                }
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                if (newType != 99) {
                    Notification.Action action1 = new Notification.Action.Builder(android.R.drawable.ic_lock_silent_mode,
                            label1, firstActionPendingIntent).build();
                    Notification.Action action2 = new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
                            label2, secondActionPendingIntent).build();
                    n = new Notification.Builder(getApplicationContext())
                            .setContentTitle("BK's Traffic Control")
                            .setContentText("Touch for control screen")
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setTicker("TC")
                            .addAction(action1)
                            .addAction(action2)
                            .build();
                } else {
                    n = new Notification.Builder(getApplicationContext())
                            .setContentTitle("BK's Traffic Control")
                            .setContentText("Touch for control screen")
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setTicker("TC")
                            .build();

                }
            } else {
                // At KitKat and below, icon, label and intent are passed straight to addAction.
                n = new Notification.Builder(getApplicationContext())
                        .setContentTitle("BK's Traffic Control")
                        .setContentText("Touch for control screen")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setTicker("TC")
                        .addAction(android.R.drawable.ic_lock_silent_mode,
                                label1, firstActionPendingIntent)
                        .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                                label2, secondActionPendingIntent)
                        .build();
            }
        } catch (Exception ee) {
            // If building with actions throws, a plain notification with the large icon and no
            // buttons is posted, so tapping still reaches the control screen.
            n = new Notification.Builder(getApplicationContext())
                    .setContentTitle("BK's Traffic Control")
                    .setContentText("Touch for control screen")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_ID, n);

    }

    /**
     * Shared alarm service handle, fetched lazily here in start and in registerExactAlarm.
     */
    static AlarmManager am = null;
    /** Signature permission of this app: only its own broadcasts and notification actions reach tickReceiver. */
    static final String CONTROL_PERMISSION = "com.sg.telvetra.permission.CONTROL";

    /**
     * Sets the service up once per onCreate. It loads records and settings, routes the control
     * broadcasts to tickReceiver and starts watching the call state. If the scheduler is on, it
     * arms an alarm about 15 seconds away whose wakeup runs the first schedule pass.
     */
    public void start() {
        Toast.makeText(getApplicationContext(), "Background Service Started, Main window can be closed", Toast.LENGTH_LONG).show();
        read(null);
        try {
            // tickReceiver is static and may still be registered by an earlier instance, so it is
            // unregistered first. The exception thrown when it was not registered is ignored.
            if (tickReceiver != null)
                unregisterReceiver(tickReceiver);
        } catch (Exception e) {
        }
        try {
            IntentFilter filter;
            filter = new IntentFilter("TC_CONFIG_CHANGED");
            registerReceiver(tickReceiver, filter, CONTROL_PERMISSION, null);
            filter = new IntentFilter("TRAFFIC_CONTROL_1");
            registerReceiver(tickReceiver, filter, CONTROL_PERMISSION, null);
            filter = new IntentFilter("TRAFFIC_CONTROL_2");
            registerReceiver(tickReceiver, filter, CONTROL_PERMISSION, null);
        } catch (Exception eee) {
        }
        // Call state changes stop playback and, through activeCall, block new clips from starting.
        phoneStateListener = new PhoneStateChangeListener();
        TelephonyManager tm = (TelephonyManager) (getSystemService((Context.TELEPHONY_SERVICE)));
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        if (am == null)
            am = (AlarmManager) (this.getSystemService(Context.ALARM_SERVICE));
        SharedPreferences settings = this.getSharedPreferences("TELVETRA", Context.MODE_PRIVATE);
        boolean runstate = settings.getBoolean("RUNNING_STATE", false);
        // -1 makes setNextAlarm aim 15 seconds ahead instead of at a record minute.
        if (runstate)
            setNextAlarm(-1);
        registerOverlayReceiver();
    }


    /**
     * Static, so one registration object serves every instance; each broadcast is handled by
     * whichever service meService currently holds.
     */
    static BroadcastReceiver tickReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            meService.handleEvents(intent);
        }
    };

    /**
     * Loads the record file: a 4-byte count, then count times FIELDS ints in row order, then count
     * times 2 length-prefixed strings. A count of 3, for example, is followed by 3*FIELDS*4 bytes
     * of ints and then six strings. A count below 1 returns from inside the try, so readParams is
     * not reached in that case. An IOException is only logged, and the settings are still read.
     */
    public void read(View view) {

        if (MainActivity.DEBUG)
            Log.e("READ", "Reading");
        try (FileInputStream fis = openFileInput(MainActivity.FILENAME)) {
            FileChannel fc = fis.getChannel();
            ByteBuffer b = ByteBuffer.allocate(4);
            fc.read(b);
            b.rewind();
            entry_count = b.getInt();
            if (entry_count < 1)
                return;
            // The buffer is sized for exactly the declared rows, and hasRemaining below walks its
            // full capacity. Any rows missing from a short file therefore read as zeros from the
            // freshly allocated buffer.
            b = ByteBuffer.allocate(entry_count * 4 * MainActivity.FIELDS);
            fc.read(b);
            b.rewind();
            for (int counter = 0; b.hasRemaining(); counter++) {
                for (int i = 0; i < MainActivity.FIELDS; i++)
                    data[counter][i] = b.getInt();
            }
            // A fresh table drops the strings of records that are no longer in the file.
            message = new String[MAX_RECORDS][2];
            readingStrings(fc);
            // A record with no clip string gets the placeholder Empty, so later string use on that
            // row never meets null.
            for (int k = 0; k < entry_count; k++) {
                if (message[k][1] == null)
                    message[k][1] = "Empty";
            }
        } catch (IOException e) {
            Log.e("READ", "" + e);
        }
        readParams();
    }

    /**
     * Minutes summed across PAUSE requests while a pause is still running; reset once pausedUpto
     * has passed.
     */
    static int PAUSE_DURATION = 0;

    static long[] pauseTime = new long[MAX_RECORDS];

    /**
     * Overlay settings from readParams: SHOW_NEVER turns the overlay off, and SHOW_NOT_SCREEN_OFF
     * true limits it to times when the screen is on.
     */
    boolean SHOW_NOT_SCREEN_OFF = true;
    boolean SHOW_NEVER = true;

    /**
     * Reloads the pause deadline and overlay settings from the TELVETRA preferences. Missing keys
     * mean not paused and an overlay shown in both screen states.
     */
    private void readParams() {
        SharedPreferences settings = this.getSharedPreferences("TELVETRA", Context.MODE_PRIVATE);
        pausedUpto = settings.getLong("PAUSE", 0);
        SHOW_NOT_SCREEN_OFF = settings.getBoolean("SHOW_SCREEN_OFF", false);
        SHOW_NEVER = settings.getBoolean("SHOW_NEVER", false);
    }

    /**
     * Reads all entry_count*2 strings: first column 0 of every record, then column 1. With three
     * records, k runs from 0 to 5, placed at row k % entry_count and column k / entry_count. So k
     * 0 to 2 fill message[0..2][0] and k 3 to 5 fill message[0..2][1]. entry_count is at least 1
     * here, because read returns earlier otherwise.
     */
    private void readingStrings(FileChannel fc) {
        for (int k = 0; k < entry_count * 2; k++) {
            int stringLength = readInt(fc);
            // Each string is an int char count followed by two bytes per char, read back with
            // getChar.
            ByteBuffer bb = ByteBuffer.allocate(stringLength * 2);
            bb.rewind();
            try {
                fc.read(bb);
                bb.rewind();
                StringBuilder builder = new StringBuilder();
                for (int n = 0; n < stringLength; n++)
                    builder.append(bb.getChar());
                message[k % entry_count][k / entry_count] = builder.toString();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads the next 4 bytes as a big-endian int, which is ByteBuffer's default order. A read
     * error is ignored, and the int is then built from whatever bytes arrived, or zero if none
     * did.
     */
    private int readInt(FileChannel fc) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        try {
            fc.read(bb);
        } catch (IOException e) {
        }
        bb.rewind();
        return bb.getInt();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Releases the player and undoes the receivers and the call listener registered in start. mp
     * is static, so it is nulled so that a later instance never touches a released player.
     */
    @Override
    public void onDestroy() {
        Log.e("onDestroy", "Called");
        RUNNING = false;
        try {
            if (mp != null && mp.isPlaying())
                mp.stop();
            if (mp != null)
                mp.release();
        } catch (Exception e) {
        }
        mp = null;
        if (tickReceiver != null)
            this.unregisterReceiver(tickReceiver);
        TelephonyManager tm = (TelephonyManager) (this.getSystemService(Context.TELEPHONY_SERVICE));
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        try {
            this.unregisterReceiver(overlayReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }


    /**
     * PendingIntent of the currently armed alarm, kept so the next registerExactAlarm can cancel
     * it.
     */
    static PendingIntent sender = null;

    // Day bit mask: 64 = Monday ... 2 = Saturday, 1 = Sunday; today is 0 for Sunday
    private boolean isTodayEnabled(int today, int d) {
        // Bits are peeled from the highest down, so each test sees only the bits below it. For d =
        // 65 and today = 0, the 64 test leaves 1 without matching Monday, the middle tests are
        // skipped, and the final d == 1 test matches Sunday. Testing bit 1 by equality works
        // because every higher bit has been removed by then.
        if (d >= 64) {
            d = d - 64;
            if (today == 1)
                return true;
        }
        if (d >= 32) {
            d = d - 32;
            if (today == 2)
                return true;
        }
        if (d >= 16) {
            d = d - 16;
            if (today == 3)
                return true;
        }
        if (d >= 8) {
            d = d - 8;
            if (today == 4)
                return true;
        }
        if (d >= 4) {
            d = d - 4;
            if (today == 5)
                return true;
        }
        if (d >= 2) {
            d = d - 2;
            if (today == 6)
                return true;
        }
        if (d == 1)
            if (today == 0)
                return true;
        return false;
    }

    /**
     * Dispatches the three broadcast actions that tickReceiver listens for. TC_CONFIG_CHANGED
     * carries an ACTION extra that edits the in-memory tables or the pause state. The two
     * TRAFFIC_CONTROL actions come from the notification buttons and mean different things
     * depending on type.
     */
    private void handleEvents(Intent intent) {
        if (MainActivity.DEBUG)
            Log.e("SERVICE onReceive", "entered, " + intent.getAction());
        if (intent.getAction().equals("TC_CONFIG_CHANGED")) {

            String action = intent.getExtras().getString("ACTION");
            Log.e("SERVICE", "CONFIG Changed...." + action);
            if (action == null)
                return;
            if (action.equals("PAUSE")) {
                // A pause that is still running is extended, and an expired one starts from zero.
                // At 10:20, a 15-minute request arms 620 + 15 = 635 (10:35). A second 15-minute
                // request in the same minute makes PAUSE_DURATION 30 and moves the alarm to 650
                // (10:50).
                if (PAUSE_DURATION < 0 || pausedUpto < Calendar.getInstance().getTimeInMillis())
                    PAUSE_DURATION = 0;
                PAUSE_DURATION += intent.getExtras().getInt("DURATION");
                if (mp != null && mp.isPlaying())
                    mp.stop();
                int hr = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                int min = Calendar.getInstance().get(Calendar.MINUTE);
                // A total that reaches 1440 or more makes setNextAlarm arm the next midnight
                // instead.
                int nextAlarm = hr * 60 + min + PAUSE_DURATION;
                setNextAlarm(nextAlarm);
                pausedUpto = Calendar.getInstance().getTimeInMillis() + PAUSE_DURATION * 60 * 1000L;
            } else if (action.equals("SUSPEND")) {
                int index = intent.getExtras().getInt("INDEX");
                int state = intent.getExtras().getInt("STATE");
                Log.e("SERVICE-SUSPEND", index + " " + state);
                if (index < 0 || index >= MAX_RECORDS)
                    return;
                // Column 5 holds the suspend state read by computeNextAlarmTime: -1 skips the
                // record every day, a day-of-year number skips it only on that day, and 0 keeps it
                // active.
                data[index][5] = state;
                // While a pause is running its alarm stays armed, because a new schedule pass
                // would replace that alarm with the next record time.
                if (pausedUpto < Calendar.getInstance().getTimeInMillis())
                    computeNextAlarmTime(null);
            } else if (action.equals("EDIT")) {
                int index = intent.getExtras().getInt("INDEX");
                int[] newData = intent.getExtras().getIntArray("DATA");
                String[] newMessage = intent.getExtras().getStringArray("MESSAGE");
                // The record must fit a table row and carry at least FIELDS ints and two strings;
                // otherwise the message is dropped.
                if (!isValidRecord(index, newData, newMessage))
                    return;
                data[index] = newData;
                message[index] = newMessage;
                if (pausedUpto < Calendar.getInstance().getTimeInMillis())
                    computeNextAlarmTime(null);
                if (MainActivity.DEBUG)
                    Log.e("EDIT ACTION", index + " " + message[index][0] + " " + message[index][1] + " " + data[index][0] + " " + data[index][1] + " " + data[index][2] + " " + data[index][3] + " " + data[index][4] + " " + data[index][5] + " " + data[index][6]);
            } else if (action.equals("NEW")) {
                int index = intent.getExtras().getInt("INDEX");
                int[] newData = intent.getExtras().getIntArray("DATA");
                String[] newMessage = intent.getExtras().getStringArray("MESSAGE");
                // NEW is also refused once MAX_RECORDS records already exist.
                if (entry_count >= MAX_RECORDS || !isValidRecord(index, newData, newMessage))
                    return;
                entry_count++;
                data[index] = newData;
                message[index] = newMessage;
                if (pausedUpto < Calendar.getInstance().getTimeInMillis())
                    computeNextAlarmTime(null);
                if (MainActivity.DEBUG)
                    Log.e("NEW ACTION", index + " " + message[index][0] + " " + message[index][1] + " " + data[index][0] + " " + data[index][1] + " " + data[index][2] + " " + data[index][3] + " " + data[index][4] + " " + data[index][5] + " " + data[index][6]);
            } else if (action.equals("DELETE")) {
                int index = intent.getExtras().getInt("INDEX");
                // Only live rows can be removed.
                if (index < 0 || index >= entry_count)
                    return;
                removeRecord(index);
                if (MainActivity.DEBUG)
                    Log.e("DELETE ACTION", "" + index);
            } else if (action.equals("SETTINGS_CHANGED")) {
                // A settings change rereads the whole file and the preferences, then runs a
                // schedule pass to rearm the alarm.
                read(null);
                computeNextAlarmTime(null);
            }

        } else if (intent.getAction().equals("TRAFFIC_CONTROL_1")) {

            // In mode 0 the first button pauses the current clip. In mode 1 it replays the last
            // played record, unless a pause is running.
            if (type == 0) {
                if (mp != null && mp.isPlaying())
                    mp.pause();
            } else
            if (System.currentTimeMillis() > pausedUpto)
                playAudio(PLAYING_INDEX);
        } else if (intent.getAction().equals("TRAFFIC_CONTROL_2")) {

            // Mode 0 resumes the held player. Mode 1 steps to the next record, which playAudio
            // wraps back to 0 after the last one.
            if (type == 0) {
                if (mp != null)
                    mp.start();
            } else
            if (System.currentTimeMillis() > pausedUpto) {
                PLAYING_INDEX++;
                playAudio(PLAYING_INDEX);
            }
        }
    }

    /**
     * Decides whether record INDEX is due at minute alarmTrigTime, counted in minutes since
     * midnight. The start minute always matches. Otherwise the minute must lie between start and
     * end and be a whole number of intervals after start. With start 540, end 600 and interval 15,
     * 570 matches because 30 % 15 == 0, 575 does not, and 615 is past the end. An interval of 0 or
     * less, or an end of -1, matches only the start minute.
     */
    boolean playConditionMatched(int INDEX, int alarmTrigTime, int start, int end) {
        if (alarmTrigTime == start)
            return true;
        if (data[INDEX][4] == -1 || end == -1)
            return false;
        if (alarmTrigTime <= end && alarmTrigTime >= start) {
            if (data[INDEX][4] > 0)
                if ((alarmTrigTime - start) % data[INDEX][4] == 0) {
                    return true;
                }
            return false;
        }
        return false;
    }

    /**
     * Time of the last alarm-driven pass. Any pass within 30 seconds of it plays nothing but still
     * rearms the alarm.
     */
    long lastAlarmTime = -1;

    /**
     * Runs one schedule pass. It plays the first record due at the scheduled minute and queues any
     * others due then. It then arms the alarm for the earliest upcoming start or repeat minute
     * among today's enabled records. All times are minutes since midnight of the current day.
     */
    private void computeNextAlarmTime(Intent intent) {
        boolean multi_combined = false;
        long atime = System.currentTimeMillis();
        if (atime - lastAlarmTime < 30000)
            multi_combined = true;
        if (intent != null)
            lastAlarmTime = atime;
        int scheduledTime = -1;
        // 5000 lies beyond any minute of a day. If nothing else is due today, the alarm therefore
        // goes to the next midnight, where a new pass sees the new weekday.
        int nextTime = 5000;
        if (intent != null) {
            scheduledTime = intent.getIntExtra("TIME", -1);
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(atime);
        int hr = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        // Calendar numbers Sunday as 1, so today runs from 0 for Sunday to 6 for Saturday,
        // matching isTodayEnabled.
        int today = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (MainActivity.DEBUG)
            Log.e("computeNextAlarmTime", " " + today + " " + hr + " " + min);
        int currentTime = hr * 60 + min;
        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);

        if (MainActivity.DEBUG)
            Log.e("SCHEDULED TIME", " " + scheduledTime + " currentTime" + currentTime + " delta:" + (currentTime - scheduledTime));
        // Without an alarm minute, as for config changes, the current minute is tested.
        if (scheduledTime < 0) scheduledTime = currentTime;
        boolean fired = false;
        for (int i = 0; i < entry_count; i++) {
            String str = "";
            for (int m = 0; m < MainActivity.FIELDS; m++)
                str += " " + data[i][m];
            if (MainActivity.DEBUG)
                Log.e("PARAMS", i + " " + str);
            int days = data[i][6];
            // -1 and 127 both mean every day; 127 has all seven mask bits set.
            if (days == -1 || days == 127 || isTodayEnabled(today, days)) {
                int state = data[i][5];
                // -1 suspends the record for good. A value equal to today's day of year suspends
                // it only today, so it resumes by itself the next day.
                if (state == -1 || (state != 0 && state == dayOfYear)) {
                    continue;
                }
                int start = data[i][0] * 60 + data[i][1];
                int end = data[i][2] * 60 + data[i][3];
                // A close repeat pass or an active pause blocks playing but not the scheduling
                // below, so the next alarm is still armed.
                if (!multi_combined && System.currentTimeMillis() > pausedUpto && playConditionMatched(i, scheduledTime, start, end)) {

                    if (MainActivity.DEBUG)
                        Log.e("computeNextAlarmTime", "IND=" + i);
                    // Only one clip starts per pass. Later matches go to the queue, which holds at
                    // most the three newest entries and no duplicates.
                    if (fired) {
                        if (queue.contains(i) == false) {
                            queue.add(i);
                            if (MainActivity.DEBUG)
                                Log.e("computeNextAlarmTime", "IND=" + i);
                            if (queue.size() > 3)
                                queue.remove(0);
                        }
                    } else {
                        if (MainActivity.DEBUG)
                            Log.e("computeNextAlarmTime", "FIRST=" + i);
                        fired = true;
                        playAudio(i);
                    }
                }

                // The candidate minute is a start later today that beats the current best. Records
                // are skipped if they have a later start that does not beat it, no repeat, or a
                // window that has already ended. Otherwise the next repeat after now is used.
                if (start > currentTime && nextTime > start) {
                    nextTime = start;
                } else if (start > currentTime || data[i][4] <= 0 || currentTime >= end) {
                    continue;
                } else {
                    // Steps by the interval from start until it passes now or reaches the end.
                    // With start 540, interval 15, end 600 and now 572, m goes 555, 570, 585 and
                    // stops at 585 (9:45). A step that lands exactly on end is still accepted by m
                    // <= end.
                    int m = start;
                    do {
                        m = m + data[i][4];
                    } while (m <= currentTime && m < end);
                    if (m == currentTime)
                        m = m + data[i][4];
                    if (m <= end && nextTime > m)
                        nextTime = m;
                }
            }
        }
        // The alarm is rearmed even when nothing played, so every pass leaves a single pending
        // wakeup.
        setNextAlarm(nextTime);
    }

    /**
     * Checks an incoming row before it enters the tables: an index within MAX_RECORDS, at least
     * FIELDS ints and at least two strings.
     */
    private static boolean isValidRecord(int index, int[] d, String[] m) {
        return index >= 0 && index < MAX_RECORDS && d != null && d.length >= MainActivity.FIELDS && m != null && m.length >= 2;
    }

    /**
     * Shifts each later row down one place over the removed index, copying values into the
     * existing rows, then shrinks the count. Deleting index 1 of 3 copies row 2 into row 1 and
     * leaves the old last row past entry_count. The h + 1 bound stops the copy at the last table
     * row.
     */
    private static void removeRecord(int index) {
        for (int h = index; h < entry_count && h + 1 < MAX_RECORDS; h++) {
            for (int j = 0; j < MainActivity.FIELDS; j++)
                data[h][j] = data[h + 1][j];
            message[h][0] = message[h + 1][0];
            message[h][1] = message[h + 1][1];
        }
        entry_count--;
    }


    /**
     * Tracks whether the screen is on, for showImage, and dismisses any overlay as soon as the
     * screen turns off.
     */
    private BroadcastReceiver overlayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MainActivity.DEBUG)
                Log.e("[onReceive]", action);
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                SCREEN = true;
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                if (MainActivity.DEBUG)
                    Log.e("overlayReceiver", "[ACTION_USER_PRESENT]" + action);
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                SCREEN = false;
                if (dialog != null)
                    dialog.dismiss();
                dialog = null;
            }
        }
    };

    /**
     * Turns a minute of the day into a wall-clock time and arms it. A negative value means 15
     * seconds from now, keeping the seconds, and the resulting minute is passed on as TIME. A
     * value of 1440 or more means 00:00:00.000 tomorrow. Anything else is that hour and minute
     * today at second 0, so 585 becomes 9:45:00.
     */
    private void setNextAlarm(int timeInMinutes) {
        if (MainActivity.DEBUG)
            Log.e("setNextAlarm", "Called=" + timeInMinutes);
        Calendar calendar = Calendar.getInstance();
        if (MainActivity.DEBUG)
            Log.e("SYSTEM+CAL", "CAL=" + calendar.getTime() + " SYSTEM=" + new Date(System.currentTimeMillis()));
        if (timeInMinutes < 0) {
            calendar.add(Calendar.SECOND, 15);
            timeInMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        } else if (timeInMinutes >= 60 * 24) {
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            int hrs = timeInMinutes / 60;
            int min = timeInMinutes % 60;
            calendar.set(Calendar.HOUR_OF_DAY, hrs);
            calendar.set(Calendar.MINUTE, min);
            calendar.set(Calendar.SECOND, 0);
        }
        if (MainActivity.DEBUG)
            Log.e("JANEDOE", "Setting next alarm at:" + calendar.getTime() + " " + new Date(calendar.getTimeInMillis()));
        registerExactAlarm(calendar.getTimeInMillis(), timeInMinutes);
    }

    /**
     * Keeps one pending wakeup. The previous alarm is cancelled, then a service PendingIntent
     * carrying the ALARM_EVENT_JANEDOE action and the TIME minute is armed. It uses the most exact
     * alarm call each API level offers.
     */
    private void registerExactAlarm(long timeInMillis, int timeInMinutes) {
        if (am == null)
            am = (AlarmManager) (this.getSystemService(Context.ALARM_SERVICE));
        try {
            if (sender != null)
                am.cancel(sender);
        } catch (Exception e) {
        }
        Intent alarmIntent = new Intent(getApplicationContext(), MainService.class);
        alarmIntent.setAction("ALARM_EVENT_JANEDOE");
        alarmIntent.putExtra("ACTION", "WAKEUP_CALL");
        alarmIntent.putExtra("TIME", timeInMinutes);
        // FLAG_UPDATE_CURRENT reuses the matching PendingIntent and puts the new TIME extra into
        // it.
        sender = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling the new sender also clears an alarm armed by an earlier process whose sender
        // object is gone. PendingIntents with the same request code and an equal intent compare
        // equal regardless of their extras.
        try {
            if (sender != null)
                am.cancel(sender);
        } catch (Exception e) {
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            am.set(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            am.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setExactAndAllowWhileIdle lets the alarm fire during Doze idle periods.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
        }
    }

    /**
     * Record index of the clip last started, used by the repeat and play-next buttons.
     */
    static int PLAYING_INDEX = -1;


    private Handler mHandler = new Handler();
    /**
     * Overlay currently shown by showImage. It is dismissed by a tap, by the screen turning off or
     * by the 35-second timer.
     */
    Dialog dialog = null;

    /**
     * Shows an animated image over other apps while a bundled clip plays. With the screen off it
     * fills the display with a black full-size layout and turns the screen on over the lock
     * screen. With the screen on it shows only a small transparent frame holding the revolving
     * image. Any tap on it dismisses it.
     */
    private void showImage() throws Exception {
        if (MainActivity.DEBUG)
            Log.e("showImage", "Called");
        if (SHOW_NEVER)
            return;
        // With SHOW_NOT_SCREEN_OFF true, the overlay is shown only while the screen is on.
        if (!SHOW_NOT_SCREEN_OFF || SCREEN == true) {
            if (dialog != null)
                dialog.dismiss();
            int width = -1, height = -1;
            if (SCREEN == false) {
                View view = View.inflate(this, R.layout.myview2, null);
                TextView txt = (TextView) view.findViewById(R.id.t);
                txt.setOnClickListener(onclick);
                ImageView ii = (ImageView) view.findViewById(R.id.image);
                ii.setOnClickListener(onclick);
                ii.startAnimation(AnimationUtils.loadAnimation(this, R.anim.revolve));
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view);
                dialog = builder.create();
                final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                    width = windowManager.getDefaultDisplay().getWidth();
                    height = windowManager.getDefaultDisplay().getHeight();
                } else {
                    Point point = new Point();
                    windowManager.getDefaultDisplay().getSize(point);
                    width = point.x;
                    height = point.y;
                }
            } else {
                FrameLayout f = new FrameLayout(this);
                ImageView i = new ImageView(this);
                i.setId(R.id.image);
                i.startAnimation(AnimationUtils.loadAnimation(this, R.anim.revolve));
                i.setImageResource(R.drawable.try11);
                i.setOnClickListener(onclick);
                f.addView(i);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(f);
                dialog = builder.create();
            }
            // This system window type lets a dialog appear from a service, which has no activity
            // to attach it to.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (SCREEN == false) {
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());

                if (MainActivity.DEBUG)
                    Log.e("DIME", width + " " + height);
                //This makes the dialog take up the full screen
                lp.width = width;
                lp.height = height;

                window.setAttributes(lp);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            }
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

            dialog.show();

            // After 2 seconds the keep-screen-on flag is cleared so the display can time out
            // again, while the dialog itself stays up to its 35-second limit.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        try {
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } catch (Exception e1) {
                        }
                    }
                }
            }, 2000);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null)
                        dialog.dismiss();
                    dialog = null;
                }
            }, 35000);
        }
    }



    /**
     * Records that came due while a clip was playing, oldest first. The queue is capped at three
     * by dropping the oldest and never holds an index twice.
     */
    ArrayList<Integer> queue = new ArrayList<>();
    private void playAudio(int INDEX) {

        // Starts the clip of record INDEX, or queues it if another clip is playing. An index past
        // the live count wraps to 0. Nothing plays during a pause, and a player prepared during a
        // call is not started.
        if (INDEX >= entry_count) INDEX = 0;
        if (MainActivity.DEBUG) {
            Log.e("playAudio", "index" + INDEX);
        }
        if (mp != null && mp.isPlaying()) {
            if (MainActivity.DEBUG) {
                Log.e("playAudio1", "index=" + INDEX);
            }
            if (queue.contains(INDEX) == false) {
                queue.add(INDEX);
                if (queue.size() > 3)
                    queue.remove(0);
            }
            return;
        }
        if (System.currentTimeMillis() < pausedUpto) {
            return;
        }
        // Only one player exists at a time; the previous one is released before the next is built.
        if (mp != null)
            mp.release();
        mp = null;
        String song = message[INDEX][1];
        PLAYING_INDEX = INDEX;
        try {
            // A number below TOTAL_SONG picks a bundled clip from MainActivity.mapping. Anything
            // else, including an out-of-range number, falls through and is used as a content URI
            // or a file path.
            sel = Integer.parseInt(song);
            if (MainActivity.DEBUG)
                Log.e("playAudio", song);
            if (sel < MainActivity.TOTAL_SONG)
                mp = MediaPlayer.create(MainService.this, MainActivity.mapping[sel]);
        } catch (Exception e) {
            sel = -1;
            Log.e("Exception", e.toString());
        }
        if (MainActivity.DEBUG) {
            Log.e("playAudio", "" + sel);
        }
        if (sel < 0 || sel >= MainActivity.TOTAL_SONG) {
            try {
                mp = new MediaPlayer();


                if (song.contains("content:") == true) {
                    mp.setDataSource(this, Uri.parse(song));
                } else
                    mp.setDataSource(song);
                // prepare blocks until the clip is ready; a failure is only logged.
                mp.prepare();
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
        }

        if (MainActivity.DEBUG) {
            Log.e("activeCall", activeCall + "");
        }
        // During a call nothing starts and no notification is posted.
        if (mp != null && activeCall == false) {
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onCompleteAction();
                }
            });
            mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    Log.e("onInfo", "Entered:" + what + " " + extra);
                    return false;
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e("onError", "Entered:" + what + " " + extra);
                    return false;
                }
            });
            if (MainActivity.DEBUG) {
                Log.e("Media start", activeCall + " isPlaying=" + mp.isPlaying());
            }
            try {
                mp.start();
                try {
                    // The overlay appears only for bundled clips.
                    if (sel >= 0 && sel < MainActivity.TOTAL_SONG)//add image
                        showImage();
                } catch (Exception e) {
                }
                // A nonzero cutoff stops the clip after that many seconds and moves on as if it
                // had finished; a value of 30 stops it 30 seconds in.
                if (data[INDEX][MainActivity.AUDIO_DURATION] != 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mp != null && mp.isPlaying()) {
                                mp.stop();
                                onCompleteAction();

                            }
                        }
                    }, data[INDEX][MainActivity.AUDIO_DURATION] * 1000);
                }
            } catch (Exception e) {
                Log.e("Exception", "" + e);
            }
            if (MainActivity.DEBUG) {
                Log.e("after Media start", activeCall + " isPlaying=" + mp.isPlaying());
            }
            // Mode 0 gives this clip pause and resume buttons.
            notif(0);
        }
    }

    /**
     * Posts a notification without buttons first, then sets the service up in start.
     * onStartCommand follows for the intent that created the service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("onCreate", "called, initializing...params");
        MainActivity.logging();
        notif(99);
        RUNNING = true;
        start();
    }

    /**
     * Screen on and off broadcasts reach only receivers registered in code, so this receiver is
     * registered at runtime.
     */
    private void registerOverlayReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(overlayReceiver, filter);
    }

    /**
     * True from ringing or off-hook until the phone is back to idle; playAudio will not start a
     * clip while it is set.
     */
    boolean activeCall = false;
    long callDuration = 0;

    /**
     * Any call state change stops the current clip, including the return to idle.
     */
    public class PhoneStateChangeListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (mp != null && mp.isPlaying()) {
                mp.stop();
            }
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                activeCall = true;
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                activeCall = true;
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (activeCall == true) activeCall = false;
            }
        }
    }

    /**
     * Handles taps on the overlay: a tap on the image also stops the clip, and any tap closes the
     * overlay.
     */
    View.OnClickListener onclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof ImageView) {
                if (MainActivity.DEBUG)
                    Log.e("IMAGE: ", " " + v.getId());
                if (mp != null && mp.isPlaying()) {
                    mp.stop();
                }
            } else {
                if (MainActivity.DEBUG)
                    Log.e("text: ", " " + v.getId());
            }
            if (MainActivity.DEBUG) Log.e("Clicked: ", " " + v.getId());
            if (dialog != null)
                dialog.dismiss();
            dialog = null;
        }
    };

    int sel = -1;
    boolean SCREEN = true;

    /**
     * Runs when a clip ends or reaches its cutoff. If a record is queued, it plays next. With an
     * empty queue, the notification switches to mode 1 (repeat and play next) for 15 seconds.
     * removeNotification then leaves it in place if a clip is playing by that time.
     */
    private void onCompleteAction() {
        if (MainActivity.DEBUG) {
            Log.e("onCompletion", "Entered:" + queue.size());
        }
        if (queue.size() > 0) {
            int song = queue.remove(0);
            if (MainActivity.DEBUG) {
                Log.e("JOHNDOE", "Playing from queue:" + song);
            }
            playAudio(song);
        } else {
            removeNotification();
            notif(1);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeNotification();
                    if (mp != null && mp.isPlaying() == false) {
                    }
                }
            }, 15000);
        }
    }
}
