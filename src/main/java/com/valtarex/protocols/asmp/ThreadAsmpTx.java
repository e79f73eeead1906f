/*
 * Sends ASMP frames on its own thread. Callers enqueue AsmpRequest objects, and each performTask
 * run takes one, wraps it in the same frame order ThreadAsmpRx reads, and writes it to the output
 * stream. The open flag links the two sides: after a write fails, the stream is dropped and
 * enqueue refuses further requests with IOException.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnOctetString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ThreadAsmpTx
    extends ThreadContinuous
{
    private BlockingQueue requestQueue = new BlockingQueue();
    /**
     * Cleared only after a write fails. From then on, enqueue throws.
     */
    private boolean open = true;
    private OutputStream output = null;

    final private static String[] STRINGS = {
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare(""))
    };

    ThreadAsmpTx(final String hostname, final OutputStream output)
    {
        super(5L);
        Trace.logFine(STRINGS[2], STRINGS[1]);
        setName(STRINGS[0] + hostname + "");
        this.output = output;
    }


    void enqueue(AsmpRequest req)
        throws IOException
    {
        // A request is accepted only while open is true and AsmpMibAccess.stopAfterFirst is 0.
        // Otherwise the caller gets an IOException with no message.
        if (open && AsmpMibAccess.stopAfterFirst == 0) {
            requestQueue.add(req);
            return;
        }
        throw new IOException();
    }

    
    protected void performTask()
    {
        try
        {
            AsmpRequest req;

            // If this take throws ExceptionNoValue, the empty catch below ends the run with
            // nothing written.
            req = (AsmpRequest) requestQueue.remove(1000L);

            // The frame is built in memory so that it reaches the stream as one write followed by
            // a flush.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            // add data frame's header
            dos.writeByte(1);
            // writeBytes writes only the low eight bits of each character.
            dos.writeBytes(STRINGS[8]);
            // writeShort and writeByte keep only the low 16 and 8 bits. For example, a sequence of
            // 65537 goes out as 1.
            dos.writeShort(req.getSequence());
            dos.writeByte(req.getCommandID());

            // start with the data from the AsmpRequest
            final byte[] data = req.getData();

            // add chunk's length
            dos.writeInt(data.length);

            // put data in
            dos.write(data);

            // finish with the trailing byte
            dos.writeByte(13);

            final byte[] buffer = bos.toByteArray();

            // Used only for the trace line. If it throws ExceptionInvalidArgument, the catch below
            // logs it and the frame is never written.
            final AsnOctetString str = new AsnOctetString(data);
            Trace.logFine(STRINGS[5], STRINGS[7] + str.getStringValue());
            output.write(buffer);
            output.flush();
        }
        catch (ExceptionInvalidArgument e)
        {
            Trace.logError(STRINGS[5], e.getMessage());
        }
        catch (ExceptionNoValue e)
        {}
        catch (IOException e)
        {
            Trace.logError(STRINGS[5], STRINGS[6] + e.getMessage());
            // Dropping the stream and clearing open makes every later enqueue throw IOException.
            output = null;
            open = false;
        }

    }


    protected void cleanup()
    {
        try
        {
            // Cleanup only writes a trace line, and any exception from tracing is ignored.
            Trace.logFine(STRINGS[3], STRINGS[4]);
        }
        catch (Exception e)
        {
        // this does not matter
        }
    }

    // First step of the string table unmasking.
    private static char[] prepare(final String str)
    {
        final char[] data = str.toCharArray();
        if (data.length == 1)
        {
            data[0] = (char) (data[0] ^ 0x36);
        }
        return data;
    }

    // Second step of the string table unmasking: XOR with a five-character key.
    private static String decode(final char[] data)
    {
        // The key repeats every five characters, so index 5 wraps back to the case-0 key.
        for (int i = 0; i < data.length; i++)
        {
            char key;
            switch (i % 5)
            {
                case 0:
                    key = 0x4D;
                    break;
                case 1:
                    key = 0x25;
                    break;
                case 2:
                    key = 0x6C;
                    break;
                case 3:
                    key = 0x7E;
                    break;
                default:
                    key = 0x36;
                    break;
            }
            data[i] = (char) (data[i] ^ key);
        }

        return new String(data).intern();
    }

}
