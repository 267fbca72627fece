/*
 * Immutable pair of a category id and its display name, built from one entry of the categories
 * response.
 */
package com.melvalin.dealer;

/**
 * A dealer's product category; its id selects the category's products.
 */
public class Category
{
	private final int mId;
	private final String mName;

	public Category(int id, String name)
	{
		mId = id;
		mName = name;
	}

	public int getId()
	{
		return mId;
	}

	public String getName()
	{
		return mName;
	}
}
