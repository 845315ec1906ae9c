package com.dalsano.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings, diagnostics, how-to and the chosen language, each through its screen.
 */
public class ScreensTest extends AppTestBase {

    private static Intent clickAndGetStarted(SettingsActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        assertTrue(preference.getOnPreferenceClickListener().onPreferenceClick(preference));
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void settingsShowTheVersionAndLeadToEachPlace() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Version 1.0.5 (e60c276)", settings.findPreference("version").getTitle());
        assertEquals("android.settings.DATE_SETTINGS", clickAndGetStarted(settings, "date_and_time_settings").getAction());
        assertEquals(DiagnosticsActivity.class.getName(),
                clickAndGetStarted(settings, "show_date_and_time_on_your_device").getComponent().getClassName());
        Intent disclaimer = clickAndGetStarted(settings, "disclaimer");
        assertEquals(Intent.ACTION_VIEW, disclaimer.getAction());
        assertEquals(settings.getString(R.string.disclaimer_url), disclaimer.getDataString());

        ((ListPreference) settings.findPreference("locale")).setValue("zh-HK");
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());

        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("繁體中文（香港）", settings.findPreference("locale").getSummary());
        Toolbar toolbar = settings.findViewById(R.id.action_bar);
        assertEquals("設定", toolbar.getTitle());
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(settings.isFinishing());
    }

    @Test
    public void screensFollowTheChosenLanguage() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("locale", "zh-HK").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("尚未有帳戶。請按「新增」並掃描帳戶的二維碼。",
                ((TextView) main.findViewById(android.R.id.empty)).getText().toString());
        HowToActivity howTo = Robolectric.buildActivity(HowToActivity.class).setup().get();
        assertEquals("使用說明", ((Toolbar) howTo.findViewById(R.id.toolbar)).getTitle());
        assertEquals("file:///android_asset/howto/zh-HK.html",
                shadowOf((WebView) howTo.findViewById(R.id.howto_webview)).getLastLoadedUrl());
    }

    @Test
    public void howToShowsTheLocalPageWithNetworkLoadsBlocked() throws Exception {
        HowToActivity howTo = Robolectric.buildActivity(HowToActivity.class).setup().get();
        WebView webView = howTo.findViewById(R.id.howto_webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/howto/en.html", url);
        assertTrue(webView.getSettings().getBlockNetworkLoads());
        howTo.getAssets().open(url.substring("file:///android_asset/".length())).close();
        // The up arrow goes to the manifest's parent; the device brings it back.
        assertTrue(shadowOf(howTo).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(howTo));
    }

    @Test
    public void diagnosticsShowTheTimeInHongKong() throws Exception {
        DiagnosticsActivity diagnostics = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        RecyclerView list = diagnostics.findViewById(R.id.diagnostics);
        TextView row = list.getChildAt(0).findViewById(R.id.textView);
        String shown = row.getText().toString();
        assertTrue(shown, shown.startsWith("Date and time:   ") && shown.endsWith(" (HKT)"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
        assertEquals(System.currentTimeMillis(), format.parse(shown.substring(17, 36)).getTime(), 5000);

        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(shown, row.getText().toString());
    }
}
