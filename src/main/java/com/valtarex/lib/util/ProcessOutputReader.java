/*
 * Drains a child process's standard output and error streams as a repeating ThreadContinuous task,
 * logging the text through Trace when logging is on. The constructor takes both streams from the
 * Process; performTask reads only bytes already reported as available, so it does not wait for
 * output; cleanup logs one closing message.
 */
package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionConstructorFailed;

import java.io.InputStream;

class ProcessOutputReader extends ThreadContinuous
{
	InputStream stdout;
	InputStream stderr;
    private boolean logging = true;

    private static final String[] messages = { xorToString(toXoredChars("")),
	    xorToString(toXoredChars("")),
	    xorToString(toXoredChars("")), xorToString(toXoredChars("")) };

    public ProcessOutputReader(Process p, boolean logging) throws ExceptionConstructorFailed
    {
        super(5L);
        this.logging = logging;
		try {
			stdout = p.getInputStream();
			stderr = p.getErrorStream();
		} catch (Exception e)
		{
		    // Any failure while fetching the streams becomes ExceptionConstructorFailed, without
		    // the cause.
		    throw new ExceptionConstructorFailed();
		}
    }

    public void performTask()
    {
		// read any waiting stdout
		try
		{
			// The available() check keeps read from being called when nothing is pending; the
			// buffer is sized from what is pending at that moment.
			if (stdout.available() != 0)
			{
				byte [ ] b = new byte[stdout.available()];
				stdout.read(b);
				if (logging)
				{
					// new String(byte[]) decodes with the platform default charset.
					String stdOut = new String(b);
					Trace.logInfo(messages[0], messages[3] + stdOut);
				} //end if log
			} //end if data
		} catch (Exception e)
		{
		    // read errors are ignored
		} //end try
	
		// read any waiting stderr
		try
		{
			// Same steps as for stdout, but logged with the messages[2] prefix; a failure here
			// does not stop the stdout read above from having run.
			if (stderr.available() != 0 )
			{
				byte [ ] b = new byte[stderr.available()];
				stderr.read(b);
				if (logging)
				{
					String stdErr = new String(b);
					Trace.logInfo(messages[0], messages[2] + stdErr);
				} //end if log
			} //end if data
		} catch (Exception e)
		{
		    // read errors are ignored
		}
    } //end performTask

    protected void cleanup()
    {
		Trace.logInfo(messages[0], messages[1]);
    }

    private static char[] toXoredChars(String text) {

        char[] chars = text.toCharArray();
        // A one-character input gets an extra XOR before xorToString runs.
        if (chars.length == 1) chars[0] ^= 122;
        return chars;
    }

    private static String xorToString(char[] chars) {
        // Each char is XORed with one of five keys picked by its index modulo 5, and the result is
        // interned.
        for (int i = 0, n = chars.length; i < n; i++)
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 16 : (i % 5 == 1 ? 83 : (i % 5 == 2 ? 70 : (i % 5 == 3 ? 107 : 122)))));
        String result = new String(chars);
        return result.intern();
    }

}
