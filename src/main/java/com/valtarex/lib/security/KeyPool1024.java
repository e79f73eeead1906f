/*
 * Keeps a FIFO list of pre-generated 1024-bit key pairs that a low-priority daemon thread, started
 * by the constructor, keeps refilling. The producer loop in run generates a pair, then waits on
 * the list's monitor while the list holds getKeyPoolSize() entries. takeKeyPair waits while the
 * list is empty, removes the oldest pair and notifies, which wakes the producer. The list's own
 * monitor guards every access and carries all waits and notifies, and static wrappers expose
 * taking and returning to PKIHelper.
 */
package com.valtarex.lib.security;

import com.valtarex.lib.debug.Trace;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

class KeyPool1024 implements Runnable {

    /**
     * Shared between the generator thread and callers; only touched while holding its own monitor.
     */
    private LinkedList keyPairs = new LinkedList();

    /**
     * Marking the thread a daemon lets the JVM exit while the generator is blocked on a full pool.
     */
    KeyPool1024() {
        Thread daemon = new Thread(this);
        daemon.setDaemon(true);
        daemon.setPriority(Thread.MIN_PRIORITY);
        daemon.start();
    }

    private KeyPair takeKeyPair() {
        synchronized (keyPairs) {
            // A loop, not an if, because notifyAll can wake several takers for a single added
            // pair.
            while (keyPairs.size() == 0) {
                try {
                    keyPairs.wait();
                } catch (InterruptedException e) {
                }
            }

            KeyPair kp = (KeyPair) keyPairs.removeFirst();
            // One removal frees one slot, so waking a single waiter is enough for the generator
            // blocked on a full list.
            keyPairs.notify();
            return kp;
        }
    }

    private void returnKeyPair(KeyPair kp) {
        synchronized (keyPairs) {
            // Appending at the tail while takers remove from the head hands out pairs oldest
            // first.
            keyPairs.addLast(kp);
            keyPairs.notifyAll();
        }
    }

    @Override
    public void run() {
        boolean debug = PKIHelper.debugFlag;
        KeyPairGenerator keyGen;
        try {
            keyGen = KeyPairGenerator.getInstance(strings[2]);
        } catch (NoSuchAlgorithmException e) {
            Trace.logError(strings[0], strings[1], e);
            return;
        }
        // The key size is fixed here, and PKIHelper's shared SecureRandom is the randomness
        // source.
        keyGen.initialize(1024, PKIHelper.getRandom());

        while (true) {
            KeyPair kp;
            try {
                kp = keyGen.generateKeyPair();
            } catch (Exception e) {
                // An unchecked exception escaping run ends the daemon thread, after which the pool
                // is no longer refilled.
                throw new IllegalArgumentException(e.getMessage());
            }

            synchronized (keyPairs) {
                // wait until the pool has room for another key pair
                while (keyPairs.size() >= PKIHelper.getKeyPoolSize()) {
                    try {
                        keyPairs.wait();
                    } catch (InterruptedException e) {
                        if (debug)
                            break;
                    }
                }

                // The monitor is re-entrant, so calling returnKeyPair while this block already
                // holds keyPairs does not block.
                returnKeyPair(kp);
            }
        }
    }

    static KeyPair takeKeyPair(KeyPool1024 kp) {
        return kp.takeKeyPair();
    }

    static void returnKeyPair(KeyPool1024 kp, KeyPair pair) {
        kp.returnKeyPair(pair);
    }

    //////////////////// STRING DECODING METHODS ///////////////////////////
    private static char[] xorChars(String bits) {
        // Only a one-character input is altered here; longer input passes through unchanged.
        char[] chs = bits.toCharArray();
        if (chs.length == 1)
            chs[0] ^= '\f';
        return chs;
    }

    private static String unscramble(char[] encryptedChars) {
        int len = encryptedChars.length;
        for (int i = 0; i < len; i++) {
            // The key cycles every five characters, so index 7 uses the case 2 key (7 % 5 = 2).
            switch (i % 5) {
                case 0:
                    encryptedChars[i] ^= 'O';
                    break;
                case 1:
                    encryptedChars[i] ^= 31;
                    break;
                case 2:
                    encryptedChars[i] ^= '.';
                    break;
                case 3:
                    encryptedChars[i] ^= '\"';
                    break;
                default:
                    encryptedChars[i] ^= '\f';
            }
        }
        return (new String(encryptedChars)).intern();
    }

    /**
     * Decoded once at class initialisation; index 2 is the algorithm name for the generator and
     * indices 0 and 1 go to the error log.
     */
    private final static String[] strings = {
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
    };
}
