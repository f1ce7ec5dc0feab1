/*
 * Drives AppsBuilderApplication's push-service start and its Facebook login and logout under
 * Robolectric. It checks what each leaves behind: the shared preferences, the Parse installation,
 * the Urban Airship airship and the active Facebook session. Each test builds its own activity and
 * casts that activity's application to AppsBuilderApplication. The push test therefore calls
 * onCreate a second time, after the credentials are stored, rather than relying on the start that
 * built the activity.
 */
package com.welnedor;

import static com.welnedor.AppsBuilderMainTest.text;
import static com.welnedor.TestAppsBuilderApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.facebook.Session;
import com.parse.ParseInstallation;
import com.urbanairship.UAirship;
import com.welnedor.AppsBuilderApplication.ABResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The push services of the start (Parse, Urban Airship) and the Facebook login.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalServicesTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

	@Test
	public void startRegistersWithTheStoredPushCredentials() {
		SharedPreferences settings = app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// These are checked before any credentials are stored, so the asserts below show that the
		// second onCreate did the registering, not the first start.
		assertNull(UAirship.shared());
		assertFalse(settings.contains("service_parse"));

		AppsBuilderApplication.setParseInfo(app, "parse-app", "parse-key");
		AppsBuilderApplication.setAppsBuilderId(app, "ab-7");
		AppsBuilderApplication.setUrbanairshipInfo(app, "sender-1", "ua-key", "ua-secret");
		// onCreate runs again here so that the start sees the Parse, app id and Urban Airship
		// values just stored.
		app.onCreate();
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		assertEquals(List.of("ab-7"), installation.getList("appsbuilderid"));
		// The Parse installation id is expected to be saved in the app's preferences under
		// service_parse.
		assertEquals(installation.getInstallationId(), settings.getString("service_parse", null));
		assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());
	}

	@Test
	public void facebookLoginStoresTheServersProfileAndLogoutClearsIt() throws Exception {
		final List<ABResult> results = new ArrayList<ABResult>();
		// The callback must have run by the time facebookLoginClicked returns, since results is
		// checked on the next line without waiting.
		app.facebookLoginClicked(activity, "fb-1", null, result -> results.add(result));
		assertEquals(List.of(ABResult.SUCCESS), results);
		assertTrue(app.getFacebookAuthenticate());
		// The profile arrives from the server later, so the main looper runs until
		// enabledUserProfile holds; the stored profile's token must equal the active session's
		// token.
		waitFor(() -> app.enabledUserProfile(activity));
		assertEquals(Session.getActiveSession().getAccessToken(), new JSONObject(app.getUserProfile(activity)).getString("token"));

		app.onClickLogout(activity);
		assertFalse(app.getFacebookAuthenticate());
		assertTrue(Session.getActiveSession().isClosed());

		// With no active network, a second login must only show the connection message and must
		// not call the callback, so results keeps its single entry.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.facebookLoginClicked(activity, "fb-1", null, result -> results.add(result));
		assertEquals("Check your internet connection", text(activity, R.id.mbMessage));
		assertEquals(1, results.size());
	}
}
