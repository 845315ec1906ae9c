package com.dalsano.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CrashHandlerTest extends AppTestBase {

    @Test
    public void anUncaughtExceptionOpensAReportThenGoesOnToThePreviousHandler() throws Exception {
        AtomicReference<Throwable> previous = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.set(e));
        // As the application starts, over the handler that was there.
        ((BoomAuthenticatorApplication) RuntimeEnvironment.getApplication()).onCreate();

        IllegalStateException crash = new IllegalStateException("boom", new ArithmeticException("cause"));
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        thread.join();

        assertSame(crash, previous.get());
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        String report = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report, report.contains("java.lang.IllegalStateException: boom"));
        assertTrue(report, report.contains("at " + CrashHandlerTest.class.getName()));
        assertTrue(report, report.contains("Caused By:\njava.lang.ArithmeticException: cause"));
    }
}
