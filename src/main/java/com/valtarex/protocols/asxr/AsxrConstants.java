package com.valtarex.protocols.asxr;

/**
 * Constants of the ASXR helpers.
 */
public interface AsxrConstants
{
    /** Read timeout in milliseconds of the device id request. */
    int ID_TIMEOUT = 10000;
}
