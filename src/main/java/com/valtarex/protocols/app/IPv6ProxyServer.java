/*
 * Listens once. The constructor starts a thread whose run searches upward from the requested port
 * for a free one, listens there, accepts at most one connection within the timeout and passes it
 * to a new IPv6ProxyClient aimed at host and the requested port. getPort blocks until run has set
 * the listening flag, then returns the bound port, or -1 if setup failed. stop closes the
 * listener, stops the client and interrupts the thread. isRunning only reports whether stop has
 * already cleared the thread field.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class IPv6ProxyServer implements Runnable {
    
    String host = "";
    int listenPort = 0;
    /**
     * Written by run; -1 marks a failed bind or accept, and getPort hands that value to callers.
     */
    int boundPort = 0;
    int timeout = 0;
    ServerSocket serverSocket = null;
    IPv6ProxyClient client = null;
    private Thread thread = null;
    private boolean listening = false;
    
    public IPv6ProxyServer( String host, int inboundPort, int timeout) {
        Trace.logInfo(strings[13], strings[11] + host + strings[10] + inboundPort + strings[14] + timeout);
        this.host = host;
        this.listenPort = inboundPort;
        this.timeout = timeout;
        // The thread starts before the constructor returns, so callers race with run; getPort's
        // wait on the listening flag is what orders them.
        thread = new Thread(this, strings[12] + inboundPort);
        thread.start();
    }
    
    @Override
    public void run() {
        try {
            this.boundPort = findFreePort(listenPort);
            Trace.logInfo(strings[9], strings[7] + this.boundPort);
            this.serverSocket = new ServerSocket(this.boundPort);
            // A timeout of 0 lets accept wait without limit; any other value makes accept throw
            // once that many milliseconds pass with no connection.
            this.serverSocket.setSoTimeout(timeout);
            
            Socket workingSocket = null;
            // getPort waiters are released before accept blocks, so they get the port without
            // waiting for a connection to arrive.
            synchronized (this) {
                listening = true;
                notifyAll();
            }
            try {
                workingSocket = this.serverSocket.accept();
                Trace.logInfo(strings[9], strings[5] + workingSocket.getInetAddress().getHostAddress()
                        + strings[6] + listenPort);
                // The client targets listenPort, not boundPort. For example, asking for 4000 while
                // 4000 is taken binds 4001 but still connects onward to host:4000.
                client = new IPv6ProxyClient(host, workingSocket, listenPort);
                client.start();
            } catch (IOException e) {
                Trace.logError(strings[9], strings[8] , e);
                // Callers that ask getPort after this point see -1.
                this.boundPort = -1;
                if (workingSocket != null) {
                    workingSocket.close();
                }
            }
        } catch (IOException e) {
            Trace.logError(strings[9], strings[4] , e);
            this.boundPort = -1;
            // A setup failure must still set the flag and notify, or getPort callers would wait
            // forever; they then read -1.
            synchronized (this) {
                listening = true;
                notifyAll();
            }
            e.printStackTrace();
        }
    }
    
    public boolean isRunning() {
        return (thread != null);
    }
    
    public int getPort() {
        synchronized (this)
        {
            try {
                // The loop rechecks the flag after each wakeup. An interrupt ends the wait early,
                // and whatever boundPort holds at that moment, possibly still 0, is returned.
                while (!listening)
                    wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        Trace.logInfo(strings[3], strings[2] + this.boundPort);
        return this.boundPort;
    }
    
    public void stop() {
        try {
            if (this.serverSocket != null) {
        
                this.serverSocket.close();
            }
        } catch (IOException e) {
            Trace.logError(strings[1], strings[0] , e);
            e.printStackTrace();
        }
        
        if (client != null) {
            client.stopClient();
        }
        
        // Copying and clearing the field first makes isRunning report false at once, before the
        // interrupt.
        Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
        }
    }
    
    /**
     * Probes ports upward from inboundPort by binding and closing a throwaway ServerSocket, and
     * returns the first that binds. With 5000 and 5001 busy, it returns 5002. The loop has no
     * upper bound.
     */
    private int findFreePort(int inboundPort)
    {
        for (int p = inboundPort;; p++) {
            try
            {
                ServerSocket s = new ServerSocket(p);
                s.close();
                return p;
            }
            catch (IOException x) {
            }
        }
    }
    
    private static final String[] strings = {
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars(""))
    };

    /**
     * Only a one-character string is changed, by XOR with 30.
     */
    private static char[] decodeToChars(String value)
    {
        char[] chars = value.toCharArray();
        if(chars.length== 1)
            chars[0] ^= 30;
        return chars;
    }

    /**
     * XORs each character in place with 49, 5, 16 or 123 for indexes 0–3 mod 5 and 30 for index 4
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
                mask = 30;
                break;

            case 0:
                mask = 49;
                break;

            case 1:
                mask = 5;
                break;

            case 2:
                mask = 16;
                break;

            case 3:
                mask = 123;
                break;

            }
            value[i] ^= mask;
        }

        return (new String(value)).intern();
    }

}
