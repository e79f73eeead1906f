package com.valtarex.plugin.common.utils;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContext;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.UtilityService;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.plugin.common.ssl.ApplianceCommunication;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationFactory;
import com.valtarex.plugin.common.ssl.CertificatesAndKey;
import com.valtarex.plugin.utils.parser.AvTransFacade;
import com.valtarex.protocols.adsap2.Adsap2Client;
import com.valtarex.protocols.adsap2.Adsap2StatusReply;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The add-on's link to the DSView server: its services and version, the shared ("global")
 * appliance certificates, the units in its repository, the entities recorded at pre-discovery
 * (the appliance map) and the certificates held by the appliances (ADSAP2, TCP 3871).
 */
public class DSViewHelper
{
    private static Logger logger = LoggerUtil.getLogger();
    /**
     * Built eagerly, so every caller shares one helper.
     */
    private static DSViewHelper instance = new DSViewHelper();

    /**
     * Keyed by IP address string. Every access locks the map. Entities are stored and returned as
     * given, not copied.
     */
    private final Map<String, Map> applianceMap = new HashMap<String, Map>();
    private boolean acsKeySizeChangeFlag = false;
    /**
     * Keyed by key size in bits and guarded by the synchronized getGlobal.
     */
    private final Map<Integer, CertificatesAndKey> globalCertificates = new HashMap<Integer, CertificatesAndKey>();

    private DSViewHelper()
    {
    }

    public static DSViewHelper getInstance()
    {
        return instance;
    }

    public DSViewInterface getDSViewInterface() throws DSViewException
    {
        // A missing factory, context or DSView all become one DSViewException, so callers handle a
        // single error.
        NmmAddonContextFactory factory = NmmAddonContextFactory.getNmmAddonContextFactory();
        NmmAddonContext context = factory == null ? null : factory.getNmmAddonContext();
        if (context == null || context.getDSView() == null) {
            throw new DSViewException("no DSView context");
        }
        return context.getDSView();
    }

    public String getDSViewVersion() throws DSViewException
    {
        return getDSViewInterface().getSystemInfo().getVersion();
    }

    /**
     * @return the version as major * 100 + minor * 10 + patch, e.g. 570 for "5.7.0.1"
     */
    public int getDSViewVersionNumber(String version)
    {
        // Each part counts by its leading digits, and a part without digits counts as 0. For
        // example "5.7b" gives 570 and "5" gives 500.
        String[] parts = version.trim().split("\\.");
        int number = 0;
        int[] weights = {100, 10, 1};
        // Only the first three parts count; missing parts add nothing.
        for (int i = 0; i < weights.length && i < parts.length; i++) {
            number += weights[i] * Integer.parseInt("0" + parts[i].replaceAll("[^0-9].*", ""));
        }
        return number;
    }

    public Map getFromApplianceMap(String ipAddress)
    {
        synchronized (applianceMap) {
            return applianceMap.get(ipAddress);
        }
    }

    public void setToApplianceMap(String ipAddress, Map entity)
    {
        synchronized (applianceMap) {
            applianceMap.put(ipAddress, entity);
        }
    }

    public void deleteFromApplianceMap(String ipAddress)
    {
        synchronized (applianceMap) {
            applianceMap.remove(ipAddress);
        }
    }

    public boolean getACSKeySizeChangeFlag()
    {
        return acsKeySizeChangeFlag;
    }

    public void setACSKeySizeChangeFlag(boolean flag)
    {
        acsKeySizeChangeFlag = flag;
    }

    /**
     * The shared appliance certificate and key of the given size, made once through the DSView
     * utility service. The DSView server presents the same pair to appliances that hold it.
     */
    private synchronized CertificatesAndKey getGlobal(int keySize)
    {
        CertificatesAndKey cnk = globalCertificates.get(keySize);
        if (cnk == null) {
            try {
                UtilityService utility = getDSViewInterface().getUtilityService();
                KeyPair keyPair = keySize == 1024 ? utility.generateKeyPair() : utility.generateKeyPair(keySize);
                X509Certificate cert = utility.generateSignedCertificate("appliance", keyPair, new HashMap());
                cnk = new CertificatesAndKey(cert, keyPair.getPrivate());
            } catch (DSViewException ex) {
                throw new IllegalStateException("cannot make the global appliance certificate", ex);
            }
            // Made once per size for as long as the helper lives. Later calls for that size return
            // the same pair.
            globalCertificates.put(keySize, cnk);
        }
        return cnk;
    }

    public X509Certificate getApplianceGlobalCertificate()
    {
        return getGlobal(1024).getDSViewCert();
    }

    public X509Certificate getApplianceGlobalCertificate2048()
    {
        return getGlobal(2048).getDSViewCert();
    }

    public PrivateKey getApplianceGlobalPrivateKey()
    {
        return getGlobal(1024).getDSViewKey();
    }

    public PrivateKey getApplianceGlobalPrivateKey2048()
    {
        return getGlobal(2048).getDSViewKey();
    }

    public CertificatesAndKey getGlobalCertificatesAndKey()
    {
        return getGlobal(1024);
    }

    public CertificatesAndKey getGlobalCertificatesAndKey2048()
    {
        return getGlobal(2048);
    }

    /**
     * The pair enrolled in one unit: its certificate with the private key stored beside it, or
     * with the key the repository holds for the unit.
     */
    public CertificatesAndKey loadDSViewCertificateAndKey(Map unit, X509Certificate unitCert)
    {
        // A key carried in the unit map wins over the stored one.
        PrivateKey key = (PrivateKey) unit.get("AvctUnitCertificatePrivateKey");
        if (key == null) {
            try {
                Map stored = getDatabaseUnitMapByOid(unit);
                // The stored key is taken only when the stored certificate equals unitCert, so a
                // key is never paired with another certificate.
                if (stored != null && unitCert.equals(stored.get("AvctUnitCertificate"))) {
                    key = (PrivateKey) stored.get("AvctUnitCertificatePrivateKey");
                }
            } catch (DSViewException ex) {
                logger.warning("no stored key for " + unit.get("AvctAddress") + ": " + ex.getMessage());
            }
        }
        // The key is null when neither the map nor the repository supplies a matching one,
        // including when the repository could not be reached.
        return new CertificatesAndKey(unitCert, key);
    }

    public Map<String, Object> getTypedMap(Map map)
    {
        // Unchecked cast of the same map, not a copy.
        return (Map<String, Object>) map;
    }

    public Map getDatabaseUnitMapByOid(Map unit) throws DSViewException
    {
        Long oid = (Long) unit.get("AvctOid");
        // No oid, or oid 0 (a unit not yet enrolled), has no stored entry to look up.
        if (oid == null || oid.longValue() == 0) {
            return null;
        }
        Map attributes = new HashMap();
        attributes.put("AvctOid", oid);
        List units = query("avctUnit", attributes);
        // Only the first match is used.
        return units.isEmpty() ? null : (Map) units.get(0);
    }

    private List query(String classification, Map attributes) throws DSViewException
    {
        Map query = new HashMap();
        query.put("AvctClassification", "avctQueryFilter");
        query.put("AvctQueryClassification", classification);
        query.put("AvctQueryAttributes", attributes);
        return getDSViewInterface().getRepositoryService().getElements(query);
    }

    /**
     * Copies the certificate, key and oid of the replaced unit (by default the stored unit of the
     * same oid) into the unit.
     */
    public void addCertificateAndOid(Map unit, Map replacedUnit) throws DSViewException
    {
        // By default the unit's own oid finds the entry it replaces.
        if (replacedUnit == null) {
            replacedUnit = getDatabaseUnitMapByOid(unit);
        }
        // When no replaced unit is found the unit is left unchanged. Otherwise all three values
        // are copied as found, nulls included.
        if (replacedUnit != null) {
            unit.put("AvctUnitCertificate", replacedUnit.get("AvctUnitCertificate"));
            unit.put("AvctUnitCertificatePrivateKey", replacedUnit.get("AvctUnitCertificatePrivateKey"));
            unit.put("AvctOid", replacedUnit.get("AvctOid"));
        }
    }

    /**
     * The line for the appliance's known_hosts file: the public key the DSView server uses with
     * this unit, in OpenSSH form.
     */
    public String generateKnownHostsKey(Map unit) throws DSViewException
    {
        // The public key of the certificate presented to this unit, so what the appliance trusts
        // matches what it will be shown.
        CertificatesAndKey cnk = getCertAndKeyProvider().getCertificatesAndKey(unit);
        RSAPublicKey key = (RSAPublicKey) cnk.getDSViewCert().getPublicKey();
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        // The blob holds three length-prefixed fields: the type name, then e, then n. toByteArray
        // is two's complement, so a leading zero byte keeps n positive. For example e = 65537 is
        // written as 00 00 00 03 01 00 01.
        writeSshString(blob, "ssh-rsa".getBytes());
        writeSshString(blob, key.getPublicExponent().toByteArray());
        writeSshString(blob, key.getModulus().toByteArray());
        return "ssh-rsa " + Base64.getEncoder().encodeToString(blob.toByteArray());
    }

    public String generateKnownHostsKey(Long oid) throws DSViewException
    {
        // A bare map holding only the oid, enough for the repository lookup.
        Map unit = new HashMap();
        unit.put("AvctOid", oid);
        Map stored = getDatabaseUnitMapByOid(unit);
        if (stored == null) {
            throw new DSViewException("no unit with oid " + oid);
        }
        return generateKnownHostsKey(stored);
    }

    private static void writeSshString(ByteArrayOutputStream out, byte[] data)
    {
        // The length is four bytes, big-endian. ByteArrayOutputStream.write(int) keeps only the
        // low 8 bits, so no masking is needed. For example a length of 7 gives 00 00 00 07.
        out.write(data.length >>> 24);
        out.write(data.length >>> 16);
        out.write(data.length >>> 8);
        out.write(data.length);
        out.write(data, 0, data.length);
    }

    private com.valtarex.plugin.common.ssl.CertificateAndKeyProvider getCertAndKeyProvider()
    {
        return ((ApplianceCommunication) ApplianceCommunicationFactory.getInstance()).getCertAndKeyProvider();
    }

    /**
     * Opens an ADSAP2 session to the unit with the given DSView identity.
     */
    private Adsap2Client openAdsap2(Map unit, CertificatesAndKey identity) throws DSViewException
    {
        try {
            // The session is authenticated with the given DSView identity.
            Adsap2Client client = new Adsap2Client(InetAddress.getByName((String) unit.get("AvctAddress")),
                identity.getDSViewKey(), new X509Certificate[] {identity.getDSViewCert()}, null);
            client.establishSession();
            return client;
        } catch (IOException ex) {
            throw new DSViewException("cannot reach " + unit.get("AvctAddress") + " on ADSAP2", ex);
        } catch (ExceptionRequestFailed ex) {
            throw new DSViewException("cannot reach " + unit.get("AvctAddress") + " on ADSAP2", ex);
        }
    }

    private void checkStatus(Adsap2Client client, Adsap2StatusReply reply, Map unit) throws DSViewException
    {
        try {
            // The session is stopped before the status is read, so it also ends when the appliance
            // reports an error. Any status but 0 fails.
            client.stopSession();
            if (reply.getStatus() != 0) {
                throw new DSViewException("appliance " + unit.get("AvctAddress") + " answered status " + reply.getStatus());
            }
        } catch (IOException ex) {
            throw new DSViewException("ADSAP2 error with " + unit.get("AvctAddress"), ex);
        } catch (ExceptionRequestFailed ex) {
            throw new DSViewException("ADSAP2 error with " + unit.get("AvctAddress"), ex);
        }
    }

    /**
     * Installs the certificate and key in an appliance that still holds the shared certificate.
     */
    public void setCertificatesInAppliance(Map unit, X509Certificate cert, PrivateKey key) throws DSViewException
    {
        // A copy is used so the caller's unit keeps its oid. Oid 0 asks the provider for the
        // shared certificate, which the appliance still holds.
        Map global = new HashMap(unit);
        global.put("AvctOid", new Long(0));
        replaceCertificates(unit, getCertAndKeyProvider().getCertificatesAndKey(global), cert, key);
    }

    /**
     * Replaces the certificate enrolled in the unit (oldCert) by a new one.
     */
    public void resetCertificatesInAppliance(Map unit, X509Certificate cert, PrivateKey key, X509Certificate oldCert)
        throws DSViewException
    {
        // The copy carries oldCert, the certificate the appliance holds now, for the provider to
        // choose the identity by. The caller's unit is not changed.
        Map current = new HashMap(unit);
        current.put("AvctUnitCertificate", oldCert);
        replaceCertificates(unit, getCertAndKeyProvider().getCertificatesAndKey(current), cert, key);
    }

    private void replaceCertificates(Map unit, CertificatesAndKey identity, X509Certificate cert, PrivateKey key)
        throws DSViewException
    {
        Adsap2Client client = openAdsap2(unit, identity);
        try {
            checkStatus(client, client.setCertificates(cert, cert, key), unit);
        } catch (ExceptionRequestFailed ex) {
            throw new DSViewException("appliance " + unit.get("AvctAddress") + " refused the certificates", ex);
        }
    }

    public void clearCertificatesFromAppliance(Map unit) throws DSViewException
    {
        Adsap2Client client = openAdsap2(unit, getCertAndKeyProvider().getCertificatesAndKey(unit));
        try {
            checkStatus(client, client.clearCertificates(), unit);
        } catch (ExceptionRequestFailed ex) {
            throw new DSViewException("appliance " + unit.get("AvctAddress") + " refused to clear the certificates", ex);
        }
    }

    /**
     * Whether the appliance takes 2048-bit certificates: as recorded for it at pre-discovery, or
     * else as it answers ("dsview.certificateKeySize", "supports2048" yes or no).
     */
    public boolean isApplSupport2048bitEnrollment(Map unit) throws DSViewException
    {
        Map known = getFromApplianceMap((String) unit.get("AvctAddress"));
        // A pre-discovery record wins and spares a round trip to the appliance. Any value other
        // than "2048" means no.
        if (known != null && known.containsKey("avctDefaultCert")) {
            return "2048".equals(known.get("avctDefaultCert"));
        }
        // 60000 ms is a 60-second wait. Only "yes" counts, so a missing answer means no.
        Map rspMap = AvTransFacade.getInstance().exchangeDocument(unit, "dsview.certificateKeySize", "get", 60000);
        return "yes".equals(rspMap.get("supports2048"));
    }

    /**
     * The DSView server's own entry, with its ports (e.g. "AvctSshPort", "AvctSyslogPort").
     */
    public Map getDSViewServerMap() throws DSViewException
    {
        List servers = query("avctServer", new HashMap());
        // An empty map when no server entry exists, so port lookups return null instead of
        // failing.
        return servers.isEmpty() ? new HashMap() : (Map) servers.get(0);
    }

    private List getConnections(Map unit) throws DSViewException
    {
        Map stored = getDatabaseUnitMapByOid(unit);
        List connections = stored == null ? null : (List) stored.get("AvctZConnections");
        // An empty list when the unit is not enrolled or has no connections. Otherwise the stored
        // list itself is returned.
        return connections == null ? new ArrayList() : connections;
    }

    /**
     * The unit's connections to target devices (not those to PDUs or other units).
     */
    public List getConnectedTargets(Map unit) throws DSViewException
    {
        List targets = new ArrayList();
        Iterator i = getConnections(unit).iterator();
        while (i.hasNext()) {
            Map connection = (Map) i.next();
            Map end = (Map) connection.get("AvctZEnd");
            // Connections without an end are skipped.
            if (end != null && "avctTarget".equals(end.get("AvctClassification"))) {
                targets.add(connection);
            }
        }
        return targets;
    }

    /**
     * The power connections (PDUs) of the unit reached through the given serial port.
     */
    public List<Map> getConnectedIpduAppliances(String serialPort, Map unit) throws DSViewException
    {
        List<Map> pdus = new ArrayList<Map>();
        Iterator i = getConnections(unit).iterator();
        while (i.hasNext()) {
            Map connection = (Map) i.next();
            // Any connection on that port that is not a serial one counts. Ports are compared as
            // text, so an Integer 3 matches "3".
            if (!"avctSerial".equals(connection.get("AvctType"))
                && String.valueOf(connection.get("AvctAEndPort")).equals(serialPort)) {
                pdus.add(connection);
            }
        }
        return pdus;
    }

    /**
     * Makes a session certificate for the user (and port) and pre-authorises it on the appliance,
     * which then accepts it for one serial session.
     */
    public CertificatesAndKey getPreAuthorizedApplianceCertificate(String ipAddress, Map controller, String user,
        boolean serial, String port, Map properties, X509Certificate applianceCert) throws Exception
    {
        UtilityService utility = getDSViewInterface().getUtilityService();
        // The key size follows the controller's certificate: its RSA length, else the recorded
        // size, else 1024.
        KeyPair keyPair = utility.generateKeyPair(CertUtil.getCertificateKeySize(controller));
        Map extensions = new HashMap();
        if (port != null) {
            extensions.put("1.2.3", port);
        }
        X509Certificate cert = utility.generateSignedCertificate(user, keyPair, extensions);
        // The session goes to ipAddress, while the identity is still chosen from the unchanged
        // controller map.
        Map unit = new HashMap(controller);
        unit.put("AvctAddress", ipAddress);
        Adsap2Client client = openAdsap2(unit, getCertAndKeyProvider().getCertificatesAndKey(controller));
        checkStatus(client, client.preAuthorize(cert), unit);
        // Nothing is stored; the private key exists only in the returned pair.
        return new CertificatesAndKey(cert, keyPair.getPrivate());
    }
}
