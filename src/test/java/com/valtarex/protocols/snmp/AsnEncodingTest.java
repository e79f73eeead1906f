package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

/** BER encodings of the SNMP value types. */
class AsnEncodingTest {

    private static byte[] encode(AsnObject o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        o.encodeTag(out);
        AsnObject.encodeLength(out, o.getSizeOfValueField());
        o.encodeValue(out);
        return bytes.toByteArray();
    }

    @Test
    void aSequenceOfEveryTypeDecodesToTheSameValues() throws Exception {
        AsnSequence seq = new AsnSequence();
        seq.add(new AsnInteger32(-300));
        seq.add(new AsnCounter32(4000000000L));
        seq.add(new AsnGauge32(7));
        seq.add(new AsnTimeTicks(123456));
        seq.add(new AsnIpAddress("192.168.1.254"));
        seq.add(new AsnOctetString("name"));
        seq.add(new AsnObjectIdentifier(new int[] { 1, 3, 6, 1, 4, 1, 300 }));
        seq.add(new AsnNull());
        byte[] encoded = encode(seq);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoded));
        assertEquals(0x30, AsnObject.decodeTag(in));
        AsnSequence back = new AsnSequence();
        back.decodeValue(in, AsnObject.decodeLength(in));
        assertEquals(8, back.size());
        assertEquals(-300, ((AsnInteger32) back.asnobjectAt(0, 0x02)).getIntegerValue());
        assertEquals(4000000000L, ((AsnCounter32) back.asnobjectAt(1, 0x41)).getUnsignedValue());
        assertEquals(7L, ((AsnGauge32) back.asnobjectAt(2, 0x42)).getUnsignedValue());
        assertEquals("123456", ((AsnTimeTicks) back.asnobjectAt(3, 0x43)).getStringValue());
        assertEquals("192.168.1.254", ((AsnIpAddress) back.asnobjectAt(4, 0x40)).getStringValue());
        assertEquals("name", ((AsnOctetString) back.asnobjectAt(5, 0x04)).getRawStringValue());
        assertEquals("1.3.6.1.4.1.300", ((AsnObjectIdentifier) back.asnobjectAt(6, 0x06)).getStringValue());
        assertEquals(0x05, back.asnobjectAt(7, 0).getSyntax());
    }

    @Test
    void edgeValuesDecodeToTheSameValues() throws Exception {
        // under 2 the second arc may be 40 or more: 2.100 takes a two-byte first subidentifier
        AsnSequence seq = new AsnSequence();
        seq.add(new AsnObjectIdentifier(new int[] { 2, 100, 3 }));
        seq.add(new AsnOctetString(new byte[0]));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(encode(seq)));
        assertEquals(0x30, AsnObject.decodeTag(in));
        AsnSequence back = new AsnSequence();
        back.decodeValue(in, AsnObject.decodeLength(in));
        assertEquals("2.100.3", ((AsnObjectIdentifier) back.asnobjectAt(0, 0x06)).getStringValue());
        assertEquals("", ((AsnOctetString) back.asnobjectAt(1, 0x04)).getStringValue(AsnOctetString.MACADDRESS_FORMAT));
    }

}
