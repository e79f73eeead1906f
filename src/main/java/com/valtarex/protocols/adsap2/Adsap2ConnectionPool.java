/*
 * Adsap2ConnectionPool is a single, class-wide keyed pool, built on commons-pool's
 * GenericKeyedObjectPool, whose limits and eviction timing are read from system properties at
 * class load. Borrowed objects that come out of the pool as Adsap2Key are turned into sessions
 * through a shared Adsap2SessionFactory. The factory also receives Observer registrations from the
 * static addObserver and deleteObserver methods. Two static maps track keys per client and clients
 * marked for clearing; clearByAddress fills the second from the first, and package-level getters
 * expose both.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class Adsap2ConnectionPool extends GenericKeyedObjectPool
{
    // session factory used by the pool
    private static Adsap2SessionFactory sessionFactory;
    /**
     * Raw map read by clearByAddress as Adsap2Client to Adsap2Key entries; other entry types would
     * cause ClassCastException there.
     */
    private static HashMap keysByClient;
    private static HashMap clientsToClear;
    // static variable holding our instance of the Adsap2ConnectionPool
    private static Adsap2ConnectionPool instance;

    private static final int maxActive;
    private static final int maxIdle;
    private static final int maxTotal;
    private static final long maxWaitMillis;
    private static final long timeBetweenEvictionRunsMillis;
    private static final long minEvictableIdleTimeMillis;
    private static final int minIdle;
    private static final int numTestsPerEvictionRun;

    static {
        // Defaults: 4 active per key, 1 idle, no overall total limit (-1), 100 ms wait, eviction
        // every 10000 ms, 600000 ms (10 minutes) idle before eviction.
        maxActive = Integer.parseInt( System.getProperty( decodeString( toXoredChars( "" ) ), //$NON-NLS-1$
                Integer.toString( 4 ) ) );
        maxIdle = Integer.parseInt( System.getProperty( decodeString( toXoredChars( "" ) ), //$NON-NLS-1$
                Integer.toString( 1 ) ) );
        maxTotal = Integer.parseInt( System.getProperty( decodeString( toXoredChars( "" ) ), //$NON-NLS-1$
                Integer.toString( -1 ) ) );
        maxWaitMillis = Long.parseLong( System.getProperty(
                decodeString( toXoredChars( "" ) ), Long.toString( 100L ) ) ); //$NON-NLS-1$
        timeBetweenEvictionRunsMillis = Long.parseLong( System.getProperty(
                decodeString( toXoredChars( "" ) ), //$NON-NLS-1$
                Long.toString( 10000L ) ) );
        minEvictableIdleTimeMillis = Long.parseLong( System.getProperty(
                decodeString( toXoredChars( "" ) ), //$NON-NLS-1$
                Long.toString( 600000L ) ) );
        minIdle = Integer.parseInt( System.getProperty( decodeString( toXoredChars( "" ) ), //$NON-NLS-1$
                Integer.toString( 0 ) ) );
        numTestsPerEvictionRun = Integer.parseInt( System.getProperty(
                decodeString( toXoredChars( "" ) ), //$NON-NLS-1$
                Integer.toString( 500 ) ) );

        // Must follow the constant assignments, since the constructor reads them; it also assigns
        // the static sessionFactory.
        instance = new Adsap2ConnectionPool();
        keysByClient = new HashMap();
        clientsToClear = new HashMap();
    }

    private Adsap2ConnectionPool()
    {
        sessionFactory = new Adsap2SessionFactory();
        // The session factory produces the pooled objects, and because testing is enabled on
        // borrow, return and idle, the pool checks objects through it at those points.
        this.setFactory( sessionFactory );
        this.setMaxActive( maxActive );
        this.setMaxIdle( maxIdle );
        this.setMaxTotal( maxTotal );
        this.setMaxWait( maxWaitMillis );
        this.setTestOnBorrow( true );
        this.setTestOnReturn( true );
        this.setTestWhileIdle( true );
        this.setTimeBetweenEvictionRunsMillis( timeBetweenEvictionRunsMillis );
        this.setMinEvictableIdleTimeMillis( minEvictableIdleTimeMillis );
        // With blocking and the default 100 ms wait, a borrow on an exhausted key waits up to 100
        // ms before the pool throws NoSuchElementException.
        this.setWhenExhaustedAction( GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK );
    }

    public static Adsap2ConnectionPool getInstance()
    {
        // The instance exists as soon as the class is initialized, so this never returns null.
        return instance;
    }

    // A borrowed Adsap2Key is turned into a session; on failure the slot goes back to the pool
    @Override
    public Object borrowObject( Object key ) throws UnknownHostException,
            IOException, ExceptionRequestFailed, Exception
    {
        // Pooled objects that are not Adsap2Key instances are returned to the caller unchanged.
        Object adsap2 = super.borrowObject( key );
        if( adsap2 instanceof Adsap2Key ) {
            try {
                adsap2 = sessionFactory.createSession( (Adsap2Key) adsap2 );
            } catch( Exception e ) {
                // Both Exception and Error are caught so the pool is told about any failure before
                // the original throwable is rethrown.
                this.returnObject( key, null );
                throw e;
            } catch( Error e ) {
                this.returnObject( key, null );
                throw e;
            }
        }
        return adsap2;
    }
    
    /**
     * This method passes Observers down a level into the session factory
     */
    public static void addObserver( Observer o )
    {
        // sessionFactory is set during class initialization, so these static calls work without
        // calling getInstance first.
        sessionFactory.addObserver( o );
    }

    /**
     * Remove Observer
     */
    public static void deleteObserver( Observer o )
    {
        sessionFactory.deleteObserver( o );
    }

    public static void clearByAddress( String address )
    {
        boolean breakAfterFirst = Adsap2Message.breakAfterFirst;
        // Locking keysByClient keeps iteration consistent with other code that locks it;
        // clientsToClear is written under this same lock, not its own.
        synchronized( keysByClient ) {
            Set<Map.Entry<Adsap2Client, Adsap2Key>> keyCollection = keysByClient
                    .entrySet();
            Iterator<Map.Entry<Adsap2Client, Adsap2Key>> keyItor = keyCollection
                    .iterator();
            while( keyItor.hasNext() ) {
                Map.Entry<Adsap2Client, Adsap2Key> mapEntry = keyItor.next();
                Adsap2Client client = mapEntry.getKey();
                Adsap2Key key = mapEntry.getValue();
                // Matching clients are only recorded in clientsToClear; they are not removed from
                // keysByClient here.
                if( key.getAddress().equals( address ) ) {
                    clientsToClear.put( client, key );
                }
                if( breakAfterFirst ) {
                    return;
                }
            }
        }
    }

    static HashMap getKeysByClient()
    {
        // Returns the shared map itself, so callers share its contents and locking with
        // clearByAddress.
        return keysByClient;
    }

    static HashMap getClientsToClear()
    {
        return clientsToClear;
    }
    
    private static char[] toXoredChars( String str )
    {
        char[] charHolder = str.toCharArray();
        int length = charHolder.length;
        // As in Adsap2Client, only one-character strings are altered before decoding, here with a
        // different value.
        if( length == 1 ) {
        	charHolder[0] ^= 71;
        }
        return charHolder;
    }

    private static String decodeString( char[] source )
    {
        for( int i = 0, length = source.length; length > i; i++ ) {
        	// Same position-modulo-5 XOR scheme as Adsap2Client.decodeString, with its own five
        	// values.
        	source[i] ^= (0 == i % 5) ? 80 : (1 == i % 5) ? 44 : (2 == i % 5)
                    ? 16 : (3 == i % 5) ? 99 : 71;
        }
        return new String( source ).intern();
    }
}
