/*
 * Builds a small keep-alive request, sends it through the session with command ID 38, and reads
 * the reply's option list to decide whether the link still works. Each performTask run makes one
 * round trip: encode the options, pass the request to ThreadAsmpSession.sendRequest, parse
 * req.getData(), then judge the value found. Every failure path logs and calls
 * session.notifyObserverConnectionLost with the same bundle message. A run ends quietly only when
 * noDataOption is 0 and the parsed value is 0 or 256.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class KeepAliveThread
    extends ThreadContinuous
{

    /**
     * Passed to the ThreadContinuous constructor.
     */
    private static final int _DEFAULT_KEEPALIVE_INTERVAL = 60000;

    /**
     * Starting value of nSduSize. It is neither 0 nor 256, so a reply with no type-1 option ends
     * in the connection-lost path.
     */
    private static final int _NO_KEEP_ALIVE = 4097;

    final ThreadAsmpSession session;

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
        decode(prepare(""))
    };


    KeepAliveThread(ThreadAsmpSession session)
    {
        super(_DEFAULT_KEEPALIVE_INTERVAL);
        this.session = session;
    }


    protected void performTask()
    {
        int nSduSize = _NO_KEEP_ALIVE;

        // Read once so the whole parse uses one value. When it is 0, the loop runs until an 0xFF
        // option and the checks below may return early. Otherwise the loop stops after the first
        // option, and no reply value avoids the notification.
        final int noDataOption = AsmpMibAccess.stopAfterFirst;
        try
        {

            final ByteArrayOutputStream message = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(message);
            int ttl = 1;
            final int maxhops = 2;
            final int hertbeatTx = 60;
            final int hertbeatRx = 120;
            final byte multicast = (byte) 0xFF;

            // The 11 bytes are 01 0002 003C 02 0002 0078 FF: two entries, each a type byte, the
            // value 2 and a 16-bit value, then 0xFF. This is the same shape the reply loop reads,
            // with 2 in the length position.
            dos.writeByte(ttl);
            dos.writeShort(maxhops);
            dos.writeShort(hertbeatTx);
            dos.writeByte(2);
            dos.writeShort(maxhops);
            dos.writeShort(hertbeatRx);
            dos.writeByte(multicast);

            byte[] data;

            data = message.toByteArray();

            // The request carries command ID 38 and a sequence number taken from the session's
            // counter.
            AsmpRequest req = new AsmpRequest(data, 38, ThreadAsmpSession.nextRequestId(session));

            Trace.logFine(STRINGS[8], STRINGS[9]);
            // Any nonzero result counts as a lost connection. After a zero result, req.getData()
            // is parsed as the reply.
            int ret = ThreadAsmpSession.sendRequest(session, req, session.getIntProperty(STRINGS[5], STRINGS[11]));

            if (ret != 0)
            {
                Trace.logError(STRINGS[8], STRINGS[7]);
                session.notifyObserverConnectionLost(ThreadAsmpSession.resourceBundle.getString(STRINGS[10]));
                return;
            }

            data = req.getData();
            if (data != null)
            {
                final ByteArrayInputStream bis = new ByteArrayInputStream(data);
                final DataInputStream dis = new DataInputStream(bis);
                int opt;
                // walk the option list of the reply
                while (true)
                {
                    // Reading past the end of the data raises EOFException, which is caught below
                    // as IOException. A reply with no closing 0xFF therefore reports a lost
                    // connection.
                    opt = dis.readUnsignedByte();

                    if (opt == 0xFF && noDataOption == 0)
                    {
                        break;
                    }
                    // A type-1 entry has a 16-bit field that is skipped, then the 16-bit value
                    // kept in nSduSize. For example, the bytes 01 0002 0100 set it to 256.
                    if (opt == 0x1)
                    {
                        dis.readUnsignedShort();
                        nSduSize = dis.readUnsignedShort();
                        if (noDataOption == 0)
                        {
                            continue;
                        }
                    }
                    // Any other type is skipped as a 16-bit length plus that many bytes. When
                    // noDataOption is nonzero, this also runs after a type-1 entry, reading one
                    // more length field.
                    int len = dis.readUnsignedShort();
                    dis.readFully(new byte[len]);
                    if (noDataOption != 0)
                    {
                        break;
                    }
                }
            }
            else
            {

                Trace.logError(STRINGS[8], STRINGS[3]);
                session.notifyObserverConnectionLost(ThreadAsmpSession.resourceBundle.getString(STRINGS[10]));
                return;
            }

            Trace.logFine(STRINGS[8], STRINGS[2] + nSduSize);
            // 0 and 256 are the only accepted values. Anything else, including the untouched 4097,
            // falls through to the notification below.
            if (nSduSize == 0)
            {
                Trace.logFine(STRINGS[8], STRINGS[6]);
                if (noDataOption == 0)
                {
                    return;
                }
            }

            if (nSduSize == 256)
            {
                Trace.logFine(STRINGS[8], STRINGS[1]);
                if (noDataOption == 0)
                {
                    return;
                }
            }

            Trace.logError(STRINGS[8], STRINGS[7]);
            session.notifyObserverConnectionLost(ThreadAsmpSession.resourceBundle.getString(STRINGS[10]));
        }
        catch (IOException e)
        {
            // Covers EOF while parsing a truncated reply, along with any other I/O error in this
            // run.
            Trace.logError(STRINGS[8], STRINGS[4]);
            session.notifyObserverConnectionLost(ThreadAsmpSession.resourceBundle.getString(STRINGS[10]));
        }
        catch (ExceptionRequestFailed e)
        {
            Trace.logError(STRINGS[8], STRINGS[0] + e.getMessage());
            session.notifyObserverConnectionLost(ThreadAsmpSession.resourceBundle.getString(STRINGS[10]));
        }

    }

    // Second step of the string table unmasking: XOR with a five-character key.
    private static String decode(final char[] data)
    {
        // The key repeats every five characters, so index 7 uses the case-2 key.
        for (int i = 0; i < data.length; i++)
        {
            char key;
            switch (i % 5)
            {
                case 0:
                    key = 0x18;
                    break;
                case 1:
                    key = 0x48;
                    break;
                case 2:
                    key = 0x15;
                    break;
                case 3:
                    key = 0x4E;
                    break;
                default:
                    key = 0x7D;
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
        // A one-character input is XORed here and again at index 0 in decode. Longer inputs pass
        // through unchanged.
        if (data.length == 1)
        {
            data[0] = (char) (data[0] ^ 0x7D);
        }
        return data;
    }

}
