package com.valtarex.plugin.common.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Times and logs each call made through a proxy to the wrapped implementation. What the
 * implementation throws reaches the caller unwrapped.
 */
public class TimerInvocationHandler implements InvocationHandler
{
    private static Logger logger = LoggerUtil.getLogger();

    private Object target;

    public TimerInvocationHandler(Object target)
    {
        this.target = target;
    }

    public Object getTarget()
    {
        return target;
    }

    /**
     * The time is logged in the finally block, so calls that throw are timed too. The log names
     * the target's class, not the proxied interface.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        long start = System.currentTimeMillis();
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            // Removing the reflection wrapper lets callers catch the implementation's own
            // exception, including checked ones the interface declares.
            throw ex.getCause();
        } finally {
            if (logger.isLoggable(Level.INFO)) {
                logger.info(target.getClass().getSimpleName() + "." + method.getName() + " took "
                    + (System.currentTimeMillis() - start) + " ms");
            }
        }
    }
}
