package com.valtarex.lib.exceptions;

import java.io.File;

/**
 * Checked exception that carries the File found not to be a file. The File may be null; getFile
 * returns whatever was passed in.
 */
public class ExceptionNotAFile extends Exception
{

	private File m_fFile = null;

	/**
	 * Built once when the class loads and interned, so all default-message instances share it.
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
	 *            The file that is not a file.
	 * 
	 */
	public ExceptionNotAFile(String sMessage, File fFile, Throwable cause)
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
	 *            The file that is not a file.
	 * 
	 */
	public ExceptionNotAFile(String sMessage, File fFile)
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
	 *            The file that is not a file.
	 * 
	 */
	public ExceptionNotAFile(File fFile)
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
	 *            The file that is not a file.
	 * 
	 */
	public ExceptionNotAFile(File fFile, Throwable cause)
	{
		// The message is copied from cause, so cause must not be null; a null cause throws
		// NullPointerException before the file is stored.
		super(cause.getMessage(), cause);

		m_fFile = fFile;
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

		// Only a single-character input is masked here, with the index 4 mask. Longer input passes
		// through unchanged.
		if (chars.length == 1) {
			mask = (char) 98;
			chars[0] = (char) (chars[0] ^ mask);
		}

		return chars;
	}

	/**
	 * Masks each character in place with a value chosen by its index mod 5. For example, index 7
	 * uses the index 2 mask, 58. The result is interned.
	 */
	private static String fromXorChars(char[] chars)
	{
		int mask;
		char[] thisChars = chars;

		for (int i = 0, length = thisChars.length; i < length; i++) {
			switch (i % 5) {
			case 0:
				mask = (char) 117;
				break;
			case 1:
				mask = 2;
				break;
			case 2:
				mask = 58;
				break;
			case 3:
				mask = 90;
				break;
			default:
				mask = 98;
			}
			thisChars[i] = (char) (thisChars[i] ^ mask);
		}

		return new String(thisChars).intern();
	}

}
