/*
 * Robolectric tests of the beacon sync into DBBeaconsAdapter, image loading through the app's
 * Volley ImageLoader, and the promo popup. Each test gets a new Activity and its application.
 * Listener results are added to a shared list, so the tests check both what was reported and how
 * many times.
 */
package com.welnedor;

import static com.welnedor.TestAppsBuilderApplication.data;
import static com.welnedor.TestAppsBuilderApplication.serve;
import static com.welnedor.TestAppsBuilderApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.welnedor.AppsBuilderApplication.ABResult;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The beacons table, the images and the promo popup.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsBuilderPartsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
	/**
	 * JUnit makes a new instance per test, so this list starts empty in each one.
	 */
	private final List<Object> results = new ArrayList<Object>();

	@Test
	public void beaconsAreStoredUpdatedAndDisabled() throws Exception {
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"beacons\": [{\"id\": 1, \"enabled\": true, \"uuid\": \"a\", \"major\": 1}, {\"id\": 2, \"enabled\": true, \"uuid\": \"b\"}]}"));
		app.beacons(activity, result -> results.add(result));
		// The second sync leaves out beacon 2 and changes beacon 1.
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"beacons\": [{\"id\": 1, \"enabled\": true, \"uuid\": \"c\", \"major\": 5}]}"));
		app.beacons(activity, result -> results.add(result));
		assertEquals(List.of(ABResult.SUCCESS, ABResult.SUCCESS), results);
		// A new adapter opens the same beacons.db file that the sync wrote.
		Cursor c = new DBBeaconsAdapter(app).open().getAllBeacons();
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getInt(c.getColumnIndex("_id")) + " " + c.getInt(c.getColumnIndex("enabled")) + " " + c.getString(c.getColumnIndex("uuid")) + " " + c.getInt(c.getColumnIndex("major")));
		}
		c.close();
		// Beacon 1 holds the new values, and beacon 2 is kept but disabled. Beacon 2 had no major
		// in the JSON and reads back as 0.
		assertEquals(List.of("1 1 c 5", "2 0 b 0"), rows);
		// The sync also asks for bluetooth to be switched on, seen as the next started activity.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void imagesAreLoadedFromTheServerThenFromTheCache() throws Exception {
		new File(data(), "img").mkdirs();
		// A 4 by 3 PNG is written under data() at img/logo.png, the path requested by the url
		// below.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new File(data(), "img/logo.png"));
		String url = app.getServer() + "img/logo.png";
		ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// Volley's ImageLoader first answers a cache miss immediately with a null bitmap,
				// so only responses carrying a bitmap are recorded.
				if (response.getBitmap() != null) {
					results.add(isImmediate);
				}
			}

			public void onErrorResponse(VolleyError error) {
				results.add(error);
			}
		};
		AppsBuilderApplication.getImageLoader(activity).get(url, listener);
		waitFor(() -> !results.isEmpty());
		// The first bitmap comes from the network, so isImmediate is false.
		assertEquals(List.of(false), results);
		AppsBuilderApplication.getImageLoader(activity).get(url, listener);
		// The second request is answered synchronously from the memory cache with isImmediate
		// true, without waiting.
		assertEquals(List.of(false, true), results);
	}

	@Test
	public void promoPopupShowsTheServersMessageOrGoesOn() throws Exception {
		// App id 42 makes the popup read "promo/42.json".
		app.setAppId(activity, 42);
		serve("promo/42.json", "{\"message\": \"\"}");
		app.promoPopup(activity, result -> results.add(result));
		waitFor(() -> !results.isEmpty());
		// An empty message shows no popup, and the listener is called at once.
		assertNull(activity.findViewById(R.id.promopopupContainer));

		serve("promo/42.json", "{\"message\": \"Two for one\"}");
		app.promoPopup(activity, result -> results.add(result));
		waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
		View popup = activity.findViewById(R.id.promopopupContainer);
		assertEquals("Two for one", shadowOf((WebView) activity.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);
		// With a message, the listener has not been called yet; it waits for the button.
		assertEquals(1, results.size());
		popup.findViewById(R.id.mbButton).performClick();
		// The click reports the second SUCCESS and leaves the popup INVISIBLE.
		assertEquals(List.of(ABResult.SUCCESS, ABResult.SUCCESS), results);
		assertEquals(View.INVISIBLE, popup.getVisibility());
	}
}
