// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi;

import java.util.*;

public interface UtilityService {
    java.security.KeyPair generateKeyPair() throws DSViewException;
    java.security.KeyPair generateKeyPair(int keySize) throws DSViewException;
    java.security.cert.X509Certificate generateSignedCertificate(String subject, java.security.KeyPair keyPair, Map extensions) throws DSViewException;
    java.security.cert.X509Certificate getAX509Certificate(byte[] encoded) throws DSViewException;
    byte[] decodeBase64(String s) throws DSViewException;
    String getResource(String key) throws DSViewException;
    byte[] translateOneCertificateToByteArray(java.security.cert.X509Certificate cert) throws DSViewException;
    String encodeAsBase64(byte[] data) throws DSViewException;
    String getResource(String key, Locale locale) throws DSViewException;
}
