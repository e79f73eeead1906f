package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;

/**
 * This abstract class makes it easier to write request handlers. Simply extend this class and
 * override the methods you are interested in. For any request that is not overridden, a default
 * reply with status 256 is returned.
 */
public abstract class AbstractAdsap2RequestHandler implements
    InterfaceAdsap2RequestHandler
{
    /**
     * Log messages for this class are restored from this table when the class loads. Calls pick
     * them by fixed index, so reordering entries changes which message each log call prints.
     */
    private static final String[] strings = {
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars(""))
    };

    /**
     * By default no certificates are supplied, and callers receive null rather than an empty
     * array.
     */
    @Override
    public X509Certificate[] getCertificates(String applianceId)
    {
        return null;
    }

    @Override
    public void serverStopped()
    {
        Trace.logInfo(strings[1], strings[4]);
    }

    @Override
    public  Adsap2Message handleRequest(
        String applianceId,
        Adsap2Message request)
        throws ExceptionRequestFailed, ExceptionNotSupported
    {
        Adsap2Message reply = null;
        
        // Null is rejected before isValid() is called, so a missing request ends as
        // ExceptionRequestFailed and not as a NullPointerException.
        if(request == null)
        {
            Trace.logError(strings[1], strings[3]);
            throw new ExceptionRequestFailed();
        }
        
        if(!request.isValid())
        {
            Trace.logError(strings[1], strings[2]);
            throw new ExceptionRequestFailed();
        }
        
        // Each case casts to the request class that belongs to that command id. A message whose id
        // and type disagree fails with ClassCastException, not ExceptionNotSupported.
        switch(request.getCommandId())
        {
            case 1:
                reply = handleSetCertificatesRequest(applianceId,
                    (Adsap2SetCertificatesRequest)request);
            break;

            case 2:
                reply = handleClearCertificatesRequest(applianceId,
                    (Adsap2ClearCertificatesRequest)request);
            break;

            case 3:
                reply = handlePreAuthorizeRequest(applianceId,
                    (Adsap2PreauthorizeRequest)request);
            break;
            
            case 4:
                reply = handleAuthorizeRequest(applianceId,
                    (Adsap2AuthorizeRequest)request);
            break;

            // Unknown command ids are logged with the id appended, then rejected rather than
            // answered.
            default:
                Trace.logError(strings[1], strings[0] + request.getCommandId() + "");
                throw new ExceptionNotSupported();
        }
        
        return reply;
    }

    /**
     * Handles a set certificates request. On failure, this method will throw an exception. If not
     * overridden by a subclass, this method returns a default reply with status 256.
     */
    protected Adsap2StatusReply handleSetCertificatesRequest(
        String applianceId,
        Adsap2SetCertificatesRequest request)
        throws ExceptionRequestFailed
    {
        return Adsap2StatusReply.createSetCertificatesReply(256);
    }

    /**
     * Handles a clear certificates request. On failure, this method will throw an exception. If
     * not overridden by a subclass, this method returns a default reply with status 256.
     */
    protected Adsap2StatusReply handleClearCertificatesRequest(
        String applianceId,
        Adsap2ClearCertificatesRequest request)
        throws ExceptionRequestFailed
    {
        return Adsap2StatusReply.createClearCertificatesReply(256);
    }

    /**
     * Handles a preauthorize request. On failure, this method will throw an exception. If not
     * overridden by a subclass, this method returns a default reply with status 256.
     */
    protected Adsap2PreauthorizeReply handlePreAuthorizeRequest(
        String applianceId,
        Adsap2PreauthorizeRequest request)
        throws ExceptionRequestFailed
    {
        return Adsap2PreauthorizeReply.createPreauthorizeReply(256);
    }

    /**
     * Handles an authorize request. On failure, this method will throw an exception. If not
     * overridden by a subclass, this method returns a default reply with status 256.
     */
    protected Adsap2AuthorizeReply handleAuthorizeRequest(
        String applianceId,
        Adsap2AuthorizeRequest request)
        throws ExceptionRequestFailed
    {
        return Adsap2AuthorizeReply.createAuthorizeReply(256);
    }
    
    ///// utility functions
    private static char[] toScrambledChars(String input)
    {
        // Only single-character input gets this extra XOR with 4, and it is applied before
        // unscramble runs.
        char[] ca = input.toCharArray();
        if(ca.length == 1)
        {
            ca[0] ^= 4;
        }
        return ca;
    }
    
    private static String unscramble(char[] in)
    {
        // This works in place: out aliases the caller's array, so the input array is changed as
        // well. The key repeats every five positions, so index 7 uses the same key as index 2.
        char[] out = in;
        int size, pos;
        
        for(pos = 0, size = out.length; size > pos; pos++)
        {
            switch(pos % 5)
            {
                case 0:
                    out[pos] ^= 'r';
                    break;
                
                case 1:
                    out[pos] ^= 18;
                    break;
                
                case 2:
                    out[pos] ^= 'N';
                    break;

                case 3:
                    out[pos] ^= 'r';
                    break;

                default:
                    out[pos] ^= 4;
                    break;
            }
        }
        
        // Interning makes equal results share one String instance.
        return new String(out).intern();
    }
}
