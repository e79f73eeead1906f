package com.valtarex.lib.debug;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Use this class to wrap an existing writer when you are interested in tracing
 * the data written to it.
 */
public class TraceWriter extends Writer
{

    /**
     * The usual writer we are wrapping.
     */
    Writer out = null;

    /**
     * The file to which we save the data written to the usual writer.
     */
    FileWriter traceFile = null;

    /**
     * The name of the trace file to which we log.
     */
    String traceFileName;

    /**
     * Create a traceable writer by wrapping an existing one.
     * 
     * @param configName the name of the configuration
     * @param traceId a unique value that identifies this instance. It is used
     *            to create the file name.
     * @param out The writer that we want to trace.
     */
    public TraceWriter(String configName, Object traceId, Writer out)
    {
        // The wrapped writer is kept even when this stream is not logged; traceFile then stays
        // null and every method only forwards.
        this.out = out;
        if (Trace.isStreamLogged(configName, traceId)) {
            this.traceFileName = Trace.getFullStreamName(configName, traceId) + strings[6];
            // If the trace file cannot be opened, the error is logged and the writer runs
            // untraced; the constructor does not throw.
            try {
                traceFile = new FileWriter(traceFileName);
                Trace.logInfo(strings[5], strings[4] + traceFileName);
            } catch (IOException ex) {
                Trace.logError(strings[5], strings[7] + traceFileName, ex);
            }
        }
    }

    /**
     * Call the flush directly to the other stream, as it is an output stream.
     */
    public void flush() throws IOException
    {
        // Only the wrapped writer is flushed; trace data may stay buffered in the FileWriter until
        // close.
        out.flush();
    }

    /**
     * Close the other stream and the trace file.
     */
    public void close() throws IOException
    {
        // The trace file is closed in finally so it is released even when closing the wrapped
        // writer throws; that exception still reaches the caller.
        try {
            out.close();
        } finally {
            if (traceFile != null) {
                try {
                    traceFile.close();
                    // Cleared so a later close does not close or log the trace file again.
                    traceFile = null;
                    Trace.logInfo(strings[8], strings[1] + traceFileName);
                } catch (IOException ex) {
                    Trace.logError(strings[8], strings[0] + traceFileName, ex);
                }
            }
        }
    }

    /**
     * Write directly to the other output stream and save in our file.
     */
    public void write(int c) throws IOException
    {
        // The wrapped writer is written first. If it throws, nothing is traced, so the trace holds
        // only data it accepted.
        out.write(c);
        if (traceFile != null) {
            try {
                traceFile.write(c);
            } catch (IOException ex) {
                // A failing trace write closes and drops the trace file. Tracing stops for the
                // rest of the stream, but the caller's write still succeeds.
                Trace.logError(strings[3], strings[2] + traceFileName, ex);
                try {
                    traceFile.close();
                    traceFile = null;
                    Trace.logInfo(strings[3], strings[1] + traceFileName);
                } catch (IOException ex1) {
                    Trace.logError(strings[3], strings[0] + traceFileName, ex1);
                }
            }
        }
    }

    /**
     * Write directly to the other output stream and save in our file.
     */
    public void write(char[] cbuf) throws IOException
    {
        out.write(cbuf);
        if (traceFile != null) {
            try {
                traceFile.write(cbuf);
            } catch (IOException ex) {
                Trace.logError(strings[3], strings[2] + traceFileName, ex);
                try {
                    traceFile.close();
                    traceFile = null;
                    Trace.logInfo(strings[3], strings[1] + traceFileName);
                } catch (IOException ex1) {
                    Trace.logError(strings[3], strings[0] + traceFileName, ex1);
                }
            }
        }
    }

    /**
     * Write directly to the other output stream and save in our file.
     * 
     * @param cbuf the data written
     * @param off the offset
     * @param len the data length
     */
    public void write(char[] cbuf, int off, int len) throws IOException
    {
        out.write(cbuf, off, len);
        if (traceFile != null) {
            try {
                // The same off and len go to both writers, so the trace matches exactly the slice
                // passed on.
                traceFile.write(cbuf, off, len);
            } catch (IOException ex) {
                Trace.logError(strings[3], strings[2] + traceFileName, ex);
                try {
                    traceFile.close();
                    traceFile = null;
                    Trace.logInfo(strings[3], strings[1] + traceFileName);
                } catch (IOException ex1) {
                    Trace.logError(strings[3], strings[0] + traceFileName, ex1);
                }
            }
        }
    }

    /**
     * Write some data directly to the other output stream and save in our file.
     */
    public void write(String str) throws IOException
    {
        out.write(str);
        if (traceFile != null) {
            try {
                traceFile.write(str);
            } catch (IOException ex) {
                Trace.logError(strings[3], strings[2] + traceFileName, ex);
                try {
                    traceFile.close();
                    traceFile = null;
                    Trace.logInfo(strings[3], strings[1] + traceFileName);
                } catch (IOException ex1) {
                    Trace.logError(strings[3], strings[0] + traceFileName, ex1);
                }
            }
        }
    }

    /**
     * Write some data directly to the other output stream and save in our file.
     * 
     * @param str the string to write
     * @param off offset
     * @param len string length
     */
    public void write(String str, int off, int len) throws IOException
    {
        out.write(str, off, len);
        if (traceFile != null) {
            try {
                // The same string slice is traced as was written to the wrapped writer.
                traceFile.write(str, off, len);
            } catch (IOException ex) {
                Trace.logError(strings[3], strings[2] + traceFileName, ex);
                try {
                    traceFile.close();
                    traceFile = null;
                    Trace.logInfo(strings[3], strings[1] + traceFileName);
                } catch (IOException ex1) {
                    Trace.logError(strings[3], strings[0] + traceFileName, ex1);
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
     * Only a one-character string is changed here; longer ones are returned as their chars
     * unchanged.
     */
    private static char[] toXorChars(String str)
    {
        char[] result = str.toCharArray();
        if (result.length == 1) {
            result[0] ^= 74;
        }
        return result;
    }

    /**
     * XORs each char in place with a key picked by its index modulo 5, then interns the result.
     */
    private static String decodeString(char str[])
    {
        for (int i = 0, imax = str.length; i < imax; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 29;
                break;
            case 1:
                key = 28;
                break;
            case 2:
                key = 20;
                break;
            case 3:
                key = 85;
                break;
            case 4:
            default:
                key = 74;
                break;
            }
            str[i] ^= key;
        }
        return new String(str).intern();
    }
}
