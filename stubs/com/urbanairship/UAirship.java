package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

/**
 * Stand-in for Urban Airship push (com.urbanairship.UAirship). There is no Urban Airship here:
 * takeOff keeps the options and makes the PushManager.
 */
public class UAirship {

	private static UAirship sharedAirship;

	private final AirshipConfigOptions options;
	private final PushManager pushManager = new PushManager();

	private UAirship(AirshipConfigOptions options) {
		this.options = options;
	}

	public static void takeOff(Application application, AirshipConfigOptions options) {
		sharedAirship = new UAirship(options);
	}

	/** The airship that took off, or null */
	public static UAirship shared() {
		return sharedAirship;
	}

	public PushManager getPushManager() {
		return pushManager;
	}
}
