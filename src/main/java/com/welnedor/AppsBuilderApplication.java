/*
 * Acts as the app-wide state holder that the Android runtime creates once per process. At startup
 * it registers with Parse and Urban Airship using credentials kept in SharedPreferences.
 * Activities then call init, which picks DEMO, RELEASE or PUSH mode before screens use the rest of
 * the class. Static fields cache data shared across activities: the app JSON, the server mode
 * flag, the image request queue and loader, and a location client. Most settings go through one
 * private preferences file. The Facebook login flow stores the calling activity and callback so
 * the later session-state callback can finish the job.
 */
package com.welnedor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.welnedor.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The core object of the app.
 * 
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {

	/**
	 * Set true only when facebookLoginClicked starts opening a session; facebookView reads it in
	 * its closed-session branch.
	 */
	public boolean facebookSessionStarted = false;

	private final static String TAG = "AppsBuilderApplication";
	/**
	 * Name of the single private SharedPreferences file that every getter and setter below reads
	 * and writes, so all keys share one namespace.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.welnedor.AB_SHARED_PREFERENCES";
	public static final String AB_BROADCAST = "com.welnedor.intent.action.broadcast";
	public static final String AB_SERVICES = "com.welnedor.intent.action.services";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public static final String AB_BEACONS_SERVICES = "com.welnedor.intent.action.beacons_services";
	/**
	 * Intent extra key; init treats any launch intent carrying it as a push launch.
	 */
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.welnedor.PUSH_INTENT";

	private static WebView advWebView;
	/**
	 * Static, so the mode chosen in init is visible to static callers; read by isDemoApp and,
	 * through it, by getServer.
	 */
	private static boolean demo = false;

	/**
	 * In-memory copy of the app JSON, filled lazily by getJsonApp or directly by setJsonApp;
	 * addContentToTree mutates this same object.
	 */
	private static JSONObject jsonApp;
	/**
	 * Stays 0 until setAppId runs; getJsonApp treats 0 as a reason not to write the JSON back to
	 * preferences.
	 */
	private static int APP_ID;
	/**
	 * Cached base URL; getServer may overwrite it on each call depending on the demo flag.
	 */
	private String server;

	/**
	 * getGoogleServicesLocationClient relies on setUserLocationRetrieve assigning this field; if
	 * that does not happen it returns null.
	 */
	public static LocationClient mLocationClient;

	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;
	/**
	 * Both ids are offsets from Menu.FIRST (1), giving 16777201 and 16777202.
	 */
	public static final int MENU_LOGOUT = Menu.FIRST + 16777200;
	public static final int MENU_PROFILE = Menu.FIRST + 16777201;

	private boolean gpsEnabled;
	private boolean noLandscape;
	private boolean isLayoutTab;
	private boolean isLayoutFixedMenu;
	private boolean isLayoutTabSlide;
	/**
	 * Last value parsed by getFeed; it is kept when a later parse fails, so getFeed can return an
	 * older feed.
	 */
	private JSONObject feeds;
	private MediaPlayer player;
	private static RequestQueue requestImgQueue;
	private static ImageLoader mImageLoader;
	/**
	 * 1024 * 1024 * 4 = 4,194,304, passed as the size of the BitmapLruImageCache built in
	 * getImageLoader.
	 */
	private static final int MEMORY_CACHE = 1024 * 1024 * 4;
	/**
	 * Created together with mImageLoader the first time getImageLoader runs, and never replaced
	 * afterwards.
	 */
	private static ImageLoader.ImageCache mImageCache = null;

	public static interface OnAsyncDownloadCompleteListener {
		void onAsyncDownloadComplete(DownloadData download);
	}

	public static interface OnAsyncDownloadQueueCompleteListener {
		void onAsyncDownloadComplete(Utilities.FileRequestQueue download);
	}

	public static interface OnAsyncJSONDownloadCompleteListener {

		void onAsyncDownloadComplete(JSONObject json);

	}

	public static interface OnABAuthListener {
		void onAuthListener(ABResult success);
	}

	public static interface OnJobCompleteListener {
		void callback(ABResult success);
	}

	public static interface OnSuccessListener {
		void callback(boolean success);
	}

	public static interface ABSwipeToRefreshListener {
		public void onRefresh();
	}
	/**
	 * Values handed to OnABModeListener by init: PUSH for push launches, otherwise DEMO or RELEASE
	 * from the demo resource.
	 */
	public static enum ABMode {
		DEMO,RELEASE, PUSH
	}

	public static enum ABResult {
		SUCCESS, FAILED
	}

	/**
	 * Result holder passed to OnAsyncDownloadCompleteListener; promoPopup and facebookView parse
	 * _result as a JSON object.
	 */
	static final class DownloadData {
		public Bundle _args;
		public String _result;
	}

	/**
	 * It is called to register in external service (Parse, Urbanairship)
	 */
	public void onCreate() {
		// The framework requires super.onCreate before anything else; the registration below then
		// runs before any activity starts.
		super.onCreate();
		registerToExternalPushService(getApplicationContext());
	}

	/**
	 * It is called in the onCreate to register the app to external services
	 * @param context
	 */
	public void registerToExternalPushService(Context context) {

		/** Parse registration */
		JSONObject parseInfos = getParseInfo(context);
		// getParseInfo never returns null, so has() only decides whether credentials were saved
		// earlier by setParseInfo.
		if (parseInfos.has("application_id")) {
			Log.i("XXX", "PARSE ENABLED");
			String applicationId = parseInfos.optString("application_id");
			String clientKey = parseInfos.optString("client_key");
			Parse.initialize(context, applicationId, clientKey);
			// ParseObject.add appends the stored instance id (empty string if never set) to an
			// "appsbuilderid" array on the installation. saveInBackground then persists it
			// asynchronously, and the installation id is reported through
			// Utilities.setServiceEvent.
			ParseInstallation.getCurrentInstallation().add("appsbuilderid", getAppsBuilderId(getApplicationContext()));
			ParseInstallation.getCurrentInstallation().saveInBackground();
			Utilities.setServiceEvent(context, "parse", ParseInstallation.getCurrentInstallation().getInstallationId());
		}
		else {
		    Log.i("XXX", "switch off parse");
			// Parse.initialize runs on both branches; without stored credentials it gets the
			// literal "0" for both id and key.
			Parse.initialize(context, "0", "0");
		}

		JSONObject urbanAirshipInfos = getUrbanairshipInfo(this);
		// Requires a non-empty sender id, so a stored empty string counts the same as not
		// configured.
		if (urbanAirshipInfos.has("gcm_sender") && !TextUtils.isEmpty(urbanAirshipInfos.optString("gcm_sender"))) {
			Log.i("XXX", "URBAN ENABLED");
			String gcmSender = urbanAirshipInfos.optString("gcm_sender");
			String appKey = urbanAirshipInfos.optString("app_key");
			String appSecret = urbanAirshipInfos.optString("app_secret");		
			// Starts from the library's default options and overrides them with the stored values.
			// With inProduction false, the development key and secret are the pair used. takeOff
			// must run before UAirship.shared() is called.
			AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(context);
			options.gcmSender = gcmSender;
			options.developmentAppKey = appKey;
			options.developmentAppSecret = appSecret;
			options.inProduction = false;
			options.additionalGCMSenderIds = new String[]{"YOUR_GCM_SENDER_ID_1", "YOUR_GCM_SENDER_ID_2"};
			UAirship.takeOff(this, options);
			final PushManager pushManager = UAirship.shared().getPushManager();
			if (pushManager != null) {
				pushManager.setUserNotificationsEnabled(true);
			}
		}

	}

	/**
	 * It is called to configure app to mode (DEMO, RELEASE, PUSH)
	 * @param activity
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener onABModeListener) {
		// A push launch returns PUSH immediately and skips all setup below, so the server, demo
		// flag, GPS flag and app id keep whatever values they already hold in this process.
		if (activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
			onABModeListener.callback(ABMode.PUSH);
		}
		else {
			// The layout and orientation flags are reset to false on every non-push init; screens
			// must set them again after this.
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			// Only the exact resource value "1" selects demo mode; any other value means release.
			setAppDemo(getString(R.string.demo).equals("1"));
			// Passing null makes setServer fall back to R.string.baseurl and also saves that value
			// under "server".
			setServer(activity, null);
			setGpsEnabled(getString(R.string.gps).equals("1"));
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.initUserLocationRetrieve(activity, this);
			Utilities.registerDevice(activity);
			// Turns the bluetooth notification preference back on at every non-push start, so a
			// stored false does not survive this path.
			enableBluetoothNotification(getApplicationContext(), true);
			if (isDemoApp()) {
				onABModeListener.callback(ABMode.DEMO);
			}
			else {
				// Integer.parseInt throws NumberFormatException if the app_id resource is not a
				// plain integer. The id is set before the RELEASE callback so the listener can
				// already use getAppId.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				onABModeListener.callback(ABMode.RELEASE);
			}
		}
	}

	/** Check if we have beacon data */
	public static boolean hasBeacons(Activity activity){
		boolean beacons = false;
		// Returns true only when the app JSON holds a "beacons" array with at least one element.
		if (getJsonApp(activity).has("beacons")) {
			JSONArray b = getJsonApp(activity).optJSONArray("beacons");
			if (b.length() > 0) {
				beacons = true;
			}
		}
		return beacons;		
	}

	/** Returns messageBar object */
	public MessageBar getAbMessageBar(Activity activity, boolean alert){
		// Takes the MessageBar instance for this activity and re-initialises it on every call, so
		// the alert flag of the latest call applies.
		MessageBar abMessageBar = MessageBar.getInstance(activity);
		abMessageBar.init(activity, alert);
		return abMessageBar;
	}

	/**
	 * Create a global LocationClient and return it to connect to Google Services
	 * @param context
	 * @return
	 */
	public static LocationClient getGoogleServicesLocationClient(Context context) {
		// Only tries to build the client when the static field is empty; later calls return the
		// same object.
		if (mLocationClient == null) {
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}

	/**
	 * Set the application to DEMO
	 * @param _appDemo
	 * 			flag for enabled demo app
	 */
	private void setAppDemo(boolean _appDemo) {
		demo = _appDemo;
	}

	/** Return true if the application is in DEMO mode **/
	public static boolean isDemoApp() {
		return demo;
	}

	/*** Create a global RequestQueue and return it */
	public static RequestQueue getRequestImgQueue(Activity activity) {
		if (requestImgQueue == null) {
			// The disk cache sits under the activity's cache directory: R.string.path_cache is
			// formatted with the app_id resource, then "/images" is appended. If path_cache were
			// "app_%s" and app_id "42", the folder would be "app_42/images". A RequestQueue built
			// by hand dispatches nothing until start() is called.
			requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images")), new BasicNetwork(new HurlStack()));
			requestImgQueue.start();
		}
		return requestImgQueue;
	}

	/** Add a request to queue */
	public static void addImageRequest(Activity activity, ImageRequest imageRequest) {
		// Goes through getRequestImgQueue, so the first request also creates and starts the queue.
		getRequestImgQueue(activity).add(imageRequest);
	}

	/** It is useful when the application need information of Images instances */
	public static ImageLoader getImageLoader(Activity activity) {
		// The loader shares the single image queue, so the activity passed by the first caller
		// decides the cache directory for the whole process.
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}
		return mImageLoader;
	}

	public boolean noLandscape() {
		return this.noLandscape;
	}

	public void setNoLandscape(boolean enable) {
		this.noLandscape = enable;
	}

	/**
	 * Enable or disable GPS
	 * @param bool
	 */
	private void setGpsEnabled(Boolean bool) {
		gpsEnabled = bool;
	}

	/**
	 * Get if gps is enabled
	 * @return - true if enabled
	 *         <br>
	 *         - false if not
	 */
	public boolean getGpsEnabled() {
		return gpsEnabled;
	}

	/**
	 * Set the app logout menu
	 * @param context
	 * @param bool
	 *            - param for enable/disable logout
	 */
	public void setButtonLogout(Context context, boolean bool, boolean isHomeLogout) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Each commit writes synchronously. Both flags stay false until this is called, because
		// the getters below default to false.
		editor.putBoolean("auth_buttonMenuLogout", bool).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", isHomeLogout).commit();
	}

	/**
	 * Get if the app logout is enable
	 * @param context
	 * @return - true if enabled
	 *         <br>
	 *         - false if not
	 */
	public boolean getButtonLogoutEnabled(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}

	public boolean isButtonMenuLogoutHome(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}

	/**
	 * Enable/disable bluetooth notification
	 * @param context
	 * @param enabled
	 */
	public void enableBluetoothNotification(Context context, boolean enabled) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Written synchronously with commit; init calls this with true on every non-push start.
		settings.edit().putBoolean("enabled_bluetooth_notification", enabled).commit();
	}

	/**
	 * Check if the bluetooth notification is enabled
	 * @param context
	 * @return true - enabled
	 */
	public boolean isEnabledBluetoothNotification(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("enabled_bluetooth_notification", false);
	}

	/**
	 * Is the App layout tab
	 * @return - true if the app is layout tab
	 *         <br>
	 *         otherwise return false
	 */
	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}
	
	/**
	 * Set the App layout fixed menu
	 * @param bool
	 *            - a boolean to set the fixed menu layout
	 */
	public void setAppLayoutFixedMenu(Boolean bool) {
		isLayoutFixedMenu = bool;
	}

	/**
	 * Verify the App layout - check if is a fixed menu layout
	 * @return - true if the app layout is fixed menu
	 *         <br>
	 *         otherwise return false
	 */
	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}

	/**
	 * Set the App layout tab
	 * @param bool
	 *            - a boolean to check the layout tab
	 */
	public void setAppLayoutTab(Boolean bool) {
		isLayoutTab = bool;
	}

	/**
	 * Verify the App layout - check if is a tab slide layout
	 * @return - true if the app layout is tab slide
	 *         <br>
	 *         otherwise return false
	 */
	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}

	/**
	 * Set the App layout tab slide
	 * @param bool
	 *            - a boolean to set the tab slide layout
	 */
	public void setAppLayoutTabSlide(Boolean bool) {
		isLayoutTabSlide = bool;
	}

	/**
	 * Set the app UrbanAirship info registration
	 * @param context
	 * @param app_key
	 *            - the urban key obtained in urban site
	 * @param app_secret
	 *            - the urban key obtained in urban site
	 */
	public static void setUrbanairshipInfo(Context context, String gcm_sender, String app_key, String app_secret) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (gcm_sender == null && app_key == null && app_secret == null) {
			editor.remove("urbanairship").commit();
		}
		// With org.json, put with a null value removes the key, so a null gcm_sender yields JSON
		// without that key, and registerToExternalPushService then treats Urban Airship as not
		// configured.
		JSONObject infos = new JSONObject();
		try {
			infos.put("gcm_sender", gcm_sender);
			infos.put("app_key", app_key);
			infos.put("app_secret", app_secret);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		editor.putString("urbanairship", infos.toString()).commit();
	}

	/**
	 * It is called to get the urbanairship credentials
	 * @param context
	 * @return null or Json with GCM Sender ID, urbanairship APP Key and the APP Secret
	 */
	public JSONObject getUrbanairshipInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// With no stored value the default "{}" parses to an empty object; stored text that is not
		// valid JSON makes this return null.
		String sInfos = settings.getString("urbanairship", "{}");
		JSONObject json = null;
		try {
			json = new JSONObject(sInfos);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Set the app Parse info registration
	 * @param context
	 * @param applicationId
	 *            - the Parse key obtained in Parse site
	 * @param clientKey
	 *            - the Parse key obtained in Parse site
	 */
	public static void setParseInfo(Context context, String applicationId, String clientKey) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Both values null removes the entry. If only one is null, the saved JSON simply lacks
		// that key because of put's null handling.
		if (applicationId == null && clientKey == null) {
			editor.remove("parse").commit();
		}
		else {
			JSONObject infos = new JSONObject();
			try {
				infos.put("application_id", applicationId);
				infos.put("client_key", clientKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			editor.putString("parse", infos.toString()).commit();
		}
	}

	/**
	 * It is called to get the Parse credentials
	 * @param context
	 * @return Json with Parse application ID and client key, empty if not set
	 */
	public JSONObject getParseInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// An unset key parses as an empty object, and a parse failure also yields an empty object,
		// so callers always get a non-null result.
		String sInfos = settings.getString("parse", "{}");
		JSONObject json = null;
		try {
			json = new JSONObject(sInfos);
		} catch (JSONException e) {
			e.printStackTrace();
			json = new JSONObject();
		}
		return json;
	}

	/**
	 * Set the timeout for authentication
	 * @param context
	 */
	public void setTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Stores the current time in milliseconds since the epoch, not a duration; the getter
		// returns -1 until this has run once.
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}

	/**
	 * Get timeout of user authentication
	 * @param context
	 * @return long value - if there exists a timeout
	 *         <br>
	 *         otherwise return -1
	 */
	public long getTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1);
	}

	/**
	 * Check if the app is at first start
	 * @param context
	 * @return true if the app is at first start
	 */
	public boolean isFirstStart(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Reading the flag also clears it: the first call ever returns true and writes false, so
		// every later call returns false. Calling this only to check the state uses up the first
		// start.
		boolean firstStart = settings.getBoolean("first_start", true);
		if (firstStart)
			settings.edit().putBoolean("first_start", false).commit();
		return firstStart;
	}

	/**
	 * It is called to set a instance ID
	 * @param context
	 * @param abId
	 */
	public static void setAppsBuilderId(Context context, String abId) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", abId).commit();
	}

	/**
	 * Returns the AppsBuilder instance ID
	 * @param context
	 * @return abId
	 */
	public static String getAppsBuilderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Returns an empty string until setAppsBuilderId runs; registerToExternalPushService adds
		// whatever this returns to the Parse installation.
		return settings.getString("appsbuilderid", "");
	}

	/**
	 * Set the app id
	 * @param activity
	 * @param app_id
	 */
	public void setAppId(Activity activity, int app_id) {
		// Kept in a static field so static methods such as getAppId and getJsonApp can read it.
		APP_ID = app_id;
	}

	/**
	 * Set the server url
	 * @param activity
	 * @param app_server
	 */
	public void setServer(Activity activity, String app_server) {
		// A null or empty argument falls back to R.string.baseurl. The chosen URL is saved under
		// "server" so getServer can recover it after the process restarts.
		if (app_server != null && !TextUtils.isEmpty(app_server)) {
			server = app_server;
		}
		else {
			server = activity.getString(R.string.baseurl);
		}
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", server).commit();
	}

	public String getServer() {
		// Outside demo mode every call resets the field to R.string.baseurl, ignoring any value
		// given to setServer. In demo mode the field is used, and when it is null the saved
		// "server" preference is read instead.
		if (!isDemoApp()) {
			server = getString(R.string.baseurl);
		}
		if (server == null) {
			SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			server = settings.getString("server", getString(R.string.baseurl));
		}
		return server;
	}

	/**
	 * Return the id of application
	 * @return app_id
	 *         <br>
	 *         or 0 if not set
	 */
	public static int getAppId() {
		return APP_ID;
	}

	/**
	 * Store the feeds under a time based key
	 * @param activity
	 * @param feeds
	 * @return the key of the stored feeds
	 */
	public String setNextFeed(Activity activity, JSONObject feeds) {
		// The current time in milliseconds, as text, becomes both the preference key and the
		// handle the caller must give to getFeed.
		String key = String.valueOf(System.currentTimeMillis());
		try {
			activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, feeds.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * Return the feeds stored under key and remove them
	 * @param activity
	 * @param key
	 * @return
	 */
	public JSONObject getFeed(Activity activity, String key) {
		// One-shot read: the entry is removed right after being read. A missing key gives "",
		// which fails to parse, so the previously cached feeds object is returned, or null if none
		// was ever parsed.
		String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
		activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();
		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return feeds;
	}
	
	/**
	 * Save the JSON application to a static scope and to app preferences
	 * @param context
	 * @param json
	 */
	public static void setJsonApp(Context context, JSONObject json) {
		// A null argument is ignored, leaving both the static copy and the stored JSON unchanged.
		if (json != null) {
			jsonApp = json;
			SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("json", json.toString()).commit();
		}
	}

	/**
	 * Return the app JSON
	 * @return <br>
	 *         the JSON, or null if not exists.
	 */
	public static JSONObject getJsonApp(Context context) {
		// Lookup order is the static field, then the "json" preference, then
		// Utilities.getCacheJsonFile. If parsing fails, the field stays null and null is returned.
		// The result is written back to preferences only once an app id has been set, which init's
		// demo branch never does.
		if (jsonApp == null) {
			SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			String sInfos = settings.getString("json", "");
			if (TextUtils.isEmpty(sInfos)) {
				sInfos = Utilities.getCacheJsonFile(context);
			}
			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (getAppId() != 0) {
				setJsonApp(context, jsonApp);
			}
		}
		return jsonApp;
	}
	
	public void setFacebookPreferences(boolean authentication) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authentication).commit();
	}

	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}

	/** Preferences for mailing list */
	public void setMailingListRegistered(boolean isRegistered) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", isRegistered).commit();
	}

	public boolean getMailingListRegistered() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}

	/**
	 * Create and return the instance of MediaPlayer for audio and video.
	 * 
	 * @return
	 */
	public MediaPlayer getMediaPlayer() {
		if (player == null) {
			player = new MediaPlayer();
		}
		return player;
	}

	
	/**
	 * Check the integrity of Json Application
	 * @param context
	 * @param json
	 * @return - SUCCESS if we have a valid structure
	 * 		   <br>
	 * 		   - FAILED if we don't have a valid structure
	 */
	public ABResult checkForIntegrity(Activity context, JSONObject json){
		// SUCCESS needs a non-null JSON with a "categories" array holding at least one element.
		// For example, {"categories":[]} gives FAILED.
		return(json!=null && json.has("categories") && json.optJSONArray("categories").length()>0)? ABResult.SUCCESS : ABResult.FAILED;
	}
	
	public void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		Utilities.logout(activity, callback);
	}

	public void checkAuthApp(final Activity activity, final View view, JSONObject content, final OnABAuthListener callback, final boolean isHomeLogout) {
		JSONObject pageAuth = null;
		boolean enabled = false;
		try {
			// Auth is required only when content.pageoption.auth is an object whose "enable" is
			// not false; a missing "enable" counts as true. For {"pageoption":{"auth":{}}} the
			// check runs on the UI thread. For {"pageoption":{}} the callback gets SUCCESS at
			// once. The catch covers a pageoption that is not an object, where optJSONObject
			// returns null.
			if (content != null && content.has("pageoption")) {
				pageAuth = content.optJSONObject("pageoption").optJSONObject("auth");
			}
			if (pageAuth != null) {
				enabled = pageAuth.optBoolean("enable", true);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if (pageAuth != null && enabled) {
			prepareRunnableMainThread(activity, new Runnable() {
				public void run() {
					Utilities.checkForAppAuth(activity, view, callback, isHomeLogout);
				}
			});
		}
		else {
			// no page authentication required
			callback.onAuthListener(ABResult.SUCCESS);
		}
	}

	public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {
		// With a null activity the runnable is not run at all, so any callback inside it never
		// fires.
		if (parent != null) {
			parent.runOnUiThread(runnable);
		}
	}

	public void checkForAuth(Activity activity) {
		JSONObject jsonApp = getJsonApp(activity);
		try {
			// Clears both logout flags only when pageoption exists and has no "auth" key; if
			// pageoption is missing, the stored flags are left as they are. The catch also covers
			// a null app JSON.
			final JSONObject pageoption = jsonApp.optJSONObject("pageoption");
			if (pageoption != null) {
				if (!pageoption.has("auth")) {
					setButtonLogout(activity, false, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		final JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		// The prompt appears only when the mailing list is enabled and the user has not already
		// answered; otherwise the job ends with SUCCESS at once.
		if (mailingList != null && mailingList.optBoolean("enable", false) && !getMailingListRegistered()) {
			final String mailingListMessageThanks = mailingList.optString("message_thx", "");
			final String mailingListMessage = mailingList.optString("message", "");
			
			final Runnable yesClick = new Runnable() {
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					boolean cancel = false;
					// Looks the email field up on the activity rather than on the inflated view,
					// so it relies on that view being attached to the activity's hierarchy.
					EditText emailView = (EditText) activity.findViewById(R.id.email);
					String emailSet = emailView.getText().toString();
					EmailValidator ev = EmailValidator.getInstance();
					if (TextUtils.isEmpty(emailSet) || (!ev.isValid(emailSet))) {
						cancel = true;
					}

					MessageBar mMessageBar = getAbMessageBar(activity, false);
					// An empty or invalid address shows a retry message whose click does nothing,
					// and the job callback is not invoked, so the flow waits for another answer.
					if (cancel) {
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {

							@Override
							public void onMessageClick() {

							}
						});
					}
					else {
						// The user is marked registered before the request is sent. The job
						// callback fires only when the thanks message's OK is tapped.
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(View.GONE);
						HashMap<String, String> data = new HashMap<String, String>();
						String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
						data.put("email", emailSet);
						Utilities.getRemoteFile(activity, sUrl, data, null, false);
						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {

							@Override
							public void onMessageClick() {
								callback.callback(ABResult.SUCCESS);
							}
						});
					}
				}
			};

			final Runnable noClick = new Runnable() {
				public void run() {
					// Declining also marks the user as registered, so the prompt is never shown
					// again.
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};
			// The dialog is built on the UI thread because it creates and changes views.
			prepareRunnableMainThread(activity, new Runnable() {

				public void run() {
					View view = Utilities.inflateLoginView(activity);
					Utilities.prepareDialogStyle(activity, view);
					TextView messageView = (TextView) view.findViewById(R.id.message);
					EditText emailView = (EditText) view.findViewById(R.id.email);
					messageView.setText(mailingListMessage);
					emailView.setHint("email@");
					emailView.setText("");
					emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailView.setVisibility(View.VISIBLE);
					Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
				}
			});
		}
		else {
			callback.callback(ABResult.SUCCESS);
		}
	}

	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// The request URL is the server from getServer plus the get_promo_popup path formatted
		// with the current app id.
		String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId());
		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					// An empty "message" ends the job at once. Any exception, such as invalid JSON
					// or a null _result, also reports SUCCESS so the startup flow continues.
					final String content = new JSONObject(response._result).optString("message");
					if (TextUtils.isEmpty(content)) {
						listener.callback(ABResult.SUCCESS);
					}
					else {
						final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
						// Posting to the content view runs the inflation on that view's UI thread,
						// whatever thread delivered the response.
						container.post(new Runnable() {
							public void run() {
								// Inflating with the content view as root attaches the popup over
								// the current screen; the container is then looked up in the
								// returned hierarchy.
								final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);
								WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
								TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										// The popup is only hidden, not removed, before the job
										// reports SUCCESS.
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
								});
								// Using the server as base URL lets relative links and resources
								// in the HTML resolve against it.
								mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
		}, false);
	}

	public void addContentToTree(final Activity activity, final ArrayList<Integer> position, JSONArray child) {
		// Every index but the last selects a nested "child" array; the last selects the category
		// whose "child" is replaced. For position [2,0], categories[2].child[0].child becomes the
		// new array. Only the in-memory app JSON changes; preferences keep the old copy until
		// setJsonApp runs.
		if (position != null && position.size() != 0) {
			try {
				JSONObject elements = getJsonApp(activity);
				JSONArray categories = elements.getJSONArray("categories");
				int index;
				for (index = 0; index < position.size() - 1; index++) {
					categories = categories.getJSONObject(position.get(index)).getJSONArray("child");
				}
				JSONObject cat = categories.getJSONObject(position.get(index));
				cat.put("child", child);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null or empty position returns the whole app JSON. Otherwise the path is walked as in
	 * addContentToTree; for [1] it returns categories[1]. An out-of-range index or a missing key
	 * gives null.
	 */
	public static JSONObject getABCategory(final Activity activity, final ArrayList<Integer> position) {
		JSONObject cat = getJsonApp(activity);
		if (position != null && position.size() != 0) {
			try {
				int index;
				try {
					JSONArray categories = cat.getJSONArray("categories");
					for (index = 0; index < position.size() - 1; index++) {
						categories = categories.getJSONObject(position.get(index)).getJSONArray("child");
					}
					cat = categories.getJSONObject(position.get(index));
				} catch (NullPointerException e) {
					cat = null;
					e.printStackTrace();
				}
			} catch (JSONException e) {
				cat = null;
				e.printStackTrace();
			}
		}
		return cat;
	}

	/**
	 * Facebook sdk for android
	 */
	private OnABAuthListener authCallback;
	private Activity activity;

	public void facebookLoginClicked(Activity activity, String fbAppId, Bundle savedInstanceState, OnABAuthListener callback) {
		this.activity = activity;
		authCallback = callback;
		Session session = null;
		if (session == null) {
			// A session saved in the bundle is restored first; otherwise a new one is built for
			// fbAppId. Either becomes the active session, and a cached token
			// (CREATED_TOKEN_LOADED) is opened right away without login UI.
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, this, savedInstanceState);
			}
			if (session == null) {
				session = new Session.Builder(activity).setApplicationId(fbAppId).build();
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity).setCallback(this));
			}
		}
		// Login starts only from CREATED, CLOSED_LOGIN_FAILED or CLOSED. Without a network a
		// message is shown and the auth callback is never called.
		if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
			if (Utilities.isNetworkAvailable(activity)) {
				// A session that is neither open nor closed is opened for read in place. For
				// closed states, openActiveSession with allowLoginUI true opens a new active
				// session.
				if (!session.isOpened() && !session.isClosed()) {
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				}
				else {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				}
			}
			else {
				MessageBar mMessageBar = ((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true);
				mMessageBar.show("Check your internet connection", "OK", -1, null);
			}
		}
	}

	/**
	 * Facebook session state callback
	 */
	@Override
	public void call(final Session session, final SessionState state, final Exception exception) {
		// Every session state change is routed to facebookView, so a session that stays open can
		// report SUCCESS more than once.
		facebookView(session);
	}

	private void facebookView(final Session session) {

		// On an open session, the auth preference is set and SUCCESS is reported at once. In
		// parallel, a background thread sends the access token to the server's facebook_register
		// URL, formatted with the app id.
		if (session.isOpened()) {
			setFacebookPreferences(true);

			new Thread(new Runnable() {
				@Override
				public void run() {

					final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
					HashMap<String, String> data = new HashMap<String, String>();
					String url = app.getServer() + String.format(getString(R.string.facebook_register), getAppId());

					data.put("token", session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {

						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							String sResponse = response._result;

							try {
								JSONObject jResponse = new JSONObject(sResponse);
								// A response without "user_profile" makes opt return null and
								// toString throw. The exception is caught and ignored, leaving the
								// stored profile unchanged.
								app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch (Exception e) {
							}
						}
					}, false);
				}
			}).start();

			authCallback.onAuthListener(ABResult.SUCCESS);

		}
		else if (facebookSessionStarted && session.isClosed()) {

		}
	}

	public void onClickLogout(Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		Session session = Session.getActiveSession();
		// Closing also clears the cached token, so the next login needs a new authorisation; the
		// auth preference is reset only when a session was still open or opening.
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			app.setFacebookPreferences(false);
		}
	}

	/**
	 * Store the iBeacons of the app JSON and verify the bluetooth
	 * @param activity
	 * @param callback
	 */

	public void beacons(final Activity activity, final OnJobCompleteListener callback) {


		// Apps without beacons finish at once; otherwise the callback fires only after the
		// bluetooth check below.
		if (!hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
		}
		else {
			JSONObject json = getJsonApp(getApplicationContext());
			JSONArray ibeacons = json.optJSONArray("beacons");
			if (ibeacons != null && ibeacons.length() > 0) {
				List<Integer> ids = new ArrayList<Integer>();

				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				// Sync step: every stored beacon is disabled first, then each beacon in the JSON
				// is updated if its id already exists or added if not. Beacons missing from the
				// JSON therefore stay disabled. For stored ids {1,2} and JSON ids [2,3]: 1 is
				// disabled, 2 updated, 3 added.
				dbHelper.disableAllBeacons();
				Cursor c = dbHelper.getAllBeacons();
				while (c.moveToNext()) {
					ids.add(c.getInt(c.getColumnIndex("_id")));
				}
				c.close();

				for (int x = 0; x < ibeacons.length(); x++) {
					JSONObject ibeacon = ibeacons.optJSONObject(x);
					// Boxed-Integer contains compares by value, so the int from optInt matches
					// stored ids correctly.
					if (ids.contains(ibeacon.optInt("id"))) {
						dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					}
					else {
						dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					}
				}
				dbHelper.close();
				Utilities.verifyBluetooth(activity, new OnSuccessListener() {

					@Override
					public void callback(boolean success) {
						// The result of the bluetooth check is ignored; the job always reports
						// SUCCESS.
						callback.callback(ABResult.SUCCESS);
					}
				});

			}
		}
	
	}

	/**
	 * CRM
	 */
	public void setUserProfile(Context activity, String profile){
		SharedPreferences settings = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Written by facebookView from the server's response; an empty string is returned while
		// nothing is stored.
		settings.edit().putString("user_profile", profile).commit();
	}
	
	public String getUserProfile(Context activity){
		SharedPreferences settings = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("user_profile", "");
	}
	
	public boolean enabledUserProfile(Context activity){
		String profile = getUserProfile(activity);
		// A profile counts as present only when it is longer than three characters, so an empty
		// value or "{}" gives false.
		if(profile.length()>3){
			return true;
		} else {
			return false;
		}
	}
	
}
