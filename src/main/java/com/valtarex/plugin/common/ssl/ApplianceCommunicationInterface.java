package com.valtarex.plugin.common.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * The <code>ApplianceCommunicationInterface</code> is the interface <br>
 * that must be available in all appliance interface implementations. 
 * It allows for the plugins to talk with the appliance on a standard way. <br>
 */

public interface ApplianceCommunicationInterface 
{
    /**
     * The numeric values are sent in the "fileType" header, so they must stay stable.
     */
    public enum FileType {
        FIRMWARE(0), 
        CONFIGURATION_BACKUP(1), 
        PKCS12_CERT(2);

        private int value;

        FileType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * request the certificate for this NNM server
     * @param applianceMap    <code>Map</code> appliance object.
     * @return <code>X509Certificate</code>
     *         the DSView server certificate.
     */
    public X509Certificate getDSViewCertificateForAppliance
        (Map applianceMap);

    /**
     * request the private key for this NNM server
     * @param applianceMap    <code>Map</code> appliance object.
     * @return <code>PrivateKey</code>
     *         the DSView server private key.
     */
    public PrivateKey getDSViewPrivateKeyForAppliance
        (Map applianceMap);
    
    /**
     * exchange documents with the appliance
     * @param applianceMap    <code>Map</code> appliance object.
     * @param xmlDocument    <code>String</code>
     *     document to be sent to appliance.
     * @param timeout    <code>int</code>
     *     timeout in milis during which the operation must complete if this
     *     operation takes longer, the method will throw TimeoutException.
     * @return <code>String</code> returned from the service. null if nothing.
     */
    @CommunicationMethod
    public String exchangeDocument(Map applianceMap, String xmlDocument, int timeout)
        throws IOException, TimeoutException;

    /**
     * send a file to the appliance
     * @param applianceMap    <code>Map</code> appliance object.
     * @param sid    <code>String</code>
     *          session id on the appliance
     * @param fileName   <code>String</code>
     *          file name
     * @param in    <code>InputStream</code>
     *          the inputStream used to get the file
     * @param timeout    <code>int</code>
     *         timeout in milis during which the operation must complete
     */
    @CommunicationMethod
    public void uploadFile(Map applianceMap, String sid, String fileName,
        FileType type, InputStream in, int timeout)
        throws IOException, TimeoutException;

    /**
     * Same as the other uploadFile, with the stream length given in bytes.
     */
    @CommunicationMethod
    public void uploadFile(Map applianceMap, String sid, String fileName,
			FileType type, InputStream in, long size, int timeout)
			throws IOException, TimeoutException;

    /**
     * get a file from the appliace
     * @param applianceMap    <code>Map</code> appliance object.
     * @param sid    <code>String</code>
     *          session id on the appliance for the file
     * @param fileName    <code>String</code>
     *          name of the file
     * @param timeout    <code>int</code>
     *         timeout in milis during which the operation must complete
     * @return <code>InputStream</code>
     *          input stream to use to get the file
     */
    @CommunicationMethod
    public InputStream downloadFile(Map applianceMap, String sid, String fileName,
        FileType type, int timeout)
        throws IOException, TimeoutException;

    /**
     * resolves the address of the appliance as seen on the connection
     * @param applianceMap    <code>Map</code> appliance object.
     */
    public String getRemoteIPAddress(Map applianceMap);

    /**
     * resolves the local address used to reach the appliance
     * @param applianceMap    <code>Map</code> appliance object.
     */
    public String getLocalIPAddress(Map applianceMap);
    
    /**
     * checks whether the appliance can be reached
     * @param applianceMap    <code>Map</code> appliance object.
     */
    public boolean isPrimaryNetworkUp(Map applianceMap);
}
