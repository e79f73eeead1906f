package com.valtarex.protocols.app;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Static helpers for buffer states and for growing buffers that paired attachments share.
 */
public class ProxyHelper
{
    /**
     * Growth stops at this capacity. Doubling from 2048 reaches 262144 after seven steps.
     */
    public static final int MAX_BUFFER_SIZE = 262144;

    /**
     * Full here means position and limit both sit at capacity.
     */
    static boolean isFull(ByteBuffer bb)
    {
        int size = bb.capacity();
        return bb.position() == size && bb.limit() == size;
    }

    /**
     * Empty here means position 0 with the limit at capacity.
     */
    static boolean isEmpty(ByteBuffer bb)
    {
        int size = bb.capacity();
        return bb.position() == 0 && bb.limit() == size;
    }

    /**
     * A null buffer counts as having no data.
     */
    static boolean hasData(ByteBuffer bb)
    {
        return bb != null && bb.hasRemaining();
    }

    // data arrived on in; ProxyConnection.handle() then updates the peer's interests itself
    static void notifyDataReceived(ProxyConnection in, ProxyConnection peer)
    {
    }

    // in wrote out what the peer had read; handle() then updates the peer's interests itself
    static void notifyDataSent(ProxyConnection in, ProxyConnection peer)
    {
    }

    // grow input buffer if not maxed out
    static void growBuffer(SocketAttachment in, SocketAttachment out)
    {
        // Doubles the capacity (2048 to 4096) and copies the old buffer's remaining bytes. The new
        // buffer is flipped so those bytes stay readable. Both attachments receive it because they
        // share storage.
        ByteBuffer bb = in.getReadBuffer();
        int size = bb.capacity();
        if(size<MAX_BUFFER_SIZE)
        {
            ByteBuffer newbb = ByteBuffer.allocateDirect(2*size);
            newbb.put(bb);
            newbb.flip();
            in.setReadBuffer(newbb);
            if(out != null)
            {
                out.setBaseWriteBuffer(newbb);
                out.updateWriteInterest();
            }
            in.updateReadInterest();
        }

    }

    // grow output buffer if not maxed out
    static void growWriteBuffer(SocketAttachment out, SocketAttachment in)
    {
        ByteBuffer bb = out.getBaseWriteBuffer();
        int size = bb.capacity();
        if(size<MAX_BUFFER_SIZE)
        {
            ByteBuffer newbb = ByteBuffer.allocateDirect(2*size);
            newbb.flip();
            out.setBaseWriteBuffer(newbb);
            if(in != null)
            {
                in.setReadBuffer(newbb);
                in.updateReadInterest();
            }
            out.updateWriteInterest();
        }

    }

    // pump data from one attachment towards the other;
    // out may be null
    static void pump(SocketAttachment in, SocketAttachment out) throws IOException
    {

        final boolean rbempty = isFull(in.getReadBuffer());
        final boolean wbempty = isEmpty(in.getBaseWriteBuffer());
        // read, process what fits, shift data to opposite
        // wbuffer
        in.handle();

        // double buffer size
        if(rbempty && isEmpty(in.getReadBuffer()))
            // read buffer went from full to empty - grow it
            growBuffer(in, out);

        // write buffer went from empty to full - grow it
        if(wbempty && isFull(in.getBaseWriteBuffer()))
            growWriteBuffer(in, out);

        // out is optional; its interests are refreshed only when it is present.
        if(out != null)
        {
            out.updateReadInterest();
            out.updateWriteInterest();
        }

    }
}
