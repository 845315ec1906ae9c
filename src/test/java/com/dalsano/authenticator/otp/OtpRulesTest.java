/*
 * Checks the one-time-password rules against fixed inputs: RFC 6238 vectors and a Turkish default
 * locale for Totp, window edges for TotpCounter, and good and bad otpauth URIs for
 * TotpAuthUrlInfo.parse, which takes an android.net.Uri and so runs under Robolectric.
 */
package com.dalsano.authenticator.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import java.net.MalformedURLException;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtpRulesTest {

    @Test
    public void totpMatchesTheRfc6238Sha1Vectors() {
        // base32 of the RFC's ASCII seed "12345678901234567890"
        String secret = "gezdgnbv gy3tqojq-gezdgnbvgy3tqojq";
        long[] times = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
        String[] codes = {"94287082", "07081804", "14050471", "89005924", "69279037", "65353130"};
        for (int i = 0; i < times.length; i++) {
            // Seconds divided by 30 give the step counter, e.g. 59 / 30 = 1 and 1111111109 / 30 =
            // 37037036.
            assertEquals(codes[i], Totp.generateCode(secret, times[i] / 30, 8));
        }
        assertEquals("287082", Totp.generateCode(secret, 1, 6));
    }

    @Test
    public void aLowercaseSecretGivesTheSameCodeInATurkishLocale() {
        Locale locale = Locale.getDefault();
        // Under tr-TR, String.toUpperCase turns i into a dotted capital that is not a base32
        // letter, so the lower-case secret matches only if case is folded without the default
        // locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(Totp.generateCode("IJBSWY3DPEHPK3PX", 1, 6), Totp.generateCode("ijbswy3dpehpk3px", 1, 6));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void totpCounterTurnsAtTheWindowEdges() {
        TotpCounter counter = new TotpCounter(30);
        assertEquals(0, counter.getCounter(29999));
        assertEquals(1, counter.getCounter(30000));
        // Progress is the share of the window still left: at 30000 ms a window starts (1), at
        // 42000 ms 12 of 30 s are gone (0.6), at 59999 ms one millisecond remains.
        assertEquals(1f, counter.getProgress(30000), 0f);
        assertEquals(0.6f, counter.getProgress(42000), 1e-6f);
        assertEquals(1f / 30000, counter.getProgress(59999), 1e-9f);
        assertThrows(IllegalArgumentException.class, () -> counter.getCounter(-1));
    }

    @Test
    public void parseTakesTheIssuerParameterOverTheLabel() throws Exception {
        TotpAuthUrlInfo info = TotpAuthUrlInfo.parse(
                Uri.parse("OTPAUTH://TOTP/Label%20Co:%20bob@example.com?secret=jbsw%20y3dp&issuer=Example"));
        assertEquals("bob@example.com", info.getUserName());
        assertEquals("Example", info.getIssuer());
        assertEquals("Label Co", TotpAuthUrlInfo.parse(Uri.parse("otpauth://totp/Label Co:bob?secret=JBSWY3DP")).getIssuer());
    }

    @Test
    public void parseRefusesWhatIsNotATotpAccount() {
        String[] bad = {
                "https://totp/bob?secret=JBSWY3DP", // scheme
                "otpauth://hotp/bob?secret=JBSWY3DP", // host
                "otpauth://totp/?secret=JBSWY3DP", // no user name
                "otpauth://totp/Example:%20?secret=JBSWY3DP", // blank user name
                "otpauth://totp/bob", // no secret
                "otpauth://totp/bob?secret=JBSWY3D1", // not base32
        };
        for (String uri : bad) {
            assertThrows(uri, MalformedURLException.class, () -> TotpAuthUrlInfo.parse(Uri.parse(uri)));
        }
    }
}
