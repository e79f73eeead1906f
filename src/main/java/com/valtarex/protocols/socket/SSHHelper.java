/*
 * Connects to an SSH server over a plain socket, runs the SSH2 transport until key exchange
 * completes, and takes the RSA host key the server presented. It then issues a certificate pairing
 * that public key with the private key from PKIHelper. The static randomness objects are created
 * lazily and reseeded on every call by seedRandom. seedRandom must run before the transport is
 * built, because the transport is handed m_secureRandom. Property names, values and log texts are
 * read from lookupStrings by position, so changing the order of that table changes their meaning.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.security.PKIHelper;
import com.mindbright.jca.security.SecureRandom;
import com.mindbright.jca.security.interfaces.RSAPublicKey;
import com.mindbright.ssh2.SSH2;
import com.mindbright.ssh2.SSH2Preferences;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.util.RandomSeed;
import com.mindbright.util.SecureRandomAndPad;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.Properties;

/**
 * Provides methods for SSH
 */

public class SSHHelper
{
    /**
     * Created on first use by getRandomSeed and then shared by all calls in the process.
     */
    public static RandomSeed m_randomSeed;
    /**
     * Null until the first seedRandom call, which creates it. After that it is reseeded on each
     * connection rather than replaced.
     */
    public static SecureRandomAndPad m_secureRandom;

    /**
     * Each entry is decoded once at class load. Code refers to entries only by index, so inserting
     * or removing one shifts every later lookup.
     */
    private static final String[] lookupStrings = new String[] {
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars("")), //$NON-NLS-1$
        fromXorChars(toXorChars(""))}; //$NON-NLS-1$

    /**
     * Connects to an SSH server and wraps its public key in a generated certificate
     * @param hostname fqdn
     * @param address ip address
     * @param port port number
     * @return the certificate, or null if it could not be created
     */
    public static X509Certificate getSshServerPubKeyCertificate(String hostname, String address, int port)
    {
        // Read once so the cleanup in finally uses the same value as the start of the call.
        int reuseCounter = SSLHelper.reuseCounter;
        SSH2Preferences prefs;
        SSH2Transport transport = null;
        HelperSSH2TransportEventAdapter eventAdapter;
        Socket s = null;
        RSAPublicKey pubKey;
        X509Certificate clientCert = null;
        KeyFactory keyFactory;
        RSAPublicKeySpec publicKeySpec;
        PublicKey publicKey;
        KeyPair serverKP;
        KeyPair negotiatedKP;

        try
        {
            // Create connectionSettings, then the transport, and connect
            prefs = new SSH2Preferences(buildSshProperties(address));
            // Must come before the SSH2Transport constructor, which receives m_secureRandom and
            // would otherwise get null on the first call.
            seedRandom();
            Trace.logFine(lookupStrings[54], lookupStrings[63] + hostname + lookupStrings[59] + address + port);
            // The Socket constructor connects at once. A failure to resolve or connect is an
            // IOException handled by the outer catch, and clientCert stays null.
            s = new Socket(address, port);
            transport = new SSH2Transport(s, prefs, m_secureRandom);
            Trace.logFine(lookupStrings[54], lookupStrings[60] + hostname);
            eventAdapter = new HelperSSH2TransportEventAdapter();

            // The handler is attached before boot so it is in place to receive the key exchange
            // events that supply the server's public key.
            transport.setEventHandler(eventAdapter);

            try
            {
                Trace.logFine(lookupStrings[54], lookupStrings[55]);
                transport.boot();
                Trace.logFine(lookupStrings[54], lookupStrings[61]);
                // Blocks until key exchange finishes. Only after this does eventAdapter hold the
                // server key read on the next line.
                transport.waitForKEXComplete();
                
                // get the public key the server presented during key exchange
                pubKey = (RSAPublicKey) eventAdapter.getPublicKey();
                // The key from the transport is rebuilt from its modulus and exponent into a
                // java.security key, because the transport's key type belongs to the
                // com.mindbright.jca package. A server key that is not RSA fails the cast above
                // and ends in the inner catch.
                publicKeySpec = new RSAPublicKeySpec(pubKey.getModulus(), pubKey.getPublicExponent());
                keyFactory = KeyFactory.getInstance(lookupStrings[56]);
                // generatePublic throws if the spec is rejected, which the inner catch also
                // handles.
                publicKey = keyFactory.generatePublic(publicKeySpec);
                
                // get the local key pair
                serverKP = PKIHelper.getKeyPair();
                // pair the server's public key with the local private key
                negotiatedKP = new KeyPair(publicKey, serverKP.getPrivate());
                // The certificate's name string is a fixed prefix followed by the hostname, and it
                // certifies the server's public key, not the local one.
                clientCert = PKIHelper.generateCertificate(lookupStrings[53] + hostname, negotiatedKP);
                Trace.logFine(lookupStrings[54], lookupStrings[66]);
            }
            catch (Exception e)
            {
                // Any failure from boot through certificate generation is logged and swallowed, so
                // the method returns null instead of throwing.
                Trace.logError(lookupStrings[58], lookupStrings[57] + hostname + lookupStrings[62] + e.getMessage(), e);
            }
        }
        catch (IOException e)
        {
           // Reached only by IOExceptions from the steps before the inner try, such as
           // preferences, socket or transport creation.
           Trace.logError(lookupStrings[54], lookupStrings[64] + e.getMessage(), e);
        }
        finally
        {
            if (transport != null)
            {
                // Runs on success and on failure, so the transport is always shut down once
                // created.
                transport.normalDisconnect(lookupStrings[52]);
            }
            // the socket is only closed here when no transport was created
            if (s != null && (transport == null || reuseCounter != 0))
            {
                try
                {
                    // A close failure is only logged, so cleanup never hides the returned
                    // certificate.
                    s.close();
                }
                catch (IOException e)
                {
                    Trace.logError(lookupStrings[54], lookupStrings[65] + e.getMessage(), e);
                }
            }
        }

        // Null whenever any step above failed, as the Javadoc states.
        return clientCert;
    }

    /**
     * Builds the property table for SSH2Preferences. The only value that changes between calls is
     * the target address, stored under the key at index 26. One extra entry is added only while
     * tracing is on, so trace settings change the preferences the transport gets.
     */
    private static Properties buildSshProperties(String ipAddress)
    {
        Properties props = new Properties();

        props.put(lookupStrings[11], lookupStrings[17]); //$NON-NLS-1$
        props.put(lookupStrings[47], lookupStrings[23]); //$NON-NLS-1$
        props.put(lookupStrings[33], lookupStrings[44]); //$NON-NLS-1$
        props.put(lookupStrings[42], lookupStrings[44]); //$NON-NLS-1$
        props.put(lookupStrings[38], lookupStrings[22]); //$NON-NLS-1$
        props.put(lookupStrings[2], lookupStrings[22]); //$NON-NLS-1$
        props.put(lookupStrings[40], lookupStrings[43]); //$NON-NLS-1$
        props.put(lookupStrings[0], lookupStrings[43]); //$NON-NLS-1$
        props.put(lookupStrings[37], ""); //$NON-NLS-1$
        props.put(lookupStrings[19], ""); //$NON-NLS-1$
        // This value comes from SSH2.getPackageVersion called with fixed arguments, not from a
        // table entry alone.
        props.put(lookupStrings[10], SSH2.getPackageVersion(lookupStrings[49], 1, 0, lookupStrings[14])); //$NON-NLS-1$
        props.put(lookupStrings[6], lookupStrings[50]); //$NON-NLS-1$
        props.put(lookupStrings[26], ipAddress);
        // Several entries here and below use the same table string as both key and value.
        props.put(lookupStrings[34], lookupStrings[34]); //$NON-NLS-1$
        props.put(lookupStrings[27], lookupStrings[31]); //$NON-NLS-1$
        props.put(lookupStrings[1], lookupStrings[43]); //$NON-NLS-1$
        props.put(lookupStrings[3], lookupStrings[3]); //$NON-NLS-1$
        props.put(lookupStrings[20], lookupStrings[20]); //$NON-NLS-1$
        props.put(lookupStrings[29], lookupStrings[29]); //$NON-NLS-1$
        props.put(lookupStrings[15], lookupStrings[15]); //$NON-NLS-1$
        props.put(lookupStrings[32], lookupStrings[32]); //$NON-NLS-1$
        props.put(lookupStrings[16], ""); //$NON-NLS-1$
        props.put(lookupStrings[30], lookupStrings[30]); //$NON-NLS-1$
        props.put(lookupStrings[39], lookupStrings[46]); //$NON-NLS-1$
        props.put(lookupStrings[24], lookupStrings[4]); //$NON-NLS-1$
        props.put(lookupStrings[7], ""); //$NON-NLS-1$
        props.put(lookupStrings[13], ""); //$NON-NLS-1$
        props.put(lookupStrings[18], ""); //$NON-NLS-1$
        props.put(lookupStrings[21], lookupStrings[9]); //$NON-NLS-1$
        props.put(lookupStrings[8], lookupStrings[9]); //$NON-NLS-1$
        props.put(lookupStrings[41], lookupStrings[9]); //$NON-NLS-1$
        props.put(lookupStrings[45], lookupStrings[9]); //$NON-NLS-1$
        props.put(lookupStrings[12], lookupStrings[48]); //$NON-NLS-1$
        props.put(lookupStrings[51], lookupStrings[9]); //$NON-NLS-1$
        props.put(lookupStrings[35], ""); //$NON-NLS-1$
        props.put(lookupStrings[28], ""); //$NON-NLS-1$
        props.put(lookupStrings[5], lookupStrings[9]); //$NON-NLS-1$
        props.put(lookupStrings[25], lookupStrings[48]); //$NON-NLS-1$
        // Checked on each call, so turning tracing on or off takes effect on the next connection.
        if (Trace.isTraceEnabled()){
            props.put(lookupStrings[36], "");
        }

        return props;
    }

    /**
     * The first call builds m_secureRandom from 20 bytes read with getBytesBlocking. Later calls
     * add seed material sized at most 20 bytes. For example, 100 available bits gives 12 bytes and
     * 400 bits gives 50, which is capped at 20.
     */
    private static void seedRandom()
    {
        RandomSeed rs;
        int numBytes;
        
        rs = getRandomSeed();

        if (m_secureRandom == null)
        {
            m_secureRandom = new SecureRandomAndPad(new SecureRandom(rs.getBytesBlocking(20, false)));
            // When reuseCounter is nonzero, a newly built generator is also given an extra seed at
            // once, using the same sizing as the else branch.
            if (SSLHelper.reuseCounter != 0)
            {
                numBytes = rs.getAvailableBits() / 8;
                m_secureRandom.setSeed(rs.getBytesBlocking(numBytes > 20 ? 20 : numBytes));
            }
        }
        else
        {
            // getAvailableBits divided by 8 rounds down, so fewer than 8 bits gives a request for
            // 0 bytes.
            numBytes = rs.getAvailableBits() / 8;
            m_secureRandom.setSeed(rs.getBytesBlocking(numBytes > 20 ? 20 : numBytes));
        }

        // The pad seed is set on every call, after the main seeding, using getBytes rather than
        // the blocking read.
        m_secureRandom.setPadSeed(rs.getBytes(20));
    }
    
    /**
     * The seed source is built once from two table entries and returned on every later call, so
     * all connections draw from one source.
     */
    private static RandomSeed getRandomSeed()
    {
        if (m_randomSeed == null)
        {
            m_randomSeed = new RandomSeed(lookupStrings[67], lookupStrings[68]);
        }
        return m_randomSeed;
    }
    
    /**
     * Only one-character strings are transformed, and any other length is returned unchanged as a
     * char array.
     */
    private static char[] toXorChars(String str)
    {
        char[] strArray = str.toCharArray();
        if(strArray.length == 1){
            strArray[0] = (char) (0x37 ^ strArray[0]);
        }
        else{
            return strArray;
        }
        return strArray;
    }

    /**
     * XORs each character with one of five constants chosen by index modulo 5, so index 3 uses the
     * fourth constant. It works in place on the passed array and interns the result, so equal
     * table entries share one String instance.
     */
    private static String fromXorChars(char[] strArray)
    {
        int max = strArray.length;
        String retValue;
        for (int i = 0; i < max; i++){
	        switch (i % 5){
	            case 0:  strArray[i] = (char) (0x37 ^ strArray[i]);
	                     break;
	                    
	            case 1:  strArray[i] = (char) (0x23 ^ strArray[i]);
	                     break;
	                    
	            case 2:  strArray[i] = (char) (0x0D ^ strArray[i]);
	                     break;
	                    
	            case 3:  strArray[i] = (char) (0x71 ^ strArray[i]);
	                     break;
	                    
	            default:  strArray[i] = (char) (0x37 ^ strArray[i]);
	                     break;
	        }
        }
        retValue = new String(strArray);
        return retValue.intern();
    }
}
