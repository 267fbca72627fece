/*
 * Shared constant keys and codes: intent extra names, keys for the default shared preferences,
 * preference values for the dealer, a default notification checking period, and integer codes for
 * messages that tasks send to the UI thread.
 */
package com.melvalin;

public class AppConstants
{
    /*
     * Preference file constants
     */
    public static final String  PREFERENCES = "MelvaLinPreferences";
    
    /*
     * Extra constants
     */
    public static final String  EXTRA_DEALER_ID = "EXTRA_DEALER_ID";
    //TODO  Update extra name to SHOW_SPLASH to be consistent
	public static final String  EXTRA_SHOW_SPLASH = "EXTRA_DISABLE_SPLASH";
	public static final String  EXTRA_DEALER_CODE = "EXTRA_DEALER_CODE";
	public static final String  EXTRA_NOTIFICATION_TYPE = "notificationType";
	public static final String  EXTRA_NOTIFICATION_ID = "EXTRA_NOTIFICATION_ID";

    public static final String  SHOW_SPLASH = "showSplash";
    
    /*
     * Preference keys
     */
    public static final String PREFERENCE_KEY_READ_NOTIFICATIONS = "readNotifications";
    /**
     * DefaultLocationManager.saveLocations stores the full set of geofences under this key as one
     * JSON array string, and getGeofences reads them back; a missing key reads as an empty list.
     */
    public static final String PREFERENCE_KEY_GEOFENCES = "geofences";
    public static final String PREFERENCE_KEY_READ_NOTIFICATIONS_FORMAT = "readNotificationsFormat";
    
    /*******************************************
     *   Constants for preferences
     *******************************************/

    public static final String  DEALER_CODE = "dealerCode";
    public static final String  DEALER_ID = "dealerId";
    public static final String  DEALER_NAME = "dealerName";
    public static final String  DEALER_FLURRY_API_KEY = "dealerFlurryApiKey";
    /**
     * The unit of this period is set by whatever code reads it; the value is a long.
     */
    public static final long    DEFAULT_NOTIFICATION_CHECKING_PERIOD = 10000;

	/********************************************
	 * Constants for messages sent from tasks to
	 * the UI thread
	 ********************************************/
  public static final int DISABLE_LEFT_NAV = 1;
  /**
   * These codes are compared as message identifiers, so each value must stay distinct; they run
   * from 1 to 32, and 17 is not assigned.
   */
  public static final int DISABLE_RIGHT_NAV = 2;
  public static final int ENABLE_RIGHT_NAV = 3;
  public static final int ENABLE_LEFT_NAV = 4;
  public static final int BACKGROUND_SET = 5;
  public static final int CATEGORIES_LOADED = 6;
  public static final int PRODUCTS_DOWNLOADED = 7;
  public static final int DISMISS_DIALOG = 8;
  public static final int IMAGES_UPDATED = 9;
  public static final int BACKGROUND_IMAGE_DOWNLOADED = 10;
  public static final int LOADING_DIALOG = 11;
  public static final int HOME = 12;
  public static final int PRODUCT = 13;
  public static final int ENABLE_BOTTOM_NAV = 14;
  public static final int DISABLE_BOTTOM_NAV = 15;
  public static final int PRODUCT_PICS_DOWNLOADED = 16;
  public static final int MELVALIN_EXCEPTION = 18;
  public static final int SPLASH_ANIMATION_COMPLETE = 19;
  public static final int PRODUCT_PICS = 20;
  public static final int EXECUTE_CATEGORY_ACTION = 21;
  public static final int SHOW_PRODUCT_VIEW = 22;
  public static final int PLAY_SPLASH_ANIMATION = 23;
  public static final int ERROR_DOWNLOADING_BACKGROUND = 24;
  public static final int ERROR_DOWNLOADING_CATEGORIES = 25;
  public static final int ERROR_DOWNLOADING_PRODUCTS = 26;
  public static final int ERROR_DOWNLOADING_PRODUCT_PICS = 27;
  public static final int GET_DEALERS_TASK_FAILED = 28;
  public static final int GET_DEALERS_TASK_SUCCEEDED = 29;
  public static final int START_LONG_RUNNING_TASK = 30;
  public static final int GET_FLURRY_API_KEY_TASK_FAILED = 31;
  public static final int GET_FLURRY_API_KEY_TASK_SUCCESSFUL = 32;
}
