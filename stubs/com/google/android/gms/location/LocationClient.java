package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Google Play services' location client
 * (com.google.android.gms.location.LocationClient). There are no Play services here: it only
 * keeps whether it was connected.
 */
public class LocationClient {

	private boolean connected;

	public LocationClient(Context context) {
	}

	public void connect() {
		connected = true;
	}

	public boolean isConnected() {
		return connected;
	}
}
