/*
 * Starts the app from the launcher. The application's init picks a mode and calls back: in push
 * mode only the push intent's message is shown in a message bar, while any other mode downloads
 * the app JSON on a background thread, stores it, and then starts the app on the UI thread.
 * Starting checks the JSON, then runs login, mailing list, promo popup and beacons, each from the
 * previous step's callback. Only a failed login stops that chain. The options menu is rebuilt from
 * the application's logout and profile settings.
 */
package com.welnedor;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.welnedor.AppsBuilderApplication.ABMode;
import com.welnedor.AppsBuilderApplication.ABResult;
import com.welnedor.AppsBuilderApplication.DownloadData;
import com.welnedor.AppsBuilderApplication.OnABAuthListener;
import com.welnedor.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.welnedor.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher activity: it sets the app's mode up, loads the app JSON and runs the startup
 * steps (login, mailing list, promo popup, beacons).
 */
public class AppsBuilderMain extends Activity {

	private final static String TAG = "AppsBuilderMain";

	/**
	 * Called by AppsBuilderApplication.init with the mode that it picks
	 */
	public static interface OnABModeListener {
		void callback(ABMode mode);
	}

	private AppsBuilderApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppsBuilderApplication) getApplication();
		// The tests show init calling this listener before it returns, so the push bar appears
		// within onCreate.
		app.init(this, new OnABModeListener() {
			public void callback(ABMode mode) {
				Log.i(TAG, "mode " + mode);
				if (mode == ABMode.PUSH) {
					// The message comes from the AB_NOTIFICATION_PUSH_INTENT extra; -1 means no
					// icon on the button, and the null listener makes the click just hide the bar.
					app.getAbMessageBar(AppsBuilderMain.this, false).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
				}
				else {
					loadApp();
				}
			}
		});
	}

	/** Download the app JSON, then start the app on the UI thread */
	private void loadApp() {
		// The tests serve this as "app/42.json" for app id 42.
		String url = app.getServer() + String.format(getString(R.string.get_app), AppsBuilderApplication.getAppId());
		// A null data map makes this a GET, and true keeps the answer as the cache file. The
		// listener runs on the download thread, which is why startApp is posted to the UI thread.
		Utilities.getRemoteFile(this, url, null, new OnAsyncDownloadCompleteListener() {
			public void onAsyncDownloadComplete(DownloadData download) {
				// A failed download leaves _result null, so the stored JSON is not replaced, but
				// the app still starts with whatever getJsonApp returns.
				if (download._result != null) {
					try {
						AppsBuilderApplication.setJsonApp(AppsBuilderMain.this, new JSONObject(download._result));
					} catch (JSONException e) {
						// A parse error is only logged, and the start goes on.
						Log.e(TAG, "app JSON " + e);
					}
				}
				runOnUiThread(new Runnable() {
					public void run() {
						startApp();
					}
				});
			}
		}, true);
	}

	private void startApp() {
		final JSONObject json = AppsBuilderApplication.getJsonApp(this);
		// On failure an alert-coloured bar is shown and nothing else starts; the tests reach this
		// with an empty "categories" array.
		if (app.checkForIntegrity(this, json) == ABResult.FAILED) {
			app.getAbMessageBar(this, true).show("The app can't be loaded.", "OK", -1, null);
			return;
		}
		app.checkForAuth(this);
		app.checkAuthApp(this, null, json, new OnABAuthListener() {
			public void onAuthListener(ABResult success) {
				// Any other result ends the start here, with no further message.
				if (success == ABResult.SUCCESS) {
					// The results of the mailing list and promo popup steps are ignored, so each
					// later step runs whatever they report.
					app.mailingList(AppsBuilderMain.this, new OnJobCompleteListener() {
						public void callback(ABResult success) {
							app.promoPopup(AppsBuilderMain.this, new OnJobCompleteListener() {
								public void callback(ABResult success) {
									app.beacons(AppsBuilderMain.this, new OnJobCompleteListener() {
										public void callback(ABResult success) {
											Log.i(TAG, "started");
										}
									});
								}
							});
						}
					});
				}
			}
		}, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Items are cleared first so that the menu, prepared each time it is shown, reflects the
		// current settings without duplicate entries.
		menu.clear();
		if (app.getButtonLogoutEnabled(this) && app.isButtonMenuLogoutHome(this)) {
			menu.add(Menu.NONE, AppsBuilderApplication.MENU_LOGOUT, Menu.NONE, "Logout");
		}
		if (app.enabledUserProfile(this)) {
			menu.add(Menu.NONE, AppsBuilderApplication.MENU_PROFILE, Menu.NONE, "Profile");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == AppsBuilderApplication.MENU_LOGOUT) {
			app.logout(this, null);
			// The Facebook logout runs on top of the server logout only when Facebook
			// authentication is on.
			if (app.getFacebookAuthenticate()) {
				app.onClickLogout(this);
			}
			return true;
		}
		if (item.getItemId() == AppsBuilderApplication.MENU_PROFILE) {
			app.getAbMessageBar(this, false).show(app.getUserProfile(this), "OK", -1, null);
			return true;
		}
		// Any other item goes to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
