package com.welnedor;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/**
 * Retrieves the user's location through Google Play services.
 */
public class AppsBuilderExtra {

	/**
	 * Start the location client when the app's GPS is on
	 * @param activity
	 * @param app
	 */
	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
		if (app.getGpsEnabled()) {
			AppsBuilderApplication.getGoogleServicesLocationClient(activity);
		}
	}

	/**
	 * Make the app's location client and connect it
	 * @param context
	 */
	public void setUserLocationRetrieve(Context context) {
		AppsBuilderApplication.mLocationClient = new LocationClient(context);
		AppsBuilderApplication.mLocationClient.connect();
	}
}
