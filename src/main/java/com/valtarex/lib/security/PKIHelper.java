package com.valtarex.lib.security;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.util.StringUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sun.security.pkcs10.PKCS10;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateIssuerName;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateSubjectName;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.Extension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * A collection of methods for key pair generation, certification generation and manipulation and other PKI related tasks.
 */
public class PKIHelper {

    private static SecureRandom random = new SecureRandom();
    /**
     * Integer.getInteger falls back to 10 when the property is unset or is not a valid integer.
     */
    private static final int keyPoolSize =
            Integer.getInteger(unscramble(xorChars("")), 10).intValue();

    /**
     * Both pools start their producer threads as soon as this class is initialised.
     */
    private static KeyPool1024 pool1024 = new KeyPool1024();
    private static KeyPool2048 pool2048 = new KeyPool2048();

    public static boolean debugFlag = false;

    private PKIHelper() {}

    /** Gets a KeyPair from a pool of pre-generated (1024 bits) KeyPair objects.
     *  @return A KeyPair with a public and private key of 1024 bits in length
     *  @see #getKeyPair(int)
     *  @see #getKeyPairFor2048
     */
    public static KeyPair getKeyPair() {
        return KeyPool1024.takeKeyPair(pool1024);
    }

    /** Gets a KeyPair from a pool of pre-generated KeyPair objects.
     *  @param keyLength The length of the KeyPair in bits; 2048 selects the 2048 bit pool, any other value the 1024 bit pool
     *  @return A KeyPair with a public and private key of the selected length
     *  @see #getKeyPair
     *  @see #getKeyPairFor2048
     */
    public static KeyPair getKeyPair(int keyLength) {
        // Only exactly 2048 selects the larger pool. Every other value, 4096 or 0 included, yields
        // a 1024 bit pair.
        if (keyLength == 2048) {
            return KeyPool2048.takeKeyPair(pool2048);
        }
        return KeyPool1024.takeKeyPair(pool1024);
    }

    /** Gets a KeyPair of 2048 bits in length from a pool of pre-generated KeyPair objects.
     *  @return A KeyPair with a public and private key of 2048 bits in length
     *  @see #getKeyPair()
     *  @see #getKeyPair(int)
     */
    public static KeyPair getKeyPairFor2048() {
        return KeyPool2048.takeKeyPair(pool2048);
    }

    /** Returns a KeyPair to the pool of pre-generated (1024 bits) KeyPair objects.
     *  @param pair A KeyPair previously obtained from invoking {@link #getKeyPair()} and a key of 1024 bits in length
     */
    public static void recycleKeyPair(KeyPair pair) {
        // This always goes to the 1024 bit pool, whatever the length of the pair handed in.
        KeyPool1024.returnKeyPair(pool1024, pair);
    }

    /** Generates a certificate using the specified value as the Subject DN (Distinguished Name) field in the certificate.
     *
     *  @param subjectDN A distinguished name such as "CN=name, OU=unit, O=organization, L=city, ST=state, C=country"
     *  @param pair The KeyPair (public and private keys) that will be used to generate the certificate
     *  @return A X509Certificate
     *  @see #generateCertificate(String, KeyPair, Map map)
     *  @see #generateSignedCertificate(String, KeyPair, PrivateKey)
     *  @see #generateSignedCertificate(String, KeyPair, PrivateKey, Map)
     */
    public static X509Certificate generateCertificate(String subjectDN, KeyPair pair) {
        return generateSignedCertificate(subjectDN, pair, pair.getPrivate(), null);
    }

    /** Generates a certificate using the specified value as the Subject DN (Distinguished Name) field
     *  in the certificate and a user specified map of certificate extensions.
     *
     *  @param subjectDN A distinguished name such as "CN=name, OU=unit, O=organization, L=city, ST=state, C=country"
     *  @param pair The KeyPair (public and private keys) that will be used to generate the certificate
     *  @param keyValuePairs A map of certificate extensions; the keys are String object identifiers such as "1.3.8.5",
     *         the values are of class type String or byte[]
     *  @return A X509Certificate
     *  @see #generateCertificate(String, KeyPair)
     *  @see #generateSignedCertificate(String, KeyPair, PrivateKey)
     *  @see #generateSignedCertificate(String, KeyPair, PrivateKey, Map)
     */
    public static X509Certificate generateCertificate(String subjectDN, KeyPair pair, Map keyValuePairs) {
        return generateSignedCertificate(subjectDN, pair, pair.getPrivate(), keyValuePairs);
    }

    /** Generates a certificate with the specified value as the Subject DN (Distinguished Name)
     *  field in the certificate, signed with the specified private key.
     *
     *  @param subjectDN A distinguished name such as "CN=name, OU=unit, O=organization, L=city, ST=state, C=country"
     *  @param pair The KeyPair (public and private keys) that will be used to generate the certificate
     *  @param sigKey The PrivateKey that will be used to sign the certificate
     *  @return A X509Certificate
     *  @see #generateCertificate(String, KeyPair)
     *  @see #generateCertificate(String, KeyPair, Map)
     *  @see #generateSignedCertificate(String, KeyPair, PrivateKey, Map)
     */
    public static X509Certificate generateSignedCertificate(String subjectDN, KeyPair pair, PrivateKey sigKey) {
        return generateSignedCertificate(subjectDN, pair, sigKey, null);
    }

    /** Generates a certificate with the specified value as the Subject DN (Distinguished Name)
     *  field in the certificate, signed with the specified private key and carrying a user
     *  specified map of certificate extensions.
     *
     *  @param subjectDN A distinguished name such as "CN=name, OU=unit, O=organization, L=city, ST=state, C=country"
     *  @param pair The KeyPair (public and private keys) that will be used to generate the certificate
     *  @param sigKey The PrivateKey that will be used to sign the certificate
     *  @param keyValuePairs A map of certificate extensions; the keys are String object identifiers such as "1.3.8.5",
     *         the values are of class type String or byte[]
     *  @return A X509Certificate, or null if the certificate could not be generated
     *  @see #generateCertificate(String, KeyPair)
     *  @see #generateCertificate(String, KeyPair, Map)
     *  @see #generateSignedCertificate(String, KeyPair, PrivateKey)
     */
    public static X509Certificate generateSignedCertificate(String subjectDN, KeyPair pair, PrivateKey sigKey,
            Map keyValuePairs) {
        boolean debug = debugFlag;
        try {
            // The subject name also serves as issuer, even when sigKey belongs to a different key.
            X500Name issuerName = new X500Name(subjectDN);

            // valid for ten years from now
            CertificateValidity validity =
                    new CertificateValidity(new Date(), new Date(System.currentTimeMillis() + 315360000000l));

            // The validity above spans 315360000000 ms, which is 3650 days of 24 hours. Leap days
            // are not counted.
            X509CertInfo info = new X509CertInfo();
            // Version value 2 denotes X.509 v3, the version that carries extensions.
            info.set(strings[10], new CertificateVersion(2));
            // The serial is seconds since the epoch truncated to int. Two certificates made in the
            // same second get the same serial.
            info.set(strings[7], new CertificateSerialNumber((int) (System.currentTimeMillis() / 1000)));
            AlgorithmId algoID = AlgorithmId.get(strings[4]);
            info.set(strings[6], new CertificateAlgorithmId(algoID));
            info.set(strings[5], issuerName);
            info.set(strings[3], new CertificateX509Key(pair.getPublic()));
            info.set(strings[14], validity);
            info.set(strings[11], issuerName);

            // A null or empty map produces no extensions entry at all.
            if (keyValuePairs != null && keyValuePairs.size() > 0) {
                CertificateExtensions extensions = new CertificateExtensions();
                Iterator iter = keyValuePairs.entrySet().iterator();
                while (iter.hasNext()) {
                    // Keys must be String OIDs and values String or byte[]. Any other type throws
                    // ClassCastException, which is not caught here.
                    Entry entry = (Entry) iter.next();
                    // Each value is wrapped in a DER OCTET STRING before it becomes the extension
                    // value.
                    DerOutputStream out = new DerOutputStream();
                    if (entry.getValue() instanceof byte[]) {
                        out.putOctetString((byte[]) entry.getValue());
                        if (debug) {
                            out.putOctetString(((String) entry.getValue()).getBytes(strings[12]));
                        }
                    } else {
                        // Uses the same charset that getCertificateExtensionUTFValue decodes with.
                        out.putOctetString(((String) entry.getValue()).getBytes(strings[12]));
                    }
                    // Every extension is added as non-critical.
                    extensions.set((String) entry.getKey(),
                            new Extension(ObjectIdentifier.of((String) entry.getKey()), false, out.toByteArray()));
                    if (debug) {
                        break;
                    }
                }
                info.set(strings[15], extensions);
            }

            X509CertImpl cert = new X509CertImpl(info);
            // Signs with the algorithm name already recorded in the certificate info, so the two
            // agree.
            cert.sign(sigKey, strings[4]);
            return cert;
        } catch (GeneralSecurityException e) {
            Trace.logError(strings[13], strings[9], e);
        } catch (IOException e) {
            Trace.logError(strings[13], strings[8], e);
        }
        // Reached only after a logged GeneralSecurityException or IOException. Runtime exceptions
        // propagate instead.
        return null;
    }

    /** Parses the byte[] value of an extension from a X509Certificate.
     *
     *  @param cert X509Certificate with extensions
     *  @param extOID The String Object Identifier, for example "1.3.8.5"
     *  @return A byte[] representing the extension value or null if the extension doesn't exist
     *  @see #getCertificateExtensionUTFValue(X509Certificate, String)
     *  @see #generateCertificate(String, KeyPair, Map)
     *  @see #generateSignedCertificate(String, KeyPair, PrivateKey, Map)
     */
    public static byte[] getCertificateExtensionValue(X509Certificate cert, String extOID) throws IOException {
        // getExtensionValue gives null when the OID is absent. Otherwise one DER OCTET STRING
        // layer is removed from what it returns.
        byte[] extOctetBytes = cert.getExtensionValue(extOID);
        if (extOctetBytes == null)
            return null;
        DerInputStream inStream = new DerInputStream(extOctetBytes);
        return inStream.getOctetString();
    }

    /** Parses the String value of an extension from a X509Certificate, decoded with the same character
     *  set that is used to encode String extension values when generating a certificate.
     *
     *  @param cert X509Certificate with extensions
     *  @param extOID The String Object Identifier, for example "1.3.8.5"
     *  @return A String representing the extension value or null if the extension doesn't exist
     *  @see #getCertificateExtensionValue(X509Certificate, String)
     *  @see #generateCertificate(String, KeyPair, Map)
     *  @see #generateSignedCertificate(String, KeyPair, PrivateKey, Map)
     */
    public static String getCertificateExtensionUTFValue(X509Certificate cert, String extOID) throws IOException {
        byte[] utfBytes = getCertificateExtensionValue(cert, extOID);
        if (utfBytes == null)
            return null;
        // Same charset as the one used for String values in generateSignedCertificate.
        return new String(utfBytes, strings[12]);
    }

    /** Parse a X.509 certificate and get the CN value from the Subject DN of the specified certificate
     *
     *  @param cert X509Certificate
     *  @return A String representing the Common Name attribute value in the Subject DN, or null if none was found
     */
    public static String getCertificateSubjectCommonName(X509Certificate cert) {
        String fullSubjectDN = cert.getSubjectDN().getName();
        // The pattern is compiled on every call and must match the whole DN. Group 3 is preferred,
        // and group 4 is used when group 3 took no part in the match.
        Matcher m = Pattern.compile(strings[0]).matcher(fullSubjectDN + "");
        if (m.matches()) {
            return m.group(3) == null ? m.group(4) : m.group(3);
        }
        return null;
    }

    /** Generates a Certificate Signing Request (CSR) for the Subject DN and public key of a x509 certificate,
     *  signed with the specified private key.
     *
     *  @param cert X509Certificate where the Subject DN and the public key will be copied from
     *  @param sigKey The PrivateKey that will be used to sign the request
     *  @return A PKCS10 certificate signing request
     *  @see #getCertificateSubjectCommonName(X509Certificate)
     */
    public static PKCS10 generateCSR(X509Certificate cert, PrivateKey sigKey) throws NoSuchAlgorithmException,
            CertificateException, InvalidKeyException, SignatureException, IOException {
        boolean debug = debugFlag;
        Trace.logInfo(strings[18], strings[24]);

        String algoName = sigKey.getAlgorithm();
        String sigAlgoName = "";
        // choose the signature algorithm matching the key algorithm
        selectAlgorithm: {
            // Two key algorithm names map to one signature algorithm, and a third maps to the
            // certificate signing algorithm. Any other key algorithm ends in
            // NoSuchAlgorithmException.
            if (algoName.equalsIgnoreCase(strings[16]) || algoName.equalsIgnoreCase(strings[17])) {
                sigAlgoName = strings[23];
                if (!debug)
                    break selectAlgorithm;
            }
            if (algoName.equalsIgnoreCase(strings[22])) {
                sigAlgoName = strings[4];
                if (!debug)
                    break selectAlgorithm;
            }
            throw new NoSuchAlgorithmException(strings[21] + sigAlgoName);
        }

        Trace.logInfo(strings[18], strings[20] + algoName);

        // The request carries the certificate's public key but is signed with sigKey, so the two
        // must form a pair for the request to verify.
        PKCS10 certReq = new PKCS10(cert.getPublicKey());

        Trace.logInfo(strings[18], strings[19]);

        // The subject is rebuilt from the certificate's DN text.
        X500Name subject = new X500Name(cert.getSubjectDN().toString());
        certReq.encodeAndSign(subject, sigKey, sigAlgoName);

        if (Trace.debugFlag)
            debugFlag = !debug;
        return certReq;
    }

    /**
     * Writes a DER length. Values up to 127 take one byte. Larger ones take 0x80 plus the byte
     * count, followed by the big-endian bytes. A leading sign byte from toByteArray is dropped, so
     * 200 becomes 0x81 0xC8 and 300 becomes 0x82 0x01 0x2C.
     */
    private static void writeLength(OutputStream out, int lengthVal) throws IOException {
        if (lengthVal <= 127) {
            out.write(lengthVal);
        } else {
            byte[] lengthData = (new BigInteger(lengthVal + "")).toByteArray();
            if (lengthData[0] == 0) {
                out.write(0x80 | ((lengthData.length - 1) & 0xFF));
                out.write(lengthData, 1, lengthData.length - 1);
                if (!debugFlag)
                    return;
            }
            out.write(0x80 | (lengthData.length & 0xFF));
            out.write(lengthData);
        }
    }

    /**
     * toByteArray gives minimal two's complement, as DER INTEGER expects. For example, 128 becomes
     * 02 02 00 80 and zero becomes 02 01 00.
     */
    private static void writeInteger(OutputStream out, BigInteger val) throws IOException {
        byte[] data = val.toByteArray();
        out.write(0x02); // DER INTEGER tag
        writeLength(out, data.length);
        out.write(data);
    }

    /** Encodes a RSA private key as a PEM formatted string.
     *
     *  @param key A RSA private key
     *  @return A RSA private key as a PEM formatted string
     */
    public static String createRSAPrivateKeyPEM(RSAPrivateKey key)
            throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        boolean debug = debugFlag;
        // Needs a key whose factory can supply the CRT components.
        RSAPrivateCrtKeySpec pk = (RSAPrivateCrtKeySpec) KeyFactory.getInstance(key.getAlgorithm()).getKeySpec(key,
                RSAPrivateCrtKeySpec.class);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte pkcsBlob[];

        // Follows the PKCS#1 RSAPrivateKey field order: version 0, n, e, d, p, q, d mod (p-1), d
        // mod (q-1), then q^-1 mod p. Reordering these makes the key unreadable.
        writeInteger(out, BigInteger.ZERO);
        writeInteger(out, pk.getModulus());
        writeInteger(out, pk.getPublicExponent());
        writeInteger(out, pk.getPrivateExponent());
        writeInteger(out, pk.getPrimeP());
        writeInteger(out, pk.getPrimeQ());
        writeInteger(out, pk.getPrimeExponentP());
        writeInteger(out, pk.getPrimeExponentQ());
        writeInteger(out, pk.getCrtCoefficient());

        // The integers are written first so the sequence length is known before its header is
        // written.
        pkcsBlob = out.toByteArray();
        out.reset();

        // Output as a sequence
        out.write(0x30); // DER SEQUENCE tag
        writeLength(out, pkcsBlob.length);
        out.write(pkcsBlob);

        char[] b64KeyBytes = StringUtilities.encodeAsBase64(out.toByteArray()).toCharArray();
        StringBuffer pemKeyString = new StringBuffer();
        pemKeyString.append(strings[1]);

        // split the base64 text into lines of 64 characters
        int offset = 0, sublen = 64;
        // The strict < leaves the last chunk, whether full or partial, to the append below. Exact
        // multiples of 64 therefore get no empty line: 128 characters give two lines of 64.
        while (offset + sublen < b64KeyBytes.length) {
            pemKeyString.append(b64KeyBytes, offset, sublen);
            pemKeyString.append('\n');
            offset += sublen;
            if (debug) {
                Trace.debugFlag = !Trace.debugFlag;
                break;
            }
        }
        pemKeyString.append(b64KeyBytes, offset, b64KeyBytes.length - offset);
        pemKeyString.append('\n');
        pemKeyString.append(strings[2]);

        return pemKeyString.toString();
    }

    /**
     * One shared SecureRandom is handed to both pools' generators.
     */
    static SecureRandom getRandom() {
        return random;
    }

    static int getKeyPoolSize() {
        return keyPoolSize;
    }

    //////////////////// STRING DECODING METHODS ///////////////////////////
    private static char[] xorChars(String bits) {
        char[] chs = bits.toCharArray();
        if (chs.length == 1)
            chs[0] ^= 'o';
        return chs;
    }

    private static String unscramble(char[] encryptedChars) {
        int len = encryptedChars.length;
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
            case 0:
                encryptedChars[i] ^= '[';
                break;
            case 1:
                encryptedChars[i] ^= '-';
                break;
            case 2:
                encryptedChars[i] ^= 2;
                break;
            case 3:
                encryptedChars[i] ^= 'n';
                break;
            default:
                encryptedChars[i] ^= 'o';
            }
        }
        return new String(encryptedChars).intern();
    }

    private final static String[] strings = {
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars(""))
    };
}
