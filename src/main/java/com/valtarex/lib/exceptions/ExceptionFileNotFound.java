package com.valtarex.lib.exceptions;

import com.valtarex.lib.debug.Trace;

import java.io.File;

/**
 * Checked exception that carries the File that could not be found, so a handler can report that
 * path. The File may be null; getFile returns whatever was passed in.
 */
public class ExceptionFileNotFound extends Exception
{

	private File m_fFile = null;

	/**
	 * Built once when the class loads and interned, so every instance that uses the default
	 * message shares the same String.
	 */
	private static final String defaultMessage = fromXorChars(toXorChars(""));

	/**
	 * 
	 * Constructor.
	 * 
	 * Gets the exception with an explicit message that can be given to both
	 * users and developers, and takes an exception used to describe a problem
	 * more accurately.
	 * 
	 * @param sMessage
	 *            The explicit exception message.
	 * @param fFile
	 *            The file that could not be found.
	 * 
	 */
	public ExceptionFileNotFound(String sMessage, File fFile, Throwable cause)
	{
		super(sMessage, cause);

		m_fFile = fFile;
	}

	/**
	 * 
	 * Constructor.
	 * 
	 * Gets the exception with an explicit message that can be given to both
	 * users and developers.
	 * 
	 * @param sMessage
	 *            The explicit exception message.
	 * @param fFile
	 *            The file that could not be found.
	 * 
	 */
	public ExceptionFileNotFound(String sMessage, File fFile)
	{
		super(sMessage);

		m_fFile = fFile;
	}

	/**
	 * 
	 * Constructor.
	 * 
	 * Builds the exception using the default message.
	 * 
	 * @param fFile
	 *            The file that could not be found.
	 * 
	 */
	public ExceptionFileNotFound(File fFile)
	{
		super(defaultMessage);

		m_fFile = fFile;
	}

	/**
	 * 
	 * Constructor.
	 * 
	 * Gets the exception used to describe a problem more accurately.
	 * 
	 * @param fFile
	 *            The file that could not be found.
	 * 
	 */
	public ExceptionFileNotFound(File fFile, Throwable cause)
	{
		// The message is taken from cause, so cause must not be null; a null cause throws
		// NullPointerException before the file is stored.
		super(cause.getMessage(), cause);

		boolean flag = ExceptionRequestFailed.flag;

		m_fFile = fFile;

		if (Trace.flag) {
			ExceptionRequestFailed.flag = !flag;
		}

	}

	public File getFile()
	{
		return m_fFile;
	}

	// Decodes the obfuscated string constant.
	private static char[] toXorChars(String s)
	{
		char[] chars = s.toCharArray();
		int mask;

		// Only a single-character input is masked here, with the same value the loop uses at index
		// 4. Longer input is returned unchanged.
		if (chars.length == 1) {
			mask = (char) 34;
			chars[0] = (char) (chars[0] ^ mask);
		}

		return chars;
	}

	/**
	 * Masks each character in place with a value chosen by its index mod 5, then interns the
	 * result. For example, index 7 uses the index 2 mask, 86.
	 */
	private static String fromXorChars(char[] chars)
	{
		int mask;
		char[] thisChars = chars;

		for (int i = 0, length = thisChars.length; i < length; i++) {
			switch (i % 5) {
			case 0:
				mask = (char) 97;
				break;
			case 1:
				// A one-character string's hashCode equals its char value, so this mask is 121,
				// and the one below is 51.
				mask = "y".hashCode();
				break;
			case 2:
				mask = 86;
				break;
			case 3:
				mask = "3".hashCode();
				break;
			default:
				mask = 34;
			}
			thisChars[i] = (char) (thisChars[i] ^ mask);
		}

		return new String(thisChars).intern();
	}

}
