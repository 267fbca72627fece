/*
 * Immutable product record filled from one entry of the products response, where the id, name and
 * gallery_count fields map to the three fields.
 */
package com.melvalin.dealer;

/**
 * A product of a category, with the number of pictures in its gallery.
 */
public class Product
{
	private final int mId;
	private final String mName;
	private final int mGalleryCount;

	public Product(int id, String name, int galleryCount)
	{
		mId = id;
		mName = name;
		mGalleryCount = galleryCount;
	}

	public int getId()
	{
		return mId;
	}

	public String getName()
	{
		return mName;
	}

	public int getGalleryCount()
	{
		return mGalleryCount;
	}
}
