/*
 * Holds the ordered children of a constructed ASN value and converts them to and from the tag,
 * length, value byte layout. Encoding writes each child's tag, then its length, then its value,
 * and getSizeOfValueField adds up the same three parts so that the enclosing length can be written
 * before the content. Decoding first reads exactly the declared number of bytes. It then reads tag
 * and length pairs from that buffer and picks a concrete AsnObject subclass for each tag. Each
 * child is appended and decodes its own value, and nested sequences recurse in the same way.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * This class defines an ASN SEQUENCE object.
 *
 */
class AsnSequence extends AsnObject {
  /**
   * Children in wire order; encodeValue, getSizeOfValueField and asnobjectAt all index this list.
   */
  private Vector elements;

  private static final String[] strings = new String[] {
    xorDecode (toXorChars ("")),
    xorDecode (toXorChars ("")) };

  AsnSequence () {
    // 48 is the universal constructed SEQUENCE tag (0x30).
    super (48);
    elements = new Vector();
  }


  AsnSequence (int asnTag) {
    super (asnTag);
    elements = new Vector();
  }


  public void add(AsnObject asnObject)
              throws ExceptionSnmpInvalidMessage {
    try {
      elements.addElement (asnObject);
    } catch (Exception e) {
      throw new ExceptionSnmpInvalidMessage();
    }
  }


  public int size() {
    return elements.size();
  }


  /**
   * A requiredASN of 0 skips the type check; any other value must equal the child's syntax, or the
   * message is rejected.
   */
  public final synchronized AsnObject asnobjectAt(int index, int requiredASN)
                     throws NoSuchElementException,
                            ExceptionSnmpInvalidMessage {
    try {
      AsnObject o = (AsnObject) elements.elementAt (index);
      if (requiredASN != 0 && o.getSyntax() != requiredASN)
        throw new ExceptionSnmpInvalidMessage(); // fail
      return o;
    } catch (NoSuchElementException e) {
      throw e;
    }
  }


  public void encodeValue (DataOutputStream out)
                    throws ExceptionSnmpInvalidMessage {
    for (int i = 0; i < elements.size(); i++) {
      AsnObject o = (AsnObject) elements.elementAt (i);
      o.encodeTag(out);
      // The child's length field has to be written before its value, so its value size is computed
      // first.
      encodeLength(out, o.getSizeOfValueField());
      o.encodeValue(out);

      if (loopBreakDisabled)
        break;
    }
  }


  public int getSizeOfValueField () {
    int sizeOfValue = 0;
    for (int i = 0; i < elements.size(); i++) {
      AsnObject o = (AsnObject) elements.elementAt (i);
      int vlen = o.getSizeOfValueField ();
      int llen = getSizeOfLengthField (vlen);
      // For example, a child with a one-byte tag field, a one-byte length field and a three-byte
      // value adds 5 to the total.
      sizeOfValue += o.getSizeOfTagField() + llen + vlen;

      if (loopBreakDisabled)
        break;
    }
    return sizeOfValue;
  }


  public void decodeValue (DataInputStream in, int length)
                    throws ExceptionSnmpInvalidMessage {
    try {
      if (length < 0)
        throw new ExceptionSnmpInvalidMessage();
      // Buffering the whole value keeps each child's decoding inside this sequence's bytes, so a
      // child cannot read into whatever follows.
      byte[] sequence = readValueBytes(in, length);
      DataInputStream sequenceIn = new DataInputStream(new ByteArrayInputStream (sequence));

      for (;;) {
        int asnTag = decodeTag(sequenceIn);
        if (asnTag == -1 && !loopBreakDisabled) // end of the sequence
          break;

        int sequenceLength = decodeLength(sequenceIn);

        AsnObject asnObject;
        // Tag 162 (0xA2) is a context-specific constructed tag; it is decoded as a nested sequence
        // that keeps its own tag. Any tag not listed is logged in hex and rejected.
        switch (asnTag) {
        case 48:
        case 162:
          asnObject = new AsnSequence(asnTag);
          break;
        case 2:
          asnObject = new AsnInteger32();
          break;
        case 4:
          asnObject = new AsnOctetString();
          break;
        case 6:
          asnObject = new AsnObjectIdentifier();
          break;
        case 65:
          asnObject = new AsnCounter32();
          break;
        case 66:
          asnObject = new AsnGauge32();
          break;
        case 67:
          asnObject = new AsnTimeTicks();
          break;
        case 5:
          asnObject = new AsnNull();
          break;
        case 64:
          asnObject = new AsnIpAddress();
          break;
        default:
          Trace.logError (strings[0],
                          strings[1] + Integer.toHexString (asnTag));
          throw new ExceptionSnmpInvalidMessage();
        }

        // The child is added before its value is decoded, so if decoding fails the list already
        // holds a partly filled element.
        add(asnObject);
        asnObject.decodeValue(sequenceIn, sequenceLength);

        if (loopBreakDisabled)
          break;
      }
    } catch (IOException e) {
      // I/O failures, including input that ends before the declared length, are reported as an
      // invalid message.
      throw new ExceptionSnmpInvalidMessage();
    } catch (ExceptionSnmpInvalidMessage e) {
      throw e;
    }
  }


  /**
   * Reads in chunks of at most 4096 bytes, so a large declared length does not allocate the full
   * size before the data arrives. For a length of 10000, the loop asks for 4096, 4096 and then
   * 1808 bytes, and calls again whenever read returns fewer.
   */
  private static byte[] readValueBytes (DataInputStream in, int length)
                    throws IOException {
    int chunkSize = Math.min(length, 4096);
    ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = length;
    while (remaining > 0) {
      int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
      if (n < 0)
        throw new EOFException();
      buf.write(chunk, 0, n);
      remaining -= n;
    }
    return buf.toByteArray();
  }


  private static char[] toXorChars (String s) {
    char[] c = s.toCharArray ();
    if (c.length == 1) c[0] ^= 0x6c;
    return c;
  }


  /**
   * XORs each character in place with a mask chosen by its position modulo 5, then returns the
   * interned result.
   */
  private static String xorDecode (char[] c) {
    for (int i = 0, j = 0, I = c.length; i < I; i++, j = i % 5) {
      int xorBits;
      switch (j) {
      case 0:
        xorBits = 0x5a;
        break;
      case 1:
        xorBits = 0x77;
        break;
      case 2:
        xorBits = 0x12;
        break;
      case 3:
        xorBits = 0x10;
        break;
      default:
        xorBits = 0x6c;
        break;
      }
      c[i] ^= xorBits;
    }
    return new String (c).intern ();
  }
}
