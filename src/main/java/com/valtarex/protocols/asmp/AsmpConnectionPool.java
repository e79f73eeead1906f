/*
 * Keeps a single keyed pool of ASMP sessions, configured once from system properties when the
 * class loads and reached through getInstance. The constructor hands creation and validation of
 * pooled objects to an AsmpSessionFactory and turns on borrow, return and idle testing.
 * borrowObject turns a pooled AsmpKey into a live session through that same factory, and on
 * failure hands the slot back before rethrowing. Static maps of sessions and their keys are
 * exposed to the package, and clearByAddress copies entries whose key address matches into the
 * invalid-session map.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class AsmpConnectionPool extends GenericKeyedObjectPool {
    /**
     * Per-key cap on sessions handed out at once (default 4). maxTotal caps all keys together
     * (default 50), so at most twelve keys can each hold four active sessions at the same moment
     * (48), while a thirteenth would need 52.
     */
    private static final int maxActive;

    private static final int maxIdle;

    private static final int maxTotal;

    private static final long maxWaitMillis;

    private static final long evictionIntervalMillis;

    private static final long minEvictableIdleMillis;

    private static final int warmupCount;

    private static final int pollInterval;

    private static AsmpSessionFactory sessionFactory;

    private static HashMap sessionsByKey;

    private static HashMap invalidSessions;

    private static AsmpConnectionPool instance;

    /**
     * Declared before the static block, so the array is already filled when the constructor, run
     * from that block, reads it for tracing.
     */
    private static final String[] logMessages = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")) };

    static {
        // Each setting comes from a system property with the shown default. A value that does not
        // parse throws while the class loads, which leaves the class unusable.
        maxActive = Integer.parseInt(System.getProperty(decode(toChars("")), Integer.toString(4)));
        maxIdle = Integer.parseInt(System.getProperty(decode(toChars("")), Integer.toString(1)));
        maxTotal = Integer.parseInt(System.getProperty(decode(toChars("")), Integer.toString(50)));
        maxWaitMillis = Long.parseLong(System.getProperty(decode(toChars("")), Long.toString(5000)));
        evictionIntervalMillis = Long.parseLong(System.getProperty(decode(toChars("")), Long.toString(5000)));
        minEvictableIdleMillis = Long.parseLong(System.getProperty(decode(toChars("")), Long.toString(60000)));
        warmupCount = Integer.parseInt(System.getProperty(decode(toChars("")), Integer.toString(0)));
        pollInterval = Integer.parseInt(System.getProperty(decode(toChars("")), Integer.toString(500)));
        sessionFactory = null;
        sessionsByKey = new HashMap();
        invalidSessions = new HashMap();
        // Must stay last, because the constructor reads the limits assigned above and also sets
        // sessionFactory.
        instance = new AsmpConnectionPool();
    }

    private AsmpConnectionPool() {
        // Keyed pool of sessions, using the session factory to create and
        // validate them.
        sessionFactory = new AsmpSessionFactory();
        // The factory creates and validates pooled objects. The same instance also builds sessions
        // in borrowObject and holds the observers.
        this.setFactory(sessionFactory);

        // Set properties
        this.setMaxActive(maxActive);
        this.setMaxIdle(maxIdle);
        this.setMaxTotal(maxTotal);
        this.setMaxWait(maxWaitMillis);

        // Trace values
        Trace.logInfo(logMessages[2], logMessages[1] + maxActive);
        Trace.logInfo(logMessages[2], logMessages[3] + maxIdle);
        Trace.logInfo(logMessages[2], logMessages[0] + maxTotal);
        Trace.logInfo(logMessages[2], logMessages[5] + maxWaitMillis);
        Trace.logInfo(logMessages[2], logMessages[4] + evictionIntervalMillis);
        Trace.logInfo(logMessages[2], logMessages[6] + minEvictableIdleMillis);

        // Connections will be tested before they are handed out.
        setTestOnBorrow(true);

        // Connections will be tested when they are returned to the pool.
        setTestOnReturn(true);

        // Tells the pool to check the state of the connections in the pool
        // periodically in a separate thread
        setTestWhileIdle(true);

        // Number of millisecond between the state check of the connections in
        // the pool.
        setTimeBetweenEvictionRunsMillis(evictionIntervalMillis);

        // If the sessions has been waiting in the pool idly for this much time
        // without a request, it will get closed by the auto connection
        // eviction.
        setMinEvictableIdleTimeMillis(minEvictableIdleMillis);

        // A borrow on an exhausted key blocks for up to maxWaitMillis (default 5000 ms) and then
        // fails with an exception.
        this.setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);
    }

    public static AsmpConnectionPool getInstance() {
        return instance;
    }

    @Override
    public Object borrowObject(Object key) throws UnknownHostException,
            IOException, Exception {
        // The pool may hand back an AsmpKey rather than a session. Only then is a session built
        // here; any other object is returned unchanged.
        Object obj = super.borrowObject(key);
        if (obj instanceof AsmpKey) {
            try {
                obj = sessionFactory.createSession((AsmpKey) obj);
            } catch (UnknownHostException e) {
                // Returning null under the same key ends this borrow in the pool's books before
                // the exception is rethrown. Each caught type repeats this step.
                this.returnObject(key, null);
                throw e;
            } catch (IOException e) {
                this.returnObject(key, null);
                throw e;
            } catch (RuntimeException e) {
                this.returnObject(key, null);
                throw e;
            } catch (Error e) {
                this.returnObject(key, null);
                throw e;
            }

        }
        return obj;
    }

    public static void addObserver(Observer observer) {
        // sessionFactory is set while the class loads, so these calls work as soon as the class is
        // first touched.
        sessionFactory.addObserver(observer);
    }

    public static void deleteObserver(Observer observer) {
        sessionFactory.deleteObserver(observer);
    }

    /**
     * Walks the shared map under its lock and records in invalidSessions each session whose key
     * address equals the argument. Matching entries stay in sessionsByKey. When
     * AsmpMibAccess.stopAfterFirst is nonzero, the walk ends after the first entry whether or not
     * it matched.
     */
    public static void clearByAddress(String address) {
        int offset = AsmpMibAccess.stopAfterFirst;
        synchronized (sessionsByKey) {
            Iterator iter = sessionsByKey.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                // The map is keyed by session, with the AsmpKey as the value.
                ThreadAsmpSession session = (ThreadAsmpSession) entry.getKey();
                AsmpKey key = (AsmpKey) entry.getValue();

                if (key.getAddress().equals(address)) {
                    invalidSessions.put(session, key);
                }
                if (0 != offset) {
                    break;
                }
            }
        }
    }

    /**
     * warmupCount and pollInterval are read from system properties like the limits, but they are
     * not applied to the pool here. These getters pass them on within the package.
     */
    static int getWarmupCount() {
        return warmupCount;
    }

    // package
    static int getPollInterval() {
        return pollInterval;
    }

    // package
    static HashMap getSessionsByKey() {
        // Returns the shared map itself. clearByAddress locks on this same object, so other code
        // iterating it needs that lock to stay consistent with it.
        return sessionsByKey;
    }

    // package
    static HashMap getInvalidSessions() {
        return invalidSessions;
    }

    /**
     * For a one-character string, XORs that character with a fixed value before decode runs.
     * Longer strings pass through as their char array.
     */
    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1)
            cs[0] ^= 43;
        return cs;
    }

    /**
     * XORs each character with one of five keys picked by its index modulo 5, working from the
     * end. The result is interned, so equal texts share one String.
     */
    private static String decode(char[] cs) {
        int t = cs.length;
        while (t-- > 0)
            cs[t] ^= t % 5 == 0 ? 102 : (t % 5 == 1 ? 59 : (t % 5 == 2 ? 84
                    : (t % 5 == 3 ? 23 : 43)));
        return new String(cs).intern();
    }
}
