/*
 * Shows the how-to page in a WebView that runs in the app's chosen language, with caching, network
 * loads and geolocation turned off, and loads it from a URL held in a string resource. The WebView
 * is destroyed when the window detaches, and its cache is cleared on low memory.
 */
package com.dalsano.authenticator;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalsano.authenticator.keystore.LocaleContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class HowToActivity extends AppCompatActivity {
    private static final String TAG = HowToActivity.class.toString();
    private WebView webView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the context also selects which howto_html string is read, so each language can
        // point to its own page.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.how_to);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The manifest label is read in the device's language; this title follows the app's.
        setTitle(R.string.title_how_to);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.howto_webview);

        // Configure cache to be off
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Block network loads
        webView.getSettings().setBlockNetworkLoads(true);

        // Disable geolocation
        webView.getSettings().setGeolocationEnabled(false);

        // A capacity of 2 with load factor 1.0 holds both headers without resizing.
        Map<String, String> extraHeaders = new HashMap<>(2, 1.0f);
        extraHeaders.put("Pragma", "no-cache");
        extraHeaders.put("Cache-Control", "no-cache");

        // With network loads blocked, the page loads only from a non-network source.
        webView.loadUrl(getString(R.string.howto_html), extraHeaders);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Release the WebView once detached
        if (webView != null) {
            // Setting the field to null lets onLowMemory skip a WebView that has already been
            // destroyed.
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (webView != null) {
            // true also removes the disk cache files.
            webView.clearCache(true);
        }
    }
}
