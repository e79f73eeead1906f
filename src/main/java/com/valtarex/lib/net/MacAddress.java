package com.valtarex.lib.net;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

import java.util.Arrays;

/**
 * A 6-byte hardware (MAC) address. Its string form is upper-case hex octets joined by "-"
 * (as AsnOctetString formats a MAC address); ":" is accepted as a separator too.
 */
public class MacAddress
{
    public static int c = 0;

    private final byte[] bytes;

    public MacAddress(byte[] address) throws ExceptionInvalidArgument
    {
        if (address == null || address.length != 6)
            throw new ExceptionInvalidArgument();
        // Copies the array so later changes to the caller's array cannot alter this address.
        // getBytes copies for the same reason.
        bytes = address.clone();
    }

    public MacAddress(String address) throws ExceptionInvalidArgument
    {
        if (address == null)
            throw new ExceptionInvalidArgument();
        // Either separator is accepted, even mixed, and hex is case-insensitive. For example,
        // "00-1a:2B-3c-4d-5e" parses, and each part may be one or two digits.
        String[] parts = address.trim().split("[-:]");
        if (parts.length != 6)
            throw new ExceptionInvalidArgument();
        bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            if (parts[i].length() < 1 || parts[i].length() > 2)
                throw new ExceptionInvalidArgument();
            try {
                bytes[i] = (byte) Integer.parseInt(parts[i], 16);
            }
            catch (NumberFormatException e) {
                throw new ExceptionInvalidArgument();
            }
        }
    }

    public byte[] getBytes()
    {
        return bytes.clone();
    }

    public String getString()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0)
                sb.append('-');
            // & 0xff prevents sign extension, so byte 0xAB prints as "AB" and not "FFFFFFAB". The
            // padding below turns 0x0A into "0A".
            String hex = Integer.toHexString(bytes[i] & 0xff).toUpperCase();
            if (hex.length() == 1)
                sb.append('0');
            sb.append(hex);
        }
        return sb.toString();
    }

    public String toString()
    {
        return getString();
    }

    public boolean equals(Object other)
    {
        // Compares contents, not array identity, matching Arrays.hashCode below.
        return other instanceof MacAddress && Arrays.equals(bytes, ((MacAddress) other).bytes);
    }

    public int hashCode()
    {
        return Arrays.hashCode(bytes);
    }
}
