/*
 * Relays one accepted connection. It holds an already accepted client socket and, when run, opens
 * a second socket to host:port, then starts a ClientReader and a TargetReader on this object. The
 * readers reach the shared socket and stream fields, and they close both sockets through
 * closeClientSockets. stopClient does the same from outside and also sets the stopped flag. A
 * failed connect in run is only printed, so in that case no reader threads start.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class IPv6ProxyClient extends Thread {
    /**
     * clientSocket comes from the constructor, but targetSocket stays null until run connects,
     * which is why closeSockets checks only the target.
     */
    Socket clientSocket = null;
    Socket targetSocket = null;
    DataInputStream input = null;
    DataOutputStream output = null;

    int port = 4122;
    boolean stopped = false;
    String host = "";

    public IPv6ProxyClient( String host, Socket clientSocket, int port ) {
        Trace.logInfo(strings[1], strings[0] + host + strings[3] + clientSocket + strings[2] + port );   
        this.host = host;
        this.clientSocket = clientSocket;
        this.port = port;  
     }

    private void closeSockets()  {
        try {
            clientSocket.close();
            if (targetSocket != null) {
                targetSocket.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing before setting the flag means a reader blocked in a socket read fails with an
     * exception instead of waiting for more data.
     */
    public void stopClient( ) {
        closeSockets();
        stopped = true;
    }


    @Override
    public void run() {
        try {
            /*
             * Create socket connection and stream reader/writer
             */
            Trace.logInfo(strings[6], strings[4] + host + strings[5] + port );   
            // The constructor connects and blocks; the streams below wrap this target socket, so
            // input reads from the target and output writes to it.
            targetSocket = new Socket ( host, port );
            input = new DataInputStream(targetSocket.getInputStream());
            output = new DataOutputStream(targetSocket.getOutputStream());
            /*
             * Begin client input and output reader/writer threads 
             */
            new ClientReader(this).start();
            new TargetReader(this).start();
        } catch (UnknownHostException uhex) {
            System.err.println(uhex);
        } catch (IOException ioex) {
            System.err.println(ioex);
        }
    }

    // lets the reader threads close both sockets
    static void closeClientSockets(IPv6ProxyClient client) {
        client.closeSockets();
    }
    
    private static final String[] strings = { 
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
        
    };

    /**
     * Same scheme as the other helpers: only a one-character string is changed, by XOR with 86.
     */
    private static char[] decodeToChars(String value)
    {
        char[] chars = value.toCharArray();
        if(chars.length== 1)
            chars[0] ^= 86;
        return chars;
    }

    /**
     * XORs each character in place with 93, 106, 57 or 81 for indexes 0–3 mod 5 and 86 for index 4
     * mod 5, then interns the string.
     */
    private static String decodeString(char value[])
    {
        for(int i = 0, l = value.length; i < l; i++)
        {
            int mask = 0;
            switch(i %5)
            {
            default:
                mask = 86;
                break;

            case 0:
                mask = 93;
                break;

            case 1:
                mask = 106;
                break;

            case 2:
                mask = 57;
                break;

            case 3:
                mask = 81;
                break;

            }
            value[i] ^= mask;
        }

        return (new String(value)).intern();
    }

}
