package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *  Represents a proxy server packet.
 *
 *  <p>Packet contents can be structured as a combination of "fields".  Each
 *  field is associated with a numeric key (one byte) and contains a binary
 *  value.</p>
 *
 *  <p>Packets consist of two parts: a header and a body.  The header
 *  identifies the packet command.  Packet headers are always 10 bytes long,
 *  the last 4 containing the body length.</p>
 *
 *  <table>
 *  <tr><th>OFFSET</th>    <th>FIELD NAME</th>          <th>CONTENTS</th></tr>
 *  <tr><td>0</td>         <td>START OF BLOCK</td>      <td>1</td></tr>
 *  <tr><td>1</td>         <td>SIGNATURE</td>           <td>..</td></tr>
 *  <tr><td>5</td>         <td>CMD (unsigned)</td>      <td>0x00</td></tr>
 *  <tr><td>6</td>         <td>BODY LENGTH</td>         <td>0x0000000C</td></tr>
 *  <tr><td>10</td>        <td>BODY CONTENTS</td>       <td>..</td></tr>
 *  <tr><td>*</td>         <td>END OF BLOCK</td>        <td>0x0D (cr)</td></tr>
 *  </table>
 *
 *  <p>Body fields consist of a key, length and the contents.</p>
 *
 *  <table>
 *  <tr><th>OFFSET</th>    <th>FIELD NAME</th>          <th>CONTENTS</th></tr>
 *  <tr><td>0</td>         <td>KEY (unsigned)</td>      <td>0x01</td></tr>
 *  <tr><td>1</td>         <td>LENGTH (unsigned)</td>   <td>0x0002</td></tr>
 *  <tr><td>3</td>         <td>CONTENTS</td>            <td>0x0201</td></tr>
 *  <tr><td>5</td>         <td>END OF FIELD</td>        <td>0xFF</td></tr>
 *  <tr><td>6</td>         <td>KEY (unsigned)</td>      <td>0x02</td></tr>
 *  <tr><td>7</td>         <td>LENGTH (unsigned)</td>   <td>0x0000</td></tr>
 *  <tr><td>9</td>         <td>CONTENTS</td>            <td></td></tr>
 *  <tr><td>9</td>         <td>END OF FIELD</td>        <td>0xFF</td></tr>
 *  <tr><td>10</td>        <td>KEY (unsigned)</td>      <td>0xFF</td></tr>
 *  <tr><td>11</td>        <td>LENGTH (unsigned)</td>   <td>0xFFFF</td></tr>
 *  <tr><td>13</td>        <td>CONTENTS</td>            <td>...</td></tr>
 *  <tr><td>*</td>         <td>END OF FIELD</td>        <td>0xFF</td></tr>
 *  </table>
 */
public class ProxyPacket {

    /**
     * strings[0] is the header signature. parseHeader() checks it and toByteArray() writes it.
     */
    private static final String[] strings = {
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars(""))
    };
    /**
     * Every nonzero code is set together with STATE_COMPLETE, so a failed packet counts as
     * complete and isValid() returns false.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_BAD_HEADER = 1;
    public static final int ERROR_BODY_TOO_LONG = 2;
    public static final int ERROR_FIELD_TOO_LONG = 3;
    public static final int ERROR_FIELD_NOT_TERMINATED = 4;
    public static final int ERROR_BAD_TRAILER = 5;
    public static final int ERROR_EOS = 6;
    private int errorCode = ERROR_NONE;
    /** The packet command code. */
    private int cmd;
    /**
     * Keyed by Integer field id. toByteArray() writes fields in HashMap iteration order, not
     * insertion order.
     */
    private HashMap fields = new HashMap();
    /**
     * Packets built for reading swap this for an unmodifiable view, so addField() and
     * removeField() throw on them.
     */
    private Map fieldView = this.fields;
    /** the current completion state */
    private int state = STATE_COMPLETE;
    /** the current packet read buffer */
    private byte[] buffer;
    /**
     * The number of bytes of buffer filled so far.
     */
    private int bufferOffset = 0;
    private static final int STATE_HEADER =
        0x00;
    private static final int STATE_BODY =
        0x01;
    private static final int STATE_COMPLETE =
        0x02;

    /**
     *  This constructor is used to create packets that are filled out with a
     *  subsequent call to the {@link #read(SocketChannel)} method.
     */
    public ProxyPacket() {
        this.state = STATE_HEADER;
        // start of block, signature, command and body length
        this.buffer = new byte[10];
        this.bufferOffset = 0;
        this.fieldView = Collections.unmodifiableMap(this.fields);
    }

    /**
     *  Creates a packet with the specified command.  The newly created
     *  packet can be serialized via a call to {@link #toByteArray}.
     */
    public ProxyPacket(int cmd) {
        // Outgoing packets start complete, which the field getters and toByteArray() require.
        this.cmd = cmd;
    }

    @Override
    public String toString() {
        String fieldsStr = "";
        for (Iterator i = this.fields.keySet().iterator(); i.hasNext();) {
            Object fieldId = i.next();
            byte[] value = (byte[]) this.fields.get(fieldId);
            String valueString = "";
            for (int j = 0; j < value.length; j++) {
                // Masking with 0xff keeps negative bytes in the 0 to 255 range.
                String hexString = Integer.toHexString(value[j] & 0xff);
                if (hexString.length() == 1) {
                    valueString = valueString + "" + hexString;
                } else {
                    valueString = valueString + hexString;
                }
            }
            fieldsStr = fieldsStr + fieldId + strings[11] + valueString + strings[8];
        }
        if (fieldsStr.length() > 0) {
            fieldsStr = fieldsStr.substring(0, fieldsStr.length() - 2);
        }
        return strings[12] + this.cmd + strings[7] + this.errorCode
            + strings[9] + fieldsStr + strings[10];
    }

    public boolean isValid() {
        return errorCode == ERROR_NONE;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     *  Returns the command code of this packet.
     */
    public int getCmd() {
        if (!isComplete()) {
            throw new UnsupportedOperationException(strings[1]);
        }
        return cmd;
    }

    /**
     *  Add a field to this packet.
     */
    public void addField(int fieldID, byte[] value) {
        fieldView.put(new Integer(fieldID), value);
    }

    /**
     *  Remove a field from this packet.
     */
    public void removeField(int fieldID) {
        fieldView.remove(new Integer(fieldID));
    }

    /**
     *  Returns true if the specified body value is present in this packet
     */
    public boolean containsField(int fieldID) {
        if (!isComplete()) {
            throw new UnsupportedOperationException(strings[2]);
        }
        return fieldView.containsKey(new Integer(fieldID));
    }

    /**
     *  Returns the value associated with the specified field ID.
     */
    public byte[] getField(int fieldID) {
        if (!isComplete()) {
            throw new UnsupportedOperationException(strings[2]);
        }
        return (byte[]) fieldView.get(new Integer(fieldID));
    }

    /**
     *  Returns an iterator of the field IDs exposed by this packet.
     *
     *  <p>The iterator returns <code>Integer</code> objects.</p>
     */
    public Iterator getFieldIds() {
        if (!isComplete()) {
            throw new UnsupportedOperationException(strings[2]);
        }
        return fieldView.keySet().iterator();
    }

    public boolean isComplete() {
        return state == STATE_COMPLETE;
    }

    /**
     *  Reads the packet from the specified {@link SocketChannel} until the
     *  packet is complete or no more data is currently available.
     *
     *  <ul>
     *  <li>Calling this method on a complete packet throws an
     *  {@link UnsupportedOperationException}.</li>
     *  <li>If the header, body or trailer is invalid, the packet is marked
     *  complete and the error code is set.</li>
     *  <li>If the end of stream is reached, the packet is marked complete
     *  with {@link #ERROR_EOS}.</li>
     *  </ul>
     */
    public void read(SocketChannel channel) throws IOException {
        if (isComplete()) {
            Trace.logError(strings[5], strings[6]);
            throw new UnsupportedOperationException(strings[4]);
        }
        while (this.state != STATE_COMPLETE) {
            // Sized to the bytes still missing from the current part, so a read never takes bytes
            // belonging to the next part or the next packet.
            ByteBuffer wrapper =
                ByteBuffer.allocate(this.buffer.length - this.bufferOffset);
            int read = channel.read(wrapper);
            if (read > 0) {
                wrapper.flip();
                int remaining = wrapper.remaining();
                wrapper.get(this.buffer, this.bufferOffset, remaining);
                this.bufferOffset += remaining;
                // A part is parsed only once it is full. parseHeader() swaps in the body buffer,
                // so the loop goes on to read the body in the same call.
                if (this.bufferOffset == this.buffer.length) {
                    switch (this.state) {
                    case STATE_HEADER:
                        parseHeader();
                        break;
                    case STATE_BODY:
                        parseBody();
                        break;
                    }
                }
            } else if (read == -1) {
                Trace.logError(strings[5], strings[3]);
                this.errorCode = ERROR_EOS;
                this.state = STATE_COMPLETE;
                break;
            } else {
                // A read of 0 means no data is available now. The state is kept for the next call.
                break;
            }
        }
    }

    private void parseHeader() {
        // The first header byte must be 1.
        if (buffer[0] != 1) {
            this.errorCode = ERROR_BAD_HEADER;
            this.state = STATE_COMPLETE;
            return;
        }
        byte[] sig = strings[0].getBytes();
        for (int i = 1; i < sig.length; i++) {
            if (sig[i - 1] != buffer[i]) {
                this.errorCode = ERROR_BAD_HEADER;
                this.state = STATE_COMPLETE;
                return;
            }
        }
        // The command is unsigned: byte 0x81 gives 129.
        this.cmd = this.buffer[5] & 0xff;
        int bodyLength = 0;
        // Big-endian body length: bytes 00 00 01 00 give 256.
        for (int i = 0; i < 4; i++) {
            bodyLength = bodyLength << 8 | this.buffer[6 + i] & 0xff;
        }
        if (bodyLength > 65535) {
            this.errorCode = ERROR_BODY_TOO_LONG;
            this.state = STATE_COMPLETE;
            return;
        }
        // One extra byte holds the trailer. A body length of 12 gives a 13-byte buffer.
        this.buffer = new byte[bodyLength + 1];
        this.bufferOffset = 0;
        this.state = STATE_BODY;
    }

    private void parseBody() {
        int offset = 0;
        int trailerOffset = this.buffer.length - 1;
        if (this.buffer[trailerOffset] != TRAILER) {
            this.errorCode = ERROR_BAD_TRAILER;
            this.state = STATE_COMPLETE;
            return;
        }
        // Each field takes len + 4 bytes: a 1-byte id, a 2-byte big-endian length, the content and
        // a 0xFF terminator.
        while (offset < trailerOffset) {
            int fieldId = this.buffer[offset++] & 0xff;
            int len = (this.buffer[offset++] & 0xff) << 8
                | this.buffer[offset++] & 0xff;
            // Content plus terminator must end before the trailer. With trailerOffset 12 and len 2
            // at offset 3, 3+2+1 = 6 passes.
            if ((offset + len + 1) > trailerOffset) {
                this.errorCode = ERROR_FIELD_TOO_LONG;
                this.state = STATE_COMPLETE;
                return;
            }
            byte[] fieldContent = new byte[len];
            System.arraycopy(this.buffer, offset, fieldContent, 0, len);
            offset += len;
            // A repeated field id overwrites the earlier value.
            this.fields.put(new Integer(fieldId), fieldContent);
            if (this.buffer[offset++] != T_FIELD) {
                this.errorCode = ERROR_FIELD_NOT_TERMINATED;
                this.state = STATE_COMPLETE;
                return;
            }
        }
        this.state = STATE_COMPLETE;
        this.buffer = null;
    }

    /**
     *  Converts the contents of this packet to a serialized byte array.
     */
    public byte[] toByteArray() {
        if (this.state != STATE_COMPLETE) {
            throw new UnsupportedOperationException(strings[13]);
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            for (Iterator i = getFieldIds(); i.hasNext();) {
                int fieldID = ((Integer) i.next()).intValue();
                byte[] field = getField(fieldID);
                out.write(fieldID);
                out.writeShort(field.length);
                out.write(field);
                out.write(T_FIELD);
            }
            out.close();
            byte[] body = baos.toByteArray();
            baos.reset();
            out = new DataOutputStream(baos);
            out.write(1);
            // writeBytes writes only the low byte of each char.
            out.writeBytes(strings[0]);
            // Only the low 8 bits of cmd are written.
            out.write(this.cmd);
            // A 4-byte big-endian length, matching the layout parseHeader() reads.
            out.writeInt(body.length);
            out.write(body);
            out.write(TRAILER);
            out.close();
            return baos.toByteArray();
        } catch (IOException e) {
            // The streams write to memory, so any IOException is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /** Marks the end of a body field. */
    private static final byte T_FIELD = (byte) 0xff;
    /** Marks the end of a packet. */
    private static final byte TRAILER = (byte) 0x0d;

    /**
     * Changes only a one-character input; longer strings pass through unchanged.
     */
    private static char[] encodeChars(String s) {
        char[] rtc = s.toCharArray();
        if (rtc.length == 1) {
            rtc[0] = (char) (rtc[0] ^ 78);
        }
        return rtc;
    }

    /**
     * The key is chosen by i % 5. The output goes into a new array, leaving the input untouched,
     * and the result is interned.
     */
    private static String decodeString(char[] strs) {
        char[] decodedString = new char[strs.length];
        for (int i = 0, len = decodedString.length; i < len; i++) {
            switch (i  % 5) {
            case 0 :
                decodedString[i] = (char) (strs[i] ^  58);
                break;
            case 1 :
                decodedString[i] = (char) (strs[i] ^  51);
                break;
            case 2 :
                decodedString[i] = (char) (strs[i] ^  41);
                break;
            case 3 :
                decodedString[i] = (char) (strs[i] ^  70);
                break;
            default :
                decodedString[i] = (char) (strs[i] ^  78);
            }
        }
        return new String(decodedString).intern();
    }

}
