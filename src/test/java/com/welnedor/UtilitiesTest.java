/*
 * Runs AppsBuilderApplication's page login, logout, mailing-list prompt and device registration
 * under Robolectric against the HTTP server started by TestAppsBuilderApplication. The tests seed
 * that server's data folder with serve and read its files back to see what it recorded. Each
 * prompt is driven through fill, which types into the email and password fields and presses yes. A
 * test then either reads the message at once or, where a network answer is involved, polls with
 * waitFor. Callback results go into a list that is fresh for each test, so their order and count
 * are part of what is checked.
 */
package com.welnedor;

import static com.welnedor.AppsBuilderMainTest.text;
import static com.welnedor.TestAppsBuilderApplication.data;
import static com.welnedor.TestAppsBuilderApplication.serve;
import static com.welnedor.TestAppsBuilderApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.welnedor.AppsBuilderApplication.ABResult;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The page login and logout, the mailing list prompt and the device registration, against the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
	private final List<Object> results = new ArrayList<Object>();

	/**
	 * Types into the prompt's email and password fields and presses its yes button; the prompt
	 * must already be on screen, or findViewById gives null and setText throws.
	 */
	private void fill(String email, String password) {
		((EditText) activity.findViewById(R.id.email)).setText(email);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.yes).performClick();
	}

	@Test
	public void pageLoginChecksTheUserOnTheServerAndLogoutForgetsIt() throws Exception {
		// One "email password" line, the form the server's login matches exactly.
		serve("users.txt", "ann@example.org s3cret\n");
		JSONObject json = new JSONObject("{\"categories\": [{}], \"pageoption\": {\"auth\": {\"message\": \"Members only\"}}}");
		AppsBuilderApplication.setJsonApp(activity, json);
		app.checkAuthApp(activity, null, json, result -> results.add(result), true);
		// Runs the main looper so that the prompt is shown before its message is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Members only", text(activity, R.id.message));
		// An empty password is refused before any request is sent, so the message can be read at
		// once without waitFor.
		fill("ann@example.org", "");
		assertEquals("Please insert email and password.", text(activity, R.id.mbMessage));
		fill("ann@example.org", "wrong");
		waitFor(() -> text(activity, R.id.mbMessage).equals("Wrong email or password."));
		// The wrong password must not call the callback; only a successful login adds a result.
		assertTrue(results.isEmpty());
		fill("ann@example.org", "s3cret");
		waitFor(() -> !results.isEmpty());
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
		assertTrue(app.getButtonLogoutEnabled(activity) && app.isButtonMenuLogoutHome(activity));
		// A second check while logged in must succeed on the looper alone, with no fill, adding a
		// second SUCCESS.
		app.checkAuthApp(activity, null, json, result -> results.add(result), true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(ABResult.SUCCESS, ABResult.SUCCESS), results);

		// The timeout and the logout button are reset at once, while the server's answer arrives
		// later as the third result: the raw body of its logout reply.
		app.logout(activity, download -> results.add(download._result));
		assertEquals(-1, app.getTimeoutAuthentication(activity));
		assertFalse(app.getButtonLogoutEnabled(activity));
		waitFor(() -> results.size() == 3);
		assertEquals("{\"success\": true}", results.get(2));
	}

	@Test
	public void mailingListRegistersAValidEmail() throws Exception {
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"mailing_list\": {\"enable\": true, \"message\": \"Join us\", \"message_thx\": \"Thanks\"}}"));
		app.mailingList(activity, result -> results.add(result));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Join us", text(activity, R.id.message));
		// The text fails the email check, so the prompt stays visible and shows its error.
		fill("not an email", "");
		assertEquals("Please insert a valid email.", text(activity, R.id.mbMessage));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
		// nanoTime makes the address unique, since mailing_list.txt lives in a data folder shared
		// by every test in the JVM.
		String email = "reader" + System.nanoTime() + "@example.org";
		fill(email, "");
		// A valid address hides the prompt and shows the thanks message at once; the callback runs
		// only when mbButton is pressed.
		assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
		assertEquals("Thanks", text(activity, R.id.mbMessage));
		activity.findViewById(R.id.mbButton).performClick();
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		File list = new File(data(), "mailing_list.txt");
		// The server writes the file on its own thread, so the file is polled until the address
		// appears.
		waitFor(() -> readLines(list).contains(email));
		assertTrue(app.getMailingListRegistered());
	}

	/**
	 * Gives the file's lines, or an empty list when it can't be read (for example before the
	 * server first creates it), so that waitFor can poll without throwing.
	 */
	private static List<String> readLines(File file) {
		try {
			return Files.readAllLines(file.toPath());
		} catch (Exception e) {
			return new ArrayList<String>();
		}
	}

	@Test
	public void deviceRegistrationKeepsTheServersId() throws Exception {
		// The first init registers the device and stores the id the server hands out.
		app.init(activity, mode -> { });
		waitFor(() -> !AppsBuilderApplication.getAppsBuilderId(activity).isEmpty());
		String id = AppsBuilderApplication.getAppsBuilderId(activity);
		// Clearing the local id makes the next init register again, and the server must answer
		// with the id it already holds for this device.
		AppsBuilderApplication.setAppsBuilderId(activity, "");
		app.init(activity, mode -> { });
		waitFor(() -> !AppsBuilderApplication.getAppsBuilderId(activity).isEmpty());
		assertEquals(id, AppsBuilderApplication.getAppsBuilderId(activity));
		// devices.txt keeps "device id" lines, hence the space before the id.
		assertTrue(String.join("\n", readLines(new File(data(), "devices.txt"))).contains(" " + id));
	}
}
