/*
 * Accepts an SSH2 server's host key during key exchange only when it is an RSA public key, and
 * keeps the extracted key so callers can read it after the handshake through getPublicKey. The
 * transport calls kexAuthenticateHost. That method stores the key before checking its type, so the
 * field is also set for a rejected non-RSA key and stays null if extraction throws. Log texts come
 * from the static strings table, which is built once at class initialisation.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.mindbright.jca.security.PublicKey;
import com.mindbright.jca.security.interfaces.RSAPublicKey;
import com.mindbright.ssh2.SSH2Signature;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.ssh2.SSH2TransportEventAdapter;

public class HelperSSH2TransportEventAdapter extends SSH2TransportEventAdapter {

    /**
     * Written by kexAuthenticateHost; it holds whatever key the most recent handshake supplied.
     */
    PublicKey publicKey;

    public HelperSSH2TransportEventAdapter() {
        super();
    }

    /**
     * Returns true only for an RSA key; any exception while reading the key is logged and also
     * gives false.
     */
    public boolean kexAuthenticateHost(SSH2Transport transport, SSH2Signature theHostKey) {
        Trace.logFine(strings[4], strings[0]);
        try {
            this.publicKey = theHostKey.getPublicKey();
        }
        catch (Exception e) {
            Trace.logError(strings[4], strings[1], e);
            return false;
        }
        if (this.publicKey instanceof RSAPublicKey) {
            Trace.logFine(strings[3], strings[5]);
            return true;
        }
        else {
            Trace.logFine(strings[2], strings[6]);
            return false;
        }
    }

    /**
     * @return the publicKey
     */
    public PublicKey getPublicKey() {
        return this.publicKey;
    }

    /**
     * Flips the character with 0x6d only when the input is exactly one character long; longer
     * input passes through unchanged.
     */
    private static char[] toXorChars(final String passw) {
        char[] charAux = passw.toCharArray();
        if (charAux.length == 1) {
            charAux[0] ^= 0x6d;
        }
        return charAux;
    }

    /**
     * XORs each character in place with a key chosen by index modulo 5, so the caller's array is
     * altered, then interns the result.
     */
    private static String decodeString(char[] arr) {
        char c;
        for (int i = 0, len = arr.length; i < len; i++) {

            switch (i % 5) {
            case 0:
                c = 0x000c;
                break;
            case 1:
                c = 0x0051;
                break;
            case 2:
                c = 0x0013;
                break;
            case 3:
                c = 0x0020;
                break;
            default:
                c = 0x006d;
                break;
            }
            arr[i] ^= c;
        }

        return new String(arr).intern();
    }

    /**
     * Callers index this table by fixed positions, so entries must keep their order.
     */
    private static final String[] strings = {
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),

    };
}
