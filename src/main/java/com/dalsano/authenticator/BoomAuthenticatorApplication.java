package com.dalsano.authenticator;

import android.app.Application;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * The application: a process-wide context for the singletons, and the crash reporter started
 * before any screen.
 */
public class BoomAuthenticatorApplication extends Application {

    /**
     * Keeps ':' out of an account name, since the otpauth label splits issuer and user name at the
     * colon.
     */
    public static final InputFilter[] noColonFilters = new InputFilter[]{new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String text = source.subSequence(start, end).toString();
            // null keeps the input as typed.
            return text.indexOf(':') < 0 ? null : text.replace(":", "");
        }
    }};

    private static BoomAuthenticatorApplication instance;

    public static BoomAuthenticatorApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CrashHandler.getInstance().init(this);
    }
}
