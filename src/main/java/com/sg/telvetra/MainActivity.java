/*
 * Schedules audio playback: keeps up to MAX_RECORDS schedule records in two parallel arrays, shows
 * them as rows of a TableLayout, and edits them through a details dialog. Records are written to a
 * private binary file by store() and loaded by read(), which then rebuilds the table through
 * populateTable(). Each change is also sent as a "TC_CONFIG_CHANGED" broadcast with an ACTION
 * extra so MainService can update its schedule. A toggle starts and stops MainService, and a pause
 * button stores a pause end time in the "TELVETRA" preferences. Table cell ids are positional (row
 * * COLUMNS + column, counted by VIEW), so the listeners find their record by dividing a view id,
 * and rows must stay contiguous and renumbered after a removal.
 */
package com.sg.telvetra;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * State is held in plain fields rather than a model object: the record arrays, the row of the open
 * details dialog, the shared time button and the pause end time. The listeners below talk to each
 * other through these fields, so the order in which they are assigned matters.
 */
public class MainActivity extends Activity {

    static final int TIME_DIALOG_ID = 10;

    /**
     * Each record holds this many ints. store() and read() size the integer block as entry_count *
     * 4 * FIELDS bytes, so changing it makes files written before the change unreadable.
     */
    static final int FIELDS = 10;
    /**
     * Column of data[][] that holds the play duration in seconds. 0 means the whole song, which
     * recordDetails shows as "Full Song".
     */
    static final int AUDIO_DURATION = 7;
	
	/**
	 * Ids handed to dialog(). Only INTRODUCTION, USAGE, CONTACTS, RECORDHELP, ADS and TROUBLE have
	 * a case in showReadingMaterial; any other id leaves readingMaterial as it was.
	 */
	static final int HELP = 1000;
	static final int INTRODUCTION = 1001;
	static final int USAGE = 1005;
    static final int LIMITATION = 1006;
	static final int CONTACTS = 1007;
	static final int RECORDS = 1008;
	static final int RECORDHELP = 1009;
	static final int ADS = 1010;
    static final int TROUBLE = 1011;

	static final int SETTINGS = 4;

	/**
	 * Stop-test button of the open details dialog. playAudio's completion listener disables it
	 * when playback ends.
	 */
	Button enabledButton = null;

	/**
	 * The one MediaPlayer used for test playback. playAudio stops and releases it before creating
	 * a new one, so only one test sound plays at a time.
	 */
	MediaPlayer mp = null;

	private ToggleButton mStart;

	/**
	 * Snapshot taken in onCreate by isMyServiceRunning. It seeds the start toggle and decides
	 * whether the pause button starts enabled.
	 */
	boolean serviceRunning;
	/**
	 * Shared by timeDialog, timeIntervalDialog and timePickerListener. The dialogs seed the picker
	 * from them and the listener writes the picked values back.
	 */
	private int hour, minute;

	String deviceVersion = Build.VERSION.RELEASE;
	int deviceVersionNumber = Build.VERSION.SDK_INT;

	/**
	 * Button whose text receives the next time-picker result. Each click listener reassigns it
	 * before opening a picker, because one listener serves the start, end and interval buttons.
	 */
	Button time = null;
	/**
	 * HTML text chosen by showReadingMaterial and passed to showDialog.
	 */
	String readingMaterial = "";
	/**
	 * The record table. populateTable sets it, and removeRecord and the Save handler address its
	 * rows by position, so row k must be record k.
	 */
	TableLayout grid = null;
	/**
	 * Capacity of both data and message. The file can hold fewer records, but never more than fit
	 * these arrays.
	 */
	int MAX_RECORDS = 50;

	String selectedLanguage = null;
	/**
	 * Per record: [0],[1] first hour and minute; [2],[3] last hour and minute; [4] repeat interval
	 * in minutes, -1 for none; [5] disable state (0 active, -1 all days, otherwise a DAY_OF_YEAR);
	 * [6] day bitmask with Mon 64 down to Sun 1; [7] play duration; [8],[9] set to 0 by populate.
	 */
	int[][] data = new int[MAX_RECORDS][FIELDS];
	/**
	 * Per record: [0] the display name and [1] the song value, either a built-in index written as
	 * a decimal string ("0".."9") or a file path or content URI string.
	 */
	String[][] message = new String[MAX_RECORDS][2];


    /**
     * Number of valid rows in data and message. Rows 0..entry_count-1 are live and match the rows
     * of grid one to one.
     */
    int entry_count = 0;
    /**
     * Name of the app-private file read and written through openFileInput and openFileOutput.
     */
    static String FILENAME = "TRAFFIC_CONTROL_3.0.DATA";

    /**
     * Display names of the built-in songs. A record stores the position of its song here as a
     * string. The last entry is a menu action: picking it in the details spinner opens the file
     * chooser instead of selecting audio.
     */
    private final String[] songNames = {
            "Amritvela Suddh Pawan",
            "Satya Hi Shiv Hei....",
            "Antarman Me Jyoti",
            "Nit Yad Karo Man Se",
            "Shiv Pita Ko Yaad Karo",
            "Yogi Bano Gyani Bano",
            "Shiv Ki Yad Rahegi",
            "Andhakar Man Ka Mite",
            "Shanti Ki Shakti Se",
            "30 minute reminder",
            "Choose new songs"
    };


    /**
     * Request code for the runtime permission dialog. onRequestPermissionsResult reacts only to
     * this code.
     */
    private static final int ALL_PERMISSION_REQUEST = 29;
    /**
     * Request code used when the overlay-permission settings screen is opened; onActivityResult
     * then re-checks canDrawOverlays.
     */
    private static final int PERMISSION_REQUEST = 31;

    /**
     * Request code of the audio picker started by chooseAudioFile.
     */
    private static final int AUDIOFILE_RESULT_CODE = 2;

    /**
     * Spinner positions map to the stored state in data[][5]: 0 -> 0 (active), 1 -> -1 (all days),
     * 2 -> today's DAY_OF_YEAR, 3 -> tomorrow's, 4 -> delete. getStatePosition performs the reverse
     * mapping.
     */
    private final static String[] sMenuNames = new String[]{
            "None",
            "All days",
            "Today",
            "Tomorrow",
            "Delete this record permanently",

    };
    /**
     * Adapter for the state spinner in the details dialog. It lacks the delete entry, but its
     * positions 0 to 3 map to stored states the same way as the row spinner.
     */
    ArrayAdapter<String> detailStateAdapter = null;
    /**
     * Adapter shared by the state spinner of every table row.
     */
    ArrayAdapter<String> stateAdapter;
    /**
     * Same labels as sMenuNames minus the delete option, so the details dialog can never return
     * position 4.
     */
    private static final String[] sDetailMenuNames = new String[]{
            "None",
            "ALL days",
            "Today",
            "Tomorrow",

    };

    /**
     * Indexed by the numeric song value in message[i][1]. Position i must stay aligned with
     * songNames[i]. The trailing -1 sits at the slot for "Choose new songs" and is never played, because
     * playAudio only uses indexes below TOTAL_SONG.
     */
    public static final int[] mapping = {
             R.raw.song1, R.raw.song2, R.raw.song3,
             R.raw.song4, R.raw.song5, R.raw.song6,
             R.raw.song7, R.raw.song8, R.raw.meditation,R.raw.soul,-1
     };

    /**
     * Names shown in the song spinner; index i pairs with sMessageTypesPaths.get(i). onCreate
     * seeds both lists from songNames, and user audio is inserted before the last item so that
     * "Choose new songs" stays last.
     */
    private static final ArrayList<String> sMessageTypes = new ArrayList<String>();
    /**
     * Song values matching sMessageTypes by position: "0".."10" for the built-ins, then the paths
     * or URIs of user audio. Both lists must always have the same length, or the name-to-path
     * lookup in the Save handler picks the wrong value.
     */
    private static final ArrayList<String> sMessageTypesPaths = new ArrayList<String>();
    /**
     * Counts the playable entries of mapping and songNames. Values from 0 up to TOTAL_SONG-1 are
     * built-in songs; anything else is treated as a file or URI.
     */
    static int TOTAL_SONG = 10;

    /**
     * Dismissed by deleteAll when it is not null.
     */
    AlertDialog alertDialogReference = null;

    /**
     * Backed by the live sMessageTypes list, so inserts show up after notifyDataSetChanged without
     * building a new adapter.
     */
    ArrayAdapter<String> songAdapter;

    boolean dis = false;

    /**
     * Gates save() and the row spinner listener. It stays false while onCreate builds the table,
     * so the initial setSelection calls neither broadcast nor write the file.
     */
    volatile boolean initialized = false;

    static boolean DEBUG = false;
    /**
     * Epoch milliseconds until which playback is paused. A value of 0 or one in the past means not
     * paused. It is stored under the "PAUSE" key.
     */
    long pausedUpto = 0;

    int rem = 0;

    /**
     * Display width in pixels, used to size table cells and the record spinner.
     */
    int WIDTH = -1;

    private Handler mHandler = new Handler();
    /**
     * Unchecks the pause toggle when a pause runs out. onCreate and pause() post it for the
     * remaining time, and stopping the service removes it.
     */
    private Runnable pauseDone = new Runnable() {
        @Override
        public void run() {
            try {
                ((ToggleButton) findViewById(R.id.pause)).setChecked(false);
            } catch (Exception e) {

            }
        }
    };

    BufferedReader br = null;

    /**
     * Notification id cancelled by removeNotification.
     */
    private int NOTIFICATION_ID = 250555;

    Locale loc = null;

    /**
     * True while the details dialog shows a record just added by newEntry. It selects a "NEW" or
     * "EDIT" broadcast on Save and makes Close discard the row.
     */
    boolean newEntry = false;
    /**
     * Id for the next table cell. addButton takes VIEW % COLUMNS as the column and VIEW / COLUMNS
     * as the row, then increments it. Header cells use 1020 and up, so ids over 1000 mean help
     * cells.
     */
    volatile int VIEW = 0;
    /**
     * Cells per table row: name, first, last, interval, days and the state spinner.
     */
    int COLUMNS = 6;
    int width = 0, height = 0;
    String PREFS_NAME = "Record_Keeper";

    /**
     * HTML shown by showDialog through Html.fromHtml.
     */
    static String trouble = "<h4>Some features are not working</h4>"
            + "<p>Check permissions, it seems some permissions are denied to the app by your phone's security manager. "
            + "Grant all required permission and it should work fine;</p>"
            + "<p> Go to Settings->Permission or \nSecurity->Permissions or\n Settings -> Application  Manager, "
            + "choose the Traffic Control app and grant all permissions.</p>"
            + "<h4>Doesn't restart automatically after reboot/restart device</h4>"
            + "<p>Check permissions, Go to Settings or Security->Permission and grant 'Auto-start' permission to the app</p>"
            + "<h4>Audio timing changed; how to restore default timing?</h4>"
            + "<p>Resore default timing, Traffic control -> Settings -> Restore default timeing </p>"
            + "<h4>Full song is not played or stops playing abruptly</h4>"
            + "<p>Check songs duration, click on a song and check 'Play duration' parameter, change it to 0 (Full)</p>"
            + "<h4>Some days songs are not played</h4>"
            + "<p>Click on the song and check whether the song is disabled for specific "
            + "day of a week or today/tomorrow</p>"
            + "<h4>How to stop audio</h4>"
            + "<p>Just touch the image that is shown for first 10 seconds to stop audio or "
            + "go to notification, expand it there are options to pause/resume or click on "
            + "notification to launch main screen with option to pause for 1 house, click 2-3 times to pause for 2-3 hours </p>"
            + "<h4>I have paused audio for 4 hours by clickking 4 times on pause button now how to undo it</h4>"
            + "<p>Disable your app and enable again (stop-start) the paused flag will be cleared</p>"
            + "<h4>I don't want animated image</h4>"
            + "<p>Click Traffic control settings button on main screen and tick the no-animated image checkbox</p>"
            + "<h4>Sometime songs are not played at scheduled time</h4>"
            + "<p>It may happen when scheduled audios time gap is less than 15 minutes, your device delays the app's scheduled wake-up to save battery power. it's good for you </p>";

    /**
     * HTML with anchors. showDialog sets LinkMovementMethod on the message view, so the links can
     * be tapped.
     */
    static String ads = "<h4> <font color='MAGENTA'><i><u>SECURITY apps</u></i></font></h4>"
            + "<h5><font color='GREEN'>Smart Phone-Guard</font></h5>"
            + "<p>The app helps you safeguard and track your phone if it reaches in hands of any unauthorized person"
            + " <a href=\"https://play.google.com/store/apps/details?id=com.sg.shutdown\">click!</a></p>"

            + "<h5><font color='GREEN'>Across walls Vision</font></h5>"
            + "<p>Use 2 or more android devices (when not used for other purpose) to keep an eye on activities in "
            + "and around your building. The app uses bluetooth for inter-device communication"
            + " <a href=\"https://play.google.com/store/apps/details?id=com.sg.nearbywatch\">click!</a></p>"

            + "<h5><font color='GREEN'>Remote Monitoring and Tracking</font></h5>"
            + "<p>Monitor your real estate, vehicle, family members, factories, businesses, functions/celebrations etc "
            + "from anywhere and anytime. the app captures photos, audios, videos and location data periodically and "
            + "upload in your google drive account automatically and secretly."
            + " <a href=\"https://play.google.com/store/apps/details?id=com.sg.remotewatch\">click!</a></p>"

            + "<h4> <font color='MAGENTA'><i><u>GAMING apps</u></i></font></h4>"
            + "<h5><font color='GREEN'>SAAR - A traditional Ludo</font></h5>"
            + "<a href=\"https://play.google.com/store/apps/details?id=com.sg.saar\">click!</a>"

        + "<h5><font color='GREEN'>Dots and Boxes</font></h5>"
            + "<a href=\"https://play.google.com/store/apps/details?id=com.sg.connecting_dots\">click!</a>"

            + "<h5><font color='GREEN'>Grab Balloons</font></h5>"
                + "<a href=\"https://play.google.com/store/apps/details?id=com.sg.grab_balls\">click!</a>"

            + "<h4> <font color='MAGENTA'><i><u>EDUCATIONAL apps</u></i></font></h4>"
            + "<h5><font color='GREEN'>Lever and Moment</font></h5>"
            + "<p>A lever and moment problems solver and visualizer</p>"

            + "<h5><font color='GREEN'>Electric Circuit</font></h5>"
            + "<p>Electric current, voltage, resistance and power related problems solver and visualizer."
            + " <a href=\"https://play.google.com/store/apps/details?id=com.sg.circuit\">click!</a></p>"

            + "<h5><font color='GREEN'>Country Comparision</font></h5>"
            + "<p>Compare countries' Geography, People, Society, Economy, Millitary etc data"
            + " <a href=\"https://play.google.com/store/apps/details?id=com.sg.compare_country\">click!</a></p>"

            + "<h5><font color='GREEN'>MP District Comparision</font></h5>"
            + "<p>Use it to compare districts of Madhya Pradesh state of India"
            + " <a href=\"https://play.google.com/store/apps/details?id=com.sg.compare_mp\">click!</a></p>"

            + "<h4> <font color='MAGENTA'><i><u>FINANCE TOOLS apps</u></i></font></h4>"
            + "<h5><font color='GREEN'>PF Projection Calculator</font></h5>"
            + " <a href=\"https://play.google.com/store/apps/details?id=com.sg.pf_calculator\">click!</a>"

            + "<h5><font color='GREEN'>Quick Expense Manager</font></h5>"
            + "<p>Use the app to plan, manage and track expenses and other resources (time, effort etc) quickly and easily."
            + "<a href=\"https://play.google.com/store/apps/details?id=com.sg.tripbudget\">click!</a>"

            + "<h5><font color='GREEN'>Group Expense Accounting</font></h5>"
            + "<p>Group or team expense accounting app to log, track, settle and share expenses"
            + "<a href=\"https://play.google.com/store/apps/details?id=com.sg.grouptrip\">click!</a></p>"

            + "<h4> <font color='MAGENTA'><i><u>UTILITY Apps</u></i></font></h4>"
            + "<h5><font color='GREEN'>Audio Clock & Scheduler</font></h5>"
            + "<p>Use it to schedule music, audio messages, schedule auto reading of study material and other text messages (reminders, prayers, motivational and inspiring thoughts, difficult words/equations, rhymes, songs etc)"
            + "<a href=\"https://play.google.com/store/apps/details?id=com.sg.audioclock\">click!</a></p>"
            + "<h5><font color='GREEN'>Audio/Video & Photo Notes (Sting Operation Camera)</font></h5>"
            + "<p>Preparing audio/video and photo notes as well as record audio/video and photos secretly "
            + "while keeping phone locked."
            + "<a href=\"https://play.google.com/store/apps/details?id=com.sg.voicenotes\">click!</a></p>"

            + "<h5><font color='GREEN'>Reading and storage service</font></h5>"
            + "\tUse it to capture and manage important data from other apps and text files. "
            + "It can also be used to read out or schedule auto reading of selected text from other apps (whatsapp, facebook, ebooks etc)\n"
            + "<a href=\"https://play.google.com/store/apps/details?id=com.sg.myreader\">click!</a>"
            + "<h5><font color='GREEN'>Relative Sun Position</font></h5>"
            + "\tA tool to compute relative sun location with respect to any selected location coordinates "
            + "or city at any time and day of year. it also compute sunrise and sunset time for any selected location on any day of year.\n"
            + "<a href=\"https://play.google.com/store/apps/details?id=com.sg.sunposition\">click!</a>"
            + "<h5><font color='GREEN'>Active Task Alerts</font></h5>"
            + "\tProgress reminder for work in-progress short duration activities."
            + "<a href=\"https://play.google.com/store/apps/details?id=com.sg.beep\">click!</a>"
            + "<h4> <font color='MAGENTA'><i><u>"
            + " <a href=\"https://play.google.com/store/apps/developer?id=Example_Developer\">Click to view all apps</a>"
            + "</u></i></font></h4>";


    /**
     * getTitle is static, so it can be called from these static initializers.
     */
    static String help_intr = getTitle("Introduction:")
			+ "<h3>The <font color='MAGENTA'><i>Brahma Kumari's Customizable Traffic Control "
			+ "</i></font> application is developed for those brothers and sisters who can not use fix timing traffic control apps due to meetings, murali or other personal constraints. With this app, BK brothers and sisters can "
			+ "<font color='green'><p>Change schedule of traffic control songs </p>"
			+ "<p>Enable/Disable specific song on specific day without stopping the app </p>"
			+ "<p>Repeat a song at specific interval and duration </p>"
			+ "<p>Set own traffic control songs </p>"
			+ "<p>Play again a song or next song from notification bar </p>"
            + "<p>Schedule any other audio, recorded message/speech, murali or other motivational/inspiring audio</p></font>"
            + "<h4>Note: The app can be used as audio scheduler to schedule any kind of audio.</h4>"
            + "<h5>The application's audio stops during calls.</h5>";




    /**
     * Text for the USAGE help id.
     */
    static String help_usage = getTitle("Field and options definitions:")
			+ "<h2>There are 4 important screens: </h2><p>1. Main screen with main control options and list of scheduled audio records</p>"
            + "<p>2. Record details screen to create new records or edit an existing record, it can be launched "
            + "from 'Add Record' or clicking on a record field</p>"
            + "<p>3. Settings screen defines all application level settings, it can be opened by clicking on 'Settings' button</p>"
            + "<p>4. Help contains application information and usage</p>"
            + "<p><u><font color='green'><i>The application's main screen </font>has clickable buttons to perform following functions -</p>"
			+ "<p><font color='cyan'><i>Enable</i></font> to Enable/Disable time tracking background service the same button can be used to start and stop the background process\n</p>"
            + "<p><font color='cyan'><i>Add Record</i></font> A new schedule for a new reminder and message can be created \n</p>"
            + "<p><font color='cyan'><i>Pause</i></font> The option can be used to pause the application for 60 minutes, it can be clicked multiple times to pause the application in multiple of 60 minutes duration. Note: \"Stop Background service\" button can be used to pause the app for indefinite time.\n</p>"
			+ "<p><u><font color='cyan'><i>Record List Table</i></font> with following fields -</u>"
			+ "<p><font color='cyan'><i>Name:</i></font> record identifier\n</p>"
            + "<p><font color='cyan'><i>First and Last time:</i></font> If you want to play a song multiple times in a day "
            + "then you can enter first and last time with repeate interval. it is possible to create records with overapping time ranges.\n</p>"
			+ "<p><font color='cyan'><i>Interval:</i></font> Repeat interval in minutes for each record, e.g. every 5 minutes or 15 minutes\n</p>"
			+ "<p><font color='cyan'><i>On_Days:</i></font> Active days in each week - e.g. Sunday, Monday ... or weekdays or weekends.\n</p></h4>"
            + "<p><font color='cyan'><i>Inactive:</i></font> state for each record, whether the record is disabled "
            + "for today, tomorrow, all days or none (a record is active only if the inactive state is \"None\"). "
            + "it is also possible to delete a record by selecting 'Delete' option in dropdown\n</p>"
            + "<p><u><font color='green'><i>Record Details Screen: </i></font> Click on 'Add record' button or on records' fields opens record detail view with following clickable and editable fields -</u>"
            + "<p><font color='cyan'><i>Song:</i></font> An audio file that will be played out, user can select a file listed in dropdown or choose a new audio by selecting 'choose new song' in dropdown"
            + "<p><font color='cyan'><i>Play Duration:</i></font> Play a song for specific duration instead of full song"
			+ "<p><font color='cyan'><i>Play Multiple</i></font> Check the field to repeate an audio multiple times in a day, it will enable 'end time' and 'Interval'"
            + "<p><font color='cyan'><i>Active Days</i></font> Specify active days of a week for playing audio"
            + "<p><font color='cyan'><i>Disable Days</i></font> Use the option to deactivate the reccord for today, tomorrow or indefinitely while retaining other properties of a record"
            + "<p><font color='cyan'><i>Test:</i></font> Use the option to text the entered message"
            + "<p><font color='cyan'><i>Delete</i></font> Use the option to delete the selected record"
            +  "<p><font color='cyan'><i>Save</i></font> Use to save the edited values"
            ;

			
    /**
     * Text for the CONTACTS help id.
     */
    static String help_contacts = getTitle("Contact Details:")
			+ "Write a mail at email-id <font color='cyan'><i>"
			+ "support@example.com</i></font> in case you have any query, suggestion or issue";
			
    /**
     * Text for the RECORDHELP id, opened from the help button of the details dialog.
     */
    static String record_help = getTitle("Record help:")
            + "<h2>A record is defined to schedule audio file.</h2>"
            + "<h3>Parameters:</h3>"
            + "<p><font color='cyan'><i>Song</i></font> Audio file for which the reccord is being created"
            + "<p><font color='cyan'><i>Play Multiple times</i></font>Use this option to repeat an audio multiple times in a day"
            + "<p><font color='cyan'><i>Start-End time</i></font> Used to specify audio activation period on an active day</p>"
            + "<p><font color='cyan'><i>Interval</i></font> is used to specify repeatition period for the audio during message active time (between start and end time)</p>"
            + "<p><font color='cyan'><i>Disable Days</i></font> Use the option to deactivate the audio for today, tomorrow or indefinitely while retaining other properties of a record"
            + "<p><font color='cyan'><i>Test:</i></font> Use the option to text the entered message"
            + "<p><font color='cyan'><i>Delete</i></font> Use the option to delete the selected record"
            +  "<p><font color='cyan'><i>Save</i></font> Use to save the edited values"
            +"<p></p>"
            ;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_to_speech);

        // Read only for the log line below.
        boolean running = getSharedPreferences("TELVETRA", Context.MODE_PRIVATE)
                .getBoolean("RUNNING_STATE", false);
        Log.e("onCreate", "Called, running ="+running);


        setTitle("BK's Traffic Control");
        // With null it checks READ_PHONE_STATE, and the overlay permission when that is granted,
        // and may show an explanation dialog over the activity.
        checkPermissions(null);
        // The lists are static and outlive a recreated activity, so they are cleared before
        // re-seeding to avoid duplicate entries.
        sMessageTypes.clear();
        sMessageTypesPaths.clear();

        for (int i = 0; i < songNames.length; i++) {
            sMessageTypes.add(songNames[i]);
            // A built-in song's value is its index as a string, the same form populatedefault
            // stores in message[i][1].
            sMessageTypesPaths.add(""+i);
        }

        if(DEBUG) Log.e("onCreate", "Before testAlarm, version=" + deviceVersion + " " + deviceVersionNumber + " " + 4 + " " + 19);

        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        Display display = getWindowManager().getDefaultDisplay();
        // Cell widths in addButton are fractions of this width.
        WIDTH = display.getWidth();
        // Initially disable the button
        ((ToggleButton) findViewById(R.id.pause)).setEnabled(false);

        // Launch counter kept in preferences and raised by one on each onCreate.
        int run = getSharedPreferences("TELVETRA", Context.MODE_PRIVATE).getInt("RUN_COUNT", 0);
        SharedPreferences.Editor editor = getSharedPreferences("TELVETRA", Context.MODE_PRIVATE).edit();
        run++;
        editor.putInt("RUN_COUNT", run).commit();

        // Instantiate the array adapter of names of menus
        stateAdapter = new ArrayAdapter<String>(
                this,
                R.layout.spinner_item,
                sMenuNames);
        // The row spinners show spinner_item and open the platform dropdown layout.
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        detailStateAdapter = new ArrayAdapter<String>(
                this,
                R.layout.spinner_item,
                sDetailMenuNames);
        detailStateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // songAdapter shows sMessageTypes itself, so later inserts into the list appear in every
        // spinner using it.
        songAdapter = new ArrayAdapter<String>(
                this,
                R.layout.spinner_item,
                sMessageTypes);
        songAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        mStart = (ToggleButton) findViewById(R.id.start);
        // Matches the toggle to whether MainService is actually running, not to the stored
        // RUNNING_STATE.
        serviceRunning = isMyServiceRunning(MainService.class);
        mStart.setChecked(serviceRunning);
        // Set the click listener for start button

        mStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // By the time onClick runs, the toggle already shows its new state, so checked
                // means the user asked to start.
                if (mStart.isChecked()) {
                    // Service not running, start the service
                    if (entry_count == 0) {
                        // Starting with no records is refused and the toggle is set back to off.
                        showDialog("Error:", "Create atleast one record before starting the service", false);
                        mStart.setChecked(false);
                        return;
                    } else {
                        // Clean old paused flag
                        pausedUpto = 0;
                        // Starting clears any earlier pause, both in memory and in preferences.
                        getSharedPreferences("TELVETRA", Context.MODE_PRIVATE)
                                .edit().putLong("PAUSE", pausedUpto).commit();
                        ((ToggleButton) findViewById(R.id.pause)).setEnabled(true);

                        startService();
                         }
                } else {
                    // Service running, stop the service
                    showHelp("Service is being stopped");
                    // Also cancels the notification through removeNotification.
                    stopService();

                    // Drops a pending unpause so it cannot change the toggle after the service has
                    // stopped.
                    mHandler.removeCallbacks(pauseDone);
                    // Uncheck and disable the pause button
                    ((ToggleButton) findViewById(R.id.pause)).setChecked(false);
                    ((ToggleButton) findViewById(R.id.pause)).setEnabled(false);

                }
                // Written after both branches. When a start is refused, the toggle was reset
                // first, so false is stored.
                getSharedPreferences("TELVETRA", Context.MODE_PRIVATE)
                        .edit().putBoolean("RUNNING_STATE", mStart.isChecked()).commit();

            }
        });






        // Separate header table (grid1). Record rows go into R.id.grid.
        TableLayout gc = (TableLayout) findViewById(R.id.grid1);
        gc.setBackgroundColor(Color.YELLOW);

        // Header cells get ids 1020 to 1025. 1020 % 6 is 0, so widths follow the record columns;
        // ids over 1000 show help on click; and VIEW is not below 1000, so column 5 becomes a
        // button instead of a spinner.
        VIEW = 1020;
        TableRow tr = new TableRow(this);

        addButton(tr, "Name");
        addButton(tr, "First");
        addButton(tr, "Last");
        addButton(tr, "Interval");
        addButton(tr, "Days");
        addButton(tr, "Disable");

        gc.addView(tr);
        // Record cells must start at id 0 so that id / COLUMNS gives the row.
        VIEW = 0;
        // Loads the file, reads preferences through readParams and builds the rows. With no file,
        // entry_count stays 0.
        read(null);

        if (serviceRunning)
            ((ToggleButton) findViewById(R.id.pause)).setEnabled(true);

        long curr = Calendar.getInstance().getTimeInMillis();
        // Restores a pause that is still running. For example, with pausedUpto 30 minutes ahead
        // the unpause is posted after 1,800,000 ms.
        if (pausedUpto > curr) {
            // Paused so, set the chekbox checked
            ((ToggleButton) findViewById(R.id.pause)).setChecked(true);
            mHandler.postDelayed(pauseDone, pausedUpto - curr);
        }
        // No records on first run or after deleting all: populate() writes the default schedule
        // and saves it.
        if (entry_count <= 0) {
            populate();
            initialized = true;
        }
        initialized = true;

        // Clears any notification with NOTIFICATION_ID when the activity opens.
        removeNotification();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle data = intent.getExtras();
        if(DEBUG) Log.e("onNewIntent", data.toString());
        if (data != null && data.containsKey("PAUSE")) {
        }
    }

    private void showHelp(String msg) {
        // Long toast used for all the short hints on this screen.
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void removeNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Starting the service
    private void startService() {
        if(DEBUG) Log.e("startService","starting...");
        // Starts MainService with a "param" extra. Starting an already running service only
        // delivers the intent again.
        Intent intent = new Intent(this, MainService.class);
        intent.putExtra("param", "index.html");
        startService(intent);
    }

    private void stopService() {
        // Stops MainService and then cancels the notification.
        Intent intent = new Intent(this, MainService.class);
        stopService(intent);
        removeNotification();
    }

    // Method to check whether service running

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Finds the service by comparing class names against the running services the
        // ActivityManager reports.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                // Yes, service is running
                if(DEBUG) Log.e("My service", serviceClass.getName() + " running...");
                return true;
            }
        }
        // Service not running
        return false;
    }

    public void clear(View v) {
        // Opens the yes/no dialog; its Yes button calls deleteAll.
        showDialog("Deleting all records:", "Are you sure?", true);
    }

	boolean callerName = true;
    boolean callerName1 = false;
    boolean call_duration = false;
    boolean bell = true;
    boolean time_first = true;

    /**
     * Persisted image flags, reloaded by readParams. SHOW_NEVER true suppresses the image in
     * showImage(int).
     */
    boolean SHOW_SCREEN_OFF = true;
    boolean SHOW_NEVER = true;
	/**
	 * Click handler for the two checkboxes of the settings dialog. It stores the checked state
	 * under the matching key; the toast asks for a restart of the service so it reads the new
	 * values.
	 */
	public void showImage(View v) {
        CheckBox checkBox = (CheckBox) v;
        if (checkBox.getId() == R.id.show_image1) {
            SHOW_SCREEN_OFF = checkBox.isChecked();
            getSharedPreferences("TELVETRA", Context.MODE_PRIVATE).edit().putBoolean("SHOW_SCREEN_OFF", SHOW_SCREEN_OFF).commit();
        } else if (checkBox.getId() == R.id.show_image2) {
            SHOW_NEVER = checkBox.isChecked();
            getSharedPreferences("TELVETRA", Context.MODE_PRIVATE).edit().putBoolean("SHOW_NEVER", SHOW_NEVER).commit();
        }
        Toast.makeText(MainActivity.this, "Disable and Enable to activate new parameters", Toast.LENGTH_LONG).show();
    }

	/**
	 * Removes every record whose song value is a built-in index (0..TOTAL_SONG-1), then appends
	 * the default schedule again, saves, and tells the service. Records with user audio are kept.
	 */
	public void restore(View v) {
        // Walks backwards because removeRecord shifts later rows down by one. Going forwards,
        // removing row 2 would move row 3 into slot 2 while i moves on to 3, so a second built-in
        // row would be missed.
        for (int i = entry_count - 1; i >= 0; i--) {
            String value = message[i][1];
            try {
                // Path or URI values throw here and are skipped, so records with user audio stay.
                int tok = Integer.parseInt(value);
                if (tok >= 0 && tok < TOTAL_SONG) {
                    removeRecord(i);
                }
            } catch (Exception e) {
            }
        }
        // Appends the eleven default records after the kept ones and rebuilds the table.
        populatedefault();
        save(null);

        // Tells the service that the record set changed as a whole.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("TC_CONFIG_CHANGED");
        broadcastIntent.putExtra("ACTION", "SETTINGS_CHANGED");
        getApplicationContext().sendBroadcast(broadcastIntent);
    }

    /**
     * Resets the song lists to the built-ins only, then replaces every record with the default
     * schedule. populate() zeroes entry_count, so user records are dropped, unlike restore().
     */
    public void restore_factory(View v) {
        sMessageTypes.clear();
        sMessageTypesPaths.clear();
        for (int i = 0; i < songNames.length; i++) {
            sMessageTypes.add(songNames[i]);
            sMessageTypesPaths.add(""+i);
        }

        // Clears the visible rows; populatedefault then rebuilds them through populateTable.
        grid.removeAllViews();
        populate();

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("TC_CONFIG_CHANGED");
        broadcastIntent.putExtra("ACTION", "SETTINGS_CHANGED");
        getApplicationContext().sendBroadcast(broadcastIntent);

    }

	/**
	 * Appends a placeholder row and a matching record, then opens the details dialog on it. Close
	 * removes it again unless Save was used.
	 */
	public void newEntry(View v) {
		showHelp("Click on fields to enters values for a new record");
		TableLayout gc = (TableLayout) findViewById(R.id.grid);

		TableRow r = new TableRow(this);
		// Row id is the record index it is added at, before populate raises entry_count.
		r.setId(entry_count);
		// The cells continue from the current VIEW, so their ids are entry_count * COLUMNS
		// onwards, like the rows populateTable built.
		addButton(r, "New");
		addButton(r, "08:00");
		addButton(r, "20:00");
		addButton(r, "5");
		addButton(r, "ALL");
		addButton(r, "Disabled");
        // Record with 08:00 to 20:00, interval 5, days -1 and name "New". It goes in at the same
        // index as the row added above.
        populate(8, 0, 20, 0, 5, -1, 0, "New", "Hello", true);

		gc.addView(r);
        newEntry = true;
        // Passes the first cell id of the new row; recordDetails divides it by COLUMNS to get
        // entry_count - 1.
        recordDetails(COLUMNS * (entry_count - 1));
    }

	@SuppressWarnings("unused")
	void addTextEdit(GridLayout layout, String s, int color) {
		EditText b1 = new EditText(this);
		b1.setTextSize(10);
		b1.setText(s);
		b1.setWidth(WIDTH / 6);
		if (color != 0)
			b1.setTextColor(color);
		layout.addView(b1);
	}

	/**
	 * Builds one table cell and advances VIEW. Column 5 of a record row (VIEW % COLUMNS == 5, below
	 * 1000) becomes the state spinner; every other cell is a button.
	 */
	void addButton(TableRow tr, String s) {

        // The last column of a record row is the state spinner
        if (VIEW % COLUMNS == 5 && VIEW < 1000) {
            // Instantiate the spinner
            Spinner mSpinner;
            mSpinner = new Spinner(this);
            // Get row and column values
            int row = VIEW / COLUMNS;
            // Set id to the spinner
            mSpinner.setId(VIEW++);
            // Setting array adapter
            mSpinner.setAdapter(stateAdapter);
            // Stored states from earlier days come back as position 0. With a stored day 100 and
            // today 102, the spinner shows "None" while data[row][5] is unchanged.
            int statePosition = getStatePosition(data[row][5]);
            mSpinner.setSelection(statePosition, false);

            // The "Tomorrow" label gets a smaller text size in the row cell.
            if(mSpinner.getSelectedItemPosition()==3) {
                ((TextView) mSpinner.getSelectedView()).setTextSize(7);
            }

            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    // Ignores selections made while the table is built or loaded, before onCreate
                    // finishes.
                    if (initialized) {

                        // The spinner id is row * COLUMNS + 5, so the division gives the record.
                        // For example, id 17 gives row 2. This works only because removeRecord
                        // renumbers the later rows.
                        int index = parent.getId();
                        index /= COLUMNS;
                        // Position 4 deletes the record, with a broadcast and a save.
                        if (position == 4) {
                            // delete the row
                            deleteRecord(index, true, true);
                        } else {
                            String t = "The record is ";
                            if (position == 0) {
                                t += "Active";
                            }
                            if (position == 1) {
                                t += "Inactive";
                            }
                            if (position == 2) {
                                t += "Inactive today only";
                            }
                            if (position == 3) {
                                t = "The record will be Inactive tomorrow only";
                            }
                            showHelp(t);
                            // Position to stored state: 0 stays 0, 1 becomes -1, 2 becomes today's
                            // DAY_OF_YEAR and 3 becomes that plus one. On day 45, "Tomorrow"
                            // stores 46.
                            int option = position;
                            if (position == 1) {
                                option = -1;
                            } else if (position == 2 || position == 3) {
                                option = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                                if (position == 3) {
                                    option += 1;
                                }
                            }
                            data[index][5] = option;
                            // Send broadcast to service
                            Intent broadcastIntent = new Intent();
                            // Set the action
                            broadcastIntent.setAction("TC_CONFIG_CHANGED");
                            // "SUSPEND" tells the service the new state of the record at INDEX
                            // without sending the whole record.
                            broadcastIntent.putExtra(
                                    "ACTION", "SUSPEND");
                            broadcastIntent.putExtra(
                                    "INDEX",
                                    index);
                            // Add the STATE
                            broadcastIntent.putExtra(
                                    "STATE",
                                    option);
                            // Broadcasts the Intent to receivers in
                            // this application.
                            getApplicationContext().sendBroadcast(
                                    broadcastIntent);
                            // Writes the file so the state survives a restart.
                            save(null);
                        }
                    }
                }

                // Called when no selection done
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // The spinner is a quarter of the screen wide, like the days column.
            mSpinner.setMinimumHeight(70);
            mSpinner.setMinimumWidth(WIDTH / 4);
            tr.addView(mSpinner);

		} else {
			Button b1 = new Button(this);

			// Labels longer than 20 characters are cut to their first 19, so a 25-character name
			// shows 19 characters.
			if (s.length() > 20) {
				s = s.substring(0, 19);
			}
			// The color is fixed at black, so every cell gets 12sp underlined bold text.
			int color = Color.BLACK;

			if (color == Color.BLACK) {
				b1.setTextSize(12);
				b1.setText(Html.fromHtml("<u><b>" + s + "</b></u>"));
			} else {
				b1.setTextSize(10);
				b1.setText(Html.fromHtml("<b>" + s + "</b>"));
			}

			b1.setHeight(50);
			// Widths by column: the name takes a third of the screen, days and state a quarter,
			// and the three time columns a fifth.
			if (VIEW % COLUMNS == 0) {
				b1.setWidth(WIDTH / 3);
			} else {
				if (VIEW % COLUMNS == 5 || VIEW % COLUMNS == 4) {
					b1.setWidth(WIDTH / 4);
				} else {
					b1.setWidth(WIDTH / 5);
				}
			}
			// Assign the id, then advance VIEW for the next cell, so ids follow the order of
			// addButton calls.
			b1.setId(VIEW++);
			tr.addView(b1);
			b1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int vid = v.getId();

					// Header ids (1020 to 1025) show a help text; record ids stay far below 1000
					// with MAX_RECORDS rows.
					if (vid > 1000) {
						String msg = "123";
						switch (vid) {
							case 1020:
								msg = "Identifier of a song";
								break;
							case 1021:
								msg = "Scheduled play time of a song on an active day (00:00 to 23:59)";
								break;
							case 1022:
								msg = "Scheduled play end time of a song (00:00 to 23:59) "
										+ "in case the song needs to be repeated in a day, Set start and end time same for single play everyday";
								break;
							case 1023:
								msg = "Song repeatation interval in minutes between start and end time on every active day";
								break;
							case 1024:
								msg = "Scheduled active days of a week";
								break;
							case 1025:
								msg = "A song can be inactive for today, tomorrow, all days or None, " +
										"Use it to deactvate a message-time record temporarily";
								break;
							default:
								break;
						}
						showHelp(msg);
					} else {
						// A record cell opens the details dialog for row id / COLUMNS.
						showHelp("Edit fields by clicking on them");
						MainActivity.this.newEntry = false;
						recordDetails(v.getId());
					}

				}
			});
		}
	}

    /**
     * Appends one record at entry_count and counts it. An interval of 0 is stored as -1 (no
     * repeat), the state starts at 0 (active), and fields 8 and 9 are zeroed. A song value longer
     * than 20 characters keeps its first 19; the calls in this class pass short values.
     */
    private void populate(int shour, int smin, int ehour, int emin, int interval, int days, int dur, String name, String song, boolean timeEnabled) {

        // 0 and -1 both mean single play; storing -1 lets populateTable show "NA".
        if (interval == 0) interval = -1;
        if (entry_count < 0) entry_count = 0;
        data[entry_count][0] = shour;
        data[entry_count][1] = smin;
        data[entry_count][2] = ehour;
        data[entry_count][3] = emin;
        data[entry_count][4] = interval;
        data[entry_count][5] = 0;
        data[entry_count][6] = days;
        data[entry_count][AUDIO_DURATION] = dur;
        data[entry_count][8] = 0;
        data[entry_count][9] = 0;
        message[entry_count][0] = name;
        String s = song;
        if (s.length() > 20) {
            s = s.substring(0, 19);
        }
        message[entry_count][1] = s;
        entry_count++;

    }

    /**
     * Removes the record, then with informService broadcasts "DELETE" for that index and saves the
     * file. The "message" parameter hides the field of the same name inside this method.
     */
    private void deleteRecord(int index, boolean informService, boolean message) {
        removeRecord(index);
        if (informService) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("TC_CONFIG_CHANGED");
            broadcastIntent.putExtra("ACTION", "DELETE");
            broadcastIntent.putExtra("INDEX", index);
            getApplicationContext().sendBroadcast(broadcastIntent);
            save(null);
        }

        // The toast is shown only when the service was informed too; deleteAll passes false to
        // avoid one toast per record.
        if (message && informService) {
            showHelp("Record is deleted");
        }

    }

    /**
     * Keeps the table and the arrays in step after a removal. It deletes the row view, renumbers
     * the cell ids of later rows, shifts data and message up by one and lowers entry_count.
     */
    private void removeRecord(int index) {
        try {
            // VIEW goes back one row so the next added row continues the id sequence. When the
            // index has no row, the exception is ignored and the arrays are still shifted.
            grid.removeViewAt(index);
            VIEW -= COLUMNS;
        } catch (Exception e) {

        }
        int total = grid.getChildCount();
        // Later rows get ids that match their new positions. Removing row 1 of 3 turns the old row
        // 2 ids 12..17 into 6..11, which keeps the id / COLUMNS lookups in the listeners right.
        for (int k = index; k < total; k++) {
            for (int i = 0; i < COLUMNS; i++)
                ((TableRow) grid.getChildAt(k)).getChildAt(i).setId(
                        COLUMNS * k + i);
        }
        // Shift every later record up one slot, both the ints and the two strings.
        for (int h = index; h < entry_count; h++) {
            for (int j = 0; j < FIELDS; j++) {
                data[h][j] = data[h + 1][j];
            }
            message[h][0] = message[h + 1][0];
            message[h][1] = message[h + 1][1];
        }
        // Clamped so a removal on an empty set cannot leave a negative count.
        entry_count--;
        if (entry_count < 0) {
            entry_count = 0;
        }
    }

	/**
	 * Public save entry point, also usable as a click handler. It writes only after
	 * initialization, and failures other than IOException are only logged.
	 */
	public void save(View v) {
        if (initialized) {
            try {
                store();
            } catch (Exception e) {
                Log.e("Exception in store", e.toString());
            }
            if (DEBUG) Log.e("save", "storing done");
        }
    }

    /**
     * Loads the pause end time and the image flags. Missing keys give 0 and false, which replace
     * the true defaults of the fields.
     */
    private void readParams() {
        SharedPreferences settings = getSharedPreferences("TELVETRA", Context.MODE_PRIVATE);
        pausedUpto = settings.getLong("PAUSE", 0);
        SHOW_SCREEN_OFF = settings.getBoolean("SHOW_SCREEN_OFF", false);
        SHOW_NEVER = settings.getBoolean("SHOW_NEVER", false);
        // Shows the overlay image for 5 seconds each time records are read, unless SHOW_NEVER is
        // set.
        showImage(5);
    }

	/**
	 * File layout: a 4-byte record count; count * FIELDS ints row by row; count names, each a
	 * 4-byte length followed by 2 bytes per char; then the count song values in the same form.
	 * ByteBuffer is big-endian by default. For one record named "Ab" with song "3" that makes 4 +
	 * 40 + (4+4) + (4+2) = 58 bytes.
	 */
	private void store() throws Exception {
		if (!initialized)
			return;

        if(DEBUG)Log.e("STORE", "storing data");

		SharedPreferences settings = getSharedPreferences("TELVETRA",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The count also goes to preferences under "RECORDS".
		editor.putInt("RECORDS", entry_count);
		editor.commit();

		// Now write to the storage...
		try {
			// MODE_PRIVATE replaces the old file content, so a shorter record set leaves no
			// trailing bytes.
			FileOutputStream fos = openFileOutput(FILENAME, Context.MODE_PRIVATE);

			// Writing time and text --- time first, then the text
			FileChannel fc = fos.getChannel();

			ByteBuffer buffer = ByteBuffer.allocate(4);
			buffer.putInt(entry_count);
			// Moves the position back to 0 so that write sends all four bytes just put in.
			buffer.rewind();
			fc.write(buffer);

			// Writes the integer block right after the count, in the order read() expects.
			fc.write(createBuffer());

			// Now, write down the text
			for (int i = 0; i < entry_count; i++) {
				// We pass in the size of the string for each element
				buffer = ByteBuffer.allocate(4);
				buffer.putInt(message[i][0].length());
				buffer.rewind();
				fc.write(buffer);

				// Two bytes per char, matching the putChar calls below.
				buffer = ByteBuffer.allocate(message[i][0].length() * 2);

				// Write the characters of the string
				char[] s = message[i][0].toCharArray();
				for (char c : s)
					buffer.putChar(c);

				// The buffer is full after the putChar loop, so flip gives the whole string to
				// write.
				buffer.flip();
				fc.write(buffer);

			}

			for (int i = 0; i < entry_count; i++) {
				// We pass in the size of the string for each element
				buffer = ByteBuffer.allocate(4);
				buffer.putInt(message[i][1].length());
				buffer.rewind();
				fc.write(buffer);

				buffer = ByteBuffer.allocate(message[i][1].length() * 2);

				// Write the characters of the string
				char[] s = message[i][1].toCharArray();
				for (char c : s)
					buffer.putChar(c);

				buffer.flip();
				fc.write(buffer);

			}

			fc.close();
			fos.close();
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Loads records from FILENAME, then loads preferences and rebuilds the table. A missing file
	 * throws FileNotFoundException, an IOException, which is logged; readParams and populateTable
	 * still run with the current entry_count.
	 */
	public void read(View v) {
		// Now read data from the same
		try (FileInputStream fis = openFileInput(FILENAME)) {
			ByteBuffer buffer = ByteBuffer.allocate(4);

			FileChannel fc = fis.getChannel();
			fc.read(buffer);
			buffer.rewind();
			// The first 4 bytes of the file are the record count. It drives every size and loop
			// below, so the write order in store() must stay count, integer block, names, song
			// values.
			entry_count = buffer.getInt();

			// The early return leaves the method, so readParams and populateTable are skipped.
			// onCreate then sees entry_count below 1 and writes the default schedule.
			if (entry_count < 1) {
				return;
			}

			// Reads exactly the integer block. rewind keeps the limit at full capacity, so the
			// loop below fills entry_count rows of FIELDS ints each.
			buffer = ByteBuffer.allocate(entry_count * 4 * FIELDS);
			fc.read(buffer);
			buffer.rewind();

			int counter = 0;

			while (buffer.hasRemaining()) {

				for (int i = 0; i < FIELDS; i++) {
					data[counter][i] = buffer.getInt();
				}

				counter++;

			}

			// A fresh array, so no strings from before the read are left in rows beyond the new
			// count.
			message = new String[MAX_RECORDS][2];
            // Reads entry_count names followed by entry_count song values.
            readingStrings(fc);
            // Assign a default string to identify whether the string has been read...
            for (int k = 0; k < entry_count; k++)
                if (message[k][1] == null)
                    message[k][1] = "Empty";

        } catch (IOException e) {

            Log.e("READ", "" + e);
        }
        // Runs after every read that reaches this point; with the table built next, the pause
        // state and image flags are current.
        readParams();
        populateTable();
    }

    private void readingStrings(FileChannel fc)
    {
        // Two strings per record, names first and then song values.
        for (int i = 0; i < entry_count*2; i++)
        {
            int stringLength = readInt(fc); // length of current string
            // The length counts chars; each takes two bytes in the file.
            ByteBuffer buffer = ByteBuffer.allocate(stringLength * 2);
            buffer.rewind();
            try {
                fc.read(buffer); // read characters for current string
                buffer.rewind();
                StringBuilder sb = new StringBuilder();
                for (int k = 0; k < stringLength; k++)
                    sb.append(buffer.getChar());

                // Strings come back in the order store() wrote them: all names first, then all song
                // values. With entry_count = 3, i = 0..2 fill message[0..2][0] and i = 3..5 fill
                // message[0..2][1].
                message[i%entry_count][i/entry_count] = sb.toString();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reads one big-endian int. At end of file nothing is read and the zero-filled buffer gives 0,
     * so a short file yields empty strings rather than an error.
     */
    private int readInt(FileChannel fc)
    {
        ByteBuffer buffer=ByteBuffer.allocate(4);
        try {
            fc.read(buffer);
        } catch (IOException e) {

        }
        buffer.rewind();
        return buffer.getInt();
    }


    /**
     * Packs data row by row into one buffer of entry_count * FIELDS ints and rewinds it so the
     * channel writes all of it.
     */
    private ByteBuffer createBuffer() {
		ByteBuffer buffer = ByteBuffer.allocate(entry_count * 4 * FIELDS);
		for (int c = 0; c < entry_count; c++) {
			for (int i = 0; i < FIELDS; i++) {
				buffer.putInt(data[c][i]);

			}
		}
		buffer.rewind();
		return buffer;

	}

	/**
	 * Rebuilds every record row from the arrays. It clears the table, resets VIEW to 0 so cell ids
	 * start at row 0, stores the table in grid, and lists user audio found in the records in the
	 * song spinner lists.
	 */
	private void populateTable() {
		TableLayout gc = (TableLayout) findViewById(R.id.grid);
		gc.removeAllViews();
		VIEW = 0;
		grid = gc;
        int added = 0;
		for (int l = 0; l < entry_count; l++) {
			TableRow tr = new TableRow(this);
			tr.setId(l);
			addButton(tr, message[l][0]);

			// Mode 1 returns only the first time ("HH:MM") and mode 2 the last time; neither
			// touches a button.
			String time = updateTime(gc, l, 1);
			addButton(tr, time);
			time = updateTime(gc, l, 2);
			addButton(tr, time);
			// update repeat frequency
			if (data[l][4] < 1) {
				addButton(tr, "NA");
			} else {
				addButton(tr, "" + data[l][4]);
			}

            // The day bitmask shown in words, e.g. 84 shows as "M,W,F".
            addButton(tr, ""+getDaysString(data[l][6]));
			// update the state
            addButton(tr, "Disabled");

			gc.addView(tr);


            // A song value that is not a built-in index (a path or URI) and not yet listed is added
            // to the spinner lists just before "Choose new songs". The name goes at size - 1 and the
            // path at the same new position.
            int seq=-1;
            try{
                // Path and URI values cannot be parsed, so seq stays -1 for them.
                seq = Integer.parseInt(message[l][1]);
            }catch (Exception e){

            }
            // The contains check keeps one spinner entry per file when several records share it.
            if (seq < 0 && !sMessageTypesPaths.contains(message[l][1])) {
                // With 11 entries in each list, the name goes in at 10 and the names list grows to
                // 12; the path then goes in at 12 - 2 = 10, the same position. This holds only
                // while both lists start equal in length.
                sMessageTypes.add(sMessageTypes.size() - 1, message[l][0]);
                sMessageTypesPaths.add(sMessageTypes.size() - 2, message[l][1]);
                added++;
            }
		}
	}


    /**
     * Adds one hour of pause per press: stops a test sound, broadcasts "PAUSE" with a DURATION of
     * 60, extends pausedUpto and moves the unpause callback to the new end.
     */
    public void pause(View v){
        ((ToggleButton)findViewById(R.id.pause)).setChecked(true);

        if(mp!=null&&mp.isPlaying())
        {
            mp.stop();
        }
        // Send broadcast to stop audio
        Intent broadcastIntent = new Intent();
        // Set the action
        broadcastIntent.setAction("TC_CONFIG_CHANGED");
        broadcastIntent.putExtra(
                "ACTION", "PAUSE");
        broadcastIntent.putExtra(
                "DURATION",
                60);
        // Broadcasts the Intent to receivers in
        // this application.
        getApplicationContext().sendBroadcast(
                broadcastIntent);
        long dur;
        long curr = Calendar.getInstance().getTimeInMillis();
        // An expired or absent pause starts a fresh hour from now; a running pause gets one more
        // hour on top of what is left.
        if (pausedUpto < curr) {
            // Need to reset pausedUpto
            pausedUpto = curr + 60 * 60 * 1000;
            showHelp("Traffic Control paused for 1 hour, click again to pause for 2, 3 or more hours");
            dur = 60;

        } else {
            // need to update
            pausedUpto += 60 * 60 * 1000;
            // With 20 minutes left, one press sets pausedUpto 80 minutes ahead and dur to 80. The
            // division rounds down to whole minutes.
            dur = (pausedUpto - curr) / (60 * 1000);
            showHelp("Traffic Control paused for next " + dur + " minutes, click again to pause for more time");
        }
        // The unpause callback is moved to the new end of the pause on each press.
        mHandler.removeCallbacks(pauseDone);
        // dur is in minutes, so the first press posts the unpause after 3,600,000 ms.
        mHandler.postDelayed(pauseDone, dur * 60 * 1000);
        // Stored so that readParams can restore the pause when the activity is created again.
        getSharedPreferences("TELVETRA", Context.MODE_PRIVATE).edit().putLong("PAUSE", pausedUpto).commit();
	}



	/**
	 * Shows the info_items layout in a dialog with a Close button.
	 */
	public void help(View v) {
		showHelp("Information about the app and it's usages");

        LayoutInflater factory = LayoutInflater.from(this);
        final View packageView = factory.inflate(R.layout.info_items, null);
        new AlertDialog.Builder(this)
                .setTitle("Application Info")
                .setView(packageView)
                .setPositiveButton("Close", null).create().show();
    }

    /**
     * Each of these click handlers passes one help id to dialog().
     */
    public void Introduction(View v) {
        dialog(INTRODUCTION);
    }

    public void Usage(View v) {
        dialog(USAGE);
    }
    public void troubleshooting(View v) {
        dialog(TROUBLE);
    }

    public void ads(View v){
        dialog(ADS);

    }

    public void Contacts(View v) {
        dialog(CONTACTS);

    }

    /**
     * Sends a plain-text invitation through ACTION_SEND without a chooser. A failure such as no
     * app handling the intent is caught and reported in a toast.
     */
    public void share(View v){
        Toast.makeText(MainActivity.this,"Sharing the app info"
        ,Toast.LENGTH_SHORT).show();
           try {

               Intent sendIntent = new Intent();
               sendIntent.setAction(Intent.ACTION_SEND);
               sendIntent.setType("text/plain");

               String PLAY_STORE_LINK = "https://play.google.com/store/apps/developer?id=Example_Developer";
               String message = "Dear Brother/Sister,\nUse 'Customizable Traffic Control' App for scheduling BK's traffic control "
                       + "audio songs/reminders as per your own daily schedule. You can use the app for: "
                       + "\n>Change schedule of traffic control songs"
                       + "\n>Enable/Disable specific song on specific day without stopping the app"
                       + "\n>Repeat a song at specific interval and duration "
                       + "\n>Schedule other song, meditation or other music, motivational/inspiring audio, recorded messages and murali for auto play"
                       +"\n\n>This app can be used as audio scheduler to schedule any kind of audio."
                       + "\n\nDownload the app from "+PLAY_STORE_LINK;
               sendIntent.putExtra(Intent.EXTRA_TEXT, message);
               startActivity(sendIntent);
           }catch (Exception e){
               Toast.makeText(getApplicationContext(), "message faild, please try again later!", Toast.LENGTH_LONG).show();
               e.printStackTrace();
           }
    }

    /**
     * Shows the help text for one of the ids declared at the top of the class.
     */
    public void dialog(int id) {
        showReadingMaterial(id);
    }

    /**
     * Picks the HTML for the id, then shows it untitled with only the close button.
     */
    private void showReadingMaterial(int id) {
        switch (id) {

		case INTRODUCTION:
			readingMaterial = help_intr;
			break;
        case USAGE:
                readingMaterial = help_usage;
                break;
		case CONTACTS:
			readingMaterial = help_contacts;
			break;
		case RECORDHELP:
			readingMaterial = record_help;
			break;
        case ADS:
            readingMaterial = ads;
            break;
        case TROUBLE:
            readingMaterial = trouble;
            break;
        }
        showDialog(null, readingMaterial, false);
    }

    /**
     * Formats the record's times. updateButton 1 returns the first time, 2 returns the last time,
     * and 0 writes both into the row's buttons and returns null. For hours 7:05 and 20:30 it gives
     * "07:05" and "20:30". A negative first hour reads "Always" and a negative last hour "N.A.".
     */
    private String updateTime(TableLayout grid, int index, int updateButton) {
        String time = "" + data[index][0];
        if (data[index][0] < 10) {
            time = "0" + data[index][0];
        }
        if (data[index][1] < 10) {
            time += ":0" + data[index][1];
        } else {
            time += ":" + data[index][1];
        }
        if (data[index][0] < 0) {
            time = "Always";
        }
        // For mode 1 the method stops here and returns the first time.
        if (updateButton != 1) {
            if (updateButton == 0) {
                ((Button) ((TableRow) grid.getChildAt(index)).getChildAt(1))
                        .setText(time);
            }

            if (data[index][2] < 10) {
                time = "0" + data[index][2];
            } else {
                time = "" + data[index][2];
            }
            if (data[index][3] < 10) {
                time += ":0" + data[index][3];
            } else {
                time += ":" + data[index][3];
            }
            if (data[index][2] < 0) {
                time = "N.A.";
            }

            // Mode 2 returns the last time; mode 0 has written it to the button and returns null.
            if (updateButton != 2) {
                if (updateButton == 0) {
                    ((Button) ((TableRow) grid.getChildAt(index)).getChildAt(2))
                            .setText(time);
                }
                time = null;
            }
        }
        return time;
    }

    /**
     * Turns button text such as "7:05 PM" into {19, 5} in 24-hour form; "12:30 PM" stays {12, 30}.
     * Midnight is written by updateTime(int, int) as "0:xx AM", so the 12 check only concerns
     * noon. Text of five characters or fewer, such as "NA", gives {0, 0}.
     */
    private int[] getTimes(String s) {
        int[] ts = new int[2];
        if (s.length() > 5) {
            String[] t = s.split(" ");
            String[] tts = t[0].split(":");

            ts[0] = Integer.parseInt(tts[0]);
            ts[1] = Integer.parseInt(tts[1]);

            if (s.contains("PM") && !s.startsWith("12")) {
                ts[0] += 12;
            }
        }
        return ts;
    }

    /**
     * Writes a 24-hour time into the current time button in 12-hour form. (19, 5) becomes "7:05
     * PM", (12, 0) "12:00 PM" and (0, 5) "0:05 AM". A negative hour writes "NA" on the end-time
     * button and "ALWAYS" elsewhere.
     */
    private void updateTime(int hours, int mins) {
        /**
         * Method to display the current time in the Text Views
         */
        String timeSet = "";
        if (hours < 0) {
            if (time.getId() == R.id.end_time_t) {
                time.setText("NA");
            } else
                time.setText("ALWAYS");
        } else {
            String aTime;
            if (hours > 12) {
                hours -= 12;
                timeSet = "PM";
            } else if (hours == 12)
                timeSet = "PM";
            else
                timeSet = "AM";

            String minutes = "";
            if (mins < 10)
                minutes = "0" + mins;
            else
                minutes = String.valueOf(mins);
            aTime = hours + ":" + minutes + " " + timeSet;

            time.setText(aTime);
        }
    }

    /**
     * Reverses getDaysString into a bitmask: Mon 64, Tue 32, Wed 16, Thu 8, Fri 4, Sat 2, Sun 1.
     * "ALL" gives 127, "Weekdays" 124, "Weekend" 3 and "M,W,F" 64+16+4 = 84. The Wednesday test
     * skips "Weekend" because that word also contains a W.
     */
    private int getDays(String text) {
        int d = 0;
        if (text.equals("ALL"))
            d = 127;
        else {
            if (text.contains("M") || text.equals("Weekdays"))
                d += 64;
            if (text.contains("Tu") || text.equals("Weekdays"))
                d += 32;
            if ((text.contains("W") && !text.contains("Weekend")) || text.equals("Weekdays"))
                d += 16;
            if (text.contains("Th") || text.equals("Weekdays"))
                d += 8;
            if (text.contains("F") || text.equals("Weekdays"))
                d += 4;
            if (text.contains("Sa") || text.equals("Weekend"))
                d += 2;
            if (text.contains("Su") || text.equals("Weekend"))
                d += 1;
        }
        return d;
    }

    /**
     * Reverses the spinner mapping: 0 gives 0, -1 gives 1, today's DAY_OF_YEAR gives 2 and
     * tomorrow's gives 3. Any other day, such as one already past, gives 0 ("None").
     */
    private int getStatePosition(int d) {

        int i = 0;
        if (d != 0) {
            if (d == -1)
                i = 1;
            else {
                int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                if (d == today) {
                    i = 2;
                } else if (d == (today + 1)) {
                    i = 3;
                }
            }
        }
        return i;
    }

    /**
     * Turns a bitmask into text. 124 reads "Weekdays", 3 "Weekend", 127 or -1 "ALL"; otherwise the
     * bits are removed from Monday down and joined with commas, so 84 gives "M,W,F", 65 gives
     * "M,Su" and 0 an empty string.
     */
    private String getDaysString(int d) {
        String days = "";
        if (d == 64 + 32 + 16 + 8 + 4)
            days = "Weekdays";
        else if (d == 0+2+1)
            days = "Weekend";
        else {
        if (d == 127 || d == -1)
            days = "ALL";
        else {
            if (d >= 64) {
                days = "M";
                d -= 64;
            }
            if (d >= 32) {
                if (!days.equals(""))
                    days += ",";
                days += "Tu";
                d -= 32;
            }
            if (d >= 16) {
                if (!days.equals(""))
                    days += ",";
                days += "W";
                d -= 16;
            }
            if (d >= 8) {
                if (!days.equals(""))
                    days += ",";
                days +="Th";
                d -= 8;
            }
            if (d >= 4) {
                if (!days.equals(""))
                    days += ",";
                days +="F";
                d -= 4;
            }
            if (d >= 2) {
                if (!days.equals(""))
                    days += ",";
                days +="Sa";
                d -= 2;
            }
            if (d == 1) {
                if (!days.equals(""))
                    days += ",";
                days +="Su";
                d--;
            }
        }}
        return days;
    }

    /**
     * Opens a picker for audio files. From KitKat on it uses ACTION_OPEN_DOCUMENT, whose URIs can
     * have their read grant made persistable in onActivityResult; older versions use
     * ACTION_GET_CONTENT. The result comes back with AUDIOFILE_RESULT_CODE.
     */
    public void chooseAudioFile(View v){
        Intent chooseFile;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        } else {
            chooseFile = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        }
        chooseFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        chooseFile.setType("audio/*");
        Intent intent = Intent.createChooser(chooseFile, "Select an audio file");
        // Starting an intent no activity can handle would throw, so the picker is started only
        // when one resolves.
        if (isAvailable(getApplicationContext(), intent)) {
            startActivityForResult(intent, AUDIOFILE_RESULT_CODE);
        } else {
            showHelp("No action to choose audio file");
        }
    }

    /**
     * True when at least one activity can handle the intent with the default category.
     */
    public static boolean isAvailable(Context ctx, Intent intent) {
        final PackageManager mgr = ctx.getPackageManager();
        List<ResolveInfo> list =
                mgr.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * For the audio picker, stores the picked URI as the song value of the open record (index),
     * with the file's display name as its name. It adds both to the spinner lists before the last
     * item and selects the new entry. After the overlay settings screen, it reports when the
     * permission is still missing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("onActivityResult", "Entered, resultCode=" + resultCode + " " + requestCode);
        if (resultCode == RESULT_OK) {
            if (requestCode == AUDIOFILE_RESULT_CODE) {
                String realpath = "";
                String FILE_NAME = "";
                try {
                    Uri uri = data.getData();
                    // Keeps only the read grant from the result flags;
                    // takePersistableUriPermission keeps it so the stored URI can still be opened
                    // after this activity is gone.
                    int takeFlags = data.getFlags()
                            & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    try {
                        getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    }catch (Exception e){
                        Log.e("onActivityResult", "Exception =" + e);
                    }
                    FILE_NAME = getFileName(uri);
                    realpath = uri.toString();
                    if (DEBUG) Log.e("onActivityResult real", "Path=" + realpath);
                } catch (Exception e) {
                    Log.e("onActivityResult real", "Exception = " + e.toString());
                }

                // The name and path go in before "Choose new songs", like in populateTable, so
                // both lists stay aligned and the new item sits at size - 2.
                if (realpath != null) {
                    message[index][1] = realpath;
                    message[index][0] = FILE_NAME;
                    sMessageTypes.add(sMessageTypes.size() - 1, message[index][0]);
                    sMessageTypesPaths.add(sMessageTypes.size() - 2, message[index][1]);
                    songAdapter.notifyDataSetChanged();
                    if(parentView!=null)
                        ((Spinner) parentView.findViewById(R.id.browse)).setSelection(sMessageTypes.size() - 2);
                    Log.e("BELT", ""+message[index][0]+" "+message[index][1]);
                }

            } else if (requestCode == PERMISSION_REQUEST) {
                // Reached only for RESULT_OK from the overlay settings screen.
                if (!Settings.canDrawOverlays(this)) {
                    showDialog("Error", "You didn't grant OVERLAY_PERMISSION to the app...Close it", false);
                }
            }
        }
    }
    /**
     * Asks the content resolver for the DATA column of the URI; with no cursor it falls back to
     * the URI's own path.
     */
    private String getRealPathFromURI(Uri contentURI) throws Exception {
        if(DEBUG) Log.e("getRealPathFromURI", contentURI.getPath() + " " + contentURI.toString() + " " + contentURI.getScheme());

        Log.e("Ringtone", contentURI.getEncodedUserInfo() + contentURI.getQuery() + " " +
                contentURI.getUserInfo() + " "
                + contentURI.getQueryParameterNames());
        File f = new File("" + contentURI);
        Log.e("name........", "" + f.getName() + " " + f.getAbsolutePath() + getFileName(contentURI));

        String[] proj = {MediaStore.Audio.Media.DATA};
        String path;

        Cursor cursor = getContentResolver().query(contentURI, proj, null, null, null);
        if (cursor == null) {
            if(DEBUG) Log.e("getRealPathFromURI", "Cursor is null");
            path = contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
            if(DEBUG) Log.e("getRealPathFromURI", "Cursor is not null " + idx);
            path = cursor.getString(idx);

        }

        return path;
    }
    /**
     * Display name of a picked file: the last path segment for file: URIs, otherwise the
     * DISPLAY_NAME column from the content resolver. When no row is found, the name is an empty
     * string. The cursor is closed in finally even if the query throws.
     */
    private String getFileName(Uri uri) {
        String result = "";

        if (uri.getScheme().equals("file")) {
            result = uri.getLastPathSegment();
        } else {
            Cursor cursor = null;

            try {
                cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    Log.d("getFileName", "name is " + result);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }
    /**
     * Builds a File from the URI path and, if that throws, from the DATA column of a content
     * query.
     */
    public File getFileStream(Uri contentUri) {
        Log.e("FILE", contentUri.getPath());

        File file;
        try {
            file = new File(contentUri.getPath());
        } catch (Exception e) {
            Log.e("FILE -Not ok", "" + e);

            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            if(DEBUG) Log.e("FILE", cursor.getString(column_index));
            file = new File(cursor.getString(column_index));

        }
        return file;
    }
    /**
     * Wraps a heading in the title markup used by the help strings. It is static because the
     * static field initializers call it.
     */
    private static String getTitle(String text) {

		return "<h1><u><strong><font color='green'><i>" + text
				+ "</i></font></strong></u></h1>";
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Replaces all records with the default schedule. initialized is set before save() because
     * save writes nothing while it is false.
     */
    private void populate() {
        entry_count = 0;
        populatedefault();
        initialized = true;
        save(null);
    }

    /**
     * Appends eleven records. Most play a built-in once a day on all days (mask 127). Two repeat
     * song "8" every 60 minutes, from 8:00 to 11:00 and from 13:00 to 21:00, with a play duration
     * of 65. One plays song "9" on Sundays only (mask 1), every 120 minutes from 8:15 to 20:00.
     */
    private void populatedefault() {
        populate(3, 30, 3, 30, -1, 127, 0, songNames[0], "0", false);
        populate(5, 45, 5, 45, -1, 127, 0, songNames[1], "1", false);
        populate(7, 00, 7, 00, -1, 127, 0, songNames[2], "2", false);
        populate(8, 00, 11, 00, 60, 127, 60 + 5, songNames[8], "8", false);
        populate(10, 30, 10, 30, -1, 127, 0, songNames[3], "3", false);
        populate(12, 00, 12, 00, -1, 127, 0, songNames[4], "4", false);
        populate(13, 00, 21, 00, 60, 127, 60 + 5, songNames[8], "8", false);
        populate(17, 30, 17, 30, -1, 127, 0, songNames[5], "5", false);
        populate(19, 30, 19, 30, -1, 127, 0, songNames[6], "6", false);
        populate(21, 30, 21, 30, -1, 127, 0, songNames[7], "7", false);
        populate(8, 15, 20, 0, 120, 1, 0, songNames[9], "9", false);

        // Rebuilds the rows so the table shows the appended records.
        populateTable();
    }
    /**
     * The overlay image dialog; the delayed runnable in showImage dismisses it.
     */
    Dialog dialog=null;
    /**
     * Shows a spinning image in a window created on the application context with a system window
     * type, so it can appear over other apps when the overlay permission is granted. A failure to
     * show is logged. The dialog is dismissed after duration seconds; 10 seconds means a 10,000 ms
     * delay.
     */
    private void showImage(int duration) {
        if (!SHOW_NEVER) {
            if(DEBUG)Log.e("showImage", "Called");
            ImageView imageView = new ImageView(getApplicationContext());
            imageView.setImageResource(R.drawable.try11);
            imageView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.revolve));
            AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext())
                    .setView(imageView);
            dialog = builder.create();
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            try {
                dialog.show();
                if(DEBUG)Log.e("showImage", "shown");
            } catch(Exception e) {
                Log.e("Exception","e=" + e) ;
            }

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if(dialog!=null) {
                        dialog.dismiss();
                    }
                }
            }, duration*1000);
        }
    }

    /**
     * Plays a record's song for testing. A decimal value below TOTAL_SONG selects a raw resource
     * through mapping and shows the image; any other value is opened as a content URI or file
     * path. Failures to create or prepare the player are ignored. A positive DURATION stops
     * playback after that many seconds.
     */
    private void playAudio(String song)
        {
            if (mp != null && mp.isPlaying())
                mp.stop();
            if (mp != null)
                mp.release();
            int sel = -1;
            try {
                sel = Integer.parseInt(song);
                if (sel < TOTAL_SONG) {
                    mp = MediaPlayer.create(this, mapping[sel]);
                    showImage(10);

                }
            } catch (Exception e) {

            }

            // Also runs when parsing failed, since sel then keeps -1.
            if(sel<0 || sel >= TOTAL_SONG)
                try {

                    mp = new MediaPlayer();
                    Log.e("PLAYING", song);
                    // content: URIs need the Context overload so the content resolver can open
                    // them; anything else is taken as a file path.
                    if (song.contains("content:")){
                        mp.setDataSource(this, Uri.parse(song));
                    }else
                        mp.setDataSource(song);
                    // prepare() is synchronous, so start() below only runs after the data source
                    // is loaded.
                    mp.prepare();

                } catch (Exception e) {
                }

        if (mp != null) {
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (enabledButton != null) {
                        enabledButton.setEnabled(false);


                    }
                }

            });
            mp.start();
            // DURATION of 30 stops playback 30,000 ms after start; 0 lets it play to the end.
            if (DURATION != 0)
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if(mp!=null&&mp.isPlaying())
                            mp.stop();
                    }
                }, DURATION*1000);
        }
    }

    /**
     * Test playback length in seconds, set from the play-duration field; 0 means the whole song.
     */
    int DURATION = 0;


    /**
     * Shows the seven day checkboxes for the open record and writes the chosen days as text into
     * the days button of parentView. data[index][6] changes only on Save, when getDays parses that
     * text. The checkboxes are set from the bitmask and the text, with -1 and "ALL" treated as
     * 127.
     */
    private void showDaysDialog(int ind, int days, String strDays, final String message) {
        index = ind;
        int d = days;
        String daysText = strDays;
        if (daysText.equals("ALL"))
            d = 127;

        if (d == -1)
            d = 127;
        LayoutInflater factory = LayoutInflater.from(this);
        final View v = factory.inflate(R.layout.days_selection, null);
        // Bits are checked from Monday down and removed as they are found. Mask 84 checks Monday
        // (leaving 20), then Wednesday (leaving 4), then Friday (leaving 0).
        if (d >= 64 || daysText.contains("M") || daysText.equals("Weekdays")) {
            ((CheckBox) v.findViewById(R.id.mon)).setChecked(true);
            d -= 64;
        }
        if (d >= 32 || daysText.contains("Tu") || daysText.equals("Weekdays")) {
            ((CheckBox) v.findViewById(R.id.tue)).setChecked(true);
            d -= 32;
        }
        if ((d >= 16) || (daysText.contains("W") && !daysText.contains("Weekend")) || daysText.equals("Weekdays")) {
            ((CheckBox) v.findViewById(R.id.Wed)).setChecked(true);
            d -= 16;
        }
        if (d >= 8 || daysText.contains("Th") || daysText.equals("Weekdays")) {
            ((CheckBox) v.findViewById(R.id.Thi)).setChecked(true);
            d -= 8;
        }
        if (d >= 4 || daysText.contains("F") || daysText.equals("Weekdays")) {
            ((CheckBox) v.findViewById(R.id.Fri)).setChecked(true);
            d -= 4;
        }
        if (d >= 2 || daysText.contains("Sa") || daysText.equals("Weekend")) {
            ((CheckBox) v.findViewById(R.id.Sat)).setChecked(true);
            d -= 2;
        }
        if (d == 1 || daysText.contains("Su") || daysText.equals("Weekend")) {
            ((CheckBox) v.findViewById(R.id.Sun)).setChecked(true);
        }
        ((TextView) v.findViewById(R.id.title)).setText("Active days for '" + message + "'");
        AlertDialog a = new AlertDialog.Builder(this)
                .setView(v)
                .setNegativeButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Rebuilds the mask from the boxes with the same weights as
                                // getDays, so the button text can be parsed back on Save.
                                int checkedDays = 0;
                                if (((CheckBox) v.findViewById(R.id.mon))
                                        .isChecked()) {
                                    checkedDays += 64;
                                }
                                if (((CheckBox) v.findViewById(R.id.tue))
                                        .isChecked()) {
                                    checkedDays += 32;
                                }
                                if (((CheckBox) v.findViewById(R.id.Wed))
                                        .isChecked()) {
                                    checkedDays += 16;
                                }
                                if (((CheckBox) v.findViewById(R.id.Thi))
                                        .isChecked()) {
                                    checkedDays += 8;
                                }
                                if (((CheckBox) v.findViewById(R.id.Fri))
                                        .isChecked()) {
                                    checkedDays += 4;
                                }
                                if (((CheckBox) v.findViewById(R.id.Sat))
                                        .isChecked()) {
                                    checkedDays += 2;
                                }
                                if (((CheckBox) v.findViewById(R.id.Sun))
                                        .isChecked()) {
                                    checkedDays += 1;
                                }
                                ((Button) parentView.findViewById(R.id.days)).setText(getDaysString(checkedDays));
                            }
                        }).create();

        a.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        a.show();

    }

    /**
     * Shows HTML text in the custom dialog. A null title hides the title view. With yesNo false
     * only the close button stays. With yesNo true the Yes button calls deleteAll, so yesNo true
     * should only be used for the delete-all confirmation.
     */
    private void showDialog(String title, String message, boolean yesNo) {

        LayoutInflater factory = LayoutInflater.from(this);
        final View v = factory.inflate(R.layout.dialog, null);
        // set dialog message
        if (title != null) {
            ((TextView) v.findViewById(R.id.title)).setText(title);
        } else {
            ((TextView) v.findViewById(R.id.title)).setVisibility(View.GONE);
        }
        ((TextView) v.findViewById(R.id.message2)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) v.findViewById(R.id.message2)).setText(Html.fromHtml(message));

        final AlertDialog dialog2 = new AlertDialog.Builder(this)
                .setView(v)

                .create();

        if (!yesNo) {
            ((Button) v.findViewById(R.id.close1)).setVisibility(View.GONE);
        } else {
            ((Button) v.findViewById(R.id.close1)).setText("Yes");
            ((Button) v.findViewById(R.id.close2)).setText("No");
            ((Button) v.findViewById(R.id.close1)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    deleteAll();
                    dialog2.dismiss();
                }
            });
        }
        ((Button) v.findViewById(R.id.close2)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog2.dismiss();
            }
        });
        dialog2.show();
    }

    /**
     * Opens application settings. The two checkboxes reflect the image flags and are handled by
     * showImage(View). The restore button resets records whose song value is 0 to 7 to a single
     * daily play at that song's fixed time on all days, then rebuilds, saves and broadcasts
     * "SETTINGS_CHANGED".
     */
    public void settings(View v) {
        LayoutInflater factory = LayoutInflater.from(this);
        final View settingsView = factory.inflate(R.layout.settings, null);
        ((CheckBox) settingsView.findViewById(R.id.show_image1)).setChecked(SHOW_SCREEN_OFF);
        ((CheckBox) settingsView.findViewById(R.id.show_image2)).setChecked(SHOW_NEVER);
        Button bt = (Button) settingsView.findViewById(R.id.restore);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                for (int i = 0; i < entry_count; i++) {
                    String value = message[i][1];
                    try {
                        int h = 0, m = 0;
                        // Each built-in index has a fixed time; record "3", for example, becomes
                        // 10:30 to 10:30 with no interval.
                        switch (Integer.parseInt(value)) {
                            case 0:
                                h = 3;
                                m = 30;
                                break;
                            case 1:
                                h = 5;
                                m = 45;
                                break;
                            case 2:
                                h = 7;
                                m = 0;
                                break;
                            case 3:
                                h = 10;
                                m = 30;
                                break;
                            case 4:
                                h = 12;
                                m = 0;
                                break;
                            case 5:
                                h = 17;
                                m = 30;
                                break;
                            case 6:
                                h = 19;
                                m = 30;
                                break;
                            case 7:
                                h = 21;
                                m = 30;
                                break;
                            default:
                                // Inside the switch, continue moves to the next record, so values
                                // 8 and above keep their times; path values throw in parseInt and
                                // are skipped by the catch.
                                continue;
                        }
                        // Only times, interval and days are reset; the disable state and play
                        // duration stay as they were.
                        data[i][0] = h;
                        data[i][1] = m;
                        data[i][2] = h;
                        data[i][3] = m;
                        data[i][4] = -1;
                        data[i][6] = 127;
                    } catch (Exception e) {
                    }
                }
                populateTable();
                save(null);
                // Send broadcast to service
                Intent broadcastIntent = new Intent();
                // Set the action
                broadcastIntent.setAction("TC_CONFIG_CHANGED");
                broadcastIntent.putExtra(
                        "ACTION", "SETTINGS_CHANGED");
                // Broadcasts the Intent to receivers in
                // this application.
                getApplicationContext().sendBroadcast(
                        broadcastIntent);

            }
        });
        new AlertDialog.Builder(this)
                .setTitle("Application level Settings:")
                .setView(settingsView)
                .setNegativeButton("Close", null).create().show();
    }







    /**
     * parentView is the open details view; the days dialog and the picker result write into it,
     * and Save, Close and Delete set it back to null.
     */
    View externView = null;
    View parentView = null;
    /**
     * True when the time picker edits the interval, so its result is written as total minutes
     * rather than as a clock time.
     */
    boolean durFlag = false;
    /**
     * Record row of the open details dialog. recordDetails and showDaysDialog set it, and the
     * Save, Close and Delete handlers read it.
     */
    int index = 0;
    /**
     * Opens the details dialog for the record that holds cell id ind. It fills every field from
     * data and message, wires the editors, and on Save validates, writes the arrays, updates the
     * row, broadcasts "NEW" or "EDIT", saves and closes.
     */
    private void recordDetails(int ind) {

        index = ind;
        // Cell id to row: cell 14 with 6 columns is record 2.
        index /= COLUMNS;
        br = null;
        LayoutInflater factory = LayoutInflater.from(this);
        final View detailEntryView = factory.inflate(R.layout.record_details, null);
        parentView = detailEntryView;
        Spinner sp1 = (Spinner) detailEntryView.findViewById(R.id.browse);
        sp1.setAdapter(songAdapter);

        int position = -1;
        try {
            // A built-in value is also its spinner position, because both spinner lists start with
            // songNames in order.
            position = Integer.parseInt(message[index][1]);
            sp1.setSelection(position, false);
        } catch (Exception e) {

        }

        // For user audio, the spinner item is found by the record name, which onActivityResult set
        // to the file's display name.
        if (position < 0) {
            for (int i = 0; i < sMessageTypes.size(); i++) {
                String s = sMessageTypes.get(i);
                if(DEBUG) Log.e("LOGGIN", "" + s + " " + message[index][0]);
                if (s.equals(message[index][0])) {
                    sp1.setSelection(i, false);
                    break;
                }
            }
        }


        sp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Called when a spinner item selected by user
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The last item is "Choose new songs"; picking it opens the file chooser instead
                // of selecting audio.
                if (position == songAdapter.getCount()-1) {
                    chooseAudioFile(null);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final EditText dur = (EditText) detailEntryView.findViewById(R.id.playduration);
        // A duration of 0 shows as "Full Song".
        if (data[index][AUDIO_DURATION] == 0)
            dur.setText("Full Song");
        else
            dur.setText("" + data[index][AUDIO_DURATION]);

        ((Button) detailEntryView.findViewById(R.id.inc2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String t = dur.getText().toString();
                int DUR = 0;
                try {
                    // Text that is not a number, such as "Full Song", counts as 0, so the first
                    // press of + gives 1.
                    DUR = Integer.parseInt(t);
                } catch (Exception e1) {

                }

                DUR += 1;
                dur.setText("" + DUR);
            }
        });
        ((Button) detailEntryView.findViewById(R.id.dec2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String t = dur.getText().toString();
                int DUR = 0;
                try {
                    DUR = Integer.parseInt(t);
                } catch (Exception e1) {

                }

                DUR -= 1;
                // Going down to 0 or below shows "Full Song" again, which Save parses as 0.
                if (DUR <= 0)
                    dur.setText("Full Song");
                else
                    dur.setText("" + DUR);
            }
        });


        // Start Time //
        time = (Button) detailEntryView.findViewById(R.id.start_time);
        // time must point at the start button before this call, since updateTime(int, int) writes
        // into whatever button time holds.
        updateTime(data[index][0], data[index][1]);

        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked button becomes the target of the next picker result.
                time = (Button) view;
                durFlag = false;
                timeDialog();
            }
        });

        final CheckBox mult = (CheckBox) detailEntryView.findViewById(R.id.multiple);
        // Equal first and last times mean single play, so the multiple box starts unchecked and
        // the interval shows "NA".
        if (data[index][0] == data[index][2] && data[index][1] == data[index][3]) {
            mult.setChecked(false);
            ((Button) detailEntryView.findViewById(R.id.frequency)).setEnabled(false);
            ((Button) detailEntryView.findViewById(R.id.frequency)).setText("NA");
        } else
            mult.setChecked(true);

        mult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox c = (CheckBox) view;
                // Turning off multiple play copies the first time into the last time and blanks
                // the interval, so Save sees a single play.
                if (!c.isChecked()) {
                    ((Button) detailEntryView.findViewById(R.id.end_time_t)).setText(((Button) detailEntryView.findViewById(R.id.start_time)).getText());
                    ((Button) detailEntryView.findViewById(R.id.frequency)).setText("NA");
                }
                ((Button) detailEntryView.findViewById(R.id.end_time_t)).setEnabled(c.isChecked());
                ((Button) detailEntryView.findViewById(R.id.frequency)).setEnabled(c.isChecked());
            }
        });

        ((Button) detailEntryView.findViewById(R.id.end_time_t)).setEnabled(mult.isChecked());

        //END Time //
        time = (Button) detailEntryView.findViewById(R.id.end_time_t);
        // time now points at the end button, so the last time is written there.
        updateTime(data[index][2], data[index][3]);
        time.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                time = (Button) view;
                durFlag = false;
                timeDialog();
            }
        });
        if (!mult.isEnabled())
            ((Button) detailEntryView.findViewById(R.id.end_time_t)).setText(((Button) detailEntryView.findViewById(R.id.start_time)).getText());

        // The interval shows the stored minutes only for repeating records.
        if (data[index][0] == data[index][2] && data[index][1] == data[index][3]) {
            mult.setChecked(false);
            ((Button) detailEntryView.findViewById(R.id.frequency)).setEnabled(false);
            ((Button) detailEntryView.findViewById(R.id.frequency)).setText("NA");
        } else
            ((Button) detailEntryView.findViewById(R.id.frequency)).setText("" + data[index][4]);

        // Frequency //
        ((Button) detailEntryView.findViewById(R.id.frequency)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showHelp("Edit audio repeat interval in minutes");
                time = (Button) view;
                // The picker result will be written as minutes, e.g. 1 hour 30 gives "90".
                durFlag = true;
                timeIntervalDialog();
            }
        });

        // Active days of the week
        ((Button) detailEntryView.findViewById(R.id.days)).setText(getDaysString(data[index][6]));
        ((Button) detailEntryView.findViewById(R.id.days)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showHelp("Edit schedule: active days for " + message[index][0]);
                // Passes the mask parsed from the current button text, so changes made earlier in
                // this dialog are kept.
                showDaysDialog(index, getDays(((Button) view).getText().toString()), ((Button) view).getText().toString(), message[index][0]);
            }
        });


        // STATE //
        final Spinner sp = ((Spinner) detailEntryView.findViewById(R.id.item_state_spinner));
        sp.setAdapter(detailStateAdapter);
        // Stored state to position, as in the table rows.
        int sel = getStatePosition(data[index][5]);
        sp.setSelection(sel);

        // Stop test //
        ((Button) detailEntryView.findViewById(R.id.stop_test)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Stops the test sound started by the Test button.
                if (mp != null && mp.isPlaying())
                    mp.stop();
            }
        });
        ((Button) detailEntryView.findViewById(R.id.stop_test)).setEnabled(false);

        // Test //
        ((Button) detailEntryView.findViewById(R.id.test)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelp("Testing how the audio will be played by the device");
                // The stop button is enabled during playback, and playAudio's completion listener
                // disables it again.
                enabledButton = (Button) detailEntryView.findViewById(R.id.stop_test);
                enabledButton.setEnabled(true);
                String selected = (String) sp1.getSelectedItem();
                int INDEX = -1;
                if (selected != null && !selected.trim().equals("")) {
                    // A built-in is matched by its exact name in songNames and played by index.
                    for (int i = 0; i < songNames.length; i++) {
                        if (songNames[i].equals(selected)) {
                            INDEX = i;
                            break;
                        }
                    }
                }
                DURATION = 0;
                try {
                    // "Full Song" does not parse, so DURATION stays 0 and the whole file plays.
                    DURATION = Integer.parseInt(dur.getText().toString());
                } catch (Exception e) {

                }

                if (INDEX == -1) {
                    String filepath = "";
                    String songname = (String) sp1.getSelectedItem();
                    // User audio is found through the record that has this name; onActivityResult
                    // has already stored a newly picked file in the open record.
                    for (int i = 0; i < message.length; i++) {
                        if(DEBUG)Log.e("COMP", "" + songname + " || " + message[i][0] + " || " + message[i][1]);
                        if (songname.equals(message[i][0])) {
                            filepath = message[i][1];
                            break;
                        }
                    }
                    if (!filepath.equals(""))
                        playAudio(filepath);

                } else {

                    playAudio("" + INDEX);
                }
            }
        });

        // HELP //
        ((Button) detailEntryView.findViewById(R.id.recordhelp)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog(RECORDHELP);
            }
        });

        final AlertDialog record = new AlertDialog.Builder(this)
                .setView(detailEntryView)
                .create();
        record.show();

        // SAVE //
        ((Button) detailEntryView.findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // grid is set by populateTable; the lookup covers the case where it has not run
                // yet.
                if (grid == null)
                    grid = (TableLayout) findViewById(R.id.grid);

                // The buttons hold 12-hour text, which getTimes converts to 24-hour values.
                int[] firstTime = getTimes(((Button) detailEntryView.findViewById(R.id.start_time)).getText().toString());
                int[] lastTime = getTimes(((Button) detailEntryView.findViewById(R.id.end_time_t)).getText().toString());
                if (!((CheckBox) detailEntryView.findViewById(R.id.multiple)).isChecked())
                    lastTime = firstTime;

                // Times are compared as minutes of the day. 20:00 (1200) to 08:00 (480) is
                // rejected.
                if ((firstTime[0] * 60 + firstTime[1]) > (lastTime[0] * 60 + lastTime[1])) {

                    showDialog("Error:", "Last time should be greater or equal than first time", false);

                } else {
                    int interval = -1;
                    try {
                        interval = Integer.parseInt(((Button) detailEntryView.findViewById(R.id.frequency)).getText().toString());
                    } catch (Exception e) {

                    }
                    // For repeating play the interval must be between 1 and the minutes left after
                    // the first time. A first time of 23:00 (1380) allows at most 60.
                    if (((CheckBox) detailEntryView.findViewById(R.id.multiple)).isChecked() && (interval < 1 || interval > 1440 - (firstTime[0] * 60 + firstTime[1]))) {
                        showDialog("Error:", "Interval should be between 1 and time left in a day after play first time", false);
                    } else {
                        int selectedPosition = sp1.getSelectedItemPosition();
                        // The last spinner item is the file-chooser action, not audio.
                        if (selectedPosition == sp1.getCount() -1) {
                            showDialog("Error:", "Invalid audio file selected", false);

                        } else {
                            String selected = (String) sp1.getSelectedItem();
                            int INDEX = -1;
                            if (selected != null && !selected.trim().equals("")) {
                                for (int i = 0; i < songNames.length; i++) {
                                    // A built-in is matched when its name begins with the selected
                                    // text, and the record then stores its index as the song
                                    // value.
                                    if (songNames[i].startsWith(selected)) {
                                        INDEX = i;
                                        break;
                                    }
                                }
                            }
                            if (INDEX != -1) {
                                message[MainActivity.this.index][1] = ""+INDEX;
                            }else {
                                // Otherwise the path is taken from sMessageTypesPaths at the
                                // position of the name in sMessageTypes, which relies on both
                                // lists being aligned.
                                if (selected != null && !selected.trim().equals("")) {
                                for (int i = 0; i < sMessageTypes.size(); i++) {
                                    if (sMessageTypes.get(i).equals(selected)) {
                                        INDEX = i;
                                        break;
                                    }
                                }
                            }
                                if(INDEX!=-1&&INDEX<sMessageTypesPaths.size())
                                message[MainActivity.this.index][1] = sMessageTypesPaths.get(INDEX);
                            }

                        // The record name becomes the selected spinner text.
                        message[MainActivity.this.index][0] = selected;
                            data[MainActivity.this.index][0] = firstTime[0];
                            data[MainActivity.this.index][1] = firstTime[1];
                            data[MainActivity.this.index][2] = lastTime[0];
                            data[MainActivity.this.index][3] = lastTime[1];
                        // Single play stores -1, which the table shows as "NA".
                        if (!((CheckBox) detailEntryView.findViewById(R.id.multiple)).isChecked())
                                data[MainActivity.this.index][4] = -1;
                        else {
                            try {
                                    data[MainActivity.this.index][4] = Integer.parseInt(((Button) detailEntryView.findViewById(R.id.frequency)).getText().toString());
                            } catch (Exception e) {
                                    data[MainActivity.this.index][4] = -1;
                            }
                        }
                            int position = ((Spinner) detailEntryView.findViewById(R.id.item_state_spinner)).getSelectedItemPosition();
                        // Same position-to-state mapping as the row spinner: 1 gives -1, 2 today's
                        // DAY_OF_YEAR and 3 the next day.
                        int option = position;
                        if (position == 1) {
                            option = -1;
                        } else if (position == 2 || position == 3) {
                            option = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                            if (position == 3) {
                                option += 1;
                            }
                        }

                            data[MainActivity.this.index][5] = option;
                            String days = ((Button) detailEntryView.findViewById(R.id.days)).getText().toString();
                            // Parses the days text the days dialog left on the button.
                            data[MainActivity.this.index][6] = getDays(days);

                            String t = dur.getText().toString();
                            // "Full Song" does not parse and is stored as 0.
                            int DUR = 0;
                            try {
                                DUR = Integer.parseInt(t);
                            } catch (Exception e) {

                            }

                            data[MainActivity.this.index][AUDIO_DURATION] = DUR;
                            // Updates the visible row in place when the record already has one.
                            if (grid.getChildCount() > MainActivity.this.index) {
                                TableRow row = (TableRow) grid.getChildAt(MainActivity.this.index);
                                ((Button) row.getChildAt(0)).setText(message[MainActivity.this.index][0]);
                                ((Spinner) row.getChildAt(5)).setSelection(position);
                                updateTime(grid, MainActivity.this.index, 0);
                                if (data[MainActivity.this.index][4] < 0) {
                                    ((Button) row.getChildAt(3)).setText("NA");
                                } else {
                                    ((Button) row.getChildAt(3)).setText("" + data[MainActivity.this.index][4]);
                                }
                                ((Button) row.getChildAt(4)).setText(days);
                            }

                            // Send broadcast to service
                            Intent broadcastIntent = new Intent();
                            // Set the action
                            broadcastIntent.setAction("TC_CONFIG_CHANGED");
                            // "NEW" for a record added by newEntry, "EDIT" otherwise; both carry
                            // the full int row and the two strings.
                            if (newEntry)
                                broadcastIntent.putExtra("ACTION", "NEW");
                            else
                                broadcastIntent.putExtra("ACTION", "EDIT");
                            broadcastIntent.putExtra("INDEX", MainActivity.this.index);
                            broadcastIntent.putExtra("DATA", data[MainActivity.this.index]);
                            broadcastIntent.putExtra("MESSAGE", message[MainActivity.this.index]);
                            // Broadcasts the Intent to receivers in this application.
                            getApplicationContext().sendBroadcast(broadcastIntent);

                            // Writes the file after the broadcast so the arrays and the file
                            // agree.
                            save(null);
                            parentView = null;
                            record.dismiss();
                        }
                    }
                }

            }
        });

        //CLOSE //
        ((Button) detailEntryView.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new record that was never saved is removed again, without a broadcast or file
                // write.
                if (newEntry)
                    removeRecord(index);
                parentView = null;
                record.dismiss();
            }
        });

        //DELETE //
        ((Button) detailEntryView.findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For a new record the service never heard of it, so the delete is neither
                // broadcast nor saved.
                deleteRecord(index, !newEntry, true);
                parentView = null;
                record.dismiss();
            }
        });
    }

    /**
     * Seeds a 12-hour picker from the button text: "ALWAYS" gives 0:01, "NA" 23:15, and "7:05 PM"
     * 19:05. Other short text keeps the previous hour and minute. timePickerListener writes the
     * result back to the same button.
     */
    private void timeDialog() {
        String s = time.getText().toString();
        if (s.equals("ALWAYS")) {
            hour = 0;
            minute = 1;
        } else if (s.equals("NA")) {
            hour = 23;
            minute = 15;
        } else {
            if (s.length() > 5) {
                String[] t = s.split(" ");
                String[] tts = t[0].split(":");
                hour = Integer.parseInt(tts[0]);
                minute = Integer.parseInt(tts[1]);
                if (s.contains("PM") && hour != 12)
                    hour += 12;
            }
        }
        AlertDialog ad = new TimePickerDialog(this, AlertDialog.THEME_TRADITIONAL, timePickerListener, hour, minute, false);
        ad.show();

    }

    /**
     * Seeds a 24-hour picker with the interval split into hours and minutes: "90" gives 1:30 and
     * "NA" 0:10. Empty text keeps the previous values.
     */
    private void timeIntervalDialog() {
        String s = time.getText().toString();
        if (s.length() > 0) {
            if (s.equals("NA"))
                minute = 10;
            else
                minute = Integer.parseInt(s);
            hour = 0;
            if (minute >= 60) {
                hour = minute / 60;
                minute = minute % 60;
            }
        }
        TimePickerDialog t = new TimePickerDialog(this, AlertDialog.THEME_TRADITIONAL, timePickerListener, hour, minute, true);
        t.setTitle("Set Alert/Message Interval in Hours & Minutes");
        t.show();
    }

    /**
     * Deletes every record one by one at index 0. Each call broadcasts "DELETE" for index 0 and
     * saves. The count is copied first because each deletion lowers entry_count.
     */
    private void deleteAll() {
        if (alertDialogReference != null)
            alertDialogReference.dismiss();
        int p = entry_count;
        for (int h = 0; h < p; h++) {
            deleteRecord(0, true, false);

        }
        save(null);
        showHelp("All records are deleted");
    }

    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
        // With durFlag set, the interval is written as total minutes; otherwise the clock time is
        // formatted into the current time button.
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {

            hour = selectedHour;
            minute = selectedMinute;
            if (durFlag)
                time.setText("" + (hour * 60 + minute));
            else
                updateTime(hour, minute);
        }
    };

    /**
     * Writes the system log to a file under a folder on external storage. It clears the log
     * buffer, then starts logcat writing to a file named from the current date with spaces
     * replaced by underscores. It does nothing when external storage is not mounted for writing.
     */
    static void logging() {
        if (isExternalStorageWritable()) {
            File appDirectory = new File(Environment.getExternalStorageDirectory() + "/TRAFFIC_CONTROL");
            File logDirectory = new File(appDirectory + "/log");
            String file = ("logcat" + new Date(System.currentTimeMillis()) + ".txt").replace(" ", "_");
            File logFile = new File(logDirectory, file);

            // create app folder
            if (!appDirectory.exists()) {
                appDirectory.mkdir();
            }

            // create log folder
            if (!logDirectory.exists()) {
                logDirectory.mkdir();
            }

            try {
                Runtime.getRuntime().exec("logcat -c");
                Runtime.getRuntime().exec("logcat -f " + logFile);

            } catch (IOException e) {
                e.printStackTrace();
            }

        }else{
            isExternalStorageReadable();
        }
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        // Writable only in the MEDIA_MOUNTED state.
        if(DEBUG) Log.e("isExternalStorageWritable", "Called");
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        // Readable when mounted either read-write or read-only.
        if(DEBUG) Log.e("isExternalStorageReadable", "Called");
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }


    /**
     * Below Android 6.0 permissions are granted at install, so it returns true. Otherwise it
     * checks and may request them, and any exception counts as not granted.
     */
    public boolean checkPermissions(String perm) {
        Log.e("checkPermissions","called");
        boolean b = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Doesn't need run time permission
        } else {
            try {
                b = checkAndRequestPermissions(perm);
            } catch (Exception e) {
                Log.e("checkPermissions", "Exception while checking permissions="+e);
                b = false;
            }
        }
        return b;
    }
    /**
     * Explains a permission and, on OK, either opens the overlay settings screen for this package
     * (result with PERMISSION_REQUEST) or starts the runtime request with the given code.
     */
    private void showExplanation(String title,
                                 String message,
                                 final String[] permission,
                                 final int permissionRequestCode,
                                 boolean overlay) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (overlay) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, PERMISSION_REQUEST);
                        } else {
                            ActivityCompat.requestPermissions(MainActivity.this, permission,
                                    permissionRequestCode);
                        }
                    }
                });
        builder.create().show();

    }

    /**
     * With null, it checks READ_PHONE_STATE and, only when that is already granted, the overlay
     * permission, so at most one explanation shows at a time. With a named permission, it returns
     * true when granted, otherwise asks for it; MANAGE_DOCUMENTS uses request code 220. It returns
     * false when it had to ask.
     */
    private boolean checkAndRequestPermissions(String permission) throws Exception {
        boolean b = true;
        List<String> listPermissionsNeeded = new ArrayList<>();
        String message = "";
        int REQUEST_CODE = ALL_PERMISSION_REQUEST;
        int perm;
        if (permission == null) {
            perm = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            if (perm != PackageManager.PERMISSION_GRANTED) {
                message += "Phone state to silent playing audio during calls...";
                listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
            }
        } else {
            if(permission.equals(Manifest.permission.MANAGE_DOCUMENTS)) {
                message = "MANAGE_DOCUMENTS to choose and play audio files";
                REQUEST_CODE = 220;
            }
            perm = ContextCompat.checkSelfPermission(this, permission);
            if (perm == PackageManager.PERMISSION_GRANTED) {
                return b;
            }
            listPermissionsNeeded.add(permission);
        }
        Log.e("checkAndRequestPermissions", "size= "+listPermissionsNeeded.size());

        // Also check overlay from here in case Phone_State is already granted
        if (!listPermissionsNeeded.isEmpty()) {
            // The reason lines are prefixed with one header line.
            message = "The app need permissions for-\n" + message;
            showExplanation("Info",
                    message,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    REQUEST_CODE,
                    false);
            b = false;
        } else {
            if (permission == null) {
                // The overlay check is reached only when nothing else was missing; after the
                // phone-state request, onRequestPermissionsResult asks for the overlay.
                if (!Settings.canDrawOverlays(this)) {
                    showExplanation("Info",
                            "The app will ask 'drawing over other apps' permission to popup image for visual meditation/reminder...",
                            null,
                            PERMISSION_REQUEST,
                            true);
                    b = false;
                }
            }
        }
        return b;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("onRequestPermissionsResult", "Returned="+requestCode);

        if(requestCode == ALL_PERMISSION_REQUEST) {
            // Report every permission that was not granted
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    showDialog("Error", "You didn't grant "+permissions[i]+" permission required by the app, some features may not work properly", false);

                }
            }
            if (!Settings.canDrawOverlays(this)) {
                showExplanation("Info", "The OVERLAY permission is required to popup image for visual meditation/reminder...", null, PERMISSION_REQUEST,true);
            }
                return;
        }

    }




}
