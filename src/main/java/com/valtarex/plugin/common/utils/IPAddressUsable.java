package com.valtarex.plugin.common.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Checks of addresses typed into forms.
 */
public class IPAddressUsable
{
    /**
     * @param address a dotted IPv4 address, or also a host name when allowHostName is true
     */
    public static boolean isIPAddressUsable(String address, boolean allowHostName)
    {
        // Limit -1 keeps trailing empty parts. "1.2.3." gives 4 parts, and the empty one fails the
        // digit check.
        String[] parts = address.trim().split("\\.", -1);
        if (parts.length == 4) {
            boolean numeric = true;
            for (int i = 0; i < 4 && numeric; i++) {
                // Leading zeros pass, so "010" is read as 10.
                numeric = parts[i].matches("[0-9]{1,3}") && Integer.parseInt(parts[i]) <= 255;
            }
            if (numeric) {
                return true;
            }
        }
        return allowHostName && address.trim().matches("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*");
    }

    public static boolean isIPv6AddressUsable(String address)
    {
        // Only hex digits, colons and dots reach getByName, so no name lookup happens.
        if (address.indexOf(':') < 0 || !address.matches("[0-9A-Fa-f:.]+")) {
            return false;
        }
        try {
            return InetAddress.getByName(address).getAddress().length == 16;
        } catch (UnknownHostException ex) {
            return false;
        }
    }

    public static boolean isLinkLocal(String address)
    {
        try {
            return isIPv6AddressUsable(address) && InetAddress.getByName(address).isLinkLocalAddress();
        } catch (UnknownHostException ex) {
            return false;
        }
    }
}
