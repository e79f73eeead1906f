package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * A reply to an AUTHORIZE request; extends Adsap2StatusReply.
 */
public class Adsap2AuthorizeReply extends Adsap2StatusReply
{
    /**
     * Built once when the class loads. Index 6 is the first Trace argument throughout this class.
     */
    private static final String[] strings = {
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars(""))
    };
    
    protected Adsap2AuthorizeReply(Vector<MessageField> messageFields)
    {
        // 132 is the command id that Adsap2AuthorizeRequest.isReplyValid requires of a reply.
        super(132, messageFields);
    }
    
    
    /**
     * Gets the preemption level from this AUTHORIZE reply. The preemption level tells how badly
     * another user wants control of target resources, such as video, keyboard, and mouse.
     * 
     * @return the preemption level, stored as a byte field.
     * @throws ExceptionRequestFailed if the field cannot be read.
     */
    public int getPreemptionLevel() throws ExceptionRequestFailed
    {
        // Field ids in this reply: 1 status (short), 2 preemption level (byte), 3 appliance role,
        // 4 appliance rights, 5 target rights (UTF), 6 authentication token (long).
        return getFieldDataByte(2);
    }
    
    /**
     * Gets the appliance role from the AUTHORIZE reply. The appliance role indicates what levels of
     * access you have in the appliance.
     * 
     * @throws ExceptionRequestFailed if the field cannot be read.
     */
    public String getApplianceRole() throws ExceptionRequestFailed
    {
        return getFieldDataUTF(3);
    }

    /**
     * Gets the appliance rights. This string should be ignored unless the status of this reply
     * is success (0).
     * @throws ExceptionRequestFailed if the field cannot be read.
     */
    public String getApplianceRights()
        throws ExceptionRequestFailed
    {
        return getFieldDataUTF(4);
    }

    /**
     * Gets the target rights. This string should be ignored unless the status of this reply
     * is success (0).
     * @throws ExceptionRequestFailed if the field cannot be read.
     */
    public String getTargetRights() throws ExceptionRequestFailed
    {
        return getFieldDataUTF(5);
    }
    
    /**
     * Gets the authentication token. This value should be ignored unless
     * the status of this reply is success (0).
     * 
     * @throws ExceptionRequestFailed if the field cannot be read.
     */
    public long getAuthenticationToken() throws ExceptionRequestFailed 
    {
        return getFieldDataLong(6);
    }    
    
    /**
     * Checks if all required fields are present. The fields required are Status,
     * Appliance Role & Preemption Level, if status is Success (0).
     */
    @Override
    public boolean isValid()
    {
        // A status that cannot be read makes the reply invalid.
        int status;

        Trace.logInfo(strings[6], strings[7]);
        
        try
        {
            status = getStatus();
        }
        catch(ExceptionRequestFailed e)
        {
            Trace.logError(strings[6], strings[9]);
            return false;
        }
        
        // Only a success status (0) needs fields 2 and 3. Other statuses are valid with the status
        // field alone, and fields 4 to 6 are never required.
        if((status == 0) && 
            (!isFieldAvailable(2) || 
            (!isFieldAvailable(3))))
        {
            Trace.logError(strings[6], strings[8]);
            return false;
        }
        
        return true;
    }

    /**
     * Checks whether the given appliance role is one of the known roles. A null role is not valid.
     */
    public static boolean isValidApplianceRole(String applianceRole)
    {
        if(applianceRole == null)
        {
            Trace.logInfo(strings[6], strings[1]);
            return false;
        }
        else if(!applianceRole.equals(strings[2])
            && !applianceRole.equals(strings[4])
            && !applianceRole.equals(strings[5]))
        {
            Trace.logInfo(strings[6], strings[0] + applianceRole + "");
            return false;
        }
        
        Trace.logInfo(strings[6], strings[3] + applianceRole + "");
        
        return true;
    }
    
    /**
     * Creates an AUTHORIZE reply that holds only a status. The status must be 256 or 259.
     * @throws ExceptionRequestFailed if an invalid parameter was specified.
     */
    public static Adsap2AuthorizeReply createAuthorizeReply(int status)
        throws ExceptionRequestFailed
    {
        // check parameter
        if((status != 256)
            &&(status != 259))
        {
            Trace.logError(strings[6], strings[10] + status + "");
            throw new ExceptionRequestFailed();
        }

        Vector<MessageField> vFields = new Vector<MessageField>();

        vFields.add(MessageField.createMessageFieldShort(1, status));

        return new Adsap2AuthorizeReply(vFields);
    }
    
    /**
     * Creates a partial AUTHORIZE reply. When status is success (0), the preemption level and a
     * valid appliance role are added.
     * @throws ExceptionRequestFailed if an invalid parameter was specified.
     */
    public static Adsap2AuthorizeReply createAuthorizeReply(
        int status,
        int preemptionLevel,
        String applianceRole)
        throws ExceptionRequestFailed
    {
        // check parameters
        if((status != 0)
            &&(status != 256)
            &&(status != 259))
        {
            Trace.logError(strings[6], strings[11] + status + "");
            throw new ExceptionRequestFailed();
        }

        // The role is checked only on success. For 256 and 259 the role and preemption level are
        // ignored and may be null.
        if((status == 0)&& 
            (!isValidApplianceRole(applianceRole)))
        {
            Trace.logError(strings[6], strings[12] + applianceRole + "");
            throw new ExceptionRequestFailed();
        }

        Vector<MessageField> vFields = new Vector<MessageField>();

        vFields.add(MessageField.createMessageFieldShort(1, status));

        // On success, field 3 is always written, because the role was checked above.
        if(status == 0)
        {
            vFields.add(MessageField.createMessageFieldByte(
                2, preemptionLevel));
            vFields.add(MessageField.createMessageFieldUTF(3,
                applianceRole));
        }

        return new Adsap2AuthorizeReply(vFields);
    }
    
    /**
     * Creates a complete AUTHORIZE reply. When status is success (0), applianceRights,
     * targetRights and authenticationToken are optional and are only added when not null.
     * @throws ExceptionRequestFailed if an invalid parameter was specified.
     */
    public static Adsap2AuthorizeReply createAuthorizeReply(
        int status,
        int preemptionLevel,
        String applianceRole,
        String applianceRights,
        String targetRights,
        Long authenticationToken)
        throws ExceptionRequestFailed
    {
        // check parameters
        if((status != 0)
            &&(status != 256)
            &&(status != 259))
        {
            Trace.logError(strings[6], strings[11] + status + "");
            throw new ExceptionRequestFailed();
        }

        if((status == 0)
            &&(!isValidApplianceRole(applianceRole)))
        {
            Trace.logError(strings[6], strings[12] + applianceRole + "");
            throw new ExceptionRequestFailed();
        }

        Vector<MessageField> vFields = new Vector<MessageField>();

        vFields.add(MessageField.createMessageFieldShort(1, status));

        if(status == 0)
        {
            vFields.add(MessageField.createMessageFieldByte(
                2, preemptionLevel));
            vFields.add(MessageField.createMessageFieldUTF(3,
                applianceRole));
            
            // Null optional values leave their field out, so the getters for fields 4 to 6 may
            // throw on a reply built here.
            if(applianceRights != null)
            {
                vFields.add(MessageField.createMessageFieldUTF(
                    4, applianceRights));
            }
            
            if (targetRights != null) 
            {
                vFields.add(MessageField.createMessageFieldUTF(
                    5, targetRights));
            }            
            
            if (authenticationToken != null) 
            {
                // The token is unboxed only after the null check above.
                vFields.add(MessageField.createMessageFieldLong(
                    6, authenticationToken.longValue()));
            }                        
        }

        return new Adsap2AuthorizeReply(vFields);
    }    
    
    ///// convenience functions
    private static char[] xorToChars(String input)
    {
        char[] out = input.toCharArray();
        if (out.length == 1)
        {
            out[0] ^= 88;
        }
        return out;
    }

    /**
     * Changes the given array in place and returns an interned String. The key for each character
     * depends on its position modulo 5.
     */
    private static String xorDecode(char[] out)
    {
        char[] in = out;
        int limit, idx;
        
        for(idx = 0, limit = in.length; limit > idx; ++idx)
        {
            in[idx] ^= xorDecodeHelper(idx%5);
        }
        
        return new String(in).intern();
    }

    /**
     * index is always 0 to 4, because the only caller passes idx % 5 with a non-negative idx.
     */
    private static char xorDecodeHelper(int index)
    {
        switch (index)
        {
            case 0: return 12;
            case 1: return 87;
            case 2: return 16;
            case 3: return 44;
            default: return 88;
        }       
    }

}
