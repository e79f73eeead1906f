package com.valtarex.lib.debug;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Use this class to wrap an existing input stream when you are interested in
 * tracing the data read from it.
 */
public class TraceInputStream extends InputStream
{
    /**
     * The usual input stream we are wrapping.
     */
    InputStream in = null;

    /**
     * The file to which we save the data read from the usual input stream.
     */
    FileOutputStream traceFile = null;

    /**
     * The name of the trace file to which we log.
     */
    String traceFileName;

    /**
     * Number of bytes read since the mark. After a reset, this many bytes are
     * read again and are not written to the trace file a second time.
     */
    private long skipCount = 0;

    /**
     * Indicates whether or not we have been marked.
     */
    private boolean marked = false;

    /**
     * Used to fill the output file when doing skips that the underlying reader
     * does not know about. We do not want to just call the skip function on the
     * file writer, since then the data in between the two would be
     * uninitialized. We only need to load this array once, so we static it.
     */
    static final byte[] fillBuffer = new byte[1024];
    static {
        // Every byte of the buffer holds the same value, so skipped ranges in the trace file get
        // known content instead of whatever a file-level skip would leave.
        Arrays.fill(fillBuffer, (byte) 85);
    }

    /**
     * Create a traceable input stream by wrapping an existing one.
     * 
     * @param configName the name of the configuration
     * @param traceId a unique value that identifies this instance. It is used
     *            to create the file name.
     * @param in The input stream that we want to trace.
     */
    public TraceInputStream(String configName, Object traceId, InputStream in)
    {
        this.in = in;
        // The trace file opens only when Trace logs this configuration and id. Otherwise traceFile
        // stays null and every call passes straight through.
        if (Trace.isStreamLogged(configName, traceId)) {
            this.traceFileName = Trace.getFullStreamName(configName, traceId) + strings[9];
            try {
                traceFile = new FileOutputStream(traceFileName);
                Trace.logInfo(strings[8], strings[6] + traceFileName);
            } catch (IOException ex) {
                // A failure to open is logged, not thrown, so the wrapped stream still works
                // without tracing.
                Trace.logError(strings[8], strings[7] + traceFileName, ex);
            }
        }
    }

    /**
     * Number of bytes that we can read in a row without blocking. Just pass
     * this call through to the usual input stream.
     */
    public int available() throws IOException
    {
        return in.available();
    }

    /**
     * Called when it is time to close this stream.
     */
    public void close() throws IOException
    {
        // The trace file is closed in finally, so it is released even when closing the wrapped
        // stream throws. That exception still reaches the caller.
        try {
            in.close();
        } finally {
            if (null != traceFile) {
                try {
                    traceFile.close();
                    // Nulling the field makes a second close leave the trace file alone.
                    traceFile = null;
                    Trace.logInfo(strings[5], strings[3] + traceFileName);
                } catch (IOException ex) {
                    Trace.logError(strings[5], strings[0] + traceFileName, ex);
                }
            }
        }
    }

    /**
     * Map this call directly to the other input stream and start counting the
     * bytes read from the mark.
     * 
     * @param readLimit maximum number of bytes to store, passed to the other input stream.
     */
    public void mark(int readLimit)
    {
        in.mark(readLimit);
        marked = true;
        // The count restarts at each mark and measures how far the reader has moved past it.
        skipCount = 0;
    }

    /**
     * Just map this to the usual input stream.
     */
    public boolean markSupported()
    {
        return in.markSupported();
    }

    /**
     * Read the next character from the input stream. Save this in our trace
     * file, but only if we are not before the beginning, that is, if we either
     * have been marked, or we have not been marked, but the number of
     * characters in the trace file is greater than the number of characters
     * that have been skipped.
     */
    public int read() throws IOException
    {
        int ret = in.read();
        // A result of -1 means end of stream, and nothing is traced.
        if (traceFile != null && ret != -1) {
            // After a reset, skipCount holds the replayed bytes already in the trace file. Each
            // one is used up without being written.
            if (!marked && skipCount > 0) {
                --skipCount;
                if (0 == Assert.loggingFlag) return ret;
            }
            // While marked, every traced byte is counted so that a later reset knows how many to
            // skip.
            if (marked) {
                ++skipCount;
            }
            // Trace file errors never reach the caller. The file is closed and tracing stops for
            // good, but the byte read is still returned.
            try {
                traceFile.write(ret);
            } catch (IOException ex) {
                Trace.logError(strings[1], strings[2] + traceFileName, ex);
                try {
                    traceFile.close();
                    traceFile = null;
                    Trace.logInfo(strings[1], strings[3] + traceFileName);
                } catch (IOException ex1) {
                    Trace.logError(strings[1], strings[0] + traceFileName, ex1);
                }
            }
        }
        return ret;
    }

    /**
     * Read several bytes in a row. Map this call directly to the other
     * input stream, but if we are not marked, we want to avoid saving any data
     * that was already saved before the reset. To do this, we count the number
     * of bytes that went onto the trace file and only write the bytes that
     * come after them.
     */
    public int read(byte[] cbuf) throws IOException
    {
        int responseSize = in.read(cbuf);
        if (traceFile != null && responseSize != -1) {
            // A block that lies entirely inside the already traced part only lowers the count.
            if (!marked && skipCount > responseSize) {
                skipCount -= responseSize;
                if (0 == Assert.loggingFlag) return responseSize;
            }
            if (marked) {
                skipCount += responseSize;
            }
            int size = responseSize;
            int startIndex = 0;
            if (!marked) {
                // Example: skipCount 3 and 10 bytes read after a reset give size 7 and startIndex
                // 3. Only the last 7 bytes are written, and the count drops to 0. Equal counts
                // give size 0.
                size -= skipCount;
                startIndex += responseSize - size;
                skipCount = 0;
            }
            try {
                traceFile.write(cbuf, startIndex, size);
            } catch (IOException ex) {
                Trace.logError(strings[1], strings[2] + traceFileName, ex);
                try {
                    traceFile.close();
                    traceFile = null;
                    Trace.logInfo(strings[1], strings[3] + traceFileName);
                } catch (IOException ex1) {
                    Trace.logError(strings[1], strings[0] + traceFileName, ex1);
                }
            }
        }
        return responseSize;
    }

    /**
     * Read several bytes into part of the array and save the ones not yet
     * written to the trace file.
     */
    public int read(byte[] cbuf, int off, int len) throws IOException
    {
        int responseSize = in.read(cbuf, off, len);
        if (traceFile != null && responseSize != -1) {
            if (!marked && skipCount > responseSize) {
                skipCount -= responseSize;
                if (0 == Assert.loggingFlag) return responseSize;
            }
            if (marked) {
                skipCount += responseSize;
            }
            int size = responseSize;
            // Offsets here are relative to off. Example: off 4, 10 bytes read and skipCount 6 give
            // startIndex 10 and size 4.
            int startIndex = off;
            if (!marked) {
                size -= skipCount;
                startIndex += responseSize - size;
                skipCount = 0;
            }
            try {
                traceFile.write(cbuf, startIndex, size);
            } catch (IOException ex) {
                Trace.logError(strings[1], strings[2] + traceFileName, ex);
                try {
                    traceFile.close();
                    traceFile = null;
                    Trace.logInfo(strings[1], strings[3] + traceFileName);
                } catch (IOException ex1) {
                    Trace.logError(strings[1], strings[0] + traceFileName, ex1);
                }
            }
        }
        return responseSize;
    }

    /**
     * Pass this call directly to the other reader, and it should throw an
     * exception if it is not supported by them.
     */
    public void reset() throws IOException
    {
        // marked is cleared but skipCount is kept. It now holds how many bytes will be read again
        // that the trace file already has. If in.reset throws, nothing changes.
        in.reset();
        marked = false;
    }

    /**
     * Pass this call directly to the other reader. If we are "skipped" some
     * characters, we go ahead and add the extra characters to the trace file.
     */
    public long skip(long n) throws IOException
    {
        // The flag is read once, so the whole call sees one value.
        int loggingFlag = Assert.loggingFlag;
        long skipped = in.skip(n);
        // A skip of zero or fewer bytes leaves the trace file untouched.
        if (skipped > 0 && traceFile != null) {
            if (!marked && skipCount > skipped) {
                skipCount -= skipped;
                if (0 == loggingFlag) return skipped;
            }
            // The skipped bytes are never seen, so the trace file gets the same number of fill
            // bytes to keep its offsets in line with the stream.
            long length = skipped;
            if (marked) {
                skipCount += skipped;
                if (0 != loggingFlag) {
                    length -= skipCount;
                    skipCount = 0;
                }
            } else {
                length -= skipCount;
                skipCount = 0;
            }
            try {
                // now, we write out the data
                // to disk
                while (length > fillBuffer.length) {
                    traceFile.write(fillBuffer);
                    length -= fillBuffer.length;
                    if (0 != loggingFlag) {
                        break;
                    }
                }
                traceFile.write(fillBuffer, 0, (int) length);

            } catch (IOException ex) {
                Trace.logError(strings[4], strings[2] + traceFileName, ex);
                try {
                    traceFile.close();
                    traceFile = null;
                    Trace.logInfo(strings[4], strings[3] + traceFileName);
                } catch (IOException ex1) {
                    Trace.logError(strings[4], strings[0] + traceFileName, ex1);
                }
            }
        }
        return skipped;
    }

    /*
     * The strings used in this class.
     */
    private static final String[] strings = new String[] {
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), };

    /**
     * Only a one-character string has its char XORed here. Other lengths come back unchanged.
     */
    private static char[] toXorChars(String str)
    {
        char[] result = str.toCharArray();
        if (result.length == 1) {
            result[0] ^= 124;
        }
        return result;
    }

    /**
     * Each char is XORed in place with a key that repeats every five positions.
     */
    private static String decodeString(char str[])
    {
        for (int i = 0, imax = str.length; i < imax; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 40;
                break;
            case 1:
                key = 67;
                break;
            case 2:
                key = 52;
                break;
            case 3:
                key = 5;
                break;
            case 4:
            default:
                key = 124;
                break;
            }
            str[i] ^= key;
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(str).intern();
    }
}
