/*
 * Reads the dealer identity from string resources on every call, so each call returns a new
 * Dealer; app_name serves as the dealer's name.
 */
package com.melvalin.service;

import android.content.Context;

import com.melvalin.R;
import com.melvalin.dealer.Dealer;

/**
 * Tells which dealer this build of the app belongs to.
 */
public class DealerService
{
	/**
	 * @return the dealer named by the dealer_id and dealer_code settings, or null when the build
	 *         names none.
	 */
	public Dealer getAppDealer(Context context)
	{
		String id = context.getString(R.string.dealer_id);
		if(id.length() == 0)
			return null;
		return new Dealer(id, context.getString(R.string.dealer_code),
		    context.getString(R.string.app_name));
	}
}
