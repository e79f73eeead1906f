// Stand-in of the management server's (host's) UtilityService: the host is not rebuilt. Keys and
// certificates are made with the JDK; resource keys are looked up in the bundles of the loaded
// add-ons. See README "Host stand-in".
package com.valtarex.dsview.host;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.UtilityService;

import sun.security.util.DerOutputStream;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.Extension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.*;

public class MemoryUtilityService implements UtilityService {
    private static final String SIGNATURE = "SHA256withRSA";
    private static final long VALIDITY_MS = 10L * 365 * 24 * 3600 * 1000;

    private final List<String> bundles = new ArrayList<String>();
    private final List<ClassLoader> loaders = new ArrayList<ClassLoader>();
    private final SecureRandom random = new SecureRandom();
    private KeyPair caKeys;
    private final String caName = "CN=stand-in host CA";

    /** Registers an add-on's resource bundle for getResource. */
    public synchronized void addBundle(String baseName, ClassLoader loader) {
        bundles.add(baseName);
        loaders.add(loader);
    }

    public KeyPair generateKeyPair() throws DSViewException {
        return generateKeyPair(1024);
    }

    public KeyPair generateKeyPair(int keySize) throws DSViewException {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(keySize, random);
            return kpg.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new DSViewException("cannot generate a key pair", e);
        }
    }

    /**
     * A certificate for the key pair, issued by the host's own CA, whose subject is CN=subject (or
     * subject itself when it is a distinguished name). Each extension maps an OID string to its
     * value (a String, stored as a DER OCTET STRING of its UTF-8 bytes, or DER bytes as they are).
     */
    public synchronized X509Certificate generateSignedCertificate(String subject, KeyPair keyPair, Map extensions)
            throws DSViewException {
        try {
            if (caKeys == null) {
                caKeys = generateKeyPair(2048);
            }
            Date from = new Date();
            X509CertInfo info = new X509CertInfo();
            info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
            info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(new BigInteger(63, random)));
            info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get(SIGNATURE)));
            info.set(X509CertInfo.SUBJECT, new X500Name(subject.contains("=") ? subject : "CN=" + subject));
            info.set(X509CertInfo.ISSUER, new X500Name(caName));
            info.set(X509CertInfo.VALIDITY, new CertificateValidity(from, new Date(from.getTime() + VALIDITY_MS)));
            info.set(X509CertInfo.KEY, new CertificateX509Key(keyPair.getPublic()));
            if (extensions != null && !extensions.isEmpty()) {
                CertificateExtensions exts = new CertificateExtensions();
                for (Object o : extensions.entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    byte[] value;
                    if (e.getValue() instanceof byte[]) {
                        value = (byte[]) e.getValue();
                    } else {
                        DerOutputStream der = new DerOutputStream();
                        der.putOctetString(String.valueOf(e.getValue()).getBytes(StandardCharsets.UTF_8));
                        value = der.toByteArray();
                    }
                    String oid = (String) e.getKey();
                    exts.set(oid, Extension.newExtension(ObjectIdentifier.of(oid), false, value));
                }
                info.set(X509CertInfo.EXTENSIONS, exts);
            }
            X509CertImpl cert = new X509CertImpl(info);
            cert.sign(caKeys.getPrivate(), SIGNATURE);
            return cert;
        } catch (Exception e) {
            throw new DSViewException("cannot generate a certificate for " + subject, e);
        }
    }

    public X509Certificate getAX509Certificate(byte[] encoded) throws DSViewException {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
        } catch (Exception e) {
            throw new DSViewException("not an X.509 certificate", e);
        }
    }

    public byte[] translateOneCertificateToByteArray(X509Certificate cert) throws DSViewException {
        try {
            return cert.getEncoded();
        } catch (Exception e) {
            throw new DSViewException("cannot encode the certificate", e);
        }
    }

    public byte[] decodeBase64(String s) throws DSViewException {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new DSViewException("not Base64", e);
        }
    }

    public String encodeAsBase64(byte[] data) throws DSViewException {
        return Base64.getEncoder().encodeToString(data);
    }

    /** The text of the key in the user's first locale, or null when no add-on bundle holds it. */
    public String getResource(String key) throws DSViewException {
        List locales = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getClientInfo()
                .getLocales();
        return getResource(key, locales.isEmpty() ? Locale.getDefault() : (Locale) locales.get(0));
    }

    public synchronized String getResource(String key, Locale locale) throws DSViewException {
        for (int i = 0; i < bundles.size(); i++) {
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(bundles.get(i), locale, loaders.get(i));
                if (bundle.containsKey(key)) {
                    return bundle.getString(key);
                }
            } catch (MissingResourceException e) {
                // this add-on ships no bundle under that name; try the next one
            }
        }
        return null;
    }
}
