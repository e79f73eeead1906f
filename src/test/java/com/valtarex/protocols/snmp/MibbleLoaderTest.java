package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.net.MacAddress;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An ASN.1 MIB loaded into the MIB tree (through the Mibble stand-in), and the value conversions it drives. */
class MibbleLoaderTest {

    private static final int[] OBJECTS = { 1, 3, 6, 1, 4, 1, 99999, 1 };

    @BeforeAll
    static void load() throws Exception {
        MibbleLoader.loadMib(new File(MibbleLoaderTest.class.getResource("VTX-TEST-MIB").toURI()));
    }

    private static MibNode node(int... tail) {
        int[] oid = new int[OBJECTS.length + tail.length];
        System.arraycopy(OBJECTS, 0, oid, 0, OBJECTS.length);
        System.arraycopy(tail, 0, oid, OBJECTS.length, tail.length);
        return MibNode.getNode(new AsnObjectIdentifier(oid));
    }

    @Test
    void theMibsObjectsBecomeNodesWithTheirTypeAccessAndConstraints() {
        assertTrue(Mib.getAllMibs().containsKey("VTX-TEST-MIB"));

        MibNode name = node(1);
        assertEquals("testName", name.getName());
        assertEquals(MibNode.TYPE_BYTE_ARRAY, name.getType());
        assertEquals("DisplayString", name.getTypeSymbol());
        assertTrue(name.isReadable() && name.isWriteable());
        assertEquals(MibNode.STATUS_CURRENT, name.getStatus());
        assertEquals("The name of the unit.", name.getDescription());
        assertTrue(name.getConstraints().contains(new ByteArrayLengthMibConstraint(0, 32)));

        assertEquals(MibNode.TYPE_SEQUENCE_OF_TYPE, node(2).getType());
        MibNode entry = node(2, 1);
        assertEquals(MibNode.TYPE_SEQUENCE, entry.getType());
        assertFalse(entry.isReadable());
        assertSame(node(2, 1, 1), entry.getIndicies().get(0));

        MibNode index = node(2, 1, 1);
        assertEquals(MibNode.TYPE_INTEGER, index.getType());
        assertTrue(index.isReadable() && !index.isWriteable());
        assertTrue(index.getConstraints().contains(new IntRangeMibConstraint(1, 48)));

        MibNode state = node(2, 1, 2);
        assertEquals(MibNode.STATUS_DEPRECATED, state.getStatus());
        assertEquals("2", state.getSymbols().get("down"));

        // a textual convention of the module brings its own size constraint
        assertTrue(node(2, 1, 3).getConstraints().contains(new ByteArrayLengthMibConstraint(1, 16)));
        // read-create may be written
        assertTrue(node(2, 1, 3).isReadable() && node(2, 1, 3).isWriteable());
        assertEquals("Counter32", node(3).getTypeSymbol());
    }

    @Test
    void enumeratedNamesConvertToTheirNumbersAndBack() {
        MibNode state = node(2, 1, 2);
        AsnObject asn = AsnMibConversionHelper.convertFromJavaToAsn("down", state);
        assertEquals(2, ((AsnInteger32) asn).getIntegerValue());
        assertEquals("up", AsnMibConversionHelper.convertFromAsnToJava(new AsnInteger32(1), state));
        // a name that is no number falls back to the caller's default
        assertEquals(5, TypeConversion.asInt("unknown", 5));
        // a decimal number keeps its fraction
        assertEquals(1.5, TypeConversion.asDouble("1.5", 0), 0);
        // and a fractional number gives its whole part as a BigInteger
        assertEquals(BigInteger.ONE, TypeConversion.asBigInteger(1.5d, null));
    }

    @Test
    void aMacAddressConvertsToItsBytes() throws Exception {
        MibNode mac = new MibNode(1);
        mac.setType(MibNode.TYPE_MAC_ADDRESS);
        AsnObject asn = AsnMibConversionHelper.convertFromJavaToAsn(new MacAddress("00-E0-86-00-00-01"), mac);
        assertEquals("00-E0-86-00-00-01", ((AsnOctetString) asn).getStringValue(AsnOctetString.MACADDRESS_FORMAT));
    }

    @Test
    void aMibWithAnUndefinedSymbolIsNotLoaded(@TempDir Path dir) throws Exception {
        Path mib = dir.resolve("BROKEN-MIB");
        Files.write(mib, ("BROKEN-MIB DEFINITIONS ::= BEGIN\n"
            + "brokenRoot OBJECT IDENTIFIER ::= { noSuchParent 7 }\n"
            + "END\n").getBytes("US-ASCII"));
        assertThrows(IOException.class, () -> MibbleLoader.loadMib(mib.toFile()));
        assertFalse(Mib.getAllMibs().containsKey("BROKEN-MIB"));
    }
}
