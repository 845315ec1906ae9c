/*
 * A preference screen built from an XML resource and placed in a custom frame whose toolbar
 * navigation icon closes the activity. initPreferences sets the version title, shows the current
 * language as a summary, and attaches click handlers that open the system date settings, the
 * diagnostics screen and the disclaimer URL. The activity listens for preference changes only
 * between onResume and onPause. A change to the "locale" key relaunches the app's launch activity
 * in a cleared task so that every screen is rebuilt with the new language.
 */
package com.dalsano.authenticator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalsano.authenticator.keystore.LocaleContextWrapper;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = SettingsActivity.class.toString();

    private void initPreferences() {

        // Set version information
        String versionTemplate = getString(R.string.version_template_string);
        // The two literals fill the first two format arguments of the template.
        String versionTitle = String.format(versionTemplate, "1.0.5", "e60c276");
        // Each key passed to findPreference must exist in the settings XML; otherwise it returns
        // null and the call on it throws.
        findPreference("version").setTitle(versionTitle);

        // Attach listener for go to system date and time settings
        findPreference("date_and_time_settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // NEW_TASK with CLEAR_TASK opens the system date settings in a fresh task.
                Intent intent = new Intent("android.settings.DATE_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivityForResult(intent, 0);
                return true;
            }
        });

        // Attach listener for current time displayer button
        findPreference("show_date_and_time_on_your_device").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsActivity.this, DiagnosticsActivity.class);
                startActivity(intent);
                return true;
            }
        });

        Preference localePreference = findPreference("locale");
        // The code is looked up in supported_languages_code, and the name at the same index in
        // supported_languages is used, so the two arrays must list languages in the same order.
        String languageCode = LocaleContextWrapper.getLanguageCode(this, null);
        String languageName = null;
        if (languageCode != null) {
            String[] languageCodes = getResources().getStringArray(R.array.supported_languages_code);
            for (int i = 0; i < languageCodes.length; i++) {
                if (languageCodes[i].equals(languageCode)) {
                    languageName = getResources().getStringArray(R.array.supported_languages)[i];
                    break;
                }
            }
        }
        // A null name, from no saved code or no match, leaves the summary empty.
        localePreference.setSummary(languageName);

        findPreference("disclaimer").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String disclaimerUrl = getString(R.string.disclaimer_url);
                Log.d(TAG,"Inside initPreferences : disclaimer_url = " + disclaimerUrl);
                // NEW_TASK opens the URL in the handling app's own task.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(disclaimerUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        initPreferences();
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause means changes made while the screen is not in the
        // foreground are not seen here.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Check current locale to detect change
        if ("locale".equals(key)) {
            // Locale of app has changed, so we need to restart the app for changes to be known by app
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The launch intent opens the app's entry activity, and CLEAR_TASK drops the existing
            // stack, so each activity is created again and passes through the LocaleContextWrapper
            // wrap.
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating against a throwaway LinearLayout with attachToRoot false resolves the frame's
        // layout parameters without adding it to any parent.
        final ViewGroup mainFrame = (ViewGroup) LayoutInflater.from(SettingsActivity.this).inflate(R.layout.settings, new LinearLayout(SettingsActivity.this), false);
        Toolbar toolbar = mainFrame.findViewById(R.id.action_bar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.back_arrow_icon));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final ViewGroup contentHolder = mainFrame.findViewById(R.id.content_wrapper);
        // Any layout passed here goes into content_wrapper, below the toolbar.
        LayoutInflater.from(SettingsActivity.this).inflate(layoutResID, contentHolder, true);
        // Installs the assembled frame directly as the window content.
        getWindow().setContentView(mainFrame);
    }
}
