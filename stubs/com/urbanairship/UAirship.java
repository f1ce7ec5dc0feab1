package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

/**
 * Stand-in for Urban Airship push (com.urbanairship.UAirship). There is no Urban Airship here:
 * takeOff makes the shared airship and its PushManager.
 */
public class UAirship {

	private static UAirship sharedAirship;

	private final PushManager pushManager = new PushManager();

	public static void takeOff(Application application, AirshipConfigOptions options) {
		sharedAirship = new UAirship();
	}

	/** The airship that took off, or null */
	public static UAirship shared() {
		return sharedAirship;
	}

	public PushManager getPushManager() {
		return pushManager;
	}
}
