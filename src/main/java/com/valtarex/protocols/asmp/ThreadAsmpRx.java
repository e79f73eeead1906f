/*
 * Reads ASMP frames from the session's input stream on its own thread and queues each one as an
 * AsmpRequest for takeRequest to hand out. Each performTask run reads exactly one frame, in this
 * order: start byte 1, a four-byte marker, a 16-bit sequence, an 8-bit command ID, a 32-bit
 * payload length, the payload, and a closing byte 13. A frame that breaks this layout is dropped
 * without notice. Any exception while reading reports the connection lost and stops the thread,
 * except during an unfinished backward-compatible SSL setup.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnOctetString;

import java.io.DataInputStream;
import java.util.ResourceBundle;

public class ThreadAsmpRx
    extends ThreadContinuous
{
    /**
     * Passed to the ThreadContinuous constructor.
     */
    final public static long MSGLOOP_SLEEP_TIME = 5;

    private int frameCount = 0;
    /**
     * performTask fills this queue and takeRequest drains it, so it is the handoff between the
     * reader thread and callers.
     */
    private BlockingQueue requestQueue = new BlockingQueue();
    private DataInputStream input = null;
    /**
     * Set in the constructor and cleared only when the reader shuts down. isConnected reports it.
     */
    private boolean connected = false;

    final private ThreadAsmpSession session;

    final private static String[] STRINGS = {
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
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

    static ResourceBundle messages = ResourceBundle.getBundle(decode(prepare("")));


    ThreadAsmpRx(final ThreadAsmpSession session, final DataInputStream input)
    {
        super(MSGLOOP_SLEEP_TIME);
        Trace.logFine(STRINGS[25], STRINGS[23]);
        setName(STRINGS[24] + session.getTargetAddress().toString() + "");
        this.input = input;
        this.session = session;
        connected = true;
    }


    AsmpRequest takeRequest()
        throws ExceptionNoValue
    {
        AsmpRequest ret;

        try
        {
            // ExceptionNoValue from remove passes straight to the caller. ExceptionInvalidArgument
            // is logged and turned into ExceptionNoValue, so callers handle a single exception
            // type.
            ret = (AsmpRequest) requestQueue.remove(1000L);
        }
        catch (final ExceptionInvalidArgument e)
        {
            Trace.logError(STRINGS[22], e.getMessage(), e);
            throw new ExceptionNoValue();
        }
        return ret;
    }


    protected void performTask()
    {
        try
        {
            byte chunk[];
            AsmpRequest req;
            int msgLen;

            Trace.logFine(STRINGS[20], STRINGS[21]);
            // A start byte other than 1 ends this run after consuming only that byte, so the next
            // run treats the following byte as a possible start.
            final int start = input.readByte();
            if (start != 1)
            {
                return;
            }

            Trace.logFine(STRINGS[20], STRINGS[15]);

            Trace.logFine(STRINGS[20], STRINGS[8]);
            chunk = new byte[4];
            input.readFully(chunk, 0, chunk.length);
            // new String uses the platform default charset, and the marker check ignores case.
            final String magic = new String(chunk);
            Trace.logFine(STRINGS[20], STRINGS[17] + magic);

            if (!magic.equalsIgnoreCase(STRINGS[19]))
            {
                Trace.logError(STRINGS[20], STRINGS[13]);
                return;
            }

            Trace.logFine(STRINGS[20], STRINGS[5]);
            final int sequence = input.readUnsignedShort();
            Trace.logFine(STRINGS[20], STRINGS[3] + sequence);

            Trace.logFine(STRINGS[20], STRINGS[9]);
            final int commandId = input.readUnsignedByte();
            Trace.logFine(STRINGS[20], STRINGS[16] + commandId);

            Trace.logFine(STRINGS[20], STRINGS[14]);
            msgLen = input.readInt();
            Trace.logFine(STRINGS[20], STRINGS[10] + msgLen);

            // Limits the payload to 262144 bytes (256 KiB) before allocating. A negative length
            // passes this check, then makes new byte[msgLen] throw, and the catch below reports a
            // lost connection.
            if (msgLen > 262144)
            {
                Trace.logError(STRINGS[20], STRINGS[11]);
                return;
            }

            Trace.logFine(STRINGS[20], STRINGS[0]);
            chunk = new byte[msgLen];

            // read the data in (zero length okay)
            input.readFully(chunk, 0, chunk.length);

            Trace.logFine(STRINGS[20], STRINGS[6]);

            Trace.logFine(STRINGS[20], STRINGS[2]);
            // A trailer other than 13 drops the frame after its payload has already been consumed.
            final byte eot = input.readByte();
            if (eot != 13)
            {
                Trace.logError(STRINGS[20], STRINGS[18] + eot);
                return;
            }
            Trace.logFine(STRINGS[20], STRINGS[7]);

            // Worked size: a 10-byte payload makes a frame of 1 + 4 + 2 + 1 + 4 + 10 + 1 = 23
            // bytes.
            req = new AsmpRequest(chunk, commandId, sequence);

            // Built only for the trace line.
            final AsnOctetString str = new AsnOctetString(chunk);
            Trace.logFine(STRINGS[20], STRINGS[4] + str.getStringValue());

            requestQueue.add(req);
        }
        catch (Exception e)
        {
            Trace.logFine(STRINGS[20], STRINGS[12] + e.getMessage());
            session.notifyObserverConnectionLost(messages.getString(STRINGS[1]));
            // The thread keeps running only when the connection is SSL, backward compatible, and
            // setup is not yet complete. In every other case it drops the stream, marks itself
            // disconnected and stops.
            if (!session.isSslConnection() || !session.isBackwardCompatible() || session.isSessionSetupComplete())
            {
                input = null;
                connected = false;
                // shut down
                stopThread();
            }
        }
    }


    protected void cleanup()
    {
        // Cleanup only writes a trace line, and any exception from tracing is ignored.
        try
        {
            Trace.logFine(STRINGS[27], STRINGS[26]);
        }
        catch (Exception e)
        {
            // this does not matter
        }
    }


    public boolean isConnected() {
        return connected;
    }

    // Second step of the string table unmasking: XOR with a five-character key.
    private static String decode(final char[] data)
    {
        // The key repeats every five characters, so index 6 uses the case-1 key.
        for (int i = 0; i < data.length; i++)
        {
            char key;
            switch (i % 5)
            {
                case 0:
                    key = '\u0040';
                    break;
                case 1:
                    key = '\u0055';
                    break;
                case 2:
                    key = '\u004f';
                    break;
                case 3:
                    key = '\u0066';
                    break;
                default:
                    key = '\u0048';
                    break;
            }
            data[i] = (char) (data[i] ^ key);
        }

        return new String(data).intern();
    }

    // First step of the string table unmasking.
    private static char[] prepare(final String str)
    {
        final char[] data = str.toCharArray();
        if (data.length == 1)
        {
            data[0] = (char) (data[0] ^ '\u0048');
        }
        return data;
    }

}
