package com.valtarex.lib.net;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

import org.junit.jupiter.api.Test;

/** IPv4 address values and subnet math. */
class IpAddressTest {

    @Test
    void subnetAddressesFollowFromAddressAndMask() throws Exception {
        String ip = "192.168.13.77";
        // A /26 mask makes blocks of 64, so .77 falls in .64 to .127. The first usable address is
        // .65 and the last is .126.
        String mask = "255.255.255.192";
        assertEquals("192.168.13.64", IpAddress.getNetworkAddress(ip, mask));
        assertEquals("192.168.13.127", IpAddress.getBroadcastAddress(ip, mask));
        assertEquals("192.168.13.65", IpAddress.getFirstAddressOnNetwork(ip, mask));
        assertEquals("192.168.13.126", IpAddress.getLastAddressOnNetwork(ip, mask));
        // The host part is what the mask leaves: 77 - 64 = 13.
        assertEquals("0.0.0.13", IpAddress.getHostAddress(ip, mask));

        IpAddress address = new IpAddress(ip);
        IpAddress netmask = new IpAddress(mask);
        assertEquals(new IpAddress("192.168.13.64"), address.getNetworkAddress(netmask));
        assertEquals(new IpAddress("192.168.13.127"), address.getBroadcastAddress(netmask));
        // The value is packed big-endian, one byte per octet: C0=192, A8=168, 0D=13, 4D=77.
        assertEquals(0xC0A80D4DL, address.getLong());
        assertEquals(ip, IpAddress.getString(0xC0A80D4DL));
        assertTrue(new IpAddress(new byte[4]).isZeroAddress());
        assertTrue(new IpAddress("255.255.255.255").isAll255Address());
    }

    @Test
    void outOfRangeValuesAreRejected() {
        // Valid values run from 0 to 0xFFFFFFFF, so 2^32 and -1 are both out. Five bytes are one
        // too many.
        assertFalse(IpAddress.isValid(0x100000000L));
        assertFalse(IpAddress.isValid(-1L));
        assertFalse(IpAddress.isValid(new byte[5]));
        assertThrows(ExceptionInvalidArgument.class, () -> IpAddress.getNetworkAddress(-1L, 0L));
    }
}
