package com.dalsano.authenticator.keystore;

import android.os.Build;

import com.dalsano.authenticator.BoomAuthenticatorApplication;
import com.dalsano.authenticator.crypto.RsaCipher;

/**
 * Process-wide holder that creates one RsaCipher lazily.
 */
public class CipherProvider {

    private RsaCipher cipher = null;

    // Define a static class variable
    private static CipherProvider INSTANCE = new CipherProvider();

    // Make default constructor private
    private CipherProvider() {}

    // Define a static method to return the instance of the class
    public static CipherProvider getInstance() {
        return INSTANCE;
    }

    public boolean isSupported() {
        // The AndroidKeyStore provider needs API 18 (JELLY_BEAN_MR2). Below that, getCipher
        // returns null and callers must check.
        return !(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    public RsaCipher getCipher() {
        if (!isSupported()) {
            return null;
        }
        if (cipher == null) {
            // Changing the alias switches to a new key pair, and data encrypted under "auth" can
            // no longer be decrypted.
            cipher = new RsaCipher(BoomAuthenticatorApplication.getInstance(), "auth");
        }
        return cipher;
    }
}
