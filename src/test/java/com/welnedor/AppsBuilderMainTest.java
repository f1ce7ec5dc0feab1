/*
 * Robolectric tests of the app start and of the application's state helpers. The start tests put
 * answers at server paths with serve, then poll with waitFor until the background download has
 * reached the UI. The other tests build a bare Activity and call application methods directly:
 * init's mode and settings, categories reached by index paths, feeds handed over under a one-time
 * key, and the first-start flag.
 */
package com.welnedor;

import static com.welnedor.TestAppsBuilderApplication.serve;
import static com.welnedor.TestAppsBuilderApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.welnedor.AppsBuilderApplication.ABMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, its modes, the category tree and the feeds hand-over.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsBuilderMainTest {

	/**
	 * Assumes the view exists and is a TextView; otherwise the call throws.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startLoadsTheAppFromTheServerAndShowsThePromoPopup() throws Exception {
		String app = "{\"categories\": [{\"id\": 7}]}";
		serve("app/42.json", app);
		serve("promo/42.json", "{\"message\": \"<b>Spring sale</b>\"}");
		// setup runs onCreate, but the download finishes later, so the test waits for the popup
		// container.
		final Activity main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		waitFor(() -> main.findViewById(R.id.promopopupContainer) != null);
		WebView content = main.findViewById(R.id.content);
		// The promo message is loaded into the WebView as HTML, checked through the shadow's last
		// loadDataWithBaseURL call.
		assertEquals("<b>Spring sale</b>", shadowOf(content).getLastLoadDataWithBaseURL().data);
		assertEquals(7, AppsBuilderApplication.getJsonApp(main).getJSONArray("categories").getJSONObject(0).getInt("id"));
		// The downloaded text is cached exactly as served.
		assertEquals(app, Utilities.getCacheJsonFile(main));
	}

	@Test
	public void startWithoutCategoriesSaysTheAppCantBeLoaded() throws Exception {
		serve("app/42.json", "{\"categories\": []}");
		final Activity main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		// The integrity check fails on an empty category list, so startApp returns before the
		// promo popup.
		waitFor(() -> main.findViewById(R.id.mbMessage) != null);
		assertEquals("The app can't be loaded.", text(main, R.id.mbMessage));
		assertNull(main.findViewById(R.id.promopopupContainer));
	}

	@Test
	public void pushIntentShowsItsMessage() {
		Intent intent = new Intent().putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Hello from push");
		// No waitFor is needed, because the push path shows the bar synchronously.
		Activity main = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
		assertEquals("Hello from push", text(main, R.id.mbMessage));
		assertEquals(View.VISIBLE, main.findViewById(R.id.messagebar).getVisibility());
	}

	@Test
	public void releaseSetsTheAppIdAndResetsTheLayout() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// All three layout flags are set first, so the assertion below shows that init resets
		// them.
		app.setAppLayoutTab(true);
		app.setAppLayoutFixedMenu(true);
		app.setNoLandscape(true);
		// Cleared so that the assertion below shows init made and connected a new client.
		AppsBuilderApplication.mLocationClient = null;
		final List<ABMode> modes = new ArrayList<ABMode>();
		app.init(activity, mode -> modes.add(mode));
		// The callback has already run by the time init returns.
		assertEquals(Arrays.asList(ABMode.RELEASE), modes);
		assertEquals(42, AppsBuilderApplication.getAppId());
		assertFalse(app.isAppLayoutTab() || app.isAppLayoutFixedMenu() || app.noLandscape());
		assertEquals("http://localhost:8089/", app.getServer());
		assertTrue(AppsBuilderApplication.mLocationClient.isConnected());
		assertTrue(app.isEnabledBluetoothNotification(activity));
	}

	@Test
	public void categoryTree() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\": [{\"id\": 1, \"child\": [{\"id\": 11}, {\"id\": 12}]}, {\"id\": 2}]}"));
		// Path [0, 1] means the second child of the first category, which has id 12.
		assertEquals(12, AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 1))).getInt("id"));
		// Adds the array as children of the second top-level category, id 2, so [1, 0] reaches id
		// 21.
		app.addContentToTree(activity, new ArrayList<Integer>(Arrays.asList(1)), new JSONArray("[{\"id\": 21}]"));
		assertEquals(21, AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(1, 0))).getInt("id"));
		// An index past the end yields null rather than an exception.
		assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 5))));
	}

	@Test
	public void feedsAreHandedOverOnce() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		String key = app.setNextFeed(activity, new JSONObject("{\"feed\": \"news\"}"));
		assertEquals("news", app.getFeed(activity, key).getString("feed"));
		// Reading the feed removes its key from the shared preferences.
		assertFalse(activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).contains(key));
	}

	@Test
	public void firstStartIsReadOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// The first call reports true and also clears the flag, so the second reports false.
		assertTrue(app.isFirstStart(activity));
		assertFalse(app.isFirstStart(activity));
	}
}
