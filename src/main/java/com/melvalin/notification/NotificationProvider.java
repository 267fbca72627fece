package com.melvalin.notification;

import android.content.Context;

import com.melvalin.dealer.Dealer;

import java.util.Collection;

/**
 * Source of a dealer's notifications.
 */
public interface NotificationProvider
{
	/**
	 * @return the dealer's notifications, or null when they could not be fetched.
	 */
	Collection<Notification> getNotifications(Context ctx, Dealer dealer);

	/**
	 * @return the dealer's notifications for users near one of its locations, or null when they
	 *         could not be fetched.
	 */
	Collection<Notification> getGeoNotification(Context ctx, Dealer dealer);
}
