/*
 * Checks the screens around listening: first-start permissions and launch counting, the menu, the
 * rating links and rate-me prompt, the subscription check and ad banner, settings, the premium,
 * about and feedback screens. Static state (listeningState, PremiumFlags.defaultFlag,
 * PremiumActivity's plan details and the fake store) is reset before each test. Permissions are
 * granted only in tests that need the permission dialog out of the way. It reuses ListeningTest's
 * await, prefs and givePremium, and startMain takes MainActivity through a full start so its
 * launch count and subscription check run.
 */
package com.studio.sanjeev.shhsilence;

import static android.os.Looper.getMainLooper;
import static com.studio.sanjeev.shhsilence.ListeningTest.await;
import static com.studio.sanjeev.shhsilence.ListeningTest.givePremium;
import static com.studio.sanjeev.shhsilence.ListeningTest.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Used to build the expected store links.
     */
    private static final String PACKAGE = "com.studio.sanjeev.shhsilence";

    @Before
    public void setUp() {
        MainActivity.listeningState = 0;
        // Premium state is cached in static fields, so a premium test would otherwise carry it
        // into the next one.
        PremiumFlags.defaultFlag = false;
        PremiumActivity.setMonthlyDetails(null);
        PremiumActivity.setYearlyDetails(null);
        BillingClient.setStoreForTest(List.of(), List.of());
    }

    private static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    private static MainActivity startMain() {
        // setup() runs create through resume, so the permission check, channel creation, launch
        // counting and subscription check all start.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Intent nextActivity() {
        // Takes the oldest started-activity intent off the queue, so successive calls return
        // intents in the order they were started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void firstStartAsksForPermissionsMakesTheChannelAndCountsTheLaunch() throws Exception {
        MainActivity activity = startMain();
        // With no permissions granted, start shows this dialog; its neutral button requests
        // microphone and notification permissions together.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permissions Required", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNotNull(activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("Silence_smartwatch_notification_channel"));
        // The launch count is written asynchronously, so it is polled rather than read at once.
        await(() -> prefs().getInt("numlaunch", 0) == 1);
        assertEquals(1, prefs().getInt("numlaunch", 0));

        // Cleared so the first start's dialog is not taken for a new one.
        ShadowAlertDialog.reset();
        grantPermissions();
        startMain();
        // With permissions granted no dialog appears, and the count in the same preferences rises
        // to 2.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        await(() -> prefs().getInt("numlaunch", 0) == 2);
        assertEquals(2, prefs().getInt("numlaunch", 0));
    }

    @Test
    public void menuOpensWhatItNames() {
        grantPermissions();
        MainActivity activity = startMain();
        // Menu items and expected screens are paired by index.
        int[] items = {R.id.settings, R.id.about, R.id.premium, R.id.feedback};
        Class<?>[] screens = {SettingActivity.class, About.class, PremiumActivity.class, Feedback.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), nextActivity().getComponent().getClassName());
        }
        shadowOf(activity).clickMenuItem(R.id.pp);
        Intent policy = nextActivity();
        // The privacy policy opens as a view intent on a web page rather than an app screen.
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://www.app-studio.example/privacy-policy-shhsilence.html", policy.getDataString());
        shadowOf(activity).clickMenuItem(R.id.help);
        assertEquals("Help", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void rateUsOpensTheStoreOrElseTheWebPage() {
        grantPermissions();
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.rateus);
        // Robolectric starts any intent by default, so the market link is used.
        assertEquals("market://details?id=" + PACKAGE, nextActivity().getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        // Only the web intent has a resolving activity; with activity checks on, the market link
        // fails to start and the app falls back to the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.rateus);
        assertEquals(web.getData(), nextActivity().getData());
    }

    /** Starts the app after the given number of earlier launches; answers the rate-me prompt, or null. */
    private static AlertDialog launchAfter(int launches) throws InterruptedException {
        // The stored count before start; the app raises it during launch.
        prefs().edit().putInt("numlaunch", launches).commit();
        ShadowAlertDialog.reset();
        startMain();
        // A higher count shows the launch logic ran; the short sleep and idle then let a prompt
        // posted after it appear.
        await(() -> prefs().getInt("numlaunch", 0) > launches);
        Thread.sleep(100);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rateMePromptShowsOnTheNamedLaunchesAndRecordsTheAnswer() throws Exception {
        grantPermissions();
        // A stored count of 22 brings no prompt, while 23, 33 and 113 below do.
        assertNull(launchAfter(22));

        AlertDialog prompt = launchAfter(23);
        // Later closes the prompt and leaves mode at 0, so later prompts can still show.
        prompt.findViewById(R.id.later).performClick();
        assertFalse(prompt.isShowing());
        assertEquals(0, prefs().getInt("mode", 0));

        // No sets mode to 1, after which the launch at count 43 shows nothing.
        launchAfter(33).findViewById(R.id.no).performClick();
        assertEquals(1, prefs().getInt("mode", 0));
        assertNull(launchAfter(43));

        // Mode goes back to 0 so the yes path can be reached, and one queued started intent is
        // discarded so that the next read returns the market intent.
        prefs().edit().putInt("mode", 0).commit();
        nextActivity();
        launchAfter(113).findViewById(R.id.yes).performClick();
        assertEquals(1, prefs().getInt("mode", 0));
        // Yes also sets mode to 1 and opens the store page.
        assertEquals("market://details?id=" + PACKAGE, nextActivity().getDataString());
    }

    @Test
    public void subscriptionCheckSetsPremiumFromThePurchases() throws Exception {
        grantPermissions();
        // A saved premium flag with no owned purchase is cleared by the subscription check at
        // start, and the static flag stays false.
        prefs().edit().putBoolean("premium", true).commit();
        startMain();
        assertFalse(prefs().getBoolean("premium", true));
        assertFalse(PremiumFlags.defaultFlag);

        // With a purchase in the store the same check sets both the preference and the static
        // flag.
        givePremium();
        startMain();
        assertTrue(prefs().getBoolean("premium", false));
        assertTrue(PremiumFlags.defaultFlag);
    }

    private static AdView bannerAfterASecond(MainActivity activity) throws InterruptedException {
        ConstraintLayout main = activity.findViewById(R.id.constraint_main);
        // The banner is added in code as the main layout's last child and pinned to the parent's
        // bottom; the helper waits until it appears.
        await(() -> main.getChildAt(main.getChildCount() - 1) instanceof AdView);
        AdView banner = (AdView) main.getChildAt(main.getChildCount() - 1);
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID,
                ((ConstraintLayout.LayoutParams) banner.getLayoutParams()).bottomToBottom);
        return banner;
    }

    @Test
    public void bannerLoadsForUnpaidUsersAndClearsTheirTones() throws Exception {
        grantPermissions();
        // Tone preferences are premium-only, so an unpaid start deletes the saved tone as well as
        // loading an ad.
        prefs().edit().putString("longTriggerResource", "silent").commit();
        AdView banner = bannerAfterASecond(startMain());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.isLoading());
        assertNull(prefs().getString("longTriggerResource", null));
    }

    @Test
    public void bannerIsHiddenForPremiumUsers() throws Exception {
        grantPermissions();
        givePremium();
        // Premium keeps the saved tone, and the banner is there but invisible and not loading.
        prefs().edit().putString("longTriggerResource", "silent").commit();
        AdView banner = bannerAfterASecond(startMain());
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertFalse(banner.isLoading());
        assertEquals("silent", prefs().getString("longTriggerResource", null));
    }

    @Test
    public void settingsShowAndSaveTheChoicesAndKeepPremiumOnesLocked() {
        // Values are stored before the screen opens so that the checkboxes show them.
        prefs().edit().putBoolean("StayAwake", false).putBoolean("vibrate_on_alert", true)
                .putString("shortTriggerResource", "silent").putString("longTriggerResource", "silent").commit();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        CheckBox keepOn = settings.findViewById(R.id.keep_display_on);
        CheckBox vibrate = settings.findViewById(R.id.vibrate);
        CheckBox smartwatch = settings.findViewById(R.id.smartwatch_mode);
        assertFalse(keepOn.isChecked());
        assertTrue(vibrate.isChecked());
        // Without premium the premium settings group is dimmed to 0.4 alpha.
        assertEquals(0.4f, settings.findViewById(R.id.premium_settings).getAlpha(), 0.001f);

        // Each checkbox click saves its preference at once.
        keepOn.performClick();
        vibrate.performClick();
        assertTrue(prefs().getBoolean("StayAwake", false));
        assertFalse(prefs().getBoolean("vibrate_on_alert", true));

        // Smartwatch mode is locked for unpaid users: the click shows a toast, unchecks the box
        // and saves nothing.
        smartwatch.performClick();
        assertEquals("Subscribe to Premium to unlock this feature", ShadowToast.getTextOfLatestToast());
        assertFalse(smartwatch.isChecked());
        assertFalse(prefs().getBoolean("enable_smartwatch_mode", false));

        // Reset removes both tone keys outright.
        settings.findViewById(R.id.reset).performClick();
        assertEquals("Reset Successful to Shhh..", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("shortTriggerResource"));
        assertFalse(prefs().contains("longTriggerResource"));
    }

    @Test
    public void premiumUsersGetSmartwatchMode() throws Exception {
        grantPermissions();
        givePremium();
        // MainActivity's start runs the subscription check that makes the user premium;
        // SettingActivity then shows the group at full alpha and saves smartwatch mode.
        startMain();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(1f, settings.findViewById(R.id.premium_settings).getAlpha(), 0.001f);
        settings.findViewById(R.id.smartwatch_mode).performClick();
        assertTrue(prefs().getBoolean("enable_smartwatch_mode", false));
    }

    @Test
    public void mainScreenRestartsWhenKeepDisplayOnChanged() {
        grantPermissions();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Changed after setup; on resume the activity finishes itself and starts a new
        // MainActivity.
        prefs().edit().putBoolean("StayAwake", false).commit();
        main.pause().resume();
        assertTrue(main.get().isFinishing());
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    /**
     * An owned yearly subscription in the billing client's purchase JSON.
     */
    private static final String YEARLY_PURCHASE = "{\"productIds\":[\"silence_1_year_premium\"],\"purchaseState\":1,"
            + "\"purchaseToken\":\"token\",\"purchaseTime\":1700049600000}";

    @Test
    public void premiumScreenShowsPricesAndSubscribes() throws Exception {
        // No owned purchases, only product details for both plans, so each radio button shows its
        // plan's currency and price.
        BillingClient.setStoreForTest(List.of(), List.of(
                new SkuDetails("{\"productId\":\"silence_premium_1_month\",\"price\":\"1.99\",\"price_currency_code\":\"USD\"}"),
                new SkuDetails("{\"productId\":\"silence_1_year_premium\",\"price\":\"11.99\",\"price_currency_code\":\"USD\"}")));
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        RadioButton monthly = premium.findViewById(R.id.sub_monthly);
        RadioButton yearly = premium.findViewById(R.id.sub_yearly);
        assertTrue(monthly.getText().toString().endsWith("USD 1.99 per Month"));
        assertTrue(yearly.getText().toString().contains("USD 11.99 per year"));

        // Subscribing with no plan checked only shows a toast.
        premium.findViewById(R.id.subscribe_btn).performClick();
        assertEquals("Please select a subscription plan", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        yearly.setChecked(true);
        premium.findViewById(R.id.subscribe_btn).performClick();
        // With the yearly plan checked no toast appears; the launch result is logged under
        // SCRIPS_BILLING with the code the fake store returns, and premium stays off until a
        // purchase arrives.
        assertNull(ShadowToast.getTextOfLatestToast());
        List<ShadowLog.LogItem> billingLog = ShadowLog.getLogsForTag("SCRIPS_BILLING");
        assertTrue(billingLog.get(billingLog.size() - 1).msg.contains("RESPONSE CODE" + "BillingResult{responseCode=3"));
        assertFalse(prefs().getBoolean("premium", false));

        // Calling onPurchasesUpdated with an OK result delivers the purchase; the replace turns
        // the yearly purchase into a monthly one with the same purchase time, so the expiry in the
        // toast follows the monthly plan.
        premium.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
                List.of(new Purchase(YEARLY_PURCHASE.replace("silence_1_year_premium", "silence_premium_1_month"), "")));
        assertTrue(prefs().getBoolean("premium", false));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your subscription is active till 15-Dec-2023"));
    }

    @Test
    public void premiumScreenFindsOwnedPurchasesAndShowsItsDialogs() throws Exception {
        // An owned yearly purchase found when the premium screen starts turns premium on and shows
        // its expiry in a toast.
        BillingClient.setStoreForTest(List.of(new Purchase(YEARLY_PURCHASE, "")), List.of());
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        assertTrue(prefs().getBoolean("premium", false));
        assertEquals("Your subscription is active till 14-Nov-2024", ShadowToast.getTextOfLatestToast());

        // Fair ads opens an explanatory dialog, while smartwatch only shows a toast.
        premium.findViewById(R.id.fair_ads).performClick();
        assertEquals("FAIR ADS POLICY", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        premium.findViewById(R.id.smartwatch).performClick();
        assertEquals("This feature is currently being worked on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsNameAndVersionAndFeedbackMailsTheMessage() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        // The version comes from the installed package's version name.
        assertEquals("Shh.. Silence\nVersion 1.0", ((TextView) about.findViewById(R.id.about_text)).getText().toString());

        Feedback feedback = Robolectric.buildActivity(Feedback.class).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_message)).setText("Works well");
        // Send builds a mailto intent with the typed message as its body.
        feedback.findViewById(R.id.send).performClick();
        Intent mail = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@app-studio.example", mail.getDataString());
        assertEquals("Works well", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
