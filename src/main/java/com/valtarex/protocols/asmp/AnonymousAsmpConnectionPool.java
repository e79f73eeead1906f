/*
 * A keyed object pool from Commons Pool, created once as a singleton when the class loads and
 * tuned from system properties with built-in defaults. The pool's factory is a SessionPoolFactory,
 * and observers are registered on that factory. borrowObject turns a String entry handed out by
 * the pool into a session through the factory, and gives the slot back if that creation throws.
 */
package com.valtarex.protocols.asmp;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Observer;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class AnonymousAsmpConnectionPool extends GenericKeyedObjectPool
{
    /**
     * Defaults: maxActive 4, maxIdle 1, maxTotal -1 (no total limit in this library), maxWait 100
     * ms. A non-numeric property value throws during class initialization.
     */
    private static final int maxActive = Integer.parseInt(System.getProperty(decodeString(xorChars("")), Integer.toString(4)));
    private static final int maxIdle = Integer.parseInt(System.getProperty(decodeString(xorChars("")), Integer.toString(1)));
    private static final int maxTotal = Integer.parseInt(System.getProperty(decodeString(xorChars("")), Integer.toString(-1)));
    private static final long maxWait = Long.parseLong(System.getProperty(decodeString(xorChars("")), Long.toString(100L)));
    private static final long timeBetweenEvictionRunsMillis = Long.parseLong(System.getProperty(decodeString(xorChars("")), Long.toString(10000L)));
    /**
     * 0x927c0 is 600000 ms, so idle entries become evictable after ten minutes, checked every
     * 10000 ms.
     */
    private static final long minEvictableIdleTimeMillis = Long.parseLong(System.getProperty(decodeString(xorChars("")), Long.toString(0x927c0L)));
    private static final int initialCount = Integer.parseInt(System.getProperty(decodeString(xorChars("")), Integer.toString(0)));
    /**
     * initialCount and maxRequests are only exposed through the package-level getters below.
     */
    private static final int maxRequests = Integer.parseInt(System.getProperty(decodeString(xorChars("")), Integer.toString(500)));
    private static SessionPoolFactory connectionFactory;
    private static AnonymousAsmpConnectionPool instance;

    @Override
    public Object borrowObject(Object key)
        throws UnknownHostException, IOException, Exception
    {
        Object pooled = super.borrowObject(key);
        // a String entry is a placeholder for a session that still has to be created
        if(pooled instanceof String)
            try
            {
                pooled = connectionFactory.createSession((String)pooled);
            }
            catch(UnknownHostException unknownhostexception)
            {
                // Returning null gives the borrowed slot back, so a failed creation does not keep
                // an active slot; the original exception is then rethrown.
                returnObject(key, null);
                throw unknownhostexception;
            }
            catch(IOException ioexception)
            {
                returnObject(key, null);
                throw ioexception;
            }
            catch(RuntimeException runtimeexception)
            {
                returnObject(key, null);
                throw runtimeexception;
            }
            catch(Error error)
            {
                returnObject(key, null);
                throw error;
            }
        return pooled;
    }

    public static AnonymousAsmpConnectionPool getInstance()
    {
        return instance;
    }

    public static void addObserver(Observer observer)
    {
        connectionFactory.addObserver(observer);
    }

    public static void deleteObserver(Observer observer)
    {
        connectionFactory.deleteObserver(observer);
    }

    static int getInitialCount()
    {
        return initialCount;
    }

    static int getMaxRequests()
    {
        return maxRequests;
    }


    private AnonymousAsmpConnectionPool()
    {
        connectionFactory = new SessionPoolFactory();
        setFactory(connectionFactory);
        setMaxActive(maxActive);
        setMaxIdle(maxIdle);
        setMaxTotal(maxTotal);
        setMaxWait(maxWait);
        // Makes the pool ask its factory to validate entries on borrow, on return and during
        // eviction runs.
        setTestOnBorrow(true);
        setTestOnReturn(true);
        setTestWhileIdle(true);
        setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
        setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
        // 1 is the block action: a borrow on an exhausted key waits up to maxWait, 100 ms by
        // default, before failing.
        setWhenExhaustedAction((byte)1);
    }

    /**
     * A one-character string has its character XORed with 0x26; other strings pass through
     * unchanged.
     */
    private static char[] xorChars(String s)
    {
        char[] chars = s.toCharArray();
        if(chars.length == 1)
            chars[0] = (char)(chars[0] ^ 0x26);
        return chars;
    }

    // XORs the characters with a repeating five-value key
    private static String decodeString(char chars[] )
    {
        // Changes the passed array in place, choosing the key value from i % 5.
        for(int i = 0; i < (chars = chars).length; i++)
            chars[i] ^= (char)(i % 5 <= 1 ? (i % 5 == 0 ? 6 : 72) : (i % 5 <= 2 ? 9 : i % 5 <= 3 ? 65 : 38));

        return (new String(chars)).intern();
    }

    static 
    {
        // Static initializers run in textual order, so this block runs after all property fields
        // are parsed; the constructor then sets connectionFactory, so it is non-null once class
        // loading finishes.
        connectionFactory = null;
        instance = new AnonymousAsmpConnectionPool();
    }
}
