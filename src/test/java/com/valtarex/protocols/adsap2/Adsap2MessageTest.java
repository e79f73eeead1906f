package com.valtarex.protocols.adsap2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/** The ADSAP2 messages, their fields and the replies a request handler gives. */
class Adsap2MessageTest {

    private static KeyPair keys;

    @BeforeAll
    static void generateKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    private static X509Certificate certificate(String name, long serial) throws Exception {
        X509CertInfo info = new X509CertInfo();
        X500Name owner = new X500Name("CN=" + name);
        info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
        info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(BigInteger.valueOf(serial)));
        info.set(X509CertInfo.SUBJECT, owner);
        info.set(X509CertInfo.ISSUER, owner);
        info.set(X509CertInfo.VALIDITY, new CertificateValidity(new Date(), new Date(System.currentTimeMillis() + 86400000L)));
        info.set(X509CertInfo.KEY, new CertificateX509Key(keys.getPublic()));
        info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get("SHA256withRSA")));
        X509CertImpl cert = new X509CertImpl(info);
        cert.sign(keys.getPrivate(), "SHA256withRSA");
        return cert;
    }

    @Test
    void theDefaultHandlerAnswersEachRequestWithTheReplyItExpects() throws Exception {
        AbstractAdsap2RequestHandler handler = new AbstractAdsap2RequestHandler() {};
        X509Certificate cert = certificate("session", 1);
        Adsap2Message[] requests = {
            Adsap2SetCertificatesRequest.createSetCertificatesRequest(cert, cert, keys.getPrivate()),
            Adsap2ClearCertificatesRequest.createClearCertificatesRequest(),
            Adsap2PreauthorizeRequest.createPreauthorizeRequest(cert),
            Adsap2AuthorizeRequest.createAuthorizeRequest(cert)};
        int[] replyIds = {129, 130, 131, 132};
        for (int i = 0; i < requests.length; i++) {
            assertTrue(requests[i].isValid());
            Adsap2Message reply = handler.handleRequest("127.0.0.1", requests[i]);
            assertEquals(replyIds[i], reply.getCommandId());
            assertEquals(256, ((Adsap2StatusReply) reply).getStatus());
            assertTrue(requests[i].isReplyValid(reply));
        }
        // the reply to another request is refused
        assertFalse(requests[0].isReplyValid(handler.handleRequest("127.0.0.1", requests[1])));
    }

    @Test
    void requestsReadBackTheValuesTheyWereBuiltFrom() throws Exception {
        X509Certificate system = certificate("system", 2);
        X509Certificate appliance = certificate("appliance", 3);
        Adsap2SetCertificatesRequest set =
            Adsap2SetCertificatesRequest.createSetCertificatesRequest(system, appliance, keys.getPrivate());
        assertEquals(system, set.getDSViewSystemCertificate());
        assertEquals(appliance, set.getApplianceCertificate());
        assertEquals(keys.getPrivate(), set.getAppliancePrivateKey());

        String[] levels = {"rack 1", "port 2"};
        Adsap2AuthorizeRequest authorize = Adsap2AuthorizeRequest.createAuthorizeRequest(
            "operator", keys.getPublic(), "mode", true, false, levels);
        assertTrue(authorize.isValid());
        assertEquals("operator", authorize.getUsername());
        assertEquals(keys.getPublic(), authorize.getPublicKey());
        assertArrayEquals(levels, authorize.getAddressLevels());
        assertTrue(authorize.areAccessRightsRequested());
        assertFalse(authorize.isAuthenticationTokenRequested());

        Adsap2AuthorizeRequest byToken = Adsap2AuthorizeRequest.createAuthorizeRequest(
            1234567890123L, "mode", false, true, levels);
        assertTrue(byToken.isValid());
        assertEquals(1234567890123L, byToken.getAuthenticationToken());
        assertTrue(byToken.isAuthenticationTokenRequested());
    }

    @Test
    void preauthorizeRepliesKeepTheirStatusRules() throws Exception {
        Adsap2PreauthorizeReply inUse = Adsap2PreauthorizeReply.createPreauthorizeReply(257, 2, 3);
        assertTrue(inUse.isValid());
        assertEquals(2, inUse.getPreemptionLevel());
        assertEquals(3, inUse.getSessionState());
        // only the two low bits of the session state may be set
        assertThrows(ExceptionRequestFailed.class,
            () -> Adsap2PreauthorizeReply.createPreauthorizeReply(257, 2, 4));
        assertEquals("someone", Adsap2PreauthorizeReply.createPreauthorizeReply(261, "someone").getUsername());
        // a status that carries more fields has no status-only reply
        assertThrows(ExceptionRequestFailed.class, () -> Adsap2PreauthorizeReply.createPreauthorizeReply(257));
    }
}
