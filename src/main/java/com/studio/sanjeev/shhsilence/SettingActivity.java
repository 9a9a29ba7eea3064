/*
 * Runs the settings screen. It initializes each checkbox from a key in the default shared
 * preferences, and each click handler writes the checkbox's new state back under the same key. The
 * "premium" flag written by PremiumActivity gates the smartwatch option: without it, the premium
 * section is dimmed, tapping that section shows a subscribe prompt, and the smartwatch checkbox is
 * forced back off. reset_default_triggers removes the two stored trigger keys, so readers of those
 * keys get their own defaults.
 */
package com.studio.sanjeev.shhsilence;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.util.Objects;

public class SettingActivity extends AppCompatActivity {

    CheckBox keepAwakeCheck, smartwatchCheck, vibrateCheck;

    LinearLayout premiumSettingsLayout;

    /**
     * A static wrapper that just calls isPremium on the given instance.
     */
    static Boolean isPremiumUser(SettingActivity settingActivity)
    {
        return settingActivity.isPremium();
    }

    /**
     * Returns false when the key was never written. The autoboxed result is the cached
     * Boolean.TRUE or Boolean.FALSE, so callers can compare it by reference with Boolean.TRUE.
     */
    private Boolean isPremium()
    {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("premium", false);
    }

    private boolean isStayAwake()
    {
        // Keep-awake defaults to true when unset, while the smartwatch and vibrate settings below
        // default to false.
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                getBoolean("StayAwake",true);
    }

    private boolean isSmartwatchModeEnabled()
    {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("enable_smartwatch_mode", false);
    }

    private boolean isVibrateOnAlert()
    {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("vibrate_on_alert", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_settings);

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        // Safe to call again without a null check, because requireNonNull on the line above has
        // already thrown if there is no action bar.
        getSupportActionBar().setElevation(0);

        keepAwakeCheck = findViewById(R.id.keep_display_on);
        smartwatchCheck = findViewById(R.id.smartwatch_mode);
        vibrateCheck = findViewById(R.id.vibrate);

        // setChecked does not fire click handlers, so these initial values are not written back to
        // preferences.
        keepAwakeCheck.setChecked(isStayAwake());
        smartwatchCheck.setChecked(isSmartwatchModeEnabled());
        vibrateCheck.setChecked(isVibrateOnAlert());

        premiumSettingsLayout = findViewById(R.id.premium_settings);

        // For premium users this listener does nothing; it only shows the subscribe prompt for
        // others.
        premiumSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPremiumUser(SettingActivity.this) != Boolean.TRUE)
                {
                    Toast.makeText(getApplicationContext(), "Subscribe to Premium to unlock this feature", Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        // The premium state is read once here, so a purchase made while this screen is open shows
        // up only when the activity is created again.
        if (!isPremium())
        {
            premiumSettingsLayout.setAlpha(0.40f);
        }
    }

    /**
     * Runs after the click has already toggled the checkbox, so isChecked gives the new state to
     * store.
     */
    public void keep_screen_on(View view)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("StayAwake", keepAwakeCheck.isChecked());
        editor.apply();
    }

    public void reset_default_triggers(View view)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // Removing the keys, rather than writing values, lets each reader fall back to its own
        // default.
        editor.remove("shortTriggerResource");
        editor.remove("longTriggerResource");
        editor.apply();
        Toast.makeText(getApplicationContext(), "Reset Successful to Shhh..", Toast.LENGTH_LONG)
                .show();
    }

    public void set_smartwatch_mode(View view)
    {
        // Without premium, the click's toggle is undone and nothing is written, so the stored
        // value stays as it was.
        if (isPremium() != Boolean.TRUE) {
            Toast.makeText(getApplicationContext(), "Subscribe to Premium to unlock this feature", Toast.LENGTH_LONG)
                    .show();
            smartwatchCheck.setChecked(false);

        }
        else {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putBoolean("enable_smartwatch_mode", smartwatchCheck.isChecked());
            editor.apply();

            if (smartwatchCheck.isChecked()) {
                Toast.makeText(getApplicationContext(), "Please configure your smartwatch app to receive notification from Shh.. Silence",
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    public void vibrate_on_alert(View view)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("vibrate_on_alert", vibrateCheck.isChecked());
        editor.apply();
    }

}
