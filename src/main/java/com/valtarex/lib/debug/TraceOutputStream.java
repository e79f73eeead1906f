package com.valtarex.lib.debug;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Use this class to wrap an existing output stream when you are interested in
 * tracing the data written to it.
 */
public class TraceOutputStream extends OutputStream
{

    /**
     * The usual output stream we are wrapping.
     */
    OutputStream out = null;

    /**
     * The trace file. It is null when the stream is not logged, when the file failed to open, or
     * after a trace write error or close. Every write checks it.
     */
    FileOutputStream traceFile = null;

    /**
     * The name of the trace file to which we log.
     */
    String traceFileName;

    /**
     * Create a traceable output stream by wrapping an existing one.
     * 
     * @param configName the name of the configuration
     * @param traceId a unique value that identifies this instance. It is used
     *            to create the file name.
     * @param out The usual output stream that we want to trace.
     */
    public TraceOutputStream(String configName, Object traceId, OutputStream out)
    {
        this.out = out;
        // The trace file opens only when Trace logs this configuration and id. Otherwise writes go
        // to the wrapped stream alone.
        if (Trace.isStreamLogged(configName, traceId)) {
            this.traceFileName = Trace.getFullStreamName(configName, traceId) + strings[6];
            try {
                traceFile = new FileOutputStream(traceFileName);
                Trace.logInfo(strings[4], strings[3] + traceFileName);
            } catch (IOException ex) {
                // An open failure is logged, not thrown, and the wrapped stream stays usable.
                Trace.logError(strings[4], strings[5] + traceFileName, ex);
            }
        }
    }

    /**
     * Since it is an output stream, we just pass the flush call directly over
     * to the other stream.
     */
    public void flush() throws IOException
    {
        // Only the wrapped stream is flushed, not the trace file.
        out.flush();
    }

    /**
     * Pass the close call directly to the other stream and close the trace
     * file.
     */
    public void close() throws IOException
    {
        // The trace file is closed in finally, so it is released even when closing the wrapped
        // stream throws. That exception still propagates.
        try {
            out.close();
        } finally {
            if (traceFile != null) {
                try {
                    traceFile.close();
                    // Nulling the field makes repeated closes and later writes skip the trace
                    // file.
                    traceFile = null;
                    Trace.logInfo(strings[2], strings[0] + traceFileName);
                } catch (IOException ex) {
                    Trace.logError(strings[2], strings[1] + traceFileName, ex);
                }
            }
        }
    }

    /**
     * Pass the write call directly to the other stream and add it to our trace
     * file.
     * 
     * @param b the data to write - just one byte
     */
    public void write(int b) throws IOException
    {
        // The wrapped stream is written first. If it throws, the trace file gets nothing, and it
        // only ever holds bytes the wrapped stream accepted.
        out.write(b);
        if (traceFile != null) {
            // A trace failure is logged and ends tracing. The caller's write has already succeeded
            // and no exception reaches it.
            try {
                traceFile.write(b);
            } catch (IOException ex) {
                Trace.logError(strings[8], strings[7] + traceFileName, ex);
                try {
                    traceFile.close();
                    traceFile = null;
                    Trace.logInfo(strings[8], strings[0] + traceFileName);
                } catch (IOException ex1) {
                    Trace.logError(strings[8], strings[1] + traceFileName, ex1);
                }
            }
        }
    }

    /**
     * Pass the write call directly to the other stream and add it to our trace
     * file.
     */
    public void write(byte[] cbuf) throws IOException
    {
        out.write(cbuf);
        if (traceFile != null) {
            try {
                traceFile.write(cbuf);
            } catch (IOException ex) {
                Trace.logError(strings[8], strings[7] + traceFileName, ex);
                try {
                    traceFile.close();
                    traceFile = null;
                    Trace.logInfo(strings[8], strings[0] + traceFileName);
                } catch (IOException ex1) {
                    Trace.logError(strings[8], strings[1] + traceFileName, ex1);
                }
            }
        }
    }

    /**
     * Pass the write call directly to the other stream and add it to our trace
     * file.
     */
    public void write(byte[] cbuf, int off, int len) throws IOException
    {
        // Same order as the single-byte write: the wrapped stream first, then the same range into
        // the trace file.
        out.write(cbuf, off, len);
        if (traceFile != null) {
            try {
                traceFile.write(cbuf, off, len);
            } catch (IOException ex) {
                Trace.logError(strings[8], strings[7] + traceFileName, ex);
                try {
                    traceFile.close();
                    traceFile = null;
                    Trace.logInfo(strings[8], strings[0] + traceFileName);
                } catch (IOException ex1) {
                    Trace.logError(strings[8], strings[1] + traceFileName, ex1);
                }
            }
        }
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
            decodeString(toXorChars("")), };

    /**
     * Only a one-character string has its char XORed here. Other lengths come back unchanged.
     */
    private static char[] toXorChars(String str)
    {
        char[] result = str.toCharArray();
        if (result.length == 1) {
            result[0] ^= 36;
        }
        return result;
    }

    /**
     * Each char is XORed in place with a key that repeats every five positions, and the result is
     * interned.
     */
    private static String decodeString(char str[])
    {
        for (int i = 0, imax = str.length; i < imax; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 78;
                break;
            case 1:
                key = 25;
                break;
            case 2:
                key = 83;
                break;
            case 3:
                key = 124;
                break;
            case 4:
            default:
                key = 36;
                break;
            }
            str[i] ^= key;
        }
        return new String(str).intern();
    }
}
