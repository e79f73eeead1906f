/*
 * State of one SNMP exchange: target, community, timeout, retries, request type and bindings, plus
 * the request ID and result fields. The constructor draws a fresh ID from a class-wide counter and
 * clears the error status, error index and response flag. setNewVarBindList repeats that reset so
 * the object can be reused with a new list. setResponse copies status, index and bindings from a
 * GetResponse and marks the response available.
 */
package com.valtarex.protocols.snmp;

import java.net.InetAddress;

public class SnmpRequest {

    /**
     * The ID is taken here from the shared counter; error fields start at 0 and no response is
     * marked.
     */
    public SnmpRequest(VarBindList vblist, InetAddress addr, String community, int requestType, int timeout, int retries) {
        m_addr = addr;
        m_vblist = vblist;
        m_szCommunity = community;
        m_nTimeout = timeout;
        m_nRetries = retries;
        m_nRequestType = requestType;
        // Obtain a request ID
        m_nRequestId = nextRequestId();
        m_nErrorStatus = 0;
        m_nErrorIndex = 0;
        m_bResponse = false;
    }
    
    
    public int getErrorStatus() {
        return m_nErrorStatus;
    }
    
    /**
     * Statuses 0, 1, 100 and 101 map to fixed text; 2 through 5 and any unlisted code append the
     * error index. For example, status 2 with index 3 gives messages[7] followed by "3". Status
     * 101 is the code ThreadSnmpService.request sets when no service thread runs.
     */
    public String getErrorStatusMessage() {
        switch (m_nErrorStatus) {
        case (0): {
            return messages[5];
        }
        case (1): {
            return messages[0];
        }
        case (2): {
            return messages[7] + m_nErrorIndex;
        }
        case (3): {
            return messages[4] + m_nErrorIndex;
        }
        case (4): {
            return messages[8] + m_nErrorIndex;
        }
        case (5): {
            return messages[6] + m_nErrorIndex;
        }
        case (100): {
            return messages[3];
        }
        case (101): {
            return messages[1];
        }
        default: {
            return messages[2] + m_nErrorIndex;
        }
        }
    }
    
    public void setErrorStatus(int errorStatus) {
        m_nErrorStatus = errorStatus;
    }
    
    public int getErrorIndex() {
        return m_nErrorIndex;
    }
    
    public void setErrorIndex(int errorIndex) {
        m_nErrorIndex = errorIndex;
    }
    
    

    public VarBindList getVarBindList() {
        return m_vblist;
    }

    public String getCommunity() {
        return m_szCommunity;
    }

    public InetAddress getAddress() {
        return m_addr;
    }

    public int getRequestId() {
        return m_nRequestId;
    }
    
    public int getRequestType() {
        return m_nRequestType;
    }

    public void setRequestType(int requestType) {
        m_nRequestType = requestType;       
    }
    
    public int getTimeout() {
        return m_nTimeout;
    }

    public int getRetries() {
        return m_nRetries;
    }


    /**
     * Resets the object as the constructor does, with a new ID, so it can be sent again with a
     * different list. Address, community, timeout, retries, type and username are kept.
     */
    public void setNewVarBindList(VarBindList vblist) {
        m_nRequestId = nextRequestId();
        m_nErrorStatus = 0;
        m_nErrorIndex = 0;
        m_bResponse = false;
        m_vblist = vblist;       
    }

    /**
     * Replaces the sent bindings with the reply's, so getVarBindList afterwards returns the
     * response's bindings.
     */
    public void setResponse(GetResponse response) {
        m_nErrorStatus = response.getErrorStatus();
        m_nErrorIndex = response.getErrorIndex();
        m_vblist = response.getVarBindList();
        m_bResponse = true;       
    }
    
    
    /**
     * True only after setResponse, and false again after setNewVarBindList.
     */
    public boolean isResponseAvailable() {
        return m_bResponse;
    }


    public String getUsername() {
        return m_szUsername;
    }

    public void setUsername(String username) {
        m_szUsername = username;
    }
    
    // Return a unique request ID
    private static synchronized int nextRequestId() {
        // Synchronized on the class, so concurrent constructors get distinct values. The counter
        // starts at 0 and post-increments, so the first request gets ID 0 and the next gets 1;
        // past Integer.MAX_VALUE it wraps to negative.
        return requestIdCounter++;
    }
    
    
    protected InetAddress m_addr;
    protected String m_szCommunity;
    protected int m_nTimeout;
    protected int m_nRetries;
    protected VarBindList m_vblist;
    protected int m_nRequestType;
    protected int m_nRequestId;
    protected int m_nErrorStatus;
    protected int m_nErrorIndex;
    protected boolean m_bResponse;
    /**
     * Null until setUsername is called; kept separate from the community.
     */
    protected String m_szUsername = null;

    /**
     * Shared by every instance and only changed inside nextRequestId.
     */
    private static int requestIdCounter = 0;
    
    /**
     * Status texts selected by getErrorStatusMessage.
     */
    private static final String[] messages = {
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars(""))
    };

    /**
     * Only a one-character input is changed, by XOR with 0x30.
     */
    private static char[] toXorChars(String chars) {
        char[] char_array = chars.toCharArray();
        if (char_array.length == 1) char_array[0] ^= 0x30; ;
        return char_array;
    }
    
    /**
     * XORs each character in place with a key chosen by position modulo 5, then interns the
     * result.
     */
    private static String decodeXor(char[] char_array) {
        for (int i = 0; i < char_array.length; i++) {
            char c;
            switch (i % 5) {
            case (0): {
                c = (char) (char_array[i] ^ 0x6a);
                break;
            }
            case (1): {
                c = (char) (char_array[i] ^ 0x2c);
                break;
            }
            case (2): {
                c = (char) (char_array[i] ^ 0x22);
                break;
            }
            case (3): {
                c = (char) (char_array[i] ^ 0x3);
                break;
            }
            default: {
                c = (char) (char_array[i] ^ 0x30);
                break;
            }
            }
            char_array[i] = c;
        }
        return new String(char_array).intern();
    }

}
