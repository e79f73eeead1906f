/*
 * Builds, checks and tears down ASMP sessions for an Apache Commons keyed object pool. makeObject
 * stores the key itself as a placeholder, and callers get a real session from createSession.
 * createSession records each started session in AsmpConnectionPool's sessionsByKey map.
 * destroyObject, validateObject and passivateObject return early, or return true, for null or
 * AsmpKey placeholders, and act only on ThreadAsmpSession values. The sessionsByKey map doubles as
 * the lock for that map and for the invalidSessions map.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

class AsmpSessionFactory extends Observable implements KeyedPoolableObjectFactory
{

    /**
     * Built once at class load through the two XOR helpers and read by index; strings[1] is the
     * trace category for every log call.
     */
    private static final String[] strings = 
    {
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
    };
    /**
     * Make a new session factory
     */
    AsmpSessionFactory()
    {
    }

    /**
     * Create a new session object
     * 
     * @param key object key
     * @return the started session
     * @throws UnknownHostException if the host is unknown
     * @throws IOException if there is a connection problem
     */
    public ThreadAsmpSession createSession(AsmpKey key) throws UnknownHostException, IOException
    {
        // A null key fails as an IOException before any host lookup is attempted.
        if (key == null)
        {
            throw new IOException(strings[5]);
        }
        Trace.logInfo(strings[1], strings[6] + key.getAddress() + "");
        // An UnknownHostException here propagates directly, since no session exists yet to clean
        // up.
        InetAddress inetAddress = InetAddress.getByName(key.getAddress());
        ThreadAsmpSession session = null;

        // Certificate-based keys pass their private key and certificates to the session and skip
        // login later; both branches take the warmup count and poll interval from
        // AsmpConnectionPool.
        if (key.isCertificateBased())
        {
            session = new ThreadAsmpSession(inetAddress, true, true, 5000, 5000, 30000, key
                    .getPrivateKey(), key.getClientCertificate(), key.getTrustedCertificate(),
                    AsmpConnectionPool.getWarmupCount(), AsmpConnectionPool.getPollInterval(),
                    false);
        } else
        {
            session = new ThreadAsmpSession(inetAddress, true, 30000, AsmpConnectionPool
                    .getWarmupCount(), AsmpConnectionPool.getPollInterval());
        }

        try
        {
            // A false start becomes an IOException so the catch below logs out and stops the
            // half-built session.
            if (!session.startSession())
            {
                throw new IOException(strings[9]);
            }

            // login to new session if not certificate-based
            if (!key.isCertificateBased())
            {
                int statusResponse = 0;
                try
                {
                    // ExceptionRequestFailed is turned into an IOException so the one catch block
                    // handles cleanup for every failure.
                    statusResponse = session.login(key.getUsername(), key.getPassword());
                } catch (ExceptionRequestFailed e)
                {
                    Trace.logInfo(strings[1], strings[8]);
                    throw new IOException(strings[7]);

                }
                Trace.logInfo(strings[1], strings[3] + statusResponse);
                // Any nonzero login status is a failure; for example, status 3 raises an
                // IOException with 3 appended to the message.
                if (statusResponse != 0)
                {
                    throw new IOException(strings[10] + statusResponse + "");
                }
            }
        }

        // if login or session start fails, shut down the
        // newly created session and rethrow
        catch (IOException ioException)
        {
            // attempt to gracefully shutdown the session
            logoutQuietly(session);
            throw ioException;
        }

        // if everything is good, add entry to <code>sessionsByKey</code>
        Trace.logInfo(strings[1], strings[4]);
        // Locks on the map itself, the same monitor that destroyObject and validateObject use, so
        // registration cannot interleave with removal or validation.
        synchronized (AsmpConnectionPool.getSessionsByKey())
        {
            AsmpConnectionPool.getSessionsByKey().put(session, key);
        }
        return session;
    }

    /* non-Javadoc
     * @see KeyedPoolableObjectFactory#makeObject(Object)
     */
    public Object makeObject(Object key)
    {
        // Returns the key unchanged, so the pool holds an AsmpKey placeholder that the other
        // callbacks treat as a no-op.
        return key;
    }

    /* non-Javadoc
     * @see KeyedPoolableObjectFactory#destroyObject(Object, Object)
     */
    public void destroyObject(Object key, Object marker)
    {
        // Placeholders and null carry no session, so there is nothing to unregister or close.
        if (marker == null || marker instanceof AsmpKey)
        {
            return;
        }

        ThreadAsmpSession session = (ThreadAsmpSession) marker;
        AsmpKey keyCasted = (AsmpKey) key;

        Trace.logInfo(strings[1], strings[2] + keyCasted.getAddress() + "");
        synchronized (AsmpConnectionPool.getSessionsByKey())
        {
            // Removes the session from both maps before logging out, so a destroyed session cannot
            // be found again or judged by stale invalid-session state.
            AsmpConnectionPool.getSessionsByKey().remove(session);
            AsmpConnectionPool.getInvalidSessions().remove(session);
        }
        logoutQuietly(session);
    }

    /* non-Javadoc
     * @see KeyedPoolableObjectFactory#validateObject(Object, Object)
     */
    public boolean validateObject(Object key, Object marker)
    {
        // Null is never valid; a key placeholder is always valid.
        if (marker == null)
        {
            return false;
        }
        if (marker instanceof AsmpKey)
        {
            return true;
        }

        // invalid session object or no pool key
        ThreadAsmpSession session = (ThreadAsmpSession) marker;
        if (session == null || key == null)
        {
            Trace.logInfo(strings[1], strings[12]);
            return false;
        }

        // Any status other than 2 marks the session invalid and hands it to observers through the
        // overridden notifyObservers.
        if (session.getSessionStatus() != 2)
        {
            Trace.logInfo(strings[1], strings[13] + session.getTargetAddress().getHostAddress()
                    + "");
            notifyObservers(session);
            return false;
        }

        synchronized (AsmpConnectionPool.getSessionsByKey())
        {
            // A session recorded in invalidSessions is rejected even when its status is 2.
            if (AsmpConnectionPool.getInvalidSessions().get(session) != null)
            {
                Trace.logInfo(strings[1], strings[11]
                        + session.getTargetAddress().getHostAddress() + "");
                return false;
            }
        }
        return true;
    }

    /* non-Javadoc
     * @see KeyedPoolableObjectFactory#activateObject(Object, Object)
     */
    public void activateObject(Object key, Object arg1)
    {
    }

    /* non-Javadoc
     * @see KeyedPoolableObjectFactory#passivateObject(Object, Object)
     */
    public void passivateObject(Object key, Object arg1)
    {
        if (arg1 == null || arg1 instanceof AsmpKey)
        {
            return;
        }
        // cleanup session
        ThreadAsmpSession session = (ThreadAsmpSession) arg1;
        // Clears the username when the session returns to the pool; placeholders are skipped.
        session.setUsername(null);
    }

    /**
     * Notify observers if any
     * 
     * @param event event to notify with
     */
    @Override
    public void notifyObservers(Object event)
    {
        // java.util.Observable delivers only after setChanged, and the superclass call clears the
        // flag again, so every call reaches the observers.
        setChanged();
        super.notifyObservers(event);
    }

    /**
     * Quietly logout
     * 
     * @param session ASMP session
     */
    private static void logoutQuietly(ThreadAsmpSession session)
    {
        if (session != null)
        {
            try
            {
                // A failed logout is only logged; the finally block stops the session thread
                // whether or not logout succeeds.
                session.logout();
            } catch (ExceptionRequestFailed e)
            {
                Trace.logInfo(strings[1], strings[0]);
            } finally
            {
                session.stopThread();
            }
        }
    }
    
    /**
     * Only a one-character input is changed, XORed with 84; inputs of any other length are
     * returned as their plain char arrays.
     */
    private static char[] xorToChars(String string) {
        char[] arr = string.toCharArray();
        if(arr.length == 1)
                arr[0] = (char) (84 ^ arr[0]);
        return arr;
    }

    private static String xorToString(char[] arr) {
        // Each character is XORed with a key chosen by its index mod 5, cycling 13, 41, 2, 16, 84;
        // for example, index 7 gives 7 % 5 = 2 and key 2. The array is changed in place and the
        // result interned.
        for(int a = 0, n = arr.length; a < n; a ++) {
            char c = arr[a];
            switch(a % 5) {
            case 0 : arr[a] = (char) ((char) 13 ^ c); break;
            case 1 : arr[a] = (char) ((char) 41 ^ c); break;
            case 2 : arr[a] = (char) ((char) 2 ^ c); break;
            case 3 : arr[a] = (char) ((char) 16 ^ c); break;
            default: arr[a] = (char) ((char) 84 ^ c); break;
            }
        }
        return (new String(arr)).intern();
    }

}
