/*
 * Runs the main screen of a snore alarm: the play button starts microphone capture, and a timer
 * thread classifies each audio window with a TensorFlow Lite audio classifier. When snoring or
 * breathing scores above the user's threshold, it plays an alert tone, can vibrate and, for
 * premium users, posts a notification. State is split between static fields (listening flag,
 * threshold, recorder, timer, shared views) and default SharedPreferences keys such as "premium",
 * "highlevelThreshInt" and the trigger tone keys. Billing sets the premium flag, which decides
 * whether a banner ad loads and whether custom tones and smartwatch alerts are allowed.
 */
package com.studio.sanjeev.shhsilence;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import com.kevalpatel.ringtonepicker.RingtonePickerDialog;
import com.kevalpatel.ringtonepicker.RingtonePickerListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tensorflow.lite.support.audio.TensorAudio;
import org.tensorflow.lite.task.audio.classifier.AudioClassifier;
import org.tensorflow.lite.task.audio.classifier.Classifications;

import picker.NumberPickerDialog;

/**
 * Acts as its own purchases listener, which ignores updates, and as the value listener for the
 * sleep-timer minute picker.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener, NumberPicker.OnValueChangeListener {
    /**
     * Only one sleep timer runs at a time: onValueChange and the play button both cancel any
     * existing one before going on.
     */
    static CountDownTimer sleepTimer;
    /**
     * 0 means idle and 1 means listening. It is static, so it outlasts a recreated activity;
     * onResume redraws the play icon from it.
     */
    static int listeningState;
    private Vibrator vibrator;
    private TextView timerText;
    static TextView minutesText;
    /**
     * Flipped on every sleep-timer tick to pick alternately from colors, which makes the timer
     * label blink.
     */
    static boolean toggle = true;
    private static ImageView playButton;
    BillingClient billingClient;
    /**
     * colors[0] is the timer label's resting color; colors[1] is the alternate blink color.
     */
    int[] colors = {Color.rgb(216, 71, 130), Color.rgb(255, 255, 255)};
    Button selectToneButton;

    private static TextView classificationsText, thresholdText;
    private String modelFileName = "yamnet.tflite";

    private static FrameLayout frameLayout;
    /**
     * The detection task, its timer and the recorder are static, so stopListening can cancel and
     * release what startListening created.
     */
    private static TimerTask detectionTask;
    private static Timer detectionTimer;
    private static AudioRecord detectionRecord;

    /**
     * maxThreshold is the seek bar range, and the bar shows maxThreshold - threshold, so moving it
     * right lowers the score cutoff. threshold is a percentage, divided by 100 before it is
     * compared with classifier scores. Example: bar at 70 gives threshold 30 and a cutoff of 0.30.
     */
    private static int maxThreshold = 100;
    private static int threshold = 40;

    /**
     * Records the StayAwake setting this screen was created with; refreshSettings restarts the
     * activity when the stored setting no longer matches it.
     */
    private static boolean wasStayAwake;
    private Thread launchCountThread;
    private SeekBar thresholdSeekBar;

    /**
     * Milliseconds between starting to listen and dimming the screen.
     */
    private static final int SCREENSAVER_DELAY = 20000;
    private Handler handler;
    private Runnable screensaverRunnable;
    View screensaverView;

    /**
     * Schedules showScreensaver on the main-thread handler. The stop branch of the play button
     * removes this pending runnable, so a stopped session doesn't dim later.
     */
    private void postScreensaverDelay() {
        handler.postDelayed(screensaverRunnable, SCREENSAVER_DELAY);
    }

    /**
     * Shows the overlay and sets window brightness to 0; hideScreensaver restores the system
     * brightness by clearing the override.
     */
    private void showScreensaver() {
        screensaverView.setVisibility(View.VISIBLE);

        // Dim the screen
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = 0;
        getWindow().setAttributes(layoutParams);
        // The overlay is made transparent, so the dimming comes from the brightness change while
        // the overlay catches the touch that undoes it.
        screensaverView.setBackgroundColor(Color.TRANSPARENT);

    }

    /**
     * From Android 10 (Q) on, the storage permissions are dropped from the list, leaving
     * microphone and notifications. The dialog appears only when at least one listed permission is
     * missing. Request code 101 routes the result to the microphone toast in
     * onRequestPermissionsResult.
     */
    private void requestPermissions() {
        String[] requiredPermissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requiredPermissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS};
        }

        if (!hasPermissions(getApplicationContext(), requiredPermissions)) {
            showPermissionsDialog(requiredPermissions, 101);
        }
    }

    private void showPermissionsDialog(String[] permissions, int requestCode) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permissions Required")
                .setMessage("Shh.. Silence requires permission to use microphone to detect snoring. \n\n-> Storage Permission is required to let you set custom alert tones stored on your device\n\n-> Notification permission is required to send alerts when snoring is detected!")
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The system request follows the explanation, and the request code picks
                        // which toast onRequestPermissionsResult shows if the user refuses.
                        ActivityCompat.requestPermissions(MainActivity.this, permissions, requestCode);
                    }
                });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Parses the text form of a Classifications object rather than its fields, and each pattern
     * match yields a quoted name, a score and an index. A category is kept when its score is
     * strictly above the cutoff; Silence is always kept. Example with cutoff 0.40: Snoring 0.55 is
     * kept, Speech 0.30 is dropped, Silence 0.05 is kept. Text with no matches gives an empty
     * list.
     */
    private List<CategoryData> extractCategories(String text, float scoreToDetectSnoringSilence) {
        // Create a regex pattern to match the Category elements
        String patternString = "<Category \"(.*?)\" \\(displayName= score=(.*?) index=(.*?)\\)>";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(text);

        // Create a list to hold the results
        List<CategoryData> categories = new ArrayList<>();

        // Loop through all matches and extract data
        while (matcher.find()) {
            String categoryName = matcher.group(1);
            // A score group that isn't a valid float makes parseFloat throw NumberFormatException
            // out of this method.
            float score = Float.parseFloat(matcher.group(2));
            if(score > scoreToDetectSnoringSilence || "Silence".equals(categoryName)) {
                int index = Integer.parseInt(matcher.group(3));
                Log.d("ML Debug", "extractCategories> Category: " + categoryName + " Score: " + score + " Threshold: " + scoreToDetectSnoringSilence);
                categories.add(new CategoryData(categoryName, score, index));
            }
        }
        return categories;
    }

    /**
     * Holds one parsed category. The float score is widened to double for sorting, and index is
     * used only by toString.
     */
    public class CategoryData {
        private String categoryName;
        private double score;
        private int index;

        public CategoryData(String categoryName, double score, int index) {
            this.categoryName = categoryName;
            this.score = score;
            this.index = index;
        }

        public double getScore() {
            return score;
        }
        static String getCategoryName(CategoryData cd) { return cd.categoryName; }

        @Override
        public String toString() {
            return "CategoryData{" +
                    "categoryName='" + categoryName + '\'' +
                    ", score=" + score +
                    ", index=" + index +
                    '}';
        }
    }

    /**
     * Returns false at the first permission not granted. A null context or a null array counts as
     * all granted, so requestPermissions shows no dialog.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * This static helper and the similar ones below only forward to the matching instance method
     * of the given activity.
     */
    static void promptRateMe(MainActivity MainClass) {
        MainClass.showRateMeDialog();
    }

    static void setPremiumState(MainActivity MainClass, boolean state) {
        MainClass.savePremiumFlag(state);
    }

    static void applyPurchase(MainActivity MainClass, Purchase purchase) {
        MainClass.handlePurchase(purchase);
    }

    static List<CategoryData> parseCategories(MainActivity MainClass, String classificationsString, float scoreToDetectSnoringSilence) {
        return MainClass.extractCategories(classificationsString, scoreToDetectSnoringSilence);
    }

    static void launchRingtonePicker(MainActivity MainClass) {
        MainClass.showRingtonePicker();
    }

    static boolean checkPremium(MainActivity MainClass) {
        return MainClass.isPremium();
    }

    /**
     * The dialog can't be cancelled, so one of its three buttons must close it. Yes and No both
     * store mode 1, which stops countLaunches from prompting again. Later leaves mode at 0, so the
     * next launch milestone prompts again.
     */
    private void showRateMeDialog() {
        LayoutInflater layoutInflaterAndroid = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View dialogView = layoutInflaterAndroid.inflate(R.layout.activity_rateme, null);
        final Button yes = dialogView.findViewById(R.id.yes);
        final Button no = dialogView.findViewById(R.id.no);
        final Button later = dialogView.findViewById(R.id.later);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        later.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor sharedPreferencesEdit = sharedPreferences.edit();
                sharedPreferencesEdit.putInt("mode", 1);
                sharedPreferencesEdit.commit();
                dialog.dismiss();
            }
        });

        yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final String appPackageName = getPackageName();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor sharedPreferencesEdit = sharedPreferences.edit();
                sharedPreferencesEdit.putInt("mode", 1);
                sharedPreferencesEdit.commit();
                // Tries the store app's market scheme first, and falls back to the web page when
                // no activity handles that scheme.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    static void refreshThreshold(MainActivity mc) {
        mc.updateThresholdLabel();
    }

    /**
     * Waits one second on a background thread, then builds the banner on the UI thread, because
     * views may only be changed there.
     */
    private void scheduleAdSetup() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runSetupAds(MainActivity.this);
                    }
                });
            }
        }.start();
    }

    static void runSetupAds(MainActivity mc) {
        mc.setupBannerAd();
    }

    /**
     * Channels exist only from Android O. The ID must match the one sendSmartwatchNotification
     * builds with, because notifications aimed at a missing channel are not shown. High importance
     * lets these alerts interrupt the user.
     */
    private void createSmartwatchNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("Silence_smartwatch_notification_channel", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Defaults to true, so the screen is kept on until the user turns the setting off.
     */
    private boolean isStayAwake() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return sharedPreferences.getBoolean("StayAwake", true);
    }

    static TextView getClassificationsText() { return classificationsText; }

    static int getThreshold() { return threshold; }

    static Vibrator getVibrator(MainActivity mc) { return mc.vibrator; }

    static ImageView getPlayButton() {
        return playButton;
    }

    static TextView getTimerText(MainActivity mc) {
        return mc.timerText;
    }

    /**
     * Reads the flag written by savePremiumFlag; it is false when nothing was ever stored.
     */
    private boolean isPremium() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean s = sharedPreferences.getBoolean("premium", false);
        return s;
    }

    private boolean isSmartwatchMode() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return sharedPreferences.getBoolean("enable_smartwatch_mode", false);
    }

    private boolean isVibrateOnAlert() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return sharedPreferences.getBoolean("vibrate_on_alert", false);
    }

    /**
     * Connects to the billing service and, once setup returns OK, asks asynchronously for the
     * user's subscriptions. The premium flag is therefore refreshed each time this screen is
     * created. A disconnect is ignored and no reconnect is attempted.
     */
    private void setupBilling() {
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The billing client is ready. You can query purchases here.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    try {
                        List<Purchase> allPurchases = new ArrayList<>();

                        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, list) -> handlePurchases(allPurchases, result, list));

                    } catch (NullPointerException e) {
                        Toast.makeText(MainActivity.this, "Problem encountered checking subscription,\nPlease restart if it persists", Toast.LENGTH_LONG).show();
                    }
                }
            }

            // An empty result clears premium. Otherwise each purchase goes through handlePurchase,
            // which changes the flag only for purchased items. Example: a single pending
            // subscription leaves the stored flag as it was.
            private void handlePurchases(List<Purchase> allPurchases, BillingResult billingResult, List<Purchase> list) {
                allPurchases.addAll(list);

                Log.d("BILLING", "onAcknowledgePurchaseResponse: " + allPurchases.toString());

                if (allPurchases.size() == 0) {
                    setPremiumState(MainActivity.this, false);
                } else {
                    for (Purchase purchase : allPurchases) {
                        applyPurchase(MainActivity.this, purchase);
                    }
                }
            }
        });
    }

    /**
     * A purchased item sets premium at once. If it isn't yet acknowledged, it is acknowledged by
     * its token, and the response can adjust the flag again. Pending or unspecified purchase
     * states change nothing.
     */
    private void handlePurchase(Purchase purchase) {
        AcknowledgePurchaseResponseListener ackPurchase = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.d("BILLING", "onAcknowledgePurchaseResponse: " + billingResult.getDebugMessage());
                Log.d("BILLING", "onAcknowledgePurchaseResponse: " + billingResult.getResponseCode());

                // Not owned clears premium, and OK or already owned sets it. The two PremiumFlags
                // fields always receive opposite values. Any other response code leaves everything
                // as it was.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                    setPremiumState(MainActivity.this, false);
                    PremiumFlags.defaultFlag = Boolean.FALSE;
                    PremiumFlags.defaultFlagAlias = Boolean.TRUE;
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    setPremiumState(MainActivity.this, true);
                    PremiumFlags.defaultFlag = Boolean.TRUE;
                    PremiumFlags.defaultFlagAlias = Boolean.FALSE;
                }
            }

        };


        Log.d("BILLING", "handlePurchase: PurchaseState: " + purchase.getPurchaseState());
        // if item is purchased
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            savePremiumFlag(true);
            if (!purchase.isAcknowledged()) {
                Log.d("BILLING", "onAcknowledgePurchaseResponse: ACKNOWLEDGING............");
                // Acknowledge the purchase
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
            }
        }
    }

    /**
     * apply writes to disk in the background, but isPremium sees the new value at once through the
     * in-memory preferences.
     */
    private void savePremiumFlag(boolean state) {
        SharedPreferences.Editor sharedPreferencesEdit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
        sharedPreferencesEdit.putBoolean("premium", state);
        sharedPreferencesEdit.apply();
    }

    /**
     * Syncs the icon with the static listeningState; any other value leaves the icon unchanged.
     */
    private void updatePlayIcon() {
        if (listeningState == 0) {
            playButton.setImageResource(R.drawable.ic_play);
        } else if (listeningState == 1) {
            playButton.setImageResource(R.drawable.ic_pause);
        }
    }

    /**
     * Loads the saved threshold, or 80 when none was saved, and redraws the label. If the stored
     * value has another type, getInt throws, so the key is removed and 40 is used instead. When
     * StayAwake differs from its value at creation, the activity restarts so onCreate reapplies
     * the keep-screen-on flag.
     */
    private void refreshSettings() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        try {
            threshold = sharedPreferences.getInt("highlevelThreshInt", 80);
        } catch (RuntimeException e) {
            sharedPreferences.edit().remove("highlevelThreshInt").apply();
            threshold = 40;
        }
        updateThresholdLabel();
        if (wasStayAwake ^ isStayAwake()) {
            finish();
            startActivity(getIntent());
        }
    }

    /**
     * Shows 100 minus the threshold so the label matches the seek bar position; threshold 30 reads
     * Sensitivity: 70.0 because the arithmetic is done in float.
     */
    private void updateThresholdLabel() {
        thresholdText.setText("Sensitivity: " + (100.0f - threshold));
    }

    private void hideScreensaver() {
        screensaverView.setVisibility(View.GONE);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Creates the banner in code. It clones the current constraints before adding the view, then
     * pins the banner to the parent's bottom, start and end and applies the set. Non-premium users
     * get an ad request and lose any custom trigger tones. For premium users the banner is hidden
     * but still takes its place in the layout.
     */
    private void setupBannerAd() {
        ConstraintLayout constraintLayout = findViewById(R.id.constraint_main);
        ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);

        AdView mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId(getString(R.string.main_banner_id));
        mAdView.setId(View.generateViewId());
        constraintLayout.addView(mAdView);


        set.connect(mAdView.getId(),ConstraintSet.BOTTOM,ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM,0);

        set.connect(mAdView.getId(),ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END,0);

        set.connect(mAdView.getId(),ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START,0);
        set.constrainHeight(mAdView.getId(),ConstraintSet.WRAP_CONTENT);
        set.constrainWidth(mAdView.getId(),ConstraintSet.WRAP_CONTENT);
        set.applyTo(constraintLayout);
        // Checking if the user is premium. Simply hide the ad loader if true

        if(!isPremium()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            clearTriggerPrefs();
        } else {
            mAdView.setVisibility(View.INVISIBLE);
        }

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.d("AppAds", "ad loaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                Log.e("AppAds", adError.toString());
            }
        });

    }

    private void showHelpDialog() {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Help")
                .setMessage("Shh..Silence is an AI based anti-snoring app that plays a sound when it detects that a person is snoring. This nudges you and sub-consciously trains you to reduce snoring!" +
                        "\n\nHOW TO USE:\n\n1, Launch Shh..Silence.\n\n2, Pretend to snore to set the confidence threshold using the slidebar at bottom\n\n3, Keep the device on and go to sleep. Shh..Silence will play a sound when snoring is detected!.\n\n4, Train yourself to snore less often.\n\n5, Go Premium to go ad free, change trigger sound and use smartwatch mode\n")
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Removing both keys makes playAlertSound fall back to the bundled tones. The method checks
     * premium itself, so callers can invoke it unconditionally.
     */
    public void clearTriggerPrefs() {
        if(!isPremium()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor sharedPreferencesEdit = sharedPreferences.edit();
            sharedPreferencesEdit.remove("shortTriggerResource");
            sharedPreferencesEdit.remove("longTriggerResource");
            sharedPreferencesEdit.apply();
        }
    }

    /**
     * Changes only the in-memory value; the seek bar writes the preference when the drag ends.
     */
    static void setThreshold(int i) {
        threshold = i;
    }

    /**
     * Purchases made while this screen is open are not handled here; the premium flag changes only
     * through the query in setupBilling.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {

    }

    /**
     * Binds the shared static views first, because the listeners and helpers below use them. The
     * launch counter, permission dialog, notification channel, delayed ad and billing start run
     * last, after the UI is wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);

        frameLayout = findViewById(R.id.frameLayout);
        playButton = findViewById(R.id.click);
        classificationsText = findViewById(R.id.classifications);
        thresholdText = findViewById(R.id.seekbar_text);
        screensaverView = findViewById(R.id.screensaver);

        // Created on the main thread, so the screensaver runnable runs on the main looper.
        handler = new Handler();
        screensaverRunnable = new Runnable() {
            @Override
            public void run() {
                triggerScreensaver(MainActivity.this);
            }
        };

        // Any sleep timer is cancelled first. Starting begins detection, shows the pause icon,
        // sets state 1 and schedules the screensaver. Stopping ends detection, removes the pending
        // screensaver and sends the foreground service a stop action.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // check if the timer exists and destroy it
                if (sleepTimer != null) {
                    sleepTimer.cancel();
                }

                if (listeningState == 0) {
                    startListening(getApplicationContext());
                    Toast.makeText(MainActivity.this, "Enabled", Toast.LENGTH_LONG).show();
                    MainActivity.getPlayButton().setImageResource(R.drawable.ic_pause);
                    listeningState = 1;
                    scheduleScreensaver(MainActivity.this);
                } else if (listeningState == 1) {
                    Toast.makeText(MainActivity.this, "Turned Off", Toast.LENGTH_SHORT).show();
                    stopListening();
                    handler.removeCallbacks(screensaverRunnable);
                    MainActivity.getPlayButton().setImageResource(R.drawable.ic_play);
                    listeningState = 0;
                    Intent stopIntent = new Intent(MainActivity.this, SilenceForegroundService.class);
                    stopIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                    startService(stopIntent);
                }
            }
        });

        // A tap anywhere on the frame acts as a press of the play button.
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.getPlayButton().performClick();
            }
        });

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // With StayAwake on, the window stays lit while visible. Otherwise the screensaver overlay
        // starts hidden and any brightness override is cleared.
        if (isStayAwake()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            wasStayAwake = true;
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            hideScreensaver();
            wasStayAwake = false;
        }

        thresholdSeekBar = findViewById(R.id.seekBarHigh);
        thresholdSeekBar.setMax(maxThreshold);
        timerText = findViewById(R.id.timerBtn);
        // Set before the listener is attached, so nothing is written back. It uses the in-memory
        // threshold, which onResume then reloads from preferences.
        thresholdSeekBar.setProgress(maxThreshold - threshold);
        minutesText = findViewById(R.id.minutes);
        selectToneButton = findViewById(R.id.select_tone);
        minutesText.setVisibility(View.INVISIBLE);

        // Dimmed for non-premium users; the click handler checks premium again before doing
        // anything.
        selectToneButton.setAlpha(isPremium() ? 1 : 0.4f);
        selectToneButton.setOnClickListener((View view) -> {
            if (checkPremium(MainActivity.this)) {
                autoTurnOff(MainActivity.this);
                launchRingtonePicker(MainActivity.this);
            } else {
                Toast.makeText(MainActivity.this, "Go Premium to unlock this feature!", Toast.LENGTH_SHORT).show();
            }
        });

        // hiding screensaver
        screensaverView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                onScreenTouched(MainActivity.this);
                return screensaverView.getVisibility() == View.GONE;
            }
        });

        timerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label text holds the state. Stop Timer means a countdown runs, so it is
                // cancelled and the label reset; otherwise the minute picker opens.
                if (getTimerText(MainActivity.this).getText().equals("Stop Timer")) {
                    sleepTimer.cancel();
                    minutesText.setVisibility(View.INVISIBLE);
                    getTimerText(MainActivity.this).setText("Set timer");
                    getTimerText(MainActivity.this).setTextColor(colors[0]);
                } else {
                    showNumberPicker(view);
                }
            }
        });

        thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Inverts progress into the threshold, so progress 70 gives threshold 30. Only the
                // in-memory value and the label change on each move.
                setThreshold(maxThreshold - i);
                refreshThreshold(MainActivity.this);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved once, when the drag ends, rather than on every step.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor sharedPreferencesEdit = sharedPreferences.edit();
                sharedPreferencesEdit.putInt("highlevelThreshInt", getThreshold());
                sharedPreferencesEdit.apply();
            }
        });

        countLaunches();
        requestPermissions();
        createSmartwatchNotificationChannel();
        scheduleAdSetup();
        setupBilling();
    }

    static void scheduleScreensaver(MainActivity mc) {
        mc.postScreensaverDelay();
    }

    static void onScreenTouched(MainActivity mc) {
        mc.hideScreensaver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(launchCountThread != null) {
            if(launchCountThread.isAlive()){
                launchCountThread.stop();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.settings:
                autoTurnOff(MainActivity.this);
                Intent settings = new Intent(this, SettingActivity.class);
                startActivity(settings);
                return true;
            case R.id.about:
                autoTurnOff(MainActivity.this);
                Intent about = new Intent(this, About.class);
                startActivity(about);
                return true;
            case R.id.help:
                showHelpDialog();
                return true;
            case R.id.pp:
                autoTurnOff(MainActivity.this);
                Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-studio.example/privacy-policy-shhsilence.html"));
                startActivity(openLink);
                return true;
            case R.id.feedback:
                autoTurnOff(MainActivity.this);
                Intent i = new Intent(MainActivity.this, Feedback.class);
                startActivity(i);
                return true;
            case R.id.rateus:
                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                return true;
            case R.id.premium:
                autoTurnOff(MainActivity.this);
                Intent premium = new Intent(this, PremiumActivity.class);
                startActivity(premium);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, which is the microphone for 101 and notifications for
        // 102.
        switch(requestCode) {
            case 101: {
                if (grantResults.length == 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Unable to acquire microphone", Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case 102: {
                if (grantResults.length == 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Unable to send notification, please enable app permissions", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        // Settings may have changed on another screen, so threshold and stay-awake are reloaded
        // and the icon is redrawn from the static listeningState.
        refreshSettings();
        updatePlayIcon();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * newval is the picked number of minutes. A countdown of that length starts, with one tick per
     * second. Example: 5 gives 300000 ms.
     */
    @Override
    public void onValueChange(NumberPicker numberPicker, int oldval, int newval) {
        minutesText.setVisibility(View.VISIBLE);
        timerText.setText("Stop Timer");
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
        }
        sleepTimer = new CountDownTimer(newval * 60000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The cast applies to the milliseconds before dividing. Example: 150000 ms shows 2
                // minutes remaining; 45000 ms gives 0 minutes, so 45 seconds remaining is shown
                // instead.
                int minutes = (int) millisUntilFinished / 60000;
                Log.d("SLIDERBAR", "onTick: TICK at " + minutes);
                if (minutes < 1) {
                    minutesText.setText((millisUntilFinished / 1000) + " seconds remaining");
                } else {
                    minutesText.setText(minutes + " minutes remaining");
                }
                toggle = !toggle;
                int tint = colors[toggle ? 1 : 0];
                getTimerText(MainActivity.this).setTextColor(tint);
            }

            @Override
            public void onFinish() {
                // Simulates a press of the play button, whose handler flips the listening state;
                // with listening on, this ends the session.
                getPlayButton().performClick();
                sleepTimer.cancel();
                minutesText.setVisibility(View.INVISIBLE);
                getTimerText(MainActivity.this).setText("Set Timer");
                getTimerText(MainActivity.this).setTextColor(colors[0]);
            }
        }.start();
    }

    /**
     * The chosen minutes come back through onValueChange, since this activity is the picker's
     * listener.
     */
    public void showNumberPicker(View view) {
        NumberPickerDialog dialog = new NumberPickerDialog();
        dialog.setValueChangeListener(this);
        dialog.show(getSupportFragmentManager(), "time picker");
    }

    /**
     * Reloads settings so the cutoff is current, loads the classifier from modelFileName, creates
     * a recorder in the classifier's input format and starts recording. A timer task then
     * classifies at once and every 2 seconds after, and the foreground service gets a start
     * action. A recorder that can't start throws IllegalStateException, reported as a possible
     * missing microphone permission; a model load failure is rethrown as RuntimeException.
     */
    public void startListening(final Context context) {
        refreshSettings();

        try {
            // Classification is performed by an AudioClassifier object.
            AudioClassifier myAudioClassifier = AudioClassifier.createFromFile(this, modelFileName);

            // AudioRecord to record live audio and TensorAudio object
            // to pass the recorded audio for inference
            TensorAudio tensorAudio = myAudioClassifier.createInputTensorAudio();
            AudioRecord audioRecord = myAudioClassifier.createAudioRecord();
            detectionRecord = audioRecord;
            // Start recording and predict.
            audioRecord.startRecording();

            detectionTask = new TimerTask() {
                @Override
                public void run() {
                    // Each run loads the latest recorded samples into the tensor and classifies
                    // them on the timer thread, away from the UI thread.
                    tensorAudio.load(audioRecord);
                    List<Classifications> classificationResults = myAudioClassifier.classify(tensorAudio);
                    for (Classifications t : classificationResults) {
                        Log.d("ML", "run: " + t.toString() + " | ");
                        String classificationsStr = t.toString();
                        // The threshold percentage becomes the score cutoff, so 40 gives 0.40.
                        List<CategoryData> categories = parseCategories(MainActivity.this, classificationsStr, getThreshold()/100.0f);

                        // Sorted highest score first, so the strongest category is examined first.
                        Collections.sort(categories, Comparator.comparing(CategoryData::getScore).reversed());

                        for (CategoryData category : categories) {
                            // The first Snoring or Breathing entry updates the label, refreshes
                            // the sensitivity text and plays the long alert, then stops scanning
                            // this result's categories. Label changes are posted to the UI thread
                            // because this code runs on the timer thread.
                            if ((Objects.equals(CategoryData.getCategoryName(category), "Snoring")) || (Objects.equals(CategoryData.getCategoryName(category), "Breathing"))) {

                                MainActivity.this.runOnUiThread(() -> getClassificationsText().setText("Snoring Detected!"));

                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshThreshold(MainActivity.this);
                                    }
                                });

                                triggerAlert(MainActivity.this, false);
                                break;
                            }

                            // Silence only sets the label and doesn't end the loop, so a
                            // lower-scoring snoring entry after it still overwrites the text.
                            if (Objects.equals(CategoryData.getCategoryName(category), "Silence")) {
                                MainActivity.this.runOnUiThread(() -> getClassificationsText().setText("Silence"));
                            }
                        }
                    }
                }
            };
            detectionTimer = new Timer();
            // Fixed rate with no initial delay: the first window is classified at once, then one
            // every 2000 ms.
            detectionTimer.scheduleAtFixedRate(detectionTask,0, 2000);

            Intent startIntent = new Intent(MainActivity.this, SilenceForegroundService.class);
            startIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
            startService(startIntent);

        } catch(IOException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalStateException e) {
            Toast.makeText(this, "Something went wrong! Was Microphone permission granted?", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancels the timer, drops queued tasks and releases the recorder. It leaves listeningState
     * and the icon alone; callers update those.
     */
    public void stopListening() {
        if(detectionTimer != null) {
            detectionTimer.cancel();
            detectionTimer.purge();
        }
        if (detectionRecord != null) {
            detectionRecord.release();
        }
    }

    /**
     * Always stops detection. The icon, toast, service stop and state reset happen only when
     * listening was on.
     */
    public void autoTurnOff(Context context) {
        stopListening();
        if (listeningState == 1) {
            playButton.setImageResource(R.drawable.ic_play);
            Toast.makeText(context, "Auto Turn-Off", Toast.LENGTH_SHORT).show();
            context.stopService(new Intent(context, SilenceForegroundService.class));
            listeningState = 0;
        }
    }


    public void onServicePaused(Context context) {
        autoTurnOff(context);
    }

    /**
     * playMedia true selects the short tone and false the long tone; detection passes false.
     */
    static void triggerAlert(MainActivity MainClass, boolean playMedia) {
        MainClass.playAlertSound(playMedia);
    }

    static void triggerScreensaver(MainActivity MainClass) {
        MainClass.showScreensaver();
    }

    /**
     * Vibrates for 200 ms when that setting is on, and posts a notification when smartwatch mode
     * is on and the user is premium. It then picks a tone URI from preferences. Unset keys default
     * to bundled raw tones, and the stored value silent maps to R.raw.silent.
     */
    private void playAlertSound(boolean shortNotification) {
        Uri resultUri;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        String defaultAlertUri;

        if (isVibrateOnAlert()) {
            vibrator.vibrate(200);
        }
        // if smartwatch mode is enabled
        if(isSmartwatchMode() && isPremium()) {
            sendSmartwatchNotification();
        }

        // Play shorter alert
        if (shortNotification) {
            defaultAlertUri = sharedPreferences.getString("shortTriggerResource", "android.resource://" + getPackageName() + "/" + R.raw.trigger0);
            if (defaultAlertUri.equals("silent"))
                defaultAlertUri = "android.resource://" + getPackageName() + "/" + R.raw.silent;
        }
        else {
            defaultAlertUri = sharedPreferences.getString("longTriggerResource", "android.resource://" + getPackageName() + "/" + R.raw.trigger1);
            if (defaultAlertUri.equals("silent"))
                defaultAlertUri = "android.resource://" + getPackageName() + "/" + R.raw.silent;
        }
        resultUri = Uri.parse(defaultAlertUri);

        try {
            alertPlayer = MediaPlayer.create(MainActivity.this, resultUri);
            // Each player releases itself when playback ends and cancels any vibration still
            // running.
            alertPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    getVibrator(MainActivity.this).cancel();
                }
            });
            alertPlayer.start();
        } catch (Exception e) {
            // Reset to default alert if the custom alert fails
            SharedPreferences.Editor sharedPreferencesEdit = sharedPreferences.edit();
            sharedPreferencesEdit.remove("shortTriggerResource");
            sharedPreferencesEdit.remove("longTriggerResource");
            sharedPreferencesEdit.apply();
        }
    }
    /**
     * Holds the most recently created player; every alert creates a new one.
     */
    MediaPlayer alertPlayer;

    private void sendSmartwatchNotification() {
        // Time of the alert in 24-hour form, shown in the notification text.
        String currentTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());

        // Prepare the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Silence_smartwatch_notification_channel")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Shh.. Silence")
                .setContentText("Alert! Snoring Detected at " + currentTime)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(new long[]{1000, 1000})
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Without the notification permission, nothing is posted for this alert; the dialog asks
        // for it with request code 102.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Called from the detection timer thread; dialogs need the UI thread
            runOnUiThread(new Runnable() {
                public void run() {
                    showPermissionsDialog(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 102);
                }
            });
            return;
        }

        // Notifications turned off in settings only produce a toast, and notify is still called.
        if (!notificationManager.areNotificationsEnabled() && isPremium()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "Oops! There was an issue enabling notifications!", Toast.LENGTH_LONG).show();
                }
            });
        }
        // The fixed ID 2 makes each alert replace the previous notification instead of stacking.
        notificationManager.notify(2, builder.build());
    }

    /**
     * A null URI is stored as the string silent, which playAlertSound maps back to R.raw.silent.
     */
    private void saveTriggerUri(boolean shortTrigger, Uri path) {
        String key;
        if (shortTrigger) {
            key = "shortTriggerResource";
        } else {
            key = "longTriggerResource";
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor sharedPreferencesEdit = sharedPreferences.edit();
        sharedPreferencesEdit.putString(key, path == null ? "silent" : path.toString());
        sharedPreferencesEdit.apply();
    }

    static void applyCustomTone(MainActivity MainClass, Uri data) {
        MainClass.saveCustomTone(data);
    }

    /**
     * A custom tone always replaces the long trigger, which is the one detection plays.
     */
    private void saveCustomTone(Uri data) {
        saveTriggerUri(false, data);
    }

    /**
     * Offers notification, ringtone and alarm sounds plus a silent entry, and plays samples while
     * the user chooses. The selection is saved through applyCustomTone.
     */
    private void showRingtonePicker() {
        RingtonePickerDialog.Builder ringtonePicker = new RingtonePickerDialog.Builder(MainActivity.this, getSupportFragmentManager())
                .setTitle("Select ringtone")
                .setCurrentRingtoneUri(null)
                .displayDefaultRingtone(false)
                .displaySilentRingtone(true)
                .setPositiveButtonText("Set Tone")
                .setCancelButtonText("Cancel")
                .setPlaySampleWhileSelection(true)

                .setListener(new RingtonePickerListener() {
                    @Override
                    public void OnRingtoneSelected(String title, Uri uri) {
                        applyCustomTone(MainActivity.this, uri);
                    }
                });
        ringtonePicker.addRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
        ringtonePicker.addRingtoneType(RingtoneManager.TYPE_RINGTONE);
        ringtonePicker.addRingtoneType(RingtoneManager.TYPE_ALARM);
        ringtonePicker.show();
    }

    /**
     * Reads and increments numlaunch on a background thread. tmpCount is the current launch number
     * plus one, so while mode is 0 the rating dialog appears on launches 24, 34, 44, 54 and 114.
     * Example: a stored count of 23 gives tmpCount 25. The dialog is posted to the main looper
     * because it creates views.
     */
    private void countLaunches() {
        launchCountThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                int mode = prefs.getInt("mode", 0);
                int launchCount = prefs.getInt("numlaunch", 0);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("numlaunch", launchCount + 1);
                edit.apply();
                int tmpCount = launchCount + 2;
                if (mode == 0) {
                    if (tmpCount == 25 || tmpCount == 35 || tmpCount == 45 || tmpCount == 55 || tmpCount == 115) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                promptRateMe(MainActivity.this);
                            }
                        });
                    }
                }
            }
        });
        launchCountThread.start();
    }
}
