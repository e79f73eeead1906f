/*
 * Acts as the keyed commons-pool factory for ASMP sessions and as an Observable that reports
 * sessions found unusable. makeObject only returns the key, so objects the pool makes on its own
 * are the key values; ThreadAsmpSession objects are built by createSession, which resolves a host
 * name and starts a session. destroyObject, validateObject and passivateObject each skip String
 * objects as placeholders and cast any other object to ThreadAsmpSession. closeSession is the
 * shared teardown, used both when startup fails and when the pool destroys a session.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

class SessionPoolFactory
    extends Observable
    implements KeyedPoolableObjectFactory
{
    private static final String[] STRINGS = {
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare(""))
    };


    SessionPoolFactory()
    {

    }

    public Object makeObject(Object key)
    {
        // The key object itself becomes the pooled value. The other callbacks recognise such
        // values when they are Strings.
        return key;
    }


    public ThreadAsmpSession createSession(String hostname)
        throws UnknownHostException, IOException
    {

        ThreadAsmpSession asmpSession = null;

        Trace.logInfo(STRINGS[0], STRINGS[4] + hostname + "");

        InetAddress inetAddr = InetAddress.getByName(hostname);

        // NEW ASMP connection
        asmpSession = new ThreadAsmpSession(inetAddr, false, 30000, AnonymousAsmpConnectionPool.getInitialCount(), AnonymousAsmpConnectionPool.getMaxRequests());
        // A false from startSession becomes an IOException inside the try, so it shares the catch.
        // The half-started session is logged out and stopped before the exception reaches the
        // caller. UnknownHostException from getByName happens before any session exists, so there
        // is nothing to clean up.
        try
        {
            if (!asmpSession.startSession())
            {
                throw new IOException(STRINGS[3]);
            }
        }
        catch (IOException e)
        {
            closeSession(asmpSession);
            throw e;
        }

        return asmpSession;
    }

    public void destroyObject(Object key, Object obj)
    {
        if ((obj != null) && !(obj instanceof String))
        {
            ThreadAsmpSession asmpSession = (ThreadAsmpSession) obj;
            // The key is cast to String only to build the log text.
            Trace.logInfo(STRINGS[0], STRINGS[1] + (String) key + "");
            closeSession(asmpSession);
        }
    }
    

    public boolean validateObject(Object key, Object obj)
    {
        if ((obj != null) && !(obj instanceof String))
        {
            ThreadAsmpSession asmpSession = (ThreadAsmpSession) obj;
            // obj is already non-null here, so this check fails only for a null key.
            if ((asmpSession != null) && (key != null))
            {
                // Only status 2 counts as usable. Any other status notifies observers with the
                // session itself and reports it invalid to the pool.
                if (asmpSession.getSessionStatus() != 2)
                {
                    Trace.logInfo(STRINGS[0], STRINGS[6] + asmpSession.getTargetAddress().getHostAddress() + "");
                    notifyObservers(asmpSession);
                    return false;
                }
                else
                {
                    return true;
                }
            }
            else
            {
                Trace.logInfo(STRINGS[0], STRINGS[5]);
                return false;
            }
        }
        else
        {
            // Placeholder branch: a String is valid, null is not.
            return obj != null;
        }
    }

    public void activateObject(Object key, Object obj)
    {
        return;
    }


    public void passivateObject(Object key, Object obj)
    {
        if ((obj != null) && !(obj instanceof String))
        {
            ThreadAsmpSession asmpSession = (ThreadAsmpSession) obj;
            // Clears the user name when the session returns to the pool, so the next borrower does
            // not inherit it.
            asmpSession.setUsername(null);
        }
        else
        {
            return;
        }
    }

    @Override
    public void notifyObservers(Object arg)
    {
        // java.util.Observable delivers nothing unless setChanged was called first, so the flag is
        // set on every call.
        setChanged();
        super.notifyObservers(arg);
    }
    

    private static void closeSession(ThreadAsmpSession asmpSession)
    {
        if (asmpSession != null)
        {
            // stopThread sits in finally, so the session thread stops even when logout fails. A
            // failed logout is only logged.
            try
            {
                asmpSession.logout();
            }
            catch (ExceptionRequestFailed e)
            {
                Trace.logInfo(STRINGS[0], STRINGS[2]);
            }
            finally
            {
                asmpSession.stopThread();
            }
        }
    }

    // First step of the string table unmasking.
    private static char[] prepare(final String str)
    {
        final char[] data = str.toCharArray();
        if (data.length == 1)
        {
            data[0] = (char) (data[0] ^ 0x60);
        }
        return data;
    }

    // Second step of the string table unmasking: XOR with a five-character key.
    private static String decode(final char[] data)
    {
        for (int i = 0; i < data.length; i++)
        {
            char key;
            switch (i % 5)
            {
                case 0:
                    key = 0x22;
                    break;
                case 1:
                    key = 0x23;
                    break;
                case 2:
                    key = 0x68;
                    break;
                case 3:
                    key = 0x4F;
                    break;
                default:
                    key = 0x60;
                    break;
            }
            data[i] = (char) (data[i] ^ key);
        }

        return new String(data).intern();
    }
}
