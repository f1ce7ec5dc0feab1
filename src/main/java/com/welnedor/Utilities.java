package com.welnedor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welnedor.AppsBuilderApplication.ABResult;
import com.welnedor.AppsBuilderApplication.DownloadData;
import com.welnedor.AppsBuilderApplication.OnABAuthListener;
import com.welnedor.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.welnedor.AppsBuilderApplication.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the app: downloads, the app's cache file, the device registration, the login view
 * and its dialog, and the checks of the network and of bluetooth.
 */
public class Utilities {

	private final static String TAG = "Utilities";
	private final static String SERVICE_PREFIX = "service_";

	/**
	 * A queue of file downloads, handed to OnAsyncDownloadQueueCompleteListener.
	 */
	public static class FileRequestQueue {
	}

	/**
	 * Download the url on a background thread: a GET, or a POST of data as form fields.
	 * @param context
	 * @param url
	 * @param data
	 *            - the form fields, or null for a GET
	 * @param listener
	 *            - gets the answer (its _result is null when the request fails), may be null
	 * @param cache
	 *            - true to keep the answer as the app's cache JSON file
	 */
	public static void getRemoteFile(final Context context, final String url, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener, final boolean cache) {
		new Thread(new Runnable() {
			public void run() {
				DownloadData download = new DownloadData();
				download._result = download(url, data);
				if (cache && download._result != null) {
					try {
						File file = getCacheJson(context);
						file.getParentFile().mkdirs();
						Files.write(file.toPath(), download._result.getBytes(StandardCharsets.UTF_8));
					} catch (Exception e) {
						Log.e(TAG, "cache " + e);
					}
				}
				if (listener != null) {
					listener.onAsyncDownloadComplete(download);
				}
			}
		}).start();
	}

	private static String download(String url, HashMap<String, String> data) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (data != null) {
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, String> field : data.entrySet()) {
					form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
				}
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, url + " answered " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				text.write(buffer, 0, n);
			}
			in.close();
			return text.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, url + " " + e);
			return null;
		}
	}

	private static File getCacheJson(Context context) {
		String folder = String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id));
		return new File(new File(context.getCacheDir(), folder), "app.json");
	}

	/**
	 * Return the text of the app's cache JSON file
	 * @param context
	 * @return the text, or "" if there is none
	 */
	public static String getCacheJsonFile(Context context) {
		try {
			return new String(Files.readAllBytes(getCacheJson(context).toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Keep the id that an outside push service gave this install
	 * @param context
	 * @param service
	 * @param id
	 */
	public static void setServiceEvent(Context context, String service, String id) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString(SERVICE_PREFIX + service, id).commit();
	}

	/**
	 * Register the device on the server and store the id that it gives
	 * @param activity
	 */
	public static void registerDevice(final Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("device", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
		data.put("app_id", String.valueOf(AppsBuilderApplication.getAppId()));
		Map<String, ?> settings = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getAll();
		for (Map.Entry<String, ?> setting : settings.entrySet()) {
			if (setting.getKey().startsWith(SERVICE_PREFIX)) {
				data.put(setting.getKey().substring(SERVICE_PREFIX.length()), String.valueOf(setting.getValue()));
			}
		}
		getRemoteFile(activity, app.getServer() + activity.getString(R.string.register_device), data, new OnAsyncDownloadCompleteListener() {
			public void onAsyncDownloadComplete(DownloadData download) {
				String id = json(download._result).optString("appsbuilderid");
				if (!TextUtils.isEmpty(id)) {
					AppsBuilderApplication.setAppsBuilderId(activity, id);
				}
			}
		}, false);
	}

	private static JSONObject json(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException | NullPointerException e) {
			return new JSONObject();
		}
	}

	/**
	 * Return the mailing list settings of the app JSON
	 * @param activity
	 * @return the "mailing_list" object, or null
	 */
	public static JSONObject getMailingListEnabled(Activity activity) {
		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		return json == null ? null : json.optJSONObject("mailing_list");
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Inflate the login view into the activity's content, in place of an earlier one
	 * @param activity
	 * @return the login view
	 */
	public static View inflateLoginView(Activity activity) {
		View old = activity.findViewById(R.id.login);
		if (old != null) {
			((ViewGroup) old.getParent()).removeView(old);
		}
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		return activity.getLayoutInflater().inflate(R.layout.login, content).findViewById(R.id.login);
	}

	/**
	 * Show the view as a dialog over the page
	 * @param activity
	 * @param view
	 */
	public static void prepareDialogStyle(Activity activity, View view) {
		view.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
		view.setClickable(true);
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
	}

	/**
	 * Set the yes and no buttons of the login view
	 * @param activity
	 * @param view
	 * @param yes
	 *            - run by the yes button; it hides the view once it succeeds
	 * @param no
	 *            - run by the no button, after the view is hidden
	 * @param password
	 *            - true to show the password field
	 */
	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean password) {
		view.findViewById(R.id.password).setVisibility(password ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				yes.run();
			}
		});
		view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				view.setVisibility(View.GONE);
				no.run();
			}
		});
	}

	/**
	 * The app's login: email and password checked by the server, or Facebook
	 * @param activity
	 * @param page
	 *            - the page shown after the login, null on the home screen
	 * @param listener
	 * @param isHomeLogout
	 */
	public static void checkForAppAuth(final Activity activity, final View page, final OnABAuthListener listener, final boolean isHomeLogout) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		if (app.getTimeoutAuthentication(activity) != -1) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		JSONObject pageoption = AppsBuilderApplication.getJsonApp(activity).optJSONObject("pageoption");
		JSONObject auth = pageoption == null ? null : pageoption.optJSONObject("auth");
		if (auth == null) {
			auth = new JSONObject();
		}
		if (page != null) {
			page.setVisibility(View.GONE);
		}
		final View view = inflateLoginView(activity);
		prepareDialogStyle(activity, view);
		((TextView) view.findViewById(R.id.message)).setText(auth.optString("message"));
		final EditText emailView = (EditText) view.findViewById(R.id.email);
		final EditText passwordView = (EditText) view.findViewById(R.id.password);
		emailView.setVisibility(View.VISIBLE);
		final Runnable success = new Runnable() {
			public void run() {
				view.setVisibility(View.GONE);
				if (page != null) {
					page.setVisibility(View.VISIBLE);
				}
				listener.onAuthListener(ABResult.SUCCESS);
			}
		};
		final Runnable yes = new Runnable() {
			public void run() {
				hideSoftwareKeyboard(activity);
				String email = emailView.getText().toString();
				String password = passwordView.getText().toString();
				if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
					app.getAbMessageBar(activity, true).show("Please insert email and password.", "RETRY", -1, null);
					return;
				}
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("email", email);
				data.put("password", password);
				getRemoteFile(activity, app.getServer() + activity.getString(R.string.login), data, new OnAsyncDownloadCompleteListener() {
					public void onAsyncDownloadComplete(final DownloadData download) {
						AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
							public void run() {
								if (json(download._result).optBoolean("success")) {
									app.setTimeoutAuthentication(activity);
									app.setButtonLogout(activity, true, isHomeLogout);
									success.run();
								}
								else {
									app.getAbMessageBar(activity, true).show("Wrong email or password.", "RETRY", -1, null);
								}
							}
						});
					}
				}, false);
			}
		};
		final Runnable no = new Runnable() {
			public void run() {
				listener.onAuthListener(ABResult.FAILED);
			}
		};
		prepareRunnableAuth(activity, view, yes, no, true);
		final String fbAppId = auth.optString("facebook_app_id");
		if (!TextUtils.isEmpty(fbAppId)) {
			View facebook = view.findViewById(R.id.facebook);
			facebook.setVisibility(View.VISIBLE);
			facebook.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					app.facebookLoginClicked(activity, fbAppId, null, new OnABAuthListener() {
						public void onAuthListener(ABResult result) {
							if (result == ABResult.SUCCESS) {
								success.run();
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Log out on the server and forget the login
	 * @param activity
	 * @param listener
	 *            - gets the answer, may be null
	 */
	public static void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		getRemoteFile(activity, app.getServer() + activity.getString(R.string.logout), new HashMap<String, String>(), listener, false);
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
		app.setButtonLogout(activity, false, false);
	}

	/**
	 * Check that bluetooth is on, and ask the user to switch it on where it is off
	 * @param activity
	 * @param listener
	 *            - gets true where the device has bluetooth and it is on
	 */
	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		boolean enabled = adapter != null && adapter.isEnabled();
		if (adapter != null && !enabled) {
			activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
		}
		listener.callback(enabled);
	}
}
