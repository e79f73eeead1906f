package com.valtarex.plugin.common.exception.application;

/**
 * Base of the plug-in's own checked errors (missing properties, unreadable appliance answers).
 */
public class ApplicationException extends Exception
{
    public ApplicationException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause of this one.
     */
    public ApplicationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
