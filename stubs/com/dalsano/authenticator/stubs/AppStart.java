/*
 * Drives the app in Robolectric instead of on a device, so the test grants permissions, supplies
 * the scan and moves the clock.
 */
package com.dalsano.authenticator.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsano.authenticator.QRCodeScannerActivity;
import com.dalsano.authenticator.R;
import com.dalsano.authenticator.ui.ProgressIndicator;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the device: starts the app under Robolectric as a launcher does, through the
 * manifest's launcher activity, with the AndroidKeyStore and time server stand-ins in place, and
 * prints what the screen shows once a second for five seconds. With -Dscan=TEXT it first taps Add
 * and lets the camera read a QR code holding TEXT. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        try (TimeServerStandIn timeServer = new TimeServerStandIn(0)) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("time_server_url", timeServer.url()).commit();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();

            String scan = System.getProperty("scan");
            if (scan != null) {
                shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
                shadowOf(activity).clickMenuItem(R.id.action_add);
                ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
                QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, request.intent)
                        .setup().get();
                // The text goes straight to handleResult; no camera frames are read, and the raw
                // bytes and points are null.
                scanner.handleResult(new Result(scan, null, null, BarcodeFormat.QR_CODE));
                shadowOf(activity).receiveResult(request.intent, shadowOf(scanner).getResultCode(),
                        shadowOf(scanner).getResultIntent());
            }

            for (int second = 1; second <= 5; second++) {
                Thread.sleep(1000);
                // Robolectric's main looper clock does not move on its own, so it is advanced by
                // the second just slept.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                System.out.println("--- " + second + " s ---");
                print(activity.getWindow().getDecorView());
            }
        }
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof Toolbar) {
            System.out.println("[" + ((Toolbar) view).getTitle() + "]");
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ProgressIndicator) {
            System.out.printf("time left: %.0f%%%n", 100 * ((ProgressIndicator) view).getProgress());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
