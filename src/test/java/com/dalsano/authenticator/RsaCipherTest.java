package com.dalsano.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.dalsano.authenticator.crypto.RsaCipher;
import com.dalsano.authenticator.keystore.CipherProvider;

import org.junit.Test;

public class RsaCipherTest extends AppTestBase {

    @Test
    public void encryptsAndDecryptsWithTheKeyStoreKey() throws Exception {
        RsaCipher cipher = CipherProvider.getInstance().getCipher();
        String encrypted = cipher.encrypt2(MainActivityTest.SECRET);
        assertNotEquals(MainActivityTest.SECRET, encrypted);
        assertNotEquals(encrypted, cipher.encrypt2(MainActivityTest.SECRET));
        assertEquals(MainActivityTest.SECRET, cipher.decrypt2(encrypted));
    }

    @Test
    public void aDecryptThatFailsThrowsCipherException() {
        RsaCipher cipher = CipherProvider.getInstance().getCipher();
        assertThrows(RsaCipher.CipherException.class, () -> cipher.decrypt2("bm90IGNpcGhlcnRleHQ="));
        assertThrows(RsaCipher.CipherException.class, () -> cipher.decrypt2(""));
    }
}
