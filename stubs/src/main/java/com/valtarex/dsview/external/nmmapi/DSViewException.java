// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi;

public class DSViewException extends Exception {
    public DSViewException() { }
    public DSViewException(String message) { super(message); }
    public DSViewException(String message, Throwable cause) { super(message, cause); }
    public DSViewException(Throwable cause) { super(cause); }
    private int errorCode;
    public DSViewException(int errorCode) { super("error " + errorCode); this.errorCode = errorCode; }
    public int getErrorCode() { return errorCode; }
}
