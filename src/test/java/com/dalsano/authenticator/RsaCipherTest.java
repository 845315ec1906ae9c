package com.dalsano.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.dalsano.authenticator.crypto.RsaCipher;
import com.dalsano.authenticator.keystore.CipherProvider;

import java.security.Provider;
import java.security.Security;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RsaCipherTest extends AppTestBase {

    @Test
    public void encryptsAndDecryptsWithTheKeyStoreKey() throws Exception {
        RsaCipher cipher = CipherProvider.getInstance().getCipher();
        String encrypted = cipher.encrypt(MainActivityTest.SECRET);
        assertNotEquals(MainActivityTest.SECRET, encrypted);
        assertNotEquals(encrypted, cipher.encrypt(MainActivityTest.SECRET));
        assertEquals(MainActivityTest.SECRET, cipher.decrypt(encrypted));
    }

    @Test
    public void aDecryptThatFailsThrowsCipherException() {
        RsaCipher cipher = CipherProvider.getInstance().getCipher();
        assertThrows(RsaCipher.CipherException.class, () -> cipher.decrypt("bm90IGNpcGhlcnRleHQ="));
        assertThrows(RsaCipher.CipherException.class, () -> cipher.decrypt(""));
    }

    @Test
    public void aKeyThatFailsToGenerateAtFirstIsMadeOnTheNextUse() throws Exception {
        Provider keyStore = Security.getProvider("AndroidKeyStore");
        Object generator = keyStore.remove("KeyPairGenerator.RSA");
        RsaCipher cipher = new RsaCipher(RuntimeEnvironment.getApplication(), "retried");
        keyStore.put("KeyPairGenerator.RSA", generator);
        assertEquals(MainActivityTest.SECRET, cipher.decrypt(cipher.encrypt(MainActivityTest.SECRET)));
    }
}
