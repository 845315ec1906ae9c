package com.dalsano.authenticator.keystore;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Gives a context the language chosen on the settings screen, which stores its code, such as
 * "zh-HK", in the "locale" preference.
 */
public class LocaleContextWrapper {

    private LocaleContextWrapper() {}

    public static String getLanguageCode(Context context, String fallback) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("locale", fallback);
    }

    /**
     * Returns the context unchanged when no language is stored.
     */
    public static Context wrap(Context context) {
        String languageCode = getLanguageCode(context, null);
        if (languageCode == null) {
            return context;
        }
        // "zh-HK" gives language "zh" and country "HK".
        String[] parts = languageCode.split("-", 2);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(parts[0], parts.length > 1 ? parts[1] : ""));
        return context.createConfigurationContext(configuration);
    }
}
