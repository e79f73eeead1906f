package com.valtarex.plugin.common.ssl;

/**
 * The appliance did not answer within the time given. Not an IOException: callers catch the two
 * apart.
 */
public class TimeoutException extends Exception
{
    /**
     * The cause is kept so the underlying failure can be logged.
     */
    public TimeoutException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
