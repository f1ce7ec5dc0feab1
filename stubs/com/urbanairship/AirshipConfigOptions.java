package com.urbanairship;

import android.content.Context;

/**
 * Stand-in for Urban Airship push (com.urbanairship.AirshipConfigOptions): the options that the
 * app sets before UAirship.takeOff.
 */
public class AirshipConfigOptions {

	public String gcmSender;
	public String developmentAppKey;
	public String developmentAppSecret;
	public boolean inProduction;
	public String[] additionalGCMSenderIds;

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}
