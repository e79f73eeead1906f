package com.valtarex.lib.security;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

class PKIHelperTest {
    static KeyPair pair;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // No test depends on the key size, and 1024 bits keeps setup short.
        gen.initialize(1024);
        pair = gen.generateKeyPair();
    }

    @Test
    void privateKeyPemCarriesThePkcs1KeyIn64CharacterLines() throws Exception {
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) pair.getPrivate();
        // This drops the BEGIN and END lines and any blank line, leaving only the base64 body.
        List<String> body = PKIHelper.createRSAPrivateKeyPEM(key).lines()
                .filter(l -> !l.isEmpty() && !l.startsWith("-----")).collect(Collectors.toList());
        // Every body line except the last must be a full 64 characters; the last may be shorter.
        body.subList(0, body.size() - 1).forEach(l -> assertEquals(64, l.length()));

        DerValue seq = new DerValue(Base64.getDecoder().decode(String.join("", body)));
        // A PKCS#1 private key is a sequence of nine integers in a fixed order: version 0, n, e,
        // d, p, q, dP, dQ, qInv.
        BigInteger[] f = new BigInteger[9];
        for (int i = 0; i < f.length; i++)
            f[i] = seq.data.getBigInteger();
        // Nothing may follow the ninth integer.
        assertEquals(0, seq.data.available());
        assertArrayEquals(new BigInteger[] { BigInteger.ZERO, key.getModulus(), key.getPublicExponent(),
                key.getPrivateExponent(), key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(),
                key.getPrimeExponentQ(), key.getCrtCoefficient() }, f);
    }

    @Test
    void extensionValueIsReadFromACertificate() throws Exception {
        // The certificate is loaded from ext-cert.pem beside this class on the test class path.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(getClass().getResourceAsStream("ext-cert.pem"));
        assertArrayEquals("abc".getBytes(StandardCharsets.US_ASCII),
                PKIHelper.getCertificateExtensionValue(cert, "1.3.8.5"));
        assertNull(PKIHelper.getCertificateExtensionValue(cert, "1.3.8.6"));
    }

    @Test
    void pkcs1PublicKeyIsParsed() throws Exception {
        java.security.interfaces.RSAPublicKey pub = (java.security.interfaces.RSAPublicKey) pair.getPublic();
        // This builds the bare PKCS#1 form, a sequence of modulus and exponent. It is not the
        // X.509 SubjectPublicKeyInfo that getEncoded returns.
        DerOutputStream ints = new DerOutputStream();
        ints.putInteger(pub.getModulus());
        ints.putInteger(pub.getPublicExponent());
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, ints);

        RSAEncodedPublicKeySpec spec = new RSAEncodedPublicKeySpec(seq.toByteArray());
        assertEquals(pub, KeyFactory.getInstance("RSA").generatePublic(spec.getKeySpec()));
    }
}
