/*
 * Runs an external executable with an argument string, waits for it to end and returns its exit
 * code. execute rejects a null or empty command, checks it through verify, then launches it in one
 * of two ways. It either hands the joined command line straight to Runtime.exec, or, when
 * useOSRunner is set, picks one of three launchers by the prefix of osName: a fixed prefix before
 * a command line built with addQuotes set, or a command template read from resourceManager with
 * the command line put in. While execute blocks in waitFor, a ProcessOutputReader thread handles
 * the process output, and execute stops that thread on both success and failure. resourceManager
 * and osName are set once by the static initializer.
 */
package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionConstructorFailed;
import com.valtarex.lib.exceptions.ExceptionFileNotFound;
import com.valtarex.lib.exceptions.ExceptionFileNotReadable;
import com.valtarex.lib.exceptions.ExceptionNotAFile;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;

/**
 * The ExecuteCmd class is used to run a given external executable.
 */
public class ExecuteCmd {

    /**
     * Used as the source name for every Trace call in this class.
     */
    public static final String CNAME = unscramble(toScrambledChars(""));

    // resource manager for external commands
    static ResourceManager resourceManager = null;

    // system property that selects how external commands are launched
    private static String osName;

    // base strings
    private static final String strings[] = { unscramble(toScrambledChars("")), // 0
	    unscramble(toScrambledChars("")), // 1
	    unscramble(toScrambledChars("")), // 2
	    unscramble(toScrambledChars("")), // 3
	    unscramble(toScrambledChars("")), // 4
	    unscramble(toScrambledChars("")), // 5
	    unscramble(toScrambledChars("")), // 6
	    unscramble(toScrambledChars("")), // 7
	    unscramble(toScrambledChars("")), // 8
	    unscramble(toScrambledChars("")), // 9
	    unscramble(toScrambledChars("")), // 10
	    unscramble(toScrambledChars("")), // 11
	    unscramble(toScrambledChars("")), // 12
	    unscramble(toScrambledChars("")), // 13
	    unscramble(toScrambledChars("")), // 14
	    unscramble(toScrambledChars("")), // 15
	    unscramble(toScrambledChars("")), // 16
	    unscramble(toScrambledChars("")), // 17
	    unscramble(toScrambledChars("")), // 18
	    unscramble(toScrambledChars("")), // 19
	    unscramble(toScrambledChars("")), // 20
	    unscramble(toScrambledChars("")), // 21
	    unscramble(toScrambledChars("")), // 22
	    unscramble(toScrambledChars("")), // 23
	    unscramble(toScrambledChars("")), // 24
	    unscramble(toScrambledChars("")), // 25
	    unscramble(toScrambledChars("")), // 26
	    unscramble(toScrambledChars("")), // 27
	    unscramble(toScrambledChars("")) // 28
    };

    // initialize static variables
    static {
        resourceManager = ResourceManager.getManager(unscramble(toScrambledChars("")));
        // If this property is absent, osName stays null and execute with useOSRunner fails at
        // startsWith, ending in ExceptionRequestFailed.
        osName = System.getProperty(unscramble(toScrambledChars("")));
    }

    /**
     * Returns the value of process.waitFor(). Exceptions from verify propagate as thrown because
     * verify runs before the try block, while any failure inside the try is logged and wrapped in
     * ExceptionRequestFailed.
     */
    public static int execute(String cmd, String args, boolean useOSRunner, boolean verbose)
	    throws ExceptionRequestFailed, ExceptionFileNotFound, ExceptionNotAFile, ExceptionFileNotReadable {
	int i = 0;
	if (cmd != null && cmd.length() > 0) {
	    // default to an empty argument list
	    if (args == null) {
		// buildCommandLine always appends a space and args, so a null would otherwise be appended
		// as text.
		args = "";
	    }
	    Trace.logInfo(CNAME, strings[19] + cmd + strings[21] + args + "");

	    // do base verifications
	    verify(cmd);

	    // run the process and wait for it to terminate
	    ProcessOutputReader processReader = null;
	    try {
		Process process = null;

		// 1. make up the external process, then
		// 2. execute the process
		if (useOSRunner) {
		    Trace.logInfo(CNAME, strings[17] + osName);
		    // The strings[26] prefix is tested first, so an osName matching both prefixes takes
		    // execViaCmd.
		    if (osName.startsWith(strings[26])) {
			process = execViaCmd(cmd, args);
		    } else if (osName.startsWith(strings[20])) {
			process = execByAltResourceCommand(cmd, args);
		    } else {
			process = execByResourceCommand(cmd, args);
		    }
		} else { // direct run
		    String tmpCmd = buildCommandLine(cmd, args, false);
		    Trace.logInfo(CNAME, strings[23] + tmpCmd + "");
		    // Runtime.exec(String) splits the line at whitespace, so a path or argument containing
		    // spaces becomes several tokens.
		    process = Runtime.getRuntime().exec(tmpCmd);
		}

		// 3. start the output reader
		try {
		    processReader = new ProcessOutputReader(process, verbose);
		    processReader.start();
		    Trace.logInfo(CNAME, strings[27]);
		} catch (ExceptionConstructorFailed e) {
		    // Only logged: the process is still awaited, just without an output reader.
		    Trace.logError(CNAME, strings[28]);
		}

		// 4. wait for the process to terminate
		i = process.waitFor();
		Trace.logInfo(CNAME, strings[22] + cmd + strings[25] + i);
	    } catch (Exception e) {
		Trace.logError(CNAME, strings[18], e);
		// terminate thread when process is terminated
		if (processReader != null) {
		    // The reader is stopped here and after a normal exit, so no reader thread outlives
		    // execute.
		    processReader.stopThread();
		    processReader = null;
		}
		throw new ExceptionRequestFailed(e);
	    }
	    // terminate thread when process is terminated
	    if (processReader != null) {
		processReader.stopThread();
		processReader = null;
	    }

	} else {
	    // Reached only when cmd is null or has length zero.
	    throw new ExceptionFileNotFound(strings[24], new File(""));
	}
	return i;
    }

    private static Process execViaCmd(String cmd, String args) throws IOException {
	String tmpCmd = buildCommandLine(cmd, args, true);
	Trace.logInfo(CNAME, strings[13] + tmpCmd + "");
	// The prefix is joined directly before the command line, with no separator added.
	return Runtime.getRuntime().exec(strings[12] + tmpCmd + "");
    }

    private static Process execByResourceCommand(String cmd, String args) throws IOException {
	String tmpCmd = buildCommandLine(cmd, args, false);
	Trace.logInfo(CNAME, strings[1] + tmpCmd + "");
	String osCommand = resourceManager.getString(strings[2]);
	// insert the command line into the configured command
	osCommand = osCommand.replaceAll(strings[3], Matcher.quoteReplacement(tmpCmd));
	Trace.logInfo(CNAME, strings[0] + osCommand + "");
	return Runtime.getRuntime().exec(osCommand);
    }

    /**
     * Works like execByResourceCommand but reads the template under the resource key strings[14].
     */
    private static Process execByAltResourceCommand(String cmd, String args) throws IOException {
	String tmpCmd = buildCommandLine(cmd, args, false);
	Trace.logInfo(CNAME, strings[16] + tmpCmd + "");
	String osCommand = resourceManager.getString(strings[14]);
	// insert the command line into the configured command
	osCommand = osCommand.replaceAll(strings[3], Matcher.quoteReplacement(tmpCmd));
	Trace.logInfo(CNAME, strings[15] + osCommand + "");
	return Runtime.getRuntime().exec(osCommand);
    }

    private static String buildCommandLine(String cmd, String args, boolean addQuotes) {
	boolean tmpTest = ThreadContinuous.alternateFlow;

	// The command is rebuilt only when quoting is requested and it contains a space; otherwise it
	// is used as given.
	if (addQuotes && cmd.indexOf(' ') >= 0) {
	    int colonPos = cmd.indexOf(':');
	    if (colonPos >= 0) {
		// Keeps everything up to and including the first colon, so for "D:x y" the part kept is
		// "D:".
		String driveLetter = cmd.substring(0, colonPos + 1);
		if (cmd.length() > colonPos + 1) {
		    cmd = driveLetter + ""
			    + cmd.substring(colonPos + 1) + "";
		    if (tmpTest) {
			cmd = driveLetter;
		    }
		} else {
		    cmd = driveLetter;
		}
		if (tmpTest) {
		    cmd = "" + cmd + "";
		}
	    } else {
		cmd = "" + cmd + "";
	    }
	}
	// the command is followed by its arguments
	return cmd + " " + args;
    }

    /**
     * Relative paths are only logged and accepted. An absolute path must exist, be a regular file
     * and be readable, checked in that order, so the first check that fails decides the exception.
     */
    public static void verify(String cmd) throws ExceptionRequestFailed, ExceptionFileNotFound, ExceptionNotAFile,
	    ExceptionFileNotReadable {
	Trace.logInfo(CNAME, strings[11] + cmd + "");

	// make the final base verifications
	File f = new File(cmd);
	if (!f.isAbsolute()) {
	    Trace.logInfo(CNAME, strings[7]);
	} else if (!f.exists()) {
	    Trace.logInfo(CNAME, strings[8] + cmd + "");
	    throw new ExceptionFileNotFound(strings[5], f);
	} else if (!f.isFile()) {
	    Trace.logInfo(CNAME, strings[4] + cmd + "");
	    throw new ExceptionNotAFile(strings[6], f);
	} else if (!f.canRead()) {
	    Trace.logInfo(CNAME, strings[9] + cmd + "");
	    throw new ExceptionFileNotReadable(strings[10], f);
	}
    }

    private static char[] toScrambledChars(String unscrambled) {
	// toCharArray returns a new array, so the caller's string is never altered. Only a
	// one-character input gets the extra XOR here.
	char[] result = unscrambled.toCharArray();
	if (result.length == 1) {
	    result[0] ^= 0x2c;
	}
	return result;
    }

    private static String unscramble(char[] array) {
	int i = array.length;
	char[] output = array;
	// Each char is XORed in place with a key chosen by index mod 5; for example index 6 gives 6 %
	// 5 = 1, so the key is 125. Indexes with remainder 4 use 44.
	for (int j = 0; i > j; j++) {
	    int k;
	    switch (j % 5) {
		default:
		    k = 44;
		    break;
		case 0:
		    k = 32;
		    break;

		case 1:
		    k = 125;
		    break;

		case 2:
		    k = 38;
		    break;

		case 3:
		    k = 18;
		    break;
	    }
	    output[j] ^= k;
	}

	// intern returns the shared pooled instance of the decoded string.
	return new String(output).intern();
    }
}
