package com.urbanairship.push;

/**
 * Stand-in for Urban Airship push (com.urbanairship.push.PushManager): it keeps whether the
 * user's notifications are on.
 */
public class PushManager {

	private boolean userNotificationsEnabled;

	public void setUserNotificationsEnabled(boolean enabled) {
		userNotificationsEnabled = enabled;
	}

	public boolean getUserNotificationsEnabled() {
		return userNotificationsEnabled;
	}
}
