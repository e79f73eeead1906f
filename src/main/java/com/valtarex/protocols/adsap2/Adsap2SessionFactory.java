/*
 * Creates, checks and closes Adsap2Client sessions for a commons-pool keyed pool, with each
 * Adsap2Key supplying the host address, private key and certificate chains. createSession opens a
 * session and records the client in Adsap2ConnectionPool's client-to-key map. destroyObject
 * removes the client from that map and from the clients-to-clear map before stopping it.
 * validateObject rejects a client whose session is inactive or that is flagged for clearing. Every
 * map access here locks the client-to-key map object, and Adsap2Key objects pass through destroy
 * and validate untouched.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * class Adsap2SessionFactory
 */
class Adsap2SessionFactory extends Observable implements KeyedPoolableObjectFactory
{
    /**
     * Log texts, decoded once during class initialisation and picked by index; element 3 is the
     * first argument of every Trace call in this class, and the others supply the message body.
     */
    private final static String[] messages = new String[]{
            decode( toXorChars( "" ) ),
            decode( toXorChars( "" ) ),
            decode( toXorChars( "" ) ),
            decode( toXorChars( "" ) ),
            decode( toXorChars( "" ) ),
            decode( toXorChars( "" ) ),
            decode( toXorChars( "" ) ),
            decode( toXorChars( "" ) ),
            decode( toXorChars( "" ) )
    };

    /**
     * Constructor Adsap2SessionFactory
     */
    Adsap2SessionFactory()
    {
        super();
    }

    /**
     * makeObject
     *
     * @param obj Object
     * @return Object
     */
    public Object makeObject( Object obj )
    {
        // Hands back the pool key unchanged rather than opening a connection; sessions in this
        // class come from createSession.
        return obj;
    }

    /**
     * createSession
     *
     * @param key Adsap2Key
     * @return Adsap2Client
     * @throws java.net.UnknownHostException
     * @throws java.io.IOException
     * @throws com.valtarex.lib.exceptions.ExceptionRequestFailed
     */
    public Adsap2Client createSession( Adsap2Key key )
            throws UnknownHostException, IOException, ExceptionRequestFailed
    {
        Adsap2Client client = null;

        // A null key is rejected with an IOException before any logging or network work.
        if( key != null )
        {
            Trace.logInfo( messages[ 3 ], messages[ 1 ] + key.getAddress() + "" );

            // The host is looked up before the client is built, so an unresolvable address throws
            // UnknownHostException and nothing is created or registered.
            InetAddress address = InetAddress.getByName( key.getAddress() );

            client = new Adsap2Client( address, key.getPrivateKey(), key.getClientCertificateChain(),
                    key.getTrustedCertificateChain() );

            // The client is added to the shared map only after establishSession returns, so a
            // failed handshake propagates and leaves no map entry behind.
            client.establishSession();

            Trace.logInfo( messages[ 3 ], messages[ 0 ] );

            synchronized( Adsap2ConnectionPool.getKeysByClient() )
            {
                Adsap2ConnectionPool.getKeysByClient().put( client, key );
            }
        }
        else
        {
            throw new IOException( messages[ 2 ] );
        }

        return client;
    }

    /**
     * destroyObject
     *
     * @param obj    Object
     * @param object Object
     */
    public void destroyObject( Object obj, Object object )
    {
        // Null and Adsap2Key objects, which is what makeObject returns, are skipped; anything else
        // is cast to Adsap2Client and paired with its Adsap2Key.
        if( object != null && !( object instanceof Adsap2Key ) )
        {
            Adsap2Client client = ( Adsap2Client ) object;
            Adsap2Key key = ( Adsap2Key ) obj;

            Trace.logInfo( messages[ 3 ], messages[ 4 ] + key.getAddress() + "" );

            // Both entries are removed under the same lock that createSession and validateObject
            // use, before the session is stopped.
            synchronized( Adsap2ConnectionPool.getKeysByClient() )
            {
                Adsap2ConnectionPool.getKeysByClient().remove( client );
                Adsap2ConnectionPool.getClientsToClear().remove( client );
            }

            if( client != null )
            {
                // Stop failures of either checked type are logged and swallowed, so they do not
                // propagate back into the pool.
                try
                {
                    client.stopSession();
                }
                catch( ExceptionRequestFailed e )
                {
                    Trace.logError( messages[ 3 ], messages[ 5 ], e );
                }
                catch( IOException e )
                {
                    Trace.logError( messages[ 3 ], messages[ 5 ], e );
                }
            }
        }
    }

    /**
     * validateObject
     *
     * @param obj    Object
     * @param object Object
     * @return boolean
     */
    public boolean validateObject( Object obj, Object object )
    {
        // Starts as true, so an Adsap2Key object passes; it turns false for null, a client without
        // a key, an inactive session, or a client found in the clients-to-clear map.
        boolean isValid = true;

        if( object != null && !( object instanceof Adsap2Key ) )
        {
            Adsap2Client client = ( Adsap2Client ) object;
            Adsap2Key key = ( Adsap2Key ) obj;

            if( client != null && key != null )
            {
                if( !client.isSessionActive() )
                {
                    Trace.logInfo( messages[ 3 ], messages[ 7 ] + key.getAddress() + "" );
                    isValid = false;
                }
                else
                {
                    // The clients-to-clear lookup takes the same lock as createSession and
                    // destroyObject.
                    synchronized( Adsap2ConnectionPool.getKeysByClient() )
                    {
                        if( Adsap2ConnectionPool.getClientsToClear().get( client ) != null )
                        {
                            Trace.logInfo( messages[ 3 ], messages[ 6 ] + key.getAddress() + "" );

                            isValid = false;
                        }
                    }
                }
            }
            else
            {
                Trace.logInfo( messages[ 3 ], messages[ 8 ] );
                isValid = false;
            }
        }
        else
        {
            if( object == null )
            {
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * activateObject
     *
     * @param obj    Object
     * @param object Object
     */
    public void activateObject( Object obj, Object object )
    {
    }

    /**
     * passivateObject
     *
     * @param obj    Object
     * @param object Object
     */
    public void passivateObject( Object obj, Object object )
    {
    }

    /**
     * notifyObservers
     *
     * @param arg Object
     */
    @Override
    public void notifyObservers( Object arg )
    {
        // Observable.notifyObservers does nothing unless the changed flag is set, so the flag is
        // raised on every call and each notification reaches observers.
        setChanged();
        super.notifyObservers( arg );
    }

    // first step of the XOR decoding of the string constants
    private static char[] toXorChars( String s )
    {
        // Only a one-character input gets an extra XOR, using the value that decode applies at
        // positions with remainder 4; other input is passed on as its char array.
        char[] data = s.toCharArray();
        if( data.length == 1 ) data[ 0 ] ^= (char)0x32;
        return data;
    }

    // XORs each char with a key cycling over five values
    private static String decode( char[] data )
    {
        for( int i = 0; i < data.length; ++i )
        {
            char xor;
            // The key value depends on position, so index 7 gives 7 % 5 = 2 and takes the third
            // value, and the pattern repeats every five characters.
            switch( i % 5 )
            {
                case 0:
                    xor = (char)0x4a;
                    break;
                case 1:
                    xor = (char)0x64;
                    break;
                case 2:
                    xor = (char)0x6e;
                    break;
                case 3:
                    xor = (char)0x1f;
                    break;
                default:
                    xor = (char)0x32;
            }
            data[ i ] ^= xor;
        }

        return new String( data ).intern();
    }

}
