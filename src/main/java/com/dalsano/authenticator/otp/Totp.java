package com.dalsano.authenticator.otp;

import com.google.common.io.BaseEncoding;

import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Totp {

    /**
     * Index n holds 10^n; codeDigits selects the modulus.
     */
    private static final int[] POWERS_OF_TEN = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };

    /**
     * Normalizes secret key string.
     * <p>
     * Converts the input to upper case, and strips any '=' padding, spaces and dashes.
     */
    public static String normalizeSecret(String secret) {
        // A null secret throws NullPointerException here.
        return secret.toUpperCase(Locale.ENGLISH).replaceAll("[= -]", "");
    }

    /**
     * Generates a time-based one-time password (TOTP) with the default SHA-1 algorithm.
     *
     * @param secret The shared secret key.
     * @param counter The time counter.
     * @param codeDigits The number of digits for the one time password. must not be less than 0 or greater than 9.
     * @return The one time password.
     * @throws IllegalArgumentException if the secret key is not valid.
     */
    public static String generateCode(String secret, long counter, int codeDigits) throws IllegalArgumentException {
        return generateCodeWithAlgorithm(secret, counter, codeDigits, "HmacSHA1");
    }

    private static String generateCodeWithAlgorithm(String secret, long counter, int codeDigits, String macAlgorithm) throws IllegalArgumentException {
        secret = normalizeSecret(secret);
        if (codeDigits < 0 || codeDigits > 9) {
            throw new IllegalArgumentException("codeDigits must be between 1 and 9 digits.");
        }
        // The counter goes into the MAC as 8 big-endian bytes.
        byte[] value = ByteBuffer.allocate(8).putLong(counter).array();
        byte[] digest = hmac(macAlgorithm, BaseEncoding.base32().decode(secret), value);
        // Low 4 bits give an offset from 0 to 15; offset + 3 stays inside a 20-byte SHA-1 digest.
        int offset = digest[digest.length - 1] & 0x0F;
        // The top bit is masked so the value is non-negative. For example, bytes 50 ef 7f 19 give
        // 1357872921, which is 872921 for 6 digits.
        int binary = ((digest[offset] & 0x7F) << 24) | ((digest[offset + 1] & 0xFF) << 16) | ((digest[offset + 2] & 0xFF) << 8)
                | ((digest[offset + 3] & 0xFF));
        int chop = binary % POWERS_OF_TEN[codeDigits];
        // Zero-padded to codeDigits, so 1234 with 6 digits becomes "001234".
        return String.format(Locale.ENGLISH, "%0" + codeDigits + "d", chop);
    }

    private static byte[] hmac(String algorithm, byte[] secret, byte[] value) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(secret, "RAW"));
            return mac.doFinal(value);
        } catch (GeneralSecurityException e) {
            // Wrapped as unchecked, and not as IllegalArgumentException, so parse does not turn
            // it into MalformedURLException.
            throw new UndeclaredThrowableException(e);
        }
    }
}
