/*
 * Checks that the app's codes follow the time server's clock. A local server reports a clock one
 * hour ahead and the preference points at it. Once the activity is up, the test waits for TimeSync
 * to hold an offset near that hour, then for a current code.
 */
package com.dalsano.authenticator;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.dalsano.authenticator.keystore.TimeSync;
import com.dalsano.authenticator.stubs.TimeServerStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TimeSyncTest extends AppTestBase {

    private static final long HOUR = 3600000L;

    @Test
    public void theCodesFollowTheTimeServersClock() throws Exception {
        try (TimeServerStandIn server = new TimeServerStandIn(HOUR)) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("time_server_url", server.url()).commit();
            MainActivityTest.store("alice");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            // Half an hour only shows that a sync has landed; the tolerance check below pins the
            // value.
            waitFor(() -> TimeSync.getInstance().getTimeOffset() > HOUR / 2);
            // The Date header has whole seconds, and half the round trip is taken off.
            assertEquals(HOUR, TimeSync.getInstance().getTimeOffset(), 2000);
            MainActivityTest.waitForCurrentCode(activity);
        }
    }
}
