/*
 * Wraps a non-blocking SocketChannel and its SelectionKey for the selector thread, which calls
 * handle. readBuffer is compacted before each read and flipped after, so between calls it holds
 * unread bytes for a consumer. Output comes from a base buffer plus a FIFO queue filled by write.
 * One of them is the active buffer, and OP_WRITE is set only while that buffer has bytes left.
 * write may be called from other threads and locks the queue, then the constructor's lock.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

/**
 *  Manages a java nio socket.  This component is used to associate the SocketChannel and the
 *  associated SelectionKey received from the selector.  This component is also used to wrap the
 *  read and write buffers use for sending and receiving byte sequences to and from the client.
 */
public class SocketAttachment
{
	private static final String strings[] = {
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
	};
 
    private ByteBuffer readBuffer;
    ByteBuffer getReadBuffer()
    {
    	return this.readBuffer;
    }
    
    private ByteBuffer baseWriteBuffer;
    
    ByteBuffer getBaseWriteBuffer()
    {
    	return this.baseWriteBuffer;
    }
    
    private LinkedList writeQueue = new LinkedList();
    SelectionKey key;
    SocketChannel channel;
    void register(Selector selector) throws IOException
    {
    	Trace.logInfo(strings[0], strings[2] + channel + " " + selector + " " + key);
    	if (key != null)
    	{ 
    		try
    		{
    			key.cancel();
    		}	  
    		catch(Exception ignored)
    		{}
    	}
        // Registers with no interest first, then derives OP_READ and OP_WRITE from the buffers;
        // any previous key was cancelled above, as happens when the server rebuilds its selector.
        key = channel.register(selector, 0, this);
        Trace.logInfo(strings[0], strings[1] + channel + " " + key);
        updateReadInterest();
        updateWriteInterest();
    }

    public void close()
    {
    	// Detaching first makes the selector loop treat later reports for this key as unattached;
    	// each step has its own catch so one failure does not skip the rest.
    	try { key.attach(null); } catch(Exception ignored) {}
    	
    	readBuffer = null;
    	baseWriteBuffer = null;
    	activeWriteBuffer = null;
    	
        try { key.cancel(); } catch(Exception ignored) {}
        
        try { channel.close(); } catch (Exception ignored) {}
    }

    public void write(byte[] data)
    {
        synchronized (writeQueue)
        {
            writeQueue.addLast(ByteBuffer.wrap(data));
            // Promotes the new buffer at once only when it is the sole queued one and the base
            // buffer is active and drained; otherwise onWritable takes it once the active buffer
            // empties.
            if (writeQueue.size() == 1 && activeWriteBuffer == baseWriteBuffer && !baseWriteBuffer.hasRemaining())
            {
                activeWriteBuffer = (ByteBuffer) writeQueue.removeFirst();
            }
        }
        
        // wakeup makes a blocked select return; holding the shared lock meanwhile keeps the
        // selector thread from selecting again before the write interest is updated.
        synchronized (lock)
        {
        	key.selector().wakeup();

            try
        	{
        		updateWriteInterest();
        	}
        	catch(CancelledKeyException cke)
        	{
                Trace.logError(strings[6], strings[7], cke);
        	}
        }
    }

    final void updateWriteInterest()
    {
    	if (activeWriteBuffer.hasRemaining())
    	{
    		key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
    	}
    	else
    	{
            key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
    	}
    }

    final void updateReadInterest()
    {
    	// True when the flipped buffer is full of unconsumed bytes: capacity 2048, position 0 and
    	// limit 2048 stop reading until a consumer advances position, say to 100, which re-enables
    	// OP_READ.
    	if (readBuffer.limit() == readBuffer.capacity() && readBuffer.position() == 0)
    	{
    		key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
    	}
    	else
    	{
    	    key.interestOps(key.interestOps() | SelectionKey.OP_READ);
    	}
    }
    
    void setReadBuffer(ByteBuffer readBuffer)
    {
    	this.readBuffer = readBuffer;
    }
    
    void setBaseWriteBuffer(ByteBuffer writeBuffer)
    {
    	synchronized (writeQueue)
        {
    		ByteBuffer previous = this.baseWriteBuffer;
    		this.baseWriteBuffer = writeBuffer;
    		
    		// if the previous base buffer was the active one, the new base buffer takes its place
    		if (previous == activeWriteBuffer)
    		{
    			activeWriteBuffer = this.baseWriteBuffer;
    		}
        }
    }

    /** lock held while waking the selector and updating the write interest */
    private Object lock;

    void onWritable() throws IOException
    {            	
    	if ((key.readyOps() & SelectionKey.OP_WRITE) != 0)
		{
			// Writes are repeated while each call moves more than MAX_ITERATIONS bytes: 1500 then
			// 300 stops after the second call, and a zero-byte write stops at once.
			int iterations = channel.write(activeWriteBuffer);
	
			while (iterations > MAX_ITERATIONS)
			{
				iterations = channel.write(activeWriteBuffer);
			}
	
			if (!activeWriteBuffer.hasRemaining())
			{
				if (activeWriteBuffer != baseWriteBuffer || !writeQueue.isEmpty())
				{
	    		    synchronized (writeQueue)
	    	        {
	                    if (writeQueue.size() == 0)
	                    {
	                    	// no queued buffers left, fall back to the base buffer
	                    	activeWriteBuffer = baseWriteBuffer;
	                    }           
	                    else
	                    {
	                    	activeWriteBuffer = (ByteBuffer)writeQueue.removeFirst();
	                    }
	    	        }				
				}
			}
		
			updateWriteInterest();
		}
    }
    
    /** Keep reading or writing while a single call transfers more bytes than this. */
    private static final int MAX_ITERATIONS = 1024;

    private ByteBuffer activeWriteBuffer;
    void onReadable() throws IOException
    {
        if ((key.readyOps() & SelectionKey.OP_READ) != 0)
	    {
		    // compact moves unread bytes to the front and switches to fill mode, so partly
		    // consumed data survives the read.
		    readBuffer.compact();
		    int bytesRead = channel.read(readBuffer);
		    
		    if (bytesRead == -1)
		    {
                Trace.logError(strings[4], strings[3]);
                throw new IOException(strings[5]);
		    }
		    else
		    {
			    int iterations = bytesRead;
	
			    while (iterations > MAX_ITERATIONS)
			    {
					// keep reading while large chunks arrive
					iterations = channel.read(readBuffer);
			    }
				
				// The flip returns to drain mode with position 0 and limit at the end of the data,
				// which updateReadInterest then tests.
				readBuffer.flip();
			}
			
			updateReadInterest();
	    }
    }

    void handle() throws IOException
    {
        // Writing comes before reading; both methods check readyOps themselves, so calling them
        // for any ready key is harmless.
        onWritable();
        onReadable();
    }

    /**
     *  Creates a new socket attached to the specified SocketChannel and
     *  registers it with the specified Selector.
     */
    public SocketAttachment(SocketChannel channel, Selector selector, Object lock,
    		ByteBuffer readBuffer, ByteBuffer writeBuffer) throws IOException
    {
    	// register throws IllegalBlockingModeException on a blocking channel, and it reads
    	// readBuffer and activeWriteBuffer, so those must be assigned before it runs.
    	channel.configureBlocking(false);
        this.channel = channel;
        this.readBuffer = readBuffer;
        this.baseWriteBuffer = writeBuffer;
        this.activeWriteBuffer = this.baseWriteBuffer;
        this.lock = lock;
        this.register(selector);
    }

    private static char[] encodeChars(String s)
	{
	    char rtc[] = s.toCharArray(); 
	    if (rtc.length == 1)
	    {
	        rtc[0] = (char) (rtc[0] ^ 58);
	    }
	    return rtc;
	}

	private static String decodeString(char strs[])
	{
	    char decodedString[] = new char[strs.length];
	    for (int i = 0, len = decodedString.length; i < len; i++)
	    {
	        switch (i  % 5)
	        {
	        case 0 :
	            decodedString[i] = (char) (strs[i] ^  98);
	            break;
	        case 1 :
	            decodedString[i] = (char) (strs[i] ^  10);
	            break;
	        case 2 :
	            decodedString[i] = (char) (strs[i] ^  22);
	            break;
	        case 3 :
	            decodedString[i] = (char) (strs[i] ^  76);
	            break;
	        default :
	            decodedString[i] = (char) (strs[i] ^  58);
	        }        
	    }
	    return new String(decodedString).intern();   
	}
}
