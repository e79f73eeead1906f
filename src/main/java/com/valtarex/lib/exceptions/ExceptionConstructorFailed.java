package com.valtarex.lib.exceptions;

/**
 * Checked exception, so callers must catch or declare it. The no-message and cause-only
 * constructors use a shared default message.
 */
public class ExceptionConstructorFailed extends Exception
{
	/**
	 * Built once when the class loads by the helpers below.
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
	public ExceptionConstructorFailed(String sMessage)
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
	public ExceptionConstructorFailed()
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
	public ExceptionConstructorFailed(String sMessage, Throwable cause)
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
	public ExceptionConstructorFailed(Throwable cause)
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
			mask = (char) 31;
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
				mask = (char) 96;
				break;
			case 1:
				mask = 107;
				break;
			case 2:
				mask = 43;
				break;
			case 3:
				mask = 13;
				break;
			default:
				mask = 31;
			}
			thisChars[i] = (char) (thisChars[i] ^ mask);
		}

		return new String(thisChars).intern();
	}

}
