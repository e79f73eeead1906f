/*
 * Runs enroll and de-enroll for an appliance as fixed sequences of certificate work, calling four
 * abstract hooks before and after each. The object a pre hook returns is handed to the matching
 * post hook. enroll fills configuration defaults, chooses a certificate key size from
 * DSViewHelper's appliance map or by asking the appliance, clears the appliance's secure mode when
 * non-secure mode is configured, and installs a certificate. In secure mode installCert generates
 * a new key pair and signed certificate and writes them to the appliance; otherwise it uses one of
 * the shared global certificates, which deenroll leaves in place. getSecureMode and
 * clearSecureMode exchange the appliance's dsview.securityMode document with a 60000 timeout.
 */
package com.valtarex.plugin.common;

import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.UtilityService;
import com.valtarex.plugin.acs8000.AcsDsviewConstants;
import com.valtarex.plugin.common.utils.CertUtil;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.utils.parser.AvTransFacade;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class BaseConfigManagement implements ConfigManagementInterface
{
    private static Logger logger = LoggerUtil.getLogger();

    // Carries a certificate and its private key together so installCert can return both.
    protected static class CertificateAndKey
    {
        private X509Certificate cert;
        private PrivateKey      key;

        public CertificateAndKey(X509Certificate cert, PrivateKey key)
        {
            this.cert = cert;
            this.key = key;
        }

        X509Certificate getCertificate()
        {
            return cert;
        }

        PrivateKey getPrivateKey()
        {
            return key;
        }
    }

    // Returns null without an address, before configMap is touched. It changes the caller's
    // configMap (defaults) and entityMap (key size). Secure mode is assumed unless avctSecureMode
    // is present and false.
    public final Map enroll(Map entityMap, Map configMap) throws DSViewException
    {
        Map returnMap = null;
        Map defMap = null;
        boolean secureMode = true;

        // without an address there is nothing to enroll...
        if (entityMap.get("AvctAddress") == null)
        {
            return returnMap;
        }

        // set proper configuration defaults...
        if (!configMap.containsKey("enableAllPorts"))
        {
            configMap.put("enableAllPorts", "on");
        }
        if (!configMap.containsKey("portAuthentication"))
        {
            configMap.put("portAuthentication", "on");
        }
        if (!configMap.containsKey("authtype"))
        {
            configMap.put("authtype", "dsviewlocal");
        }
        // Set only when a non-secure appliance unknown to the appliance map is asked below;
        // installCert uses it only as a fallback.
        Boolean is2048supported = false;
        Boolean secureModeBoolean = (Boolean) configMap.get("avctSecureMode");
        if (secureModeBoolean != null)
        {
            secureMode = secureModeBoolean.booleanValue();
        }
        String ipAddress = (String) entityMap.get("AvctAddress");

        // Check if the appliance is already known and has a default cert
        defMap = DSViewHelper.getInstance().getFromApplianceMap(ipAddress);
        // A known appliance with a stored avctDefaultCert of "1024" or "2048" keeps that key size.
        // Map.replace changes AvctCertificateKeySize only if entityMap already has that key.
        if (defMap != null)
        {
            if (DSViewHelper.getInstance().getFromApplianceMap(ipAddress).containsKey("avctDefaultCert"))
            {
                // use the AvctCertificateKeySize value that is stored in the
                // map to mantain consistency and avoid non matching certificates
                if (DSViewHelper.getInstance().getFromApplianceMap(ipAddress).get("avctDefaultCert")
                        .equals("1024"))
                {
                    entityMap.replace("AvctCertificateKeySize", AcsDsviewConstants.DSVIEW_BITS_SIZE_1024);
                }
                else if (DSViewHelper.getInstance().getFromApplianceMap(ipAddress).get("avctDefaultCert")
                        .equals("2048"))
                {
                    entityMap.replace("AvctCertificateKeySize", AcsDsviewConstants.DSVIEW_BITS_SIZE_2048);
                }
            }
        }
        else
        {
            // the appliance is not found in the Appliance Map, so ask the
            // appliance which key size it supports.
            if (!secureMode)
            {
                // Only non-secure, unknown appliances are asked here; in secure mode installCert
                // makes its own check.
                DSViewHelper dsvh = DSViewHelper.getInstance();

                if (dsvh.isApplSupport2048bitEnrollment(entityMap))
                {
                    entityMap.put("AvctCertificateKeySize", AcsDsviewConstants.DSVIEW_BITS_SIZE_2048);
                    is2048supported = true;
                }
                else
                {
                    entityMap.put("AvctCertificateKeySize", AcsDsviewConstants.DSVIEW_BITS_SIZE_1024);
                    is2048supported = false;
                }
            }

        }
        // Secure mode is cleared on the appliance before the hooks and certificate install run.
        if (!secureMode)
        {
            this.clearSecureMode(entityMap);
        }
        this.getSecureMode(entityMap);

        // notify the sub class that an enroll operation is about to happen.
        Object context = this.preCertEnroll(entityMap, configMap);
        // installCert and the unit certificate work on this typed map, not on entityMap.
        Map<String, Object> unitMap = DSViewHelper.getInstance().getTypedMap(entityMap);

        // install the certificates in the ACS...
        CertificateAndKey certAndKey = installCert(unitMap, configMap, is2048supported);
        X509Certificate cert = certAndKey.getCertificate();
        if (cert != null)
        {
            unitMap.put("AvctUnitCertificate", cert);
        }
        // postCertEnroll must return a non-null map, because it is written to right away.
        returnMap = this.postCertEnroll(entityMap, configMap, context);
        returnMap.put("AvctClassification", "avctUnit");
        // The private key is returned only together with its certificate.
        if (cert != null)
        {
            returnMap.put("AvctUnitCertificate", cert);
            returnMap.put("AvctUnitCertificatePrivateKey", certAndKey.getPrivateKey());
        }

        return returnMap;
    }

    // Each shared global certificate must be non-null, since equals is called on them. A missing
    // AvctUnitCertificate equals neither, so removeCert still runs for it.
    public final void deenroll(Map map) throws DSViewException
    {

        X509Certificate cert = (X509Certificate) map.get("AvctUnitCertificate");
        // notify subclasses that the de-enroll is about to happen.
        Object context = this.preCertDeEnroll(map);
        DSViewHelper dsvh = DSViewHelper.getInstance();

        // a unit holding either shared certificate keeps it; any other certificate is removed.
        if (!dsvh.getApplianceGlobalCertificate().equals(cert) && !dsvh.getApplianceGlobalCertificate2048().equals(cert))
        {
            removeCert(map);
            map.remove("AvctUnitCertificate");
        }

        // notify subclasses that the de-enroll did happen.
        this.postCertDeEnroll(map, context);
    }

    protected abstract Object preCertEnroll(Map entityMap, Map configMap) throws DSViewException;

    protected abstract Object preCertDeEnroll(Map map) throws DSViewException;

    protected abstract Map postCertEnroll(Map entityMap, Map configMap, Object context) throws DSViewException;

    protected abstract void postCertDeEnroll(Map map, Object context) throws DSViewException;

    // install the certficates for this ACS...
    private CertificateAndKey installCert(Map entityMap, Map configMap, Boolean is2048Supported) throws DSViewException
    {
        boolean secureMode = true;
        boolean is2048SupportMode = false;
        int keysize = AcsDsviewConstants.DSVIEW_BITS_SIZE_1024;
        Boolean secureModeBoolean = (Boolean) configMap.get("avctSecureMode");
        DSViewHelper dsvh = DSViewHelper.getInstance();

        // start with the certificate key size stored in the entity map...
        keysize = CertUtil.getCertificateKeySize(entityMap);

        // check if this appliance will support 2048
        try
        {
            is2048SupportMode = dsvh.isApplSupport2048bitEnrollment(entityMap);
        }
        catch (Exception e)
        {
            // fall back to the support determined during enroll
            if (is2048Supported)
            {
                is2048SupportMode = true;
            }
        }
        boolean dsviewsupport2048 = false;

        if (secureModeBoolean != null)
        {
            secureMode = secureModeBoolean.booleanValue();
        }
        String dsverStr = DSViewHelper.getInstance().getDSViewVersion();
        // DSView itself supports 2048-bit keys only from DSVIEW_MIN_VERSION_2048_SUPPORT on.
        int verNum = DSViewHelper.getInstance().getDSViewVersionNumber(dsverStr);
        if (verNum < AcsDsviewConstants.DSVIEW_MIN_VERSION_2048_SUPPORT)
        {
            logger.info("MAY 6 2019...if...dsviewsupport2048 " + dsviewsupport2048);
            dsviewsupport2048 = false;
        }
        else
        {
            dsviewsupport2048 = true;
            logger.info("MAY 6 2019...else...dsviewsupport2048 " + dsviewsupport2048);
        }

        // if appliance supports 2048 the set keysize to 2048 here
        if (is2048SupportMode)
        {
            keysize = AcsDsviewConstants.DSVIEW_BITS_SIZE_2048;
        }
        else
        {
            keysize = AcsDsviewConstants.DSVIEW_BITS_SIZE_1024;
        }

        X509Certificate cert = null;
        PrivateKey key = null;
        KeyPair keyPair = null;

        if (secureMode)
        {
            UtilityService utilityService = dsvh.getDSViewInterface().getUtilityService();
            logger.info("MAY 6 2019......get acsflag .." + DSViewHelper.getInstance().getACSKeySizeChangeFlag());

            // if user chose 2048, or both DSView and the appliance support it, then set keysize to 2048
            if (DSViewHelper.getInstance().getACSKeySizeChangeFlag() || dsviewsupport2048 && is2048SupportMode)
            {
                logger.info("MAY 6 2019.... user chose 2048 in secure mode...get acsflag   " + DSViewHelper.getInstance().getACSKeySizeChangeFlag());
                logger.info("MAY 6 2019...dsviewsupport2048" + dsviewsupport2048);
                keysize = AcsDsviewConstants.DSVIEW_BITS_SIZE_2048;
            }

            if (keysize == AcsDsviewConstants.DSVIEW_BITS_SIZE_1024)
            {
                keyPair = utilityService.generateKeyPair();
            }
            else if (keysize == AcsDsviewConstants.DSVIEW_BITS_SIZE_2048)
            {
                keyPair = utilityService.generateKeyPair(keysize);
            }

            key = keyPair.getPrivate();
            Map extensions = new HashMap();

            @SuppressWarnings("unused")
            Long oid = (Long) entityMap.get("AvctOid");
            // the known hosts key is passed to DSView as a certificate extension.
            extensions.put("1.2.3", dsvh.generateKnownHostsKey(entityMap));

            // The certificate is made for the unit's AvctAddress. Setting it in the appliance
            // together with the key completes enrollment.
            cert = utilityService.generateSignedCertificate((String) entityMap.get("AvctAddress"), keyPair, extensions);

            dsvh.setCertificatesInAppliance(entityMap, cert, key);
        }
        else
        {
            // These are the shared pairs that deenroll recognises and does not remove.
            if (keysize == AcsDsviewConstants.DSVIEW_BITS_SIZE_1024)
            {
                key = dsvh.getApplianceGlobalPrivateKey();
                cert = dsvh.getApplianceGlobalCertificate();
            }
            else if (keysize == AcsDsviewConstants.DSVIEW_BITS_SIZE_2048)
            {
                key = dsvh.getApplianceGlobalPrivateKey2048();
                cert = dsvh.getApplianceGlobalCertificate2048();
            }
        }
        return new CertificateAndKey(cert, key);
    }

    // remove the certficates for this ACS...
    private void removeCert(Map entityMap) throws DSViewException
    {
        DSViewHelper dsvh = DSViewHelper.getInstance();
        dsvh.clearCertificatesFromAppliance(entityMap);
    }

    // Returns true only when modeValue is "secure", ignoring case. "nonsecure", any other value
    // and any failure all give false, including a null modeValue, whose NullPointerException is
    // caught. Error text stays in a local string.
    public boolean getSecureMode(Map entityMap)
    {
        boolean mode = false;
        Map rspMap = null;
        String errorMsgs = "";
        try
        {
            AvTransFacade avtf = AvTransFacade.getInstance();
            rspMap = avtf.exchangeDocument(entityMap, "dsview.securityMode", "get", 60000);
            String mode1 = (String) rspMap.get("modeValue");
            if (mode1.equalsIgnoreCase("nonsecure"))
            {
                mode = false;
            }
            else if (mode1.equalsIgnoreCase("secure"))
            {
                mode = true;
            }
        }
        catch (DSViewException dsve)
        {
            dsve.printStackTrace();
            errorMsgs += "Failed to communicate with the appliance, caught a DSViewException:" + dsve.getMessage();
        }
        catch (Exception e)
        {
            errorMsgs += "Failed to communicate with the appliance, caught an Exception:" + e.toString();
        }
        return mode;
    }

    // Sends clearSecureMode only when the appliance reports "secure", then reads the mode again.
    // Failures are caught here, so enroll continues after them.
    public void clearSecureMode(Map entityMap)
    {
        Map rspMap = null;
        String errorMsgs = "";
        String mode1 = null;
        try
        {
            AvTransFacade avtf = AvTransFacade.getInstance();
            rspMap = avtf.exchangeDocument(entityMap, "dsview.securityMode", "get", 60000);
            if ( rspMap != null )
            {
                mode1 = (String) rspMap.get("modeValue");

                if ((mode1 != null) && (mode1.equalsIgnoreCase("secure")))
                {
                    rspMap = avtf.exchangeDocument(entityMap, "dsview.securityMode", "clearSecureMode",
                            60000);
                    rspMap = avtf.exchangeDocument(entityMap, "dsview.securityMode", "get", 60000);
                }
            }
        }
        catch (DSViewException dsve)
        {
            dsve.printStackTrace();
            errorMsgs += "Failed to communicate with the appliance, caught a DSViewException:" + dsve.getMessage();
        }
        catch (Exception e)
        {
            errorMsgs += "Failed to communicate with the appliance, caught an Exception:" + e.toString();
        }
    }
}
