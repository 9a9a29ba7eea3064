/*
 * Runs the premium subscription screen. On creation it binds two plan radio buttons and a
 * subscribe button, then connects a BillingClient whose purchase listener is this activity. Once
 * setup succeeds, it fetches details for the monthly and yearly subscription products, appends
 * their prices to the radio labels and keeps the details in static fields; separately, it queries
 * owned subscriptions to set the premium flag. Tapping subscribe launches the purchase flow for
 * the chosen plan's stored details. The result returns through onPurchasesUpdated, which shows an
 * estimated end date and writes "premium" = true to the default shared preferences that
 * SettingActivity reads.
 */
package com.studio.sanjeev.shhsilence;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Serves as both the billing client's purchase listener and the subscribe button's click listener,
 * so purchase results and taps both call back into this instance.
 */
public class PremiumActivity extends AppCompatActivity implements PurchasesUpdatedListener, View.OnClickListener{

    /**
     * Filled by bindViews during onCreate and null before then, which is why the price callback
     * checks the radio buttons for null.
     */
    Button subscribeButton;
    RadioButton monthlyRadio, yearlyRadio;

    /**
     * Stores the details that startSubscription passes to the purchase flow. The field is static,
     * so the value outlives this activity instance and is replaced each time the details query
     * returns.
     */
    static void setMonthlyDetails(SkuDetails details)
    {
        monthlyDetails = details;
    }
    static void setYearlyDetails(SkuDetails details){yearlyDetails = details;}

    /**
     * These final fields are initialized with literals, so they count as constants and can serve
     * as the switch case labels in the details callback.
     */
    final String monthlySku = "silence_premium_1_month";
    final String yearlySku = "silence_1_year_premium";


    /**
     * Both stay null until the details query returns a matching product; startSubscription treats
     * null as no plan available and shows a prompt instead of launching a purchase.
     */
    private static SkuDetails monthlyDetails, yearlyDetails;

    /**
     * Built in connectBillingClient; startSubscription relies on it, so it must already be set by
     * the time the subscribe button is tapped.
     */
    private BillingClient billingClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform requires window features to be requested before setContentView, so these
        // two calls must come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_premium);

        // requireNonNull throws if the activity's theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);

        // bindViews must run before bindSubscribeButton, which dereferences subscribeButton, and
        // before the billing callbacks that write into the radio labels.
        bindViews();
        bindSubscribeButton();
        connectBillingClient();
    }

    private void bindViews()
    {
         subscribeButton = findViewById(R.id.subscribe_btn);
         monthlyRadio = findViewById(R.id.sub_monthly);
         yearlyRadio = findViewById(R.id.sub_yearly);

    }

    public void connectBillingClient()
    {
        // Pending purchases are enabled, so purchases still awaiting payment can reach
        // onPurchasesUpdated; handlePurchase ignores any purchase that is not PURCHASED.
        billingClient = BillingClient.newBuilder(this)
                        .enablePendingPurchases()
                        .setListener(this)
                        .build();

        // The connection is asynchronous. Both queries are issued only after setup reports OK;
        // with any other code nothing is queried and the radio labels keep their layout text.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){

                    List<String> subscriptions = new ArrayList<>();
                    subscriptions.add(monthlySku);
                    subscriptions.add(yearlySku);

                    SkuDetailsParams.Builder skuParams = SkuDetailsParams.newBuilder();
                    // "subs" limits the query to subscription products, which matches the two
                    // product IDs listed above.
                    skuParams.setSkusList(subscriptions).setType("subs");

                    // Runs asynchronously, and its results may arrive before or after the
                    // owned-purchases query below, because neither waits for the other.
                    billingClient.querySkuDetailsAsync(skuParams.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List skuDetailsList) {

                            // The response code is not examined: a non-null list is processed
                            // whatever the result, while a null list leaves both details fields as
                            // they were.
                            if (skuDetailsList == null)
                                return;

                            for (Object i:skuDetailsList)
                            {
                                SkuDetails s = (SkuDetails)i;

                                Log.d("SCRIPS_BILLING", "onSkuDetailsResponse: "+s.toString());

                                String sku1 = s.getSku();
                                String price = s.getPrice();
                                String price_info = s.getPriceCurrencyCode();

                                Log.d("SCRIPS_SUB", "Price "+price);

                                // For example, if getPrice returns "1.99" and the currency code is
                                // "USD", the monthly label gets a blank line and then "USD 1.99
                                // per Month" appended after its existing text.
                                switch (sku1)
                                {
                                    case monthlySku:
                                        setMonthlyDetails(s);
                                        if (monthlyRadio!=null)
                                        {
                                            monthlyRadio.setText(monthlyRadio.getText()+"\n\n"+price_info+" "+price+" per Month");
                                        }
                                        break;
                                    case yearlySku:
                                        setYearlyDetails(s);
                                        if (yearlyRadio!=null)
                                        {
                                            yearlyRadio.setText(yearlyRadio.getText()
                                                    +"\n\n"+price_info+" "+price+" per year"+"\n\n Save 50%!");
                                        }
                                        break;
                                        // Product IDs other than the two requested fall through
                                        // and are ignored.
                                        default:
                                }

                            }
                        }
                    });

                    final List<Purchase> myPurchases = new ArrayList<>();
                    // Asks for subscriptions the signed-in account already owns, so the premium
                    // flag can be set again without a new purchase.
                    billingClient.queryPurchasesAsync("subs", new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @Nullable List list) {
                            handleOwnedPurchases(myPurchases,billingResult, list);

                        }
                    });


                }
            }

            // Acts only on an OK result with a non-null list. It sets premium to true for each
            // purchased monthly or yearly subscription and never sets it to false, so the stored
            // flag is left as it was when no purchase matches.
            private void handleOwnedPurchases(List myPurchases, @NonNull BillingResult billingResult, List list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null)
                {
                    myPurchases.addAll(list);

                    //Retrieve all purchases and validate
                    for (Object i : myPurchases)
                    {

                        Purchase purchase = (Purchase)i;
                        // Only the first product ID of each purchase is examined.
                        String sku = (String)purchase.getSkus().get(0);
                        Long date = purchase.getPurchaseTime();
                        Date date1 = new Date(date);
                        // Formatting to "dd-MMM-yyyy" and parsing back drops the time of day, so
                        // the calendar starts at midnight of the purchase day in the default time
                        // zone.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
                        String millisecondsToDate = simpleDateFormat.format(date1);
                        Calendar calendar = Calendar.getInstance();

                        if (sku.equals(monthlySku) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                        {
                            try
                            {
                                calendar.setTime(simpleDateFormat.parse(millisecondsToDate));
                                // Adds a fixed 30 days, not a calendar month. For example, a
                                // purchase on 15 March at 14:20 becomes 15 March 00:00, and then
                                // 14 April is shown.
                                calendar.add(Calendar.DATE, 30);

                                String activeDate = simpleDateFormat.format(calendar.getTime());

                                Toast.makeText(PremiumActivity.this, "Your subscription is active till "+activeDate, Toast.LENGTH_SHORT)
                                        .show();
                            }
                            catch (ParseException e)
                            {
                                // On a parse failure the toast is skipped, but the premium flag is
                                // still set below.
                                e.printStackTrace();
                            }
                            setPremiumState(true);
                        }
                        if (sku.equals(yearlySku) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                        {
                            try
                            {
                                calendar.setTime(simpleDateFormat.parse(millisecondsToDate));
                                // Adds a fixed 365 days, so the shown date lands one day earlier
                                // than the anniversary when the span includes 29 February.
                                calendar.add(Calendar.DATE, 365);

                                String activeDate = simpleDateFormat.format(calendar.getTime());

                                Toast.makeText(PremiumActivity.this, "Your subscription is active till "+activeDate, Toast.LENGTH_SHORT)
                                        .show();
                            }
                            catch (ParseException e)
                            {
                                e.printStackTrace();
                            }
                            setPremiumState(true);
                        }
                    }

                }
            }

            // The connection is not retried here, so the two queries run only for the connection
            // made in onCreate.
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    private void bindSubscribeButton() {
        subscribeButton.setOnClickListener(this);
    }

    /**
     * Only ever called with true in this class. apply() writes to disk asynchronously, but the new
     * value is visible at once to later reads of the same preferences.
     */
    public void setPremiumState(Boolean state)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("premium", state);
        editor.apply();
    }

    /**
     * Receives the outcome of a launched purchase flow and passes each purchase to handlePurchase.
     * A cancelled flow and every other error code leave all state unchanged.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && list != null)
        {
            for (Object i:list)
            {
                Purchase purchase = (Purchase)i;
                handlePurchase(purchase);
            }
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            // The user cancelled the purchase flow; nothing to do.
        }
    }

    /**
     * The lint suppression covers using R.id values as switch case labels, which that check warns
     * may not be constants.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.subscribe_btn:
                startSubscription();
        }
    }

    /**
     * If neither radio button is checked, or the chosen plan's details have not loaded yet,
     * skuDetails stays null and the prompt toast is shown. If both are checked, yearly wins
     * because it is checked second.
     */
    private void startSubscription() {

        SkuDetails skuDetails = null;
        if (monthlyRadio.isChecked())
            skuDetails = monthlyDetails;
        if (yearlyRadio.isChecked())
            skuDetails = yearlyDetails;

        if (skuDetails != null) {

            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();


            // Returns the result of launching the flow, not of the purchase itself; the purchase
            // outcome arrives later in onPurchasesUpdated.
            BillingResult responseCode = billingClient.launchBillingFlow(PremiumActivity.this, flowParams);
            Log.d("SCRIPS_BILLING", "subscribe: RESPONSE CODE" + responseCode);
        }
        else {
            Toast.makeText(getApplicationContext(), "Please select a subscription plan", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the same end-date estimate as handleOwnedPurchases, with a restart hint added to the
     * toast. Purchases that are pending or in any non-PURCHASED state return before any toast is
     * shown or the flag is set.
     */
    private void handlePurchase(Purchase purchase)
    {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
        {
            return;
        }

        Long date = purchase.getPurchaseTime();
        Date date1 = new Date(date);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        String millisecondsToDate = simpleDateFormat.format(date1);
        Calendar calendar = Calendar.getInstance();

        String sku = (purchase.getSkus().get(0));

        if (sku.equals(monthlySku))
        {
            try
            {
                calendar.setTime(simpleDateFormat.parse(millisecondsToDate));
                calendar.add(Calendar.DATE, 30);

                String activeDate = simpleDateFormat.format(calendar.getTime());

                Toast.makeText(PremiumActivity.this, "Your subscription is active till "+activeDate+"\n\n Please restart the app to launch in Premium Mode",
                        Toast.LENGTH_SHORT)
                        .show();
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            // Set even when parsing failed and no toast was shown.
            setPremiumState(true);
        }

        if (sku.equals(yearlySku))
        {
            try
            {
                calendar.setTime(simpleDateFormat.parse(millisecondsToDate));
                calendar.add(Calendar.DATE, 365);

                String activeDate = simpleDateFormat.format(calendar.getTime());

                Toast.makeText(PremiumActivity.this, "Your subscription is active till "+activeDate+"\n\n Please restart the app to launch in Premium Mode",
                        Toast.LENGTH_SHORT)
                        .show();
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            setPremiumState(true);
        }

    }

    /**
     * Takes a View so it can serve as a layout click handler; it only shows a toast and changes no
     * state.
     */
    public void set_smartwatch_mode(View view)
    {
        Toast.makeText(this, "This feature is currently being worked on", Toast.LENGTH_LONG).show();
    }

    /**
     * Shows an explanatory dialog whose single neutral button dismisses it; nothing is stored.
     */
    public void fair_ads_policy(View view)
    {
        new AlertDialog.Builder(this)
                .setTitle("FAIR ADS POLICY")
                .setMessage("You might have already noticed!\n\n We do not bombard you with video advertisements, sudden pop-ups or adverts that are considered NSFW.\n\n" +
                        " This gives our users an unmatched experience where they enjoy using our app on a day-to-day basis.\n\n " +
                        "This however also means taking a hit on revenues as NSFW ads, video ads and Ad pop-ups are more rewarding.\n\n " +
                        "By subscribing to Premium, you help us offset this loss so that we deliver the same experience while you unlock ton of cool features as well" +
                        "\n\n Your support is highly appreciated! "
                )
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }
}
