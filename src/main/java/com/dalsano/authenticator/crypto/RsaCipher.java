/*
 * Encrypts and decrypts strings with an RSA key pair held in the Android keystore under a
 * caller-given alias. getKeyStore loads the keystore lazily and generates the key pair if the
 * alias has none. The constructor tries it first, and encrypt and decrypt call it again, so a
 * failed first attempt is retried. Encryption uses the certificate's public key and Base64-encodes
 * the result. Decryption reverses this with the private key, and both directions hold the instance
 * lock.
 */
package com.dalsano.authenticator.crypto;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class RsaCipher {

    /**
     * Stays null until a load, plus any needed key generation, has succeeded; getKeyStore tests it
     * to decide whether to redo setup.
     */
    private KeyStore keyStore;
    private final Context context;
    private final String alias;
    /**
     * Shared by encrypt and decrypt, so text round-trips only within US-ASCII; String.getBytes
     * substitutes a replacement byte for characters outside it.
     */
    private final Charset charset = Charset.forName("US-ASCII");

    /**
     * Keeps the application context rather than the one passed in. A setup failure here is only
     * printed, leaving keyStore null for the next call to retry.
     */
    public RsaCipher(Context context, String alias) {
        Log.d("RSACipher", "Inside RSACipher(Context context, String alias)");
        this.context = context.getApplicationContext();
        this.alias = alias;

        try {
            getKeyStore();
        } catch (CipherException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the cached keystore, or loads the AndroidKeyStore and, when the alias is absent,
     * generates a key pair for it. Any exception is wrapped in CipherException with its cause
     * kept.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private KeyStore getKeyStore() throws CipherException {
        try {
            Log.d("RSACipher", "Inside RSACipher.getKeyStore  : keyStore = " + keyStore);
            if (keyStore == null) {

                Log.e("RSACipher", "initialize keystore");
                // Initialize keystore.
                // Kept in the field only once the key exists, so a failed setup is tried again.
                KeyStore store = KeyStore.getInstance("AndroidKeyStore");
                store.load(null);
                if (!store.containsAlias(alias)) {
                    Log.e("RSACipher", "create keystore");
                    // Create new key if needed.
                    KeyPairGenerator generator = KeyPairGenerator.getInstance(getKeyAlgorithm(), "AndroidKeyStore");
                    // The certificate's validity runs from now for 36525 days, which is 100 years
                    // of 365.25 days each.
                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(alias)
                            .setSubject(new X500Principal("CN=" + alias + ", OU=" + context.getPackageName()))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(new Date())
                            .setEndDate(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(36525L)))
                            .build();

                    generator.initialize(spec);
                    generator.generateKeyPair();
                }
                keyStore = store;
            }
            return keyStore;
        } catch (Exception e) {
            throw new CipherException("An exception occurred in RSACipher 'KeyStore getKeyStore()'", e);
        }
    }


    /**
     * KeyProperties exists only from Android M, so older releases pass the literal algorithm name.
     */
    private String getKeyAlgorithm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return KeyProperties.KEY_ALGORITHM_RSA;
        } else {
            return "RSA";
        }
    }

    /**
     * A new Cipher is created on each call, with the provider picked by SDK level.
     */
    private Cipher getCipher() throws CipherException {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // below android m
                return Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            } else { // android m and above
                return Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidKeyStoreBCWorkaround");
            }
        } catch (Exception e) {
            throw new CipherException("An exception occurred in RSACipher 'Cipher getCipher()'", e);
        }

    }

    /**
     * Encrypt a string.
     *
     * @param data the data to encrypt. May not be null.
     * @return the base 64 encoded, encrypted string.
     * @throws CipherException if the encryption fails.
     */
    public String encrypt(final String data) throws CipherException {
        Log.d("RSACipher", "Inside RSACipher.encrypt");
        // Thrown before the try block, so a null argument surfaces as NullPointerException rather
        // than CipherException.
        if (data == null) {
            throw new NullPointerException("data to encrypt must not be null");
        }
        // Serializes lazy keystore setup and cipher use across both encrypt and decrypt.
        synchronized (this) {
            try {
                KeyStore ks = getKeyStore();

                Cipher input = getCipher();
                // The alias entry is cast to a private-key entry, and only its certificate's
                // public key is used; a wrong entry type ends up as CipherException.
                input.init(Cipher.ENCRYPT_MODE, ((KeyStore.PrivateKeyEntry) ks.getEntry(alias, null)).getCertificate().getPublicKey());

                ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
                CipherOutputStream stream = new CipherOutputStream(bytes, input);
                stream.write(data.getBytes(charset));
                stream.close();
                // DEFAULT inserts line breaks; decrypt decodes with the same flag.
                return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
            } catch (Exception e) {
                throw new CipherException("An exception occurred in RSACipher 'String encrypt(final String data)'", e);
            }
        }
    }

    /**
     * Decrypt a string.
     *
     * @param data the data to decrypt. May not be null.
     * @return the decrypted string.
     * @throws CipherException if the decryption fails.
     */
    public String decrypt(final String data) throws CipherException {
        Log.d("RSACipher", "Inside RSACipher.decrypt");

        if (data == null) {
            throw new NullPointerException("data to decrypt must not be null");
        }
        synchronized (this) {
            try {

                KeyStore ks = getKeyStore();

                Cipher output = getCipher();

                output.init(Cipher.DECRYPT_MODE, ((KeyStore.PrivateKeyEntry) ks.getEntry(alias, null)).getPrivateKey());

                // Decodes with Base64.DEFAULT to match encrypt's encoding.
                CipherInputStream stream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)), output);
                try {
                    // prepare first buffer
                    byte[] outBuffer = new byte[1024];
                    // Reads up to 1024 bytes, and a second read tries to fill the rest of that
                    // buffer. If the stream then ends, the result is returned at once. For
                    // example, 20 bytes followed by end of stream give a 20-byte string. An empty
                    // stream on the first read is an error.
                    int total = stream.read(outBuffer);
                    if (total < 0) {
                        throw new CipherException("Attempted to read from cipher stream, but no data is returned");
                    }
                    if (total < outBuffer.length) {
                        int n = stream.read(outBuffer, total, outBuffer.length - total);
                        if (n >= 0) {
                            total += n;
                        } else {
                            return new String(outBuffer, 0, total, charset);
                        }
                    }

                    // prepare expansion buffer
                    byte[] buffer = new byte[1024];

                    // Each further chunk grows outBuffer to exactly total plus n bytes and is
                    // appended after the existing data, so total always counts the collected
                    // bytes.
                    while (true) {
                        int n = stream.read(buffer);
                        if (n < 0) {
                            break;
                        }
                        int newSize = total + n;
                        outBuffer = Arrays.copyOf(outBuffer, newSize);
                        System.arraycopy(buffer, 0, outBuffer, total, n);
                        total = newSize;
                    }

                    return new String(outBuffer, 0, total, charset);
                } finally {
                    stream.close();
                }
            } catch (Exception e) {
                throw new CipherException("An exception occurred in RSACipher 'String decrypt(final String data)'", e);
            }
        }
    }

    /**
     * A checked wrapper for every failure caught here; the two-argument form preserves the
     * original cause.
     */
    public static class CipherException extends Exception {

        public CipherException(String message) {
            super(message);
        }

        public CipherException(String s, Throwable e) {
            super(s, e);
        }
    }
}
