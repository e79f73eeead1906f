/*
 * Stand-in of the virtualization backend library (VSI): not the maker's code. A backend failure
 * with its error code; the codes the stand-in gives are the constants below.
 */
package com.valtarex.vsi.common;

public class VsiException extends Exception {

    /** User name, password or domain refused. */
    public static final int LOGIN_FAILED = 1;
    /** No server answers at the address, or it is down. */
    public static final int UNREACHABLE = 3;
    /** The server refuses the port or protocol. */
    public static final int CONNECTION_REFUSED = 5;
    /** The server at the address is of another type than asked for. */
    public static final int WRONG_SERVER_TYPE = 7;
    /** No such object on the server. */
    public static final int OBJECT_NOT_FOUND = 8;
    /** The object is not in a state that allows the operation. */
    public static final int INVALID_STATE = 12;
    /** The operation does not apply to the object. */
    public static final int NOT_SUPPORTED = 13;
    /** The address is a member of a Xen pool; the details carry the pool master's address. */
    public static final int XEN_POOL_MEMBER = 25;

    private final int m_errorCode;
    private final String m_errorDetails;

    public VsiException(String message, int errorCode) {
        this(message, errorCode, null);
    }

    public VsiException(String message, int errorCode, String errorDetails) {
        super(message);
        m_errorCode = errorCode;
        m_errorDetails = errorDetails;
    }

    public int getErrorCode() {
        return m_errorCode;
    }

    public String getErrorDetails() {
        return m_errorDetails;
    }
}
