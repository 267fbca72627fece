/*
 * Checked exception thrown by WebService, which in both of its throws wraps the underlying
 * IOException as the cause.
 */
package com.melvalin.util;

/**
 * A failure of the app's own work, carrying a message that can be shown to the user.
 */
public class MelvaLinException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MelvaLinException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
