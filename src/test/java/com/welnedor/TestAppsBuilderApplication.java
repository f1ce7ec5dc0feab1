package com.welnedor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import appserver.AppServer;
import com.parse.Parse;
import com.urbanairship.UAirship;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The application that Robolectric makes for the tests in place of AppsBuilderApplication. Parse
 * and the Urban Airship stand-in keep static state for the whole JVM, so both are reset before
 * each start. It also starts the tests' server stand-in: once for the JVM on baseurl's port,
 * unless -Dappserver.data names the data folder of one already running.
 */
public class TestAppsBuilderApplication extends AppsBuilderApplication {

	@Override
	public void onCreate() {
		shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		try {
			Method destroy = Parse.class.getDeclaredMethod("destroy");
			destroy.setAccessible(true);
			destroy.invoke(null);
			Field airship = UAirship.class.getDeclaredField("sharedAirship");
			airship.setAccessible(true);
			airship.set(null, null);
			data();
		} catch (ReflectiveOperationException | IOException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}

	/** The data folder of the server stand-in */
	static synchronized File data() throws IOException {
		String folder = System.getProperty("appserver.data");
		if (folder == null) {
			File dir = Files.createTempDirectory("appserver").toFile();
			new AppServer(URI.create(RuntimeEnvironment.getApplication().getString(R.string.baseurl)).getPort(), dir);
			System.setProperty("appserver.data", folder = dir.getPath());
		}
		return new File(folder);
	}

	/** Put a file for the server stand-in to serve at path */
	static void serve(String path, String text) throws IOException {
		File file = new File(data(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Run the main looper, for 5 s at most, until the condition holds */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
