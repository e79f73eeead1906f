package com.valtarex.plugin.common;

/**
 * A unit with this address is already in the DSView repository.
 */
public class DuplicateAddressException extends Exception
{
    /**
     * The address is put into the message exactly as given, including null.
     */
    public DuplicateAddressException(String address)
    {
        super("a unit with address " + address + " already exists");
    }
}
