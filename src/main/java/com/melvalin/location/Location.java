/*
 * Immutable latitude and longitude pair, filled from one entry of the locations array in the
 * categories response.
 */
package com.melvalin.location;

/**
 * A dealer's location.
 */
public class Location
{
	private final double mLatitude;
	private final double mLongitude;

	public Location(double latitude, double longitude)
	{
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude()
	{
		return mLatitude;
	}

	public double getLongitude()
	{
		return mLongitude;
	}
}
