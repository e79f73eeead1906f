/*
 * Checked exception that carries a message and an optional cause, plus a static flag read and
 * toggled by other exception classes.
 */
package com.valtarex.lib.exceptions;

public class ExceptionRequestFailed extends Exception
{

	public ExceptionRequestFailed(String sMessage)
	{
		super(sMessage);
	}

	public ExceptionRequestFailed()
	{
		super("");
	}

	public ExceptionRequestFailed(String sMessage, Throwable cause)
	{
		super(sMessage, cause);
	}

	public ExceptionRequestFailed(Throwable cause)
	{
		// Takes its message from cause, so a null cause throws NullPointerException.
		super(cause.getMessage(), cause);
	}

	public static boolean flag = false;

}
