package com.dalsano.authenticator;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.dalsano.authenticator.adapter.DiagnosticsRecyclerAdapter;
import com.dalsano.authenticator.keystore.LocaleContextWrapper;

/**
 * Shows the device's time in Hong Kong time, refreshed about once a second while resumed.
 */
public class DiagnosticsActivity extends AppCompatActivity {

    private final Handler handler = new Handler();

    private final DiagnosticsRecyclerAdapter adapter = new DiagnosticsRecyclerAdapter();

    private final Runnable timesUpdater = new Runnable() {
        @Override
        public void run() {
            adapter.updateTimes();
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnostics);

        // The manifest label is read in the device's language; this title follows the app's.
        setTitle(R.string.title_diagnostics);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = findViewById(R.id.diagnostics);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(timesUpdater);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(timesUpdater);
        super.onPause();
    }
}
