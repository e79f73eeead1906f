package com.valtarex.plugin.common;

/**
 * An AIDP (appliance discovery, UDP 3211) request failed.
 */
public class AidpException extends Exception
{
    public AidpException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying I/O or address error as the cause.
     */
    public AidpException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
