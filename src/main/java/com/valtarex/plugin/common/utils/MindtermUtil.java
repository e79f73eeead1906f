package com.valtarex.plugin.common.utils;

import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

/**
 * Signature and bubble-babble fingerprint of a unit's key, shown in the logs.
 */
public class MindtermUtil
{
    private static final String VOWELS = "aeiouy";
    /**
     * 17 consonants. Index 16 is used only in the closing group for even-length data.
     */
    private static final String CONSONANTS = "bcdfghklmnprstvzx";

    /**
     * Signs the certificate with the key, which proves that the two belong together.
     */
    public static byte[] generateSignature(PrivateKey key, X509Certificate cert) throws Exception
    {
        // Needs an RSA key, or initSign throws.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(cert.getEncoded());
        return signature.sign();
    }

    /**
     * The bubble-babble encoding of the data, e.g. "xesef-disof-gytuf-katof-movif-baxux" for
     * "1234567890".
     */
    public static String calculateBubbleBabble(byte[] data)
    {
        StringBuilder out = new StringBuilder("x");
        int seed = 1;
        // Ten bytes give 6 rounds, so the example has 6 groups.
        int rounds = data.length / 2 + 1;
        for (int i = 0; i < rounds; i++) {
            // For even-length data, the last round takes no byte and writes only seed-derived
            // letters.
            if (i + 1 < rounds || data.length % 2 != 0) {
                int b1 = data[2 * i] & 0xff;
                out.append(VOWELS.charAt((((b1 >> 6) & 3) + seed) % 6));
                out.append(CONSONANTS.charAt((b1 >> 2) & 15));
                out.append(VOWELS.charAt(((b1 & 3) + seed / 6) % 6));
                if (i + 1 < rounds) {
                    int b2 = data[2 * i + 1] & 0xff;
                    out.append(CONSONANTS.charAt((b2 >> 4) & 15));
                    out.append('-');
                    out.append(CONSONANTS.charAt(b2 & 15));
                    // The seed stays in 0..35, so seed % 6 and seed / 6 both index the six vowels.
                    seed = (seed * 5 + b1 * 7 + b2) % 36;
                }
            } else {
                out.append(VOWELS.charAt(seed % 6));
                out.append(CONSONANTS.charAt(16));
                out.append(VOWELS.charAt(seed / 6));
            }
        }
        return out.append('x').toString();
    }
}
