/*
 * Picks the certificate-and-key bundle used for one appliance, relying on lookups through the
 * DSViewHelper singleton and holding no state of its own beyond a logger. The public method reads
 * the appliance's oid, certificate and address from the given map. It settles on a certificate
 * size from the per-address record that discovery stores in DSViewHelper, or else from the map's
 * recorded key size. The DSView version can then force that size down to DSVIEW_BITS_SIZE_1024.
 * Finally it returns a global bundle of that size, or a bundle loaded for the appliance's own
 * certificate.
 */
package com.valtarex.plugin.common.ssl;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.plugin.acs8000.AcsDsviewConstants;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;

import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.logging.Logger;

public class DSViewCertificateAndKeyProvider implements CertificateAndKeyProvider
{
    private static Logger logger = LoggerUtil.getLogger();

    /**
     * Global bundle used when the key size resolves to DSVIEW_BITS_SIZE_1024 and the appliance has
     * no certificate of its own.
     */
    private CertificatesAndKey getCertificatesAndKey(){
        return DSViewHelper.getInstance().getGlobalCertificatesAndKey();
    }

    /**
     * Bundle built from the appliance's own certificate; used only for a nonzero oid whose
     * certificate differs from the matching global one.
     */
    private CertificatesAndKey getCertificatesAndKey(Map entityMap, X509Certificate applianceCert){
        return DSViewHelper.getInstance().loadDSViewCertificateAndKey(entityMap, applianceCert);
    }

    private X509Certificate getApplianceGlobalCertificate(){
        return DSViewHelper.getInstance().getApplianceGlobalCertificate();
    }

    private X509Certificate getApplianceGlobalCertificate2048(){
        return DSViewHelper.getInstance().getApplianceGlobalCertificate2048();
    }


    private CertificatesAndKey getCertificatesAndKey2048(){
        logger.info("DSViewCertificateAndKeyProvider:::::::::::::::getCertificatesAndKey2048()");
        return DSViewHelper.getInstance().getGlobalCertificatesAndKey2048();
    }

    /**
     * Given a appliance map, returns its CertificatesAndKey representation.
     *
     * @param applianceMap
     *            server and port info
     * @return the CertificateAndKey
     */
    @Override
    public CertificatesAndKey getCertificatesAndKey(Map applianceMap) throws DSViewException
    {
        logger.info("CertificatesAndKey==getCertificatesAndKey====>applianceMap"+LoggerUtil.dumpMapAll(applianceMap));
        // A missing oid fails before any lookup, but a zero oid is accepted and selects a global
        // bundle below.
        Long oid = (Long) applianceMap.get("AvctOid");
        if (oid == null) {
            throw new IllegalArgumentException("UNIT_OID must be provided in the appliance map");
        }
        CertificatesAndKey cnk = null;
        X509Certificate applianceCert = (X509Certificate)applianceMap.get("AvctUnitCertificate");
        String ipAddress = (String)applianceMap.get("AvctAddress");
        X509Certificate applianceGlobalCert = null;
        int keysize = AcsDsviewConstants.DSVIEW_BITS_SIZE_1024;
        // "2048" stays when there is no record for the address and no appliance certificate, or
        // when the record's avctDefaultCert holds some other value.
        String certSize = "2048";
        // prefer the certificate size recorded for this appliance during discovery
        if(DSViewHelper.getInstance().getFromApplianceMap(ipAddress) != null){
            if(DSViewHelper.getInstance().getFromApplianceMap(ipAddress).containsKey("avctDefaultCert")){
                 if(DSViewHelper.getInstance().getFromApplianceMap(ipAddress).get("avctDefaultCert").equals("1024")){
                     certSize = "1024";
                 }else if(DSViewHelper.getInstance().getFromApplianceMap(ipAddress).get("avctDefaultCert").equals("2048")){
                     certSize = "2048";
                 }
            }
        }else if (applianceCert != null) {
            try {
                // A missing AvctCertificateKeySize makes intValue throw, which yields "1024"; a
                // value such as 4096 gives "4096", which matches neither size test below and so
                // keeps DSVIEW_BITS_SIZE_2048 on newer DSView versions.
                certSize = ((Integer)applianceMap.get("AvctCertificateKeySize")).intValue()+"";
            }catch(Exception e) {
                certSize = "1024";
            }
        }

        String dsverStr = DSViewHelper.getInstance().getDSViewVersion();
        int verNum = DSViewHelper.getInstance().getDSViewVersionNumber(dsverStr);

        // Versions below the minimum always use DSVIEW_BITS_SIZE_1024, whatever certSize says.
        if(verNum < AcsDsviewConstants.DSVIEW_MIN_VERSION_2048_SUPPORT.intValue()){
            keysize = AcsDsviewConstants.DSVIEW_BITS_SIZE_1024;
        }else{
            keysize = AcsDsviewConstants.DSVIEW_BITS_SIZE_2048;
            if(certSize.equals("1024")){
                keysize = AcsDsviewConstants.DSVIEW_BITS_SIZE_1024;
            }else if(certSize.equals("2048")){
                keysize = AcsDsviewConstants.DSVIEW_BITS_SIZE_2048;
            }
        }

        if(keysize == AcsDsviewConstants.DSVIEW_BITS_SIZE_1024){
            applianceGlobalCert = getApplianceGlobalCertificate();
        }else if(keysize == AcsDsviewConstants.DSVIEW_BITS_SIZE_2048){
            applianceGlobalCert = getApplianceGlobalCertificate2048();
        }

        // Example: oid 5 with a certificate equal to the 2048 global one and keysize
        // DSVIEW_BITS_SIZE_2048 returns getCertificatesAndKey2048().
        if (oid.longValue() == 0 || applianceGlobalCert.equals(applianceCert) || applianceCert == null) {
            if(keysize == AcsDsviewConstants.DSVIEW_BITS_SIZE_1024){
                cnk = getCertificatesAndKey();
            }else if(keysize == AcsDsviewConstants.DSVIEW_BITS_SIZE_2048){
                cnk = getCertificatesAndKey2048();
            }
        } else {
            cnk = getCertificatesAndKey(applianceMap, applianceCert);
        }

        return cnk;
    }
}
