package com.valtarex.lib.exceptions;

public class ExceptionDatabaseInconsistency extends Exception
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
	public ExceptionDatabaseInconsistency(String sMessage)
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
	public ExceptionDatabaseInconsistency()
	{
		super(defaultMessage);
	}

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
	 * 
	 */
	public ExceptionDatabaseInconsistency(String sMessage, Throwable cause)
	{
		super(sMessage, cause);
	}

	/**
	 * 
	 * Constructor.
	 * 
	 * Takes an exception used to describe a problem more accurately.
	 * 
	 */
	public ExceptionDatabaseInconsistency(Throwable cause)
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
			mask = (char) 33;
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
				mask = (char) 100;
				break;
			case 1:
				mask = 17;
				break;
			case 2:
				// The hashCode of a one-character string is that character's code, so this key is
				// 120.
				mask = "x".hashCode();
				break;
			case 3:
				mask = 35;
				break;
			default:
				mask = 33;
			}
			thisChars[i] = (char) (thisChars[i] ^ mask);
		}

		return new String(thisChars).intern();
	}

}
