/*
 * Immutable message record; its id serves both as the status bar notification id and as the read
 * marker kept in preferences.
 */
package com.melvalin.notification;

/**
 * A message the dealer sends to the app's users.
 */
public class Notification
{
	private final int mId;
	private final String mMessage;

	public Notification(int id, String message)
	{
		mId = id;
		mMessage = message;
	}

	public int getId()
	{
		return mId;
	}

	public String getMessage()
	{
		return mMessage;
	}
}
