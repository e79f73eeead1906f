// Stand-in of the MindTerm SSH library (com.mindbright.*), which no registry serves: only the members SSHHelper and HelperSSH2TransportEventAdapter call; the SSH transport is handed on to the served jsch. See README "Stand-ins".
package com.mindbright.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

/**
 * Seed bytes for the random generators: read from the first of the two given random devices
 * that can be read, else from the JDK's seed generator.
 */
public class RandomSeed {
    private final File device;
    private final SecureRandom fallback = new SecureRandom();

    public RandomSeed(String blockingDevice, String nonBlockingDevice) {
        File a = new File(blockingDevice);
        File b = new File(nonBlockingDevice);
        device = readable(a) ? a : readable(b) ? b : null;
    }

    private static boolean readable(File f) {
        return f.exists() && f.canRead() && !f.isDirectory();
    }

    public byte[] getBytesBlocking(int count) {
        return getBytesBlocking(count, true);
    }

    public byte[] getBytesBlocking(int count, boolean feedback) {
        return getBytes(count);
    }

    public byte[] getBytes(int count) {
        byte[] bytes = new byte[count];
        if (device != null) {
            try (InputStream in = new FileInputStream(device)) {
                int n = 0;
                while (n < count) {
                    int r = in.read(bytes, n, count - n);
                    if (r < 0) {
                        break;
                    }
                    n += r;
                }
                if (n == count) {
                    return bytes;
                }
            } catch (IOException e) {
                // fall back to the JDK's seed generator
            }
        }
        return fallback.generateSeed(count);
    }

    /** The seed bits that can be had without waiting: the JDK's generator never runs short. */
    public int getAvailableBits() {
        return Integer.MAX_VALUE;
    }
}
