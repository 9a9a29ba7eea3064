/*
 * Drives MainActivity's listening loop end to end under Robolectric. The Microphone shadow gives
 * AudioRecord a constant sample level that each test sets, and the Sounds provider supplies a
 * ringtone list. The helpers start the activity, press play and poll until the detection thread
 * has posted its result to the main looper. Static state (the sample level,
 * MainActivity.listeningState and the fake billing store) is reset before each test, and listening
 * is stopped afterwards so that no detection thread outlives its test. Premium cases put an owned
 * monthly purchase in the store before the activity starts.
 */
package com.studio.sanjeev.shhsilence;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Microphone shadow takes over AudioRecord's native calls for every test in this class, so no
 * audio device is used.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListeningTest.Microphone.class)
public class ListeningTest {

    /** Stands in for the microphone: every read gives samples at the current level. */
    @Implements(AudioRecord.class)
    public static class Microphone {
        /**
         * Written by the test thread and read by the detection thread, hence volatile; at the
         * default sensitivity 0.9 classifies as snoring and 0.05 as silence.
         */
        static volatile float level;
        /**
         * Set by start and cleared by stop, so tests can check whether the app still has the
         * recorder running.
         */
        static volatile boolean recording;

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            recording = true;
            return 0;
        }

        @Implementation
        protected void native_stop() {
            recording = false;
        }

        @Implementation
        protected int native_get_buffer_size_in_frames() {
            return 15600;
        }

        @Implementation
        protected int native_read_in_float_array(float[] data, int offset, int size, boolean blocking) {
            // Every requested sample gets the same value and the whole request is reported as
            // read, so each window the app classifies sits evenly at the current level.
            Arrays.fill(data, offset, offset + size, level);
            return size;
        }
    }

    /** The media provider with one sound, so that the ringtone picker has something to list. */
    public static class Sounds extends ContentProvider {
        /**
         * Answers any query, whatever the URI or selection, with one row: _id is 7 and title is
         * Chime, so the single tone's content URI ends in /7; any other requested column gets its
         * own name with double quotes removed.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals("_id") ? "7" : projection[i].equals("title") ? "Chime" : projection[i].replace("\"", "");
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * An owned monthly subscription in the purchase JSON the billing client parses; givePremium
     * puts it in the fake store.
     */
    static final String MONTHLY_PURCHASE = "{\"productIds\":[\"silence_premium_1_month\"],\"purchaseState\":1,"
            + "\"purchaseToken\":\"token\",\"purchaseTime\":1700000000000}";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Must run before the activity starts, because the subscription check that turns premium on
     * runs when MainActivity starts; the product-details list is left empty.
     */
    static void givePremium() throws Exception {
        BillingClient.setStoreForTest(List.of(new Purchase(MONTHLY_PURCHASE, "")), List.of());
    }

    /**
     * The application's default shared preferences, where the app keeps its tone, alert and
     * sensitivity settings.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Before
    public void setUp() {
        // Static fields outlive a single test, so the level, listening state and store are reset
        // here, and both permissions are granted so no permission dialog appears at start.
        Microphone.level = 0;
        MainActivity.listeningState = 0;
        BillingClient.setStoreForTest(List.of(), List.of());
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        if (activity != null) {
            // Stops the recorder and the detection loop; otherwise it could still be running when
            // the next test changes the shared Microphone level.
            activity.stopListening();
        }
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before any click.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void clickPlay() {
        activity.findViewById(R.id.click).performClick();
    }

    private String shown() {
        return ((TextView) activity.findViewById(R.id.classifications)).getText().toString();
    }

    private int playIcon() {
        // Tells the play button's state by the drawable resource it was built from: ic_pause while
        // listening, ic_play otherwise.
        return shadowOf(((ImageView) activity.findViewById(R.id.click)).getDrawable()).getCreatedFromResId();
    }

    /** Lets the detection thread run until the condition holds (or about four seconds pass). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 20 ms: sleeping gives the detection thread time, and idling runs
        // what it posted to the main thread, such as the new label.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // One more idle even after a timeout, so the caller's assertion sees the latest UI and
        // fails there with a clear message.
        shadowOf(getMainLooper()).idle();
    }

    private Uri registerSound(String uri) {
        Uri sound = Uri.parse(uri);
        // ShadowMediaPlayer only prepares sources it has media info for; a 100 ms duration with no
        // preparation delay lets the alert player start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, sound), new ShadowMediaPlayer.MediaInfo(100, 0));
        return sound;
    }

    private void assertAlertPlayed(Uri sound) throws InterruptedException {
        // alertPlayer holds the app's current alert player; it stays null until a window is
        // classified as snoring.
        await(() -> activity.alertPlayer != null);
        assertEquals("Snoring Detected!", shown());
        // Comparing data sources shows which tone the app chose, not just that something played.
        assertEquals(DataSource.toDataSource(activity, sound), shadowOf(activity.alertPlayer).getDataSource());
        assertTrue(activity.alertPlayer.isPlaying());
    }

    @Test
    public void playButtonStartsListeningAndTheFrameStopsIt() throws Exception {
        // Set loud before start, so the first window already counts as snoring.
        Microphone.level = 0.9f;
        start();
        registerSound("android.resource://com.studio.sanjeev.shhsilence/" + R.raw.trigger1);
        clickPlay();
        assertEquals("Enabled", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_pause, playIcon());
        assertTrue(Microphone.recording);
        // Starting to listen also sends the start action to the foreground service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("ACTION_START_FOREGROUND_SERVICE", started.getAction());
        await(() -> activity.alertPlayer != null);
        // Kept so that a later snoring window can be shown to create a new player.
        MediaPlayer first = activity.alertPlayer;
        // Each window, two seconds apart, is classified in turn.
        Microphone.level = 0.05f;
        await(() -> shown().equals("Silence"));
        assertEquals("Silence", shown());
        Microphone.level = 0.9f;
        // A new snoring window replaces alertPlayer with a new MediaPlayer, so the wait is for a
        // different instance, not just a non-null one.
        await(() -> activity.alertPlayer != first);
        assertNotSame(first, activity.alertPlayer);
        assertEquals("Snoring Detected!", shown());

        // Tapping the frame turns listening off: toast, play icon, stop action to the service and
        // the recorder stopped.
        activity.findViewById(R.id.frameLayout).performClick();
        assertEquals("Turned Off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_play, playIcon());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("ACTION_STOP_FOREGROUND_SERVICE", stopped.getAction());
        assertFalse(Microphone.recording);
        // No detection runs any more: a loud window two seconds on changes nothing.
        ((TextView) activity.findViewById(R.id.classifications)).setText("");
        Microphone.level = 1f;
        // 2.2 s is a little more than one window, so a loop still running would have written a
        // label by now.
        Thread.sleep(2200);
        shadowOf(getMainLooper()).idle();
        assertEquals("", shown());
    }

    @Test
    public void loudSamplesShowSnoringAndPlayTheDefaultAlert() throws Exception {
        Microphone.level = 0.9f;
        start();
        Uri trigger = registerSound("android.resource://com.studio.sanjeev.shhsilence/" + R.raw.trigger1);
        clickPlay();
        assertAlertPlayed(trigger);
        // Vibration and smartwatch mode are off by default, so nothing vibrates and notification
        // 2, the smartwatch alert, is absent.
        assertFalse(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
        assertNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(2));
    }

    @Test
    public void premiumAlertPlaysTheCustomToneVibratesAndNotifiesTheSmartwatch() throws Exception {
        givePremium();
        // Both options and the custom tone are premium features, so givePremium runs first; the
        // tone is saved as the content URI the picker itself would store.
        prefs().edit().putBoolean("vibrate_on_alert", true).putBoolean("enable_smartwatch_mode", true)
                .putString("longTriggerResource", "content://media/internal/audio/media/7").commit();
        Microphone.level = 0.9f;
        start();
        Uri tone = registerSound("content://media/internal/audio/media/7");
        clickPlay();
        assertAlertPlayed(tone);
        assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
        Notification watch = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(2);
        // The text ends with the detection time, so only its prefix is checked.
        assertTrue(watch.extras.getString(Notification.EXTRA_TEXT).startsWith("Alert! Snoring Detected at "));
    }

    @Test
    public void silentToneSavedPlaysTheSilentSound() throws Exception {
        givePremium();
        // The literal "silent" value maps to the bundled silent raw resource rather than a content
        // URI.
        prefs().edit().putString("longTriggerResource", "silent").commit();
        Microphone.level = 0.9f;
        start();
        Uri silent = registerSound("android.resource://com.studio.sanjeev.shhsilence/" + R.raw.silent);
        clickPlay();
        assertAlertPlayed(silent);
    }

    @Test
    public void quietSamplesShowSilenceAndPlayNothing() throws Exception {
        // At the default threshold 0.05 is quiet, so no alert player is ever created.
        Microphone.level = 0.05f;
        start();
        clickPlay();
        await(() -> shown().equals("Silence"));
        assertEquals("Silence", shown());
        assertNull(activity.alertPlayer);
    }

    @Test
    public void sensitivityBarSetsAndSavesTheThreshold() throws Exception {
        // 0.5 lies between the two settings tried below: it reads as silence at progress 10 and as
        // snoring at progress 70.
        Microphone.level = 0.5f;
        start();
        SeekBar bar = activity.findViewById(R.id.seekBarHigh);
        TextView label = activity.findViewById(R.id.seekbar_text);
        // The label follows the progress at once and shows it as a float.
        bar.setProgress(10);
        assertEquals("Sensitivity: 10.0", label.getText().toString());
        clickPlay();
        await(() -> shown().equals("Silence"));
        assertEquals("Silence", shown());
        // A second press turns listening off before the bar is moved again.
        clickPlay();

        bar.setProgress(70);
        // setProgress does not end a touch, so the stop-tracking callback that saves the value is
        // called directly; progress 70 is stored as 30.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(30, prefs().getInt("highlevelThreshInt", 0));
        clickPlay();
        await(() -> shown().equals("Snoring Detected!"));
        assertEquals("Snoring Detected!", shown());

        // Progress 20 is never saved: after pause and resume the label is rebuilt from the stored
        // value and shows 70 again.
        bar.setProgress(20);
        controller.pause().resume();
        assertEquals("Sensitivity: 70.0", label.getText().toString());
    }

    @Test
    public void sleepTimerCountsDownAndTurnsListeningOffOrIsStopped() {
        start();
        clickPlay();
        TextView timer = activity.findViewById(R.id.timerBtn);
        TextView minutes = activity.findViewById(R.id.minutes);

        // The timer button opens the minutes picker; idling lets the dialog fragment show.
        timer.performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(picker).getView()).setValue(2);
        // OK hands 2 to the activity's listener, which starts the countdown and relabels the
        // button.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Stop Timer", timer.getText().toString());
        assertEquals("2 minutes remaining", minutes.getText().toString());
        // After 61 s, 59 s remain (120 − 61), and below one minute the text counts in seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("59 seconds remaining", minutes.getText().toString());

        // Pressing the button during a countdown cancels it and hides the remaining-time text.
        timer.performClick();
        assertEquals("Set timer", timer.getText().toString());
        assertEquals(View.INVISIBLE, minutes.getVisibility());
        // Two more minutes pass with listening still on (state 1), so the cancelled countdown
        // never fired.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(1, MainActivity.listeningState);

        // Accepting the picker untouched gives its minimum, 1 minute, so 61 s runs past expiry and
        // listening turns off.
        timer.performClick();
        shadowOf(getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(0, MainActivity.listeningState);
        assertEquals("Turned Off", ShadowToast.getTextOfLatestToast());
        // Expiry sets the button to "Set Timer" and cancelling sets "Set timer"; each assertion
        // checks its own spelling.
        assertEquals("Set Timer", timer.getText().toString());
        assertEquals(View.INVISIBLE, minutes.getVisibility());
    }

    @Test
    public void screensaverShowsAfterTwentySecondsAndATouchHidesIt() {
        start();
        clickPlay();
        View screensaver = activity.findViewById(R.id.screensaver);
        // With listening on, 19 s of idle is not enough; at 20 s the screensaver shows and the
        // window brightness drops to 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(View.GONE, screensaver.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, screensaver.getVisibility());
        assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0f);

        // Any ACTION_DOWN on the screensaver hides it and gives brightness back to the system
        // setting.
        screensaver.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.GONE, screensaver.getVisibility());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void selectToneUnpaidAsksForPremium() {
        start();
        // Unpaid users get only a toast; no picker dialog is built.
        activity.findViewById(R.id.select_tone).performClick();
        assertEquals("Go Premium to unlock this feature!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void premiumSelectToneTurnsListeningOffAndSavesThePickedTone() throws Exception {
        // Registers Sounds under the media authority, so the ringtone query lists Chime with id 7.
        Robolectric.setupContentProvider(Sounds.class, "media");
        givePremium();
        start();
        clickPlay();
        activity.findViewById(R.id.select_tone).performClick();
        // Opening the picker turns listening off first.
        assertEquals(0, MainActivity.listeningState);
        assertEquals(R.drawable.ic_play, playIcon());

        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the Silent choice, and the provider's tones follow it.
        assertEquals("Silent", shadowOf(picker).getItems()[0].toString());
        assertEquals("Chime", shadowOf(picker).getItems()[1].toString());
        shadowOf(picker).clickOnItem(1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Picking a tone saves its media content URI, built from the row's id.
        assertEquals("content://media/internal/audio/media/7", prefs().getString("longTriggerResource", null));

        activity.findViewById(R.id.select_tone).performClick();
        picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Picking Silent saves the literal "silent" instead of a URI.
        assertEquals("silent", prefs().getString("longTriggerResource", null));
    }

    @Test
    public void serviceShowsItsNotificationAndRemovesItOnStop() {
        // Built without the activity, so only the service itself is checked: the start action puts
        // it in the foreground with Stop and Play actions.
        ServiceController<SilenceForegroundService> service = Robolectric.buildService(SilenceForegroundService.class,
                new Intent().setAction("ACTION_START_FOREGROUND_SERVICE")).create().startCommand(0, 1);
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(ongoing);
        assertEquals("Stop", ongoing.actions[0].title.toString());
        assertEquals("Play", ongoing.actions[1].title.toString());

        // A later command with the stop action takes it out of the foreground and stops the
        // service.
        service.withIntent(new Intent().setAction("ACTION_STOP_FOREGROUND_SERVICE")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void notificationStopTurnsListeningOffInTheApp() {
        start();
        clickPlay();
        ServiceController<SilenceForegroundService> service = Robolectric.buildService(SilenceForegroundService.class,
                new Intent().setAction("ACTION_START_FOREGROUND_SERVICE")).create().startCommand(0, 1);
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        // The Stop action's pending intent is sent back to the service as a command, as a tap on
        // the notification would do.
        Intent stop = shadowOf(ongoing.actions[0].actionIntent).getSavedIntent();

        service.withIntent(stop).startCommand(0, 2);
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The service's stop reaches the running activity, which sets listeningState to 0 and
        // shows the play icon again.
        assertEquals(0, MainActivity.listeningState);
        assertEquals(R.drawable.ic_play, playIcon());
    }
}
