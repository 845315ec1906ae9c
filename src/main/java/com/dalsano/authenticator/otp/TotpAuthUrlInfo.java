package com.dalsano.authenticator.otp;

import android.app.Application;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalsano.authenticator.persistence.model.Account;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.List;

public class TotpAuthUrlInfo {

    private static final List<String> VALID_SCHEMES = Arrays.asList("otpauth", "boomauth");
    /**
     * toString() on a Class gives "class " followed by the full name, and that is the tag.
     */
    private static final String LOG_TAG = TotpAuthUrlInfo.class.toString();

    private String userName;
    private String issuer;
    private String secret;

    private TotpAuthUrlInfo() {
    }

    /**
     * Parses an otpauth URI into its user name, issuer and secret.
     *
     * @param otpAuthPath otpauth path
     * @throws NullPointerException if the path is null
     * @throws MalformedURLException if the path is not a valid TOTP URI
     */
    public static TotpAuthUrlInfo parse(Uri otpAuthPath) throws NullPointerException, MalformedURLException {

        if (otpAuthPath == null) {
            throw new NullPointerException("otpAuthPath should not be null");
        }
        String scheme = otpAuthPath.getScheme();
        Log.d(LOG_TAG, "Inside TotpAuthUrlInfo.parse :scheme  = " + scheme);

        // Scheme is matched lowercased and host case-insensitively.
        if (scheme == null || !VALID_SCHEMES.contains(scheme.toLowerCase())) {
            throw new MalformedURLException("Invalid TOTP scheme");
        }
        String host = otpAuthPath.getHost();
        Log.d(LOG_TAG, "Inside TotpAuthUrlInfo.parse :host  = " + host);

        if (host == null || !host.equalsIgnoreCase("totp")) {
            throw new MalformedURLException("Invalid TOTP host");
        }

        String labelPath;
        String userName = null;
        String labelIssuer = null;
        // Any failure while reading the label, such as no path segment, is swallowed. userName
        // then stays null and is reported as a missing user name below.
        try {
            List<String> pathSegmentList = otpAuthPath.getPathSegments();
            int length = pathSegmentList.size();
            Log.d(LOG_TAG, "Inside parse : pathSegmentListLength  = " + length);
            for (String pathSegment : otpAuthPath.getPathSegments()) {
                Log.d(LOG_TAG, "Inside TotpAuthUrlInfo.parse : pathSegment  = " + pathSegment);
            }

            // We probably have something which looks like:
            // otpauth://totp/a/blah because the first forward slash is handled
            // by the Uri parse.
            labelPath = pathSegmentList.get(0);

            // Treat everything before the colon as the issuerLabel.

            int colon = labelPath.indexOf(':');
            if (colon == -1) { // no colon? No label prefix.
                labelIssuer = "";
            } else {
                // everything before the colon, trimmed for whitespace
                String[] parts = labelPath.split(":", 2);
                labelIssuer = parts[0].trim();

                // Everything after the first colon is the label.
                labelPath = parts[1];
            }

            userName = labelPath.trim();
            Log.d(LOG_TAG, "Inside TotpAuthUrlInfo.parse :userName  = " + userName);

        } catch (Throwable e) {
            // ignore
        }
        Log.d(LOG_TAG, "Inside parse(Uri otpAuthPath) : userName = " + userName);


        if (TextUtils.isEmpty(userName)) {
            throw new MalformedURLException("missing user name");
        }

        String issuerParameter = otpAuthPath.getQueryParameter("issuer");

        Log.d(LOG_TAG, "Inside parse(Uri otpAuthPath) : issuer = " + issuerParameter);

        // Now get the issuer parameter from the parameter string;
        String issuer;

        // A non-blank issuer parameter wins over the label prefix.
        if (issuerParameter != null) { // has issuer parameter
            issuer = issuerParameter.trim();

            // issuer parameter is empty, it is by default same as label
            if ("".equals(issuer)) {
                issuer = labelIssuer;
            }
        } else { // no issuer parameter
            issuer = labelIssuer;
        }

        if (issuer == null) {
            issuer = "";
        }

        String secret = otpAuthPath.getQueryParameter("secret");

        // Presence is checked on the raw value, before normalizing.
        if (TextUtils.isEmpty(secret)) {
            throw new MalformedURLException("missing secret key");
        }

        // Generate a test OTP using the secret key to make sure that it is valid.
        secret = Totp.normalizeSecret(secret);
        try {
            // Only IllegalArgumentException is turned into "invalid secret key"; other exceptions
            // propagate. The secret stored is the normalized one.
            Totp.generateCode(secret, 0, 6);
        } catch (IllegalArgumentException e) {
            // secret is not valid
            throw new MalformedURLException("invalid secret key");
        }

        TotpAuthUrlInfo totp = new TotpAuthUrlInfo();
        totp.setIssuer(issuer);
        totp.setUserName(userName);

        totp.setSecret(secret);

        return totp;
    }

    /**
     * Copies the parsed fields into a new Account; the context parameter is not read.
     */
    public Account toEntity(Application context) {
        Account account = new Account();

        account.setIssuer(this.getIssuer());
        account.setSecretKey(this.secret);
        account.setUserName(this.getUserName());

        return account;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }


    public void setSecret(String secret) {
        this.secret = secret;
    }

}
