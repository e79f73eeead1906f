// Part of the appliance stand-in (README "Appliance add-on"): the appliance is a device and is not
// rebuilt. These are its settings pages (syslog and SSH server, known hosts, HTTPS certificate)
// and its modem's dial-in settings, kept in memory, and the answers to the add-on's exchanges.
package com.valtarex.standin.appliance;

import com.valtarex.plugin.utils.parser.AvTransDocument;
import com.valtarex.plugin.utils.parser.AvTransDocumentHelper;

import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.*;

import org.jdom.Element;

/**
 * The syslog and SSH server page ("dsview.syslogSSHServer") needs its server in known_hosts; the
 * HTTPS certificate is made from the subject fields or fetched from an FTP site, then applied or
 * dropped; the modem answers a call (dialIn) on the account and addresses saved with "dsview.dialup".
 */
public class ApplianceSettings {
    public final Map<String, String> server = new HashMap<String, String>();
    public final Map modem = new HashMap();
    /** the subject of the HTTPS certificate in use (null: the one the appliance came with) */
    public String httpsCertificate;
    public String pendingCertificate;
    private final ApplianceStandIn appliance;

    ApplianceSettings(ApplianceStandIn appliance) {
        this.appliance = appliance;
        server.put("dsviewServer", "");
        server.put("sshPort", "4122");
        server.put("syslogPort", "4514");
        appliance.answer("dsview.syslogSSHServer", (a, p, v) -> serverPage(a, p));
        appliance.answer("dsview.httpsCertsGenerate", (a, p, v) -> httpsCertificate(a, p));
        appliance.answer("dsview.dialup", (a, p, v) -> saveModem(p));
    }

    /** An answer holding the error of one field under "error", as the appliance's pages give it. */
    static Map fieldError(String field, String labelKey, String label) {
        Element error = new Element(AvTransDocument.ELEMENT_ERROR);
        error.setAttribute(AvTransDocument.ATTRIBUTE_LABEL_KEY, labelKey);
        error.setAttribute(AvTransDocument.ATTRIBUTE_LABEL, label);
        Element group = new Element(AvTransDocument.ELEMENT_GROUP).addContent(
                new Element(AvTransDocument.ELEMENT_PARAMETER).setAttribute(AvTransDocument.ATTRIBUTE_ID, field).addContent(error));
        Map answer = new HashMap();
        answer.put(AvTransDocumentHelper.HIDDEN_PARAMETERS, new ArrayList(Collections.singletonList(
                new Element(AvTransDocument.ELEMENT_PARAMETER).setAttribute(AvTransDocument.ATTRIBUTE_ID, "error").addContent(group))));
        return answer;
    }

    private static StandInError error(String field, String labelKey, String label) {
        return new StandInError(StandInError.GENERAL, labelKey, label).answering(fieldError(field, labelKey, label));
    }

    synchronized Map serverPage(String action, Map payload) throws StandInError {
        if ("save".equals(action)) {
            for (String port : new String[] { "sshPort", "syslogPort" }) {
                try {
                    int n = Integer.parseInt(String.valueOf(payload.get(port)));
                    if (n < 1 || n > 65535) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException ex) {
                    throw error(port, "error.port.range", "not a port number: " + payload.get(port));
                }
            }
            if (!appliance.getState().knownHosts.containsKey(payload.get("dsviewServer"))) {
                throw error("dsviewServer", "error.server.unknownHost", payload.get("dsviewServer") + " is not in known_hosts");
            }
            for (String key : server.keySet()) {
                server.put(key, (String) payload.get(key));
            }
        }
        return new HashMap(server);
    }

    synchronized Map httpsCertificate(String action, Map p) throws StandInError {
        if ("next".equals(action) && "download".equals(p.get("operation"))) {
            try {
                InputStream in = new URL("ftp://" + p.get("username") + ":" + p.get("password") + "@" + p.get("ftpsite") + "/"
                        + p.get("directory") + "/" + p.get("filename")).openStream();
                try {
                    pendingCertificate = ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in))
                            .getSubjectX500Principal().getName();
                } finally {
                    in.close();
                }
            } catch (Exception ex) {
                throw error("httpsError", "error.https.download", "cannot fetch the certificate: " + ex.getMessage());
            }
        } else if ("next".equals(action)) {
            String country = (String) p.get("country");
            if (country == null || !country.matches("[A-Za-z]{2}")) {
                throw error("httpsError", "error.https.country", "not a country code: " + country);
            }
            StringBuilder subject = new StringBuilder("C=" + country.toUpperCase());
            String[][] names = { { "state", "ST" }, { "locality", "L" }, { "organization", "O" }, { "organizationUnit", "OU" },
                    { "commonName", "CN" }, { "email", "EMAILADDRESS" } };
            for (String[] name : names) {
                Object value = p.get(name[0]);
                if (value != null && value.toString().length() > 0) {
                    subject.append(", ").append(name[1]).append('=').append(value);
                }
            }
            pendingCertificate = subject.toString();
        } else if ("apply".equals(action)) {
            if (pendingCertificate == null) {
                throw new StandInError(StandInError.GENERAL, "error.https.nothingToApply", "no new certificate");
            }
            httpsCertificate = pendingCertificate;
            pendingCertificate = null;
        } else if ("cancel".equals(action)) {
            pendingCertificate = null;
        }
        Map answer = new HashMap();
        answer.put("httpsCertsInfo", pendingCertificate != null ? pendingCertificate
                : httpsCertificate != null ? httpsCertificate : "CN=" + appliance.getAddress());
        return answer;
    }

    synchronized Map saveModem(Map payload) throws StandInError {
        Object local = payload.get("AvctUnitModemSessionIp");
        if (local != null && local.equals(payload.get("AvctUnitModemSessionRemoteIp"))) {
            throw new StandInError(StandInError.GENERAL, "error.dialup.addresses", "the PPP addresses must differ");
        }
        modem.clear();
        modem.putAll(payload);
        return new HashMap();
    }

    /**
     * The modem answers a call: the caller logs in over PPP (auth PAP or CHAP) and asks for the
     * remote address.
     *
     * @return null when the link comes up, else why not
     */
    public synchronized String dialIn(String auth, String remote, String user, String password) {
        if (!Integer.valueOf(1).equals(modem.get("AvctUnitModemMode"))) {
            return "dial-in is disabled";
        }
        if (!user.equals(modem.get("AvctUnitModemPPPUsername")) || !password.equals(modem.get("AvctUnitModemPPPPassword"))) {
            return "authentication failed";
        }
        if (!auth.equals(Integer.valueOf(1).equals(modem.get("AvctUnitModemPPPAuth")) ? "CHAP" : "PAP")) {
            return auth + " refused";
        }
        if (!remote.equals(modem.get("AvctUnitModemSessionRemoteIp"))) {
            return "address " + remote + " refused";
        }
        return null;
    }
}
