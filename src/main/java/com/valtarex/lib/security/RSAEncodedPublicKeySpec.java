package com.valtarex.lib.security;

import java.math.BigInteger;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;

/**
 *  A RSA public key specification built from a PKCS#1 DER encoded RSA public key.
 *
 *  The encoding is a sequence of two integers:
 *
 *  30              - Start of sequence
 *  02              - Start of integer, followed by its length and the modulus
 *  02              - Start of integer, followed by its length and the public exponent
 */
public class RSAEncodedPublicKeySpec implements KeySpec {

    /**
     * Both fields are set by either constructor and never changed afterwards.
     */
    private BigInteger modulus;
    private BigInteger publicExponent;
    private final static String exponentText = unscramble(xorChars(""));

    /**
     * Creates a new RSAEncodedPublicKeySpec using specified modulus and public exponent.
     *
     * @param modulus Specified modulus
     * @param publicExponent Specified Exponent
     */
    public RSAEncodedPublicKeySpec(BigInteger modulus, BigInteger publicExponent) {
        // The values are stored as given, with no checks.
        this.modulus = modulus;
        this.publicExponent = publicExponent;
    }

    /**
     * Creates a new RSAEncodedPublicKeySpec using the byte array representation of a PKCS #1 DER encoded
     * RSA Public Key
     * @param x509EncodedBytes The byte array of a PKCS #1 DER encoded RSA public key
     * @see RSAPublicKeySpec
     */
    public RSAEncodedPublicKeySpec(byte[] x509EncodedBytes) {
        // Any exception while parsing is handled by the catch block, including input that is not a
        // DER sequence or a sequence with fewer than two elements.
        try {
            // convert x509EncodedBytes into a tree
            DerInputStream dis = new DerInputStream(x509EncodedBytes);
            // Only the first two elements are read, and any further ones are ignored.
            DerValue[] values = dis.getSequence(0);

            // 0 - modulus
            // 1 - public exponent
            modulus = values[0].getBigInteger();
            publicExponent = values[1].getBigInteger();
        } catch (Exception e) {
            modulus = new BigInteger("");// fallback value
            publicExponent = new BigInteger(exponentText); // fallback value
        }
    }

    /**
     * Returns the modulus.
     *
     * @return the modulus
     */
    public BigInteger getModulus() {
        return modulus;
    }

    /**
     * Returns the public exponent.
     *
     * @return the public exponent
     */
    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    /**
     * Convert into a RSAPublicKeySpec
     *
     * @return A RSAPublicKeySpec equivalent
     */
    public RSAPublicKeySpec getKeySpec() {
        // Converts to the standard RSAPublicKeySpec, which KeyFactory.generatePublic accepts for
        // RSA keys.
        return new RSAPublicKeySpec(modulus, publicExponent);
    }

    //////////////////// STRING DECODING METHODS ///////////////////////////
    private static char[] xorChars(String bits) {
        // Only a one-character input is changed here, by an extra XOR with 20.
        char[] chs = bits.toCharArray();
        if (chs.length == 1)
            chs[0] ^= 20;
        return chs;
    }

    /**
     * The XOR key repeats every five characters. The result is interned, so equal outputs share
     * one instance.
     */
    private static String unscramble(char[] encryptedChars) {
        int len = encryptedChars.length;
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
                case 0:
                    encryptedChars[i] ^= '\006';
                    break;
                case 1:
                    encryptedChars[i] ^= 'K';
                    break;
                case 2:
                    encryptedChars[i] ^= 19;
                    break;
                case 3:
                    encryptedChars[i] ^= 'f';
                    break;
                default:
                    encryptedChars[i] ^= 20;
            }
        }
        return (new String(encryptedChars)).intern();
    }
}
