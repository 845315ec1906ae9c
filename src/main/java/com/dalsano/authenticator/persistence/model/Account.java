package com.dalsano.authenticator.persistence.model;

import com.dalsano.authenticator.crypto.RsaCipher;
import com.dalsano.authenticator.keystore.CipherProvider;

/**
 * A stored account. Its secret is held only as CipherProvider's cipher encrypted it; below API 18,
 * where there is no cipher, it is held as given.
 */
public class Account {

    private int id;
    private String issuer;
    private String userName;
    private String encryptedSecretKey;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEncryptedSecretKey() {
        return encryptedSecretKey;
    }

    public void setEncryptedSecretKey(String encryptedSecretKey) {
        this.encryptedSecretKey = encryptedSecretKey;
    }

    public String getSecretKey() throws RsaCipher.CipherException {
        RsaCipher cipher = CipherProvider.getInstance().getCipher();
        return cipher == null ? encryptedSecretKey : cipher.decrypt(encryptedSecretKey);
    }

    /**
     * @throws IllegalStateException if the secret cannot be encrypted; nothing is kept then.
     */
    public void setSecretKey(String secretKey) {
        RsaCipher cipher = CipherProvider.getInstance().getCipher();
        try {
            encryptedSecretKey = cipher == null ? secretKey : cipher.encrypt(secretKey);
        } catch (RsaCipher.CipherException e) {
            throw new IllegalStateException(e);
        }
    }
}
