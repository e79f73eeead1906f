package com.valtarex.lib.exceptions;

/**
 * 
 * This exception is thrown when an element to be added already exists.
 * 
 */
public class ExceptionAlreadyExists extends Exception
{

	/**
	 * Built once when the class loads; the no-message and cause-only constructors share it.
	 */
	private static final String defaultMessage = fromXorChars(toXorChars(""));

	/**
	 * 
	 * Constructor.
	 * 
	 * Gets the exception with an explicit message that can be given to both
	 * users and developers.
	 * 
	 * @param sMessage
	 *            The explicit exception message.
	 * 
	 */
	public ExceptionAlreadyExists(String sMessage)
	{
		super(sMessage);
	}

	/**
	 * 
	 * Constructor.
	 * 
	 * Builds the exception using the default message.
	 * 
	 */
	public ExceptionAlreadyExists()
	{
		super(defaultMessage);
	}

	/**
	 * 
	 * Constructor.
	 * 
	 * Gets the exception with an explicit message that can be given to both
	 * users and developers, and gets the exception used to describe a problem
	 * more accurately.
	 * 
	 * @param sMessage
	 *            The explicit exception message.
	 * 
	 */
	public ExceptionAlreadyExists(String sMessage, Throwable cause)
	{
		super(sMessage, cause);
	}

	/**
	 * 
	 * Constructor.
	 * 
	 * Gets the exception used to describe a problem more accurately.
	 * 
	 */
	public ExceptionAlreadyExists(Throwable cause)
	{
		// Uses the default message rather than the text of cause, which stays reachable through
		// getCause().
		super(defaultMessage, cause);
	}

	// Decodes the obfuscated string constant.
	private static char[] toXorChars(String s)
	{
		char[] chars = s.toCharArray();
		int mask;

		if (chars.length == 1) {
			mask = (char) 126;
			chars[0] = (char) (chars[0] ^ mask);
		}

		return chars;
	}

	/**
	 * XORs each char in place with a key picked by its index modulo 5, then interns the result.
	 */
	private static String fromXorChars(char[] chars)
	{
		int mask;
		char[] thisChars = chars;

		for (int i = 0, length = thisChars.length; i < length; i++) {
			switch (i % 5) {
			case 0:
				mask = (char) 86;
				break;
			case 1:
				mask = 63;
				break;
			case 2:
				// The hashCode of a one-character string is that character's code, so this key is
				// 96.
				mask = "`".hashCode();
				break;
			case 3:
				mask = 14;
				break;
			default:
				mask = 126;
			}
			thisChars[i] = (char) (thisChars[i] ^ mask);
		}

		return new String(thisChars).intern();
	}

}
