package com.valtarex.lib.exceptions;

/**
 * 
 * This is thrown when an operation is not supported.
 * 
 */
public class ExceptionNotSupported extends Exception
{

	/**
	 * Built once when the class loads and interned, so all default-message instances share it.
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
	public ExceptionNotSupported(String sMessage)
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
	public ExceptionNotSupported()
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
	public ExceptionNotSupported(String sMessage, Throwable cause)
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
	public ExceptionNotSupported(Throwable cause)
	{
		// Keeps the default message rather than cause's message, so a null cause is accepted.
		super(defaultMessage, cause);
	}

	// Decodes the obfuscated string constant.
	private static char[] toXorChars(String s)
	{
		char[] chars = s.toCharArray();
		int mask;

		// Only a single-character input is masked here, with the index 4 mask. Longer input passes
		// through unchanged.
		if (chars.length == 1) {
			mask = (char) 106;
			chars[0] = (char) (chars[0] ^ mask);
		}

		return chars;
	}

	/**
	 * Masks each character in place with a value chosen by its index mod 5. For example, index 9
	 * uses the index 4 mask, 106. The result is interned.
	 */
	private static String fromXorChars(char[] chars)
	{
		int mask;
		char[] thisChars = chars;

		for (int i = 0, length = thisChars.length; i < length; i++) {
			switch (i % 5) {
			case 0:
				mask = (char) 21;
				break;
			case 1:
				mask = 7;
				break;
			case 2:
				mask = 36;
				break;
			case 3:
				mask = 24;
				break;
			default:
				mask = 106;
			}
			thisChars[i] = (char) (thisChars[i] ^ mask);
		}

		return new String(thisChars).intern();
	}

}
