/*
 * A value object for one circular geofence that converts to a Play services Geofence through its
 * builder, and to and from a JSON string for storage in preferences. The id, equals and hashCode
 * all derive only from latitude, longitude and transition type. Radius, expiration and loitering
 * therefore never tell two instances apart. DefaultLocationManager relies on this when it calls
 * contains() to match newly built geofences against stored ones.
 */
package com.melvalin.location;

import com.google.android.gms.location.Geofence;

import org.json.JSONException;
import org.json.JSONObject;

public class AutomotionGeofence
{
    public static final String KEY_ID = "id";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_RADIUS = "radius";
    public static final String KEY_EXPIRATION = "expiration";
    public static final String KEY_TRANSITION_TYPE = "transition";
    public static final String KEY_LOITERING = "loitering";

    private final String mId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private long mExpirationDuration;
    private int mTransitionType;
    private int mLoiteringDuration;

    public AutomotionGeofence(double latitude, double longitude, float radius,
    	long expiration, int transitionType, int loiteringDuration)
    {
        // The id comes from the constructor arguments, so two geofences at the same point with the
        // same transition share an id whatever their radius.
        mId = getGeofenceId(latitude, longitude, transitionType);
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mExpirationDuration = expiration;
        mTransitionType = transitionType;
        mLoiteringDuration = loiteringDuration;
    }

    /**
     * Gets the identifier of this location.
     *
     * @return the unique identifier of a geofence
     */
    public String getId()
    {
        return mId;
    }

    /**
     * Gets the latitude of this location.
     *
     * @return the latitude
     */
    public double getLatitude()
    {
        return mLatitude;
    }

    /**
     * Gets the longitude of this location.
     *
     * @return the longitude
     */
    public double getLongitude()
    {
        return mLongitude;
    }

    /**
     * Gets the radius of the location.
     *
     * @return the radius, in meters
     */
    public float getRadius()
    {
        return mRadius;
    }

    /**
     * Milliseconds, as handed to setExpirationDuration; callers in this package pass
     * Geofence.NEVER_EXPIRE.
     */
    public long getExpirationDuration()
    {
        return mExpirationDuration;
    }

    public int getTransitionType()
    {
        return mTransitionType;
    }

    /**
     * Milliseconds, as handed to setLoiteringDelay; tracking geofences pass 0.
     */
    public int getLoiteringDuration()
    {
    	return mLoiteringDuration;
    }

    /**
     * Creates an LocationServices Geofence object from a MelvaLin
     * Geofence.
     *
     * @return A Geofence object
     */
    public Geofence toGeofence()
    {
        // The request id is getId(), so DefaultLocationManager can later remove this registration
        // by the same string.
        return new Geofence.Builder()
            .setRequestId(getId())
            .setTransitionTypes(mTransitionType)
            .setCircularRegion(getLatitude(), getLongitude(), getRadius())
            .setExpirationDuration(mExpirationDuration)
            .setLoiteringDelay(mLoiteringDuration)
            .build();
    }

    public String toJSON() throws JSONException
    {
        JSONObject obj = new JSONObject();

        // The id is written out, but parseGeofence ignores it and recomputes the id from the
        // coordinates and transition.
        obj.put(KEY_ID, mId);
        obj.put(KEY_LATITUDE, mLatitude);
        obj.put(KEY_LONGITUDE, mLongitude);
        obj.put(KEY_RADIUS, mRadius);
        obj.put(KEY_EXPIRATION, mExpirationDuration);
        obj.put(KEY_TRANSITION_TYPE, mTransitionType);
        obj.put(KEY_LOITERING, mLoiteringDuration);

        return obj.toString();
    }

    public static AutomotionGeofence parseGeofence(String json)
    {
        try {
        	JSONObject obj = new JSONObject(json);

        	double latitude = obj.getDouble(KEY_LATITUDE);
        	double longitude = obj.getDouble(KEY_LONGITUDE);
        	// The radius is stored as a double and narrowed back to float here.
        	float radius = (float) obj.getDouble(KEY_RADIUS);
        	long expiration = obj.getLong(KEY_EXPIRATION);
        	int transitionType = obj.getInt(KEY_TRANSITION_TYPE);
        	int loiteringDuration = obj.getInt(KEY_LOITERING);

        	return new AutomotionGeofence(latitude, longitude, radius, expiration,
        			transitionType, loiteringDuration);
        }
        catch(JSONException e) {
            // Bad or missing fields surface as an unchecked IllegalArgumentException, which a
            // caller catching only JSONException does not intercept.
            throw new IllegalArgumentException(e);
        }
    }

    public static String getGeofenceId(double latitude, double longitude,
    	int transitionType)
    {
    	// Each value is formatted with its default string form and concatenated, so latitude 40.5,
    	// longitude -74.25 and transition 3 give "40.5-74.253".
    	return String.format("%s%s%s", latitude, longitude, transitionType);
    }

    @Override
    public int hashCode()
    {
        // This hashes the same three fields that equals compares, so equal instances hash alike.
        // Each double's 64 bits are folded by XOR-ing the high half into the low half. The int
        // transition type is widened to double first.
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(mLatitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mLongitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mTransitionType);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
	public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AutomotionGeofence other = (AutomotionGeofence) obj;
        // Bit patterns are compared rather than values, so 0.0 and -0.0 differ and NaN equals NaN.
        if (Double.doubleToLongBits(mLatitude) != Double
                .doubleToLongBits(other.mLatitude))
            return false;
        if (Double.doubleToLongBits(mLongitude) != Double
                .doubleToLongBits(other.mLongitude))
            return false;
        if (mTransitionType != other.mTransitionType)
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        // Only the coordinates are printed; this is the text that appears in location log lines.
        return "Location [latitude=" + mLatitude + ", longitude=" + mLongitude + "]";
    }
}
