package com.valtarex.protocols.asxr;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.net.IpAddress;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.rpc.Stub;

import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.BasicClientConfig;

/**
 * Static helpers that reach a device's ASXR services over TLS on port 3502. A credential factory
 * must be set with setCredentialFactory before either method is called.
 */
public class AsxrHelper implements AsxrConstants // $codepro.audit.disable multipleStringLiterals
{
    private static AsxrCredentialFactory credentialFactory;
    private static final String[] strings = 
    {
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
    };
    
    /**
     * Constructor. There is no reason to instantiate this class since all methods are static.
     */
    private AsxrHelper()
    {
        // do nothing
    }
    
    
    /**
     * Use this method to access an ASXR service.
     * <p>
     * The <code>deviceId</code> argument tells this method which device to get credentials for.
     * It is passed to the credential factory set using 
     * {@link AsxrHelper#setCredentialFactory(AsxrCredentialFactory) setCredentialFactory}
     * through {@link AsxrCredentialFactory#getCredentials(Object) getCredentials}, and the returned
     * credentials are used for the connection.
     * <p>
     * The type of the returned object is the supplied <code>proxyClass</code>.
     * 
     * @param deviceId an object that will be passed to the credential factory.
     * @param serviceName the name of the ASXR service you want to locate
     * @param proxyClassToInstantiate the type of object that will be returned; it needs a constructor
     * taking a URL and a service.
     * @return the created proxy object of type <code>proxyClass</code>. The returned object still needs to be cast to one of the proxy types that are
     * returned by <code>proxyClass</code>.
     * @throws RemoteException if the proxy object could not be created.
     */
    static public Stub locateService(Object deviceId, String serviceName, Class proxyClassToInstantiate) throws RemoteException
    {
        Stub stub;

        // URL and reflection failures become an unchecked IllegalArgumentException. Only an
        // exception thrown inside the proxy constructor becomes a RemoteException, which keeps the
        // original cause.
        try
        {
            AsxrCredentials credentials;
            
            // The factory is read without synchronization and is not null-checked. Unlike getId,
            // there is no fallback to default credentials, so the factory must return credentials
            // for deviceId.
            credentials = credentialFactory.getCredentials(deviceId);
            
            // The path is strings[9] followed by the service name, on the fixed port 3502.
            URL url = new URL(strings[12],
                              credentials.getHost(),
                              3502,
                              strings[9] + serviceName);

            BasicClientConfig config = new BasicClientConfig();

            // Axis uses this chain for the transport named strings[6], so messages are sent
            // through AsxrTransportSender with these credentials instead of the stock HTTP sender.
            config.deployTransport(strings[6], new SimpleTargetedChain(new AsxrTransportSender(credentials)));
            Service service = new Service(config);

            // getConstructor finds only public constructors, so the proxy class needs a public
            // (URL, javax.xml.rpc.Service) constructor.
            Constructor constructor = proxyClassToInstantiate.getConstructor(new Class[]{URL.class, javax.xml.rpc.Service.class});
            stub = (Stub)constructor.newInstance(new Object[]{url, service});
            
        }
        catch(MalformedURLException e)
        {
            Trace.logError(strings[14], strings[8], e);
            throw new IllegalArgumentException(strings[13]);
        }
        catch(NoSuchMethodException e)
        {
            Trace.logError(strings[14], strings[4], e);
            throw new IllegalArgumentException(strings[15]);
        }
        catch(InstantiationException e)
        {
            Trace.logError(strings[14], strings[5], e);
            throw new IllegalArgumentException(strings[17]);
        }
        catch(IllegalAccessException e)
        {
            Trace.logError(strings[14], strings[10], e);
            throw new IllegalArgumentException(strings[16]);
        }
        catch(InvocationTargetException e)
        {
            Trace.logError(strings[14], strings[7], e);
            throw new RemoteException(strings[11], e.getTargetException());
        }
        return stub;
    }
    
    
    /**
     * Gets the object that will be used to supply credentials to ASXR services.
     * If no factory has been set, then this returns null.
     * 
     * @return object used to supply credentials, or null if one hasn't be set.
     */
    static public synchronized AsxrCredentialFactory getCredentialFactory()
    {
        return credentialFactory;
    }


    /**
     * Sets the object that will be used to supply credentials to ASXR services.
     * 
     * @param factory object that will be called by {@link AsxrHelper#locateService(Object, String, Class) locateService} to
     * retrieve credentials.
     */
    static public synchronized void setCredentialFactory(AsxrCredentialFactory factory)
    {
        credentialFactory = factory;
    }

    
    /**
     * Asks the device for its ID and name.
     * 
     * @param deviceId an object that will be passed to the credential factory.
     * @return null if an error occurred obtaining the ID or name from ASXR.
     * @throws IOException if the connection to the device fails.
     */
    static public AsxrId getId(Object deviceId) throws IOException
    {
        String id = null;
        String name = null;
        boolean isLockable = false;
        AsxrCredentials credentials = null;
        SSLSocketFactory connectionFactory;
        AsxrCredentialFactory factory;
        String host;
        Socket socket = null;
        
        // If no factory is set, or it returns null, the default credentials are used. That lookup
        // still goes through credentialFactory, so a factory must be set in either case.
        factory = getCredentialFactory();
        if(factory != null)
            credentials = factory.getCredentials(deviceId);
        
        if(credentials == null)
            credentials = credentialFactory.getDefaultCredentials(deviceId.toString());

        
        host = credentials.getHost();
        connectionFactory = SSLHelper.getSSLSocketFactory(credentials.getClientKey(),
                                                          credentials.getClientCertificateChain());

        try
        {
            try
            {
                // First tries host as a literal address, which needs no name lookup. If host is
                // not accepted as one, the name is resolved instead.
                socket = connectionFactory.createSocket(InetAddress.getByAddress(host, IpAddress.getBytes(host)), 3502);
            }
            catch(ExceptionInvalidArgument e)
            {
                socket = connectionFactory.createSocket(host, 3502);
            }
            
            // With this read timeout a silent device makes readLine fail with a
            // SocketTimeoutException, which is an IOException, after 10000 ms instead of blocking.
            socket.setSoTimeout(ID_TIMEOUT);
            
            // get the cert to find out if the device cert was trusted
            Certificate[] certs = ( (SSLSocket) socket ).getSession().getPeerCertificates();
            
            // The first peer certificate is the device's own. The device counts as lockable when
            // that certificate is not among the trusted certificates of the credentials.
            isLockable = ! Arrays.asList(credentials.getTrustedCertificates()).contains(certs[0]);
            
            // send the request for the device info
            socket.getOutputStream().write(strings[0].getBytes(strings[3]));
            
            // get the reply
            InputStream in = socket.getInputStream();
            // The reply is decoded with the same charset, strings[3], that was used to encode the
            // request.
            InputStreamReader isr = new InputStreamReader(in, strings[3]);
            BufferedReader reader = new BufferedReader(isr);
            
            // read the line of data from the reply
            String deviceResp = reader.readLine();
            
            // parse the data looking for the ID and name parameters and getting the values
            while(deviceResp != null && deviceResp.length() > 0)
            {
                // split the line into a parameter and its value
                String[] st = deviceResp.split("", 2);
                
                if(st.length == 2)
                {
                    // see if it is a value we want
                    String param = st[0].trim();
                    if(param.equalsIgnoreCase(strings[2]))
                    {
                        id = st[1].trim();
                    }
                    else if(param.equalsIgnoreCase(strings[1]))
                    {
                        name = st[1].trim();
                    }
                }
                // get next line
                deviceResp = reader.readLine();
            }
        }
        finally
        {
            /* clean up socket */
            if(socket != null)
            {
                // Close errors are ignored so they cannot hide the result or an exception already
                // in flight.
                try
                {
                    socket.close();
                }
                catch(Exception e) // $codepro.audit.disable emptyCatchClause
                {
                    // do nothing
                }
            }
        }
        
        // Both id and name are required; a partial reply gives null rather than an exception.
        if((id == null) || (name == null))
        {
            // couldn't get the information required
            return null;
        }
        
        return new AsxrId(id, name, isLockable);
    }

    private static char[] xorToChars(String string) {
        char[] arr = string.toCharArray();
        if(arr.length == 1)
                arr[0] = (char) (23 ^ arr[0]);
        return arr;
    }

    /**
     * Same position-modulo-5 XOR scheme as the other string tables, but with its own keys.
     */
    private static String xorToString(char[] arr) {
        for(int a = 0, n = arr.length; a < n; a ++) {
            char c = arr[a];
            switch(a % 5) {
            case 0 : arr[a] = (char) ((char) 87 ^ c); break;
            case 1 : arr[a] = (char) ((char) 33 ^ c); break;
            case 2 : arr[a] = (char) ((char) 121 ^ c); break;
            case 3 : arr[a] = (char) ((char) 56 ^ c); break;
            default: arr[a] = (char) ((char) 23 ^ c); break;
            }
        }
        return (new String(arr)).intern();
    }
}
