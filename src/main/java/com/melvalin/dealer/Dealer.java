/*
 * Immutable dealer record; the name has no getter and is used only for ordering.
 */
package com.melvalin.dealer;

/**
 * A dealer of the MelvaLin service. Its id and code go into every request made for it; dealers sort
 * by name.
 */
public class Dealer implements Comparable<Dealer>
{
	private final String mId;
	private final String mCode;
	private final String mName;

	public Dealer(String id, String code, String name)
	{
		mId = id;
		mCode = code;
		mName = name;
	}

	public String getId()
	{
		return mId;
	}

	public String getCode()
	{
		return mCode;
	}

	@Override
	public int compareTo(Dealer other)
	{
		// Throws NullPointerException when either name is null. Two dealers with equal names
		// compare as 0, though equals stays identity.
		return mName.compareTo(other.mName);
	}
}
