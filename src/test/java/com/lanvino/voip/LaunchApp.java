package com.lanvino.voip;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start, not a test (surefire does not pick it up by its name): runs the launcher under Robolectric
 * as Android would - the launcher activity built and brought up, then each service and activity it starts in turn -
 * and prints the screen shown and its texts. Run it with: mvn -q test -Dtest=LaunchApp
 * The device is the host's, as every test's (robolectric.properties, com.lanvino.voip.host, and the
 * SAX parser factory that surefire names): XML parsing as on a phone, a device id, the app's
 * services listed as running, and a couple of ringtones.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launch == null) {
			System.out.println("no launcher activity is declared in the manifest");
			return;
		}
		installNativeLibraries(app);
		Activity shown = bringUp(Class.forName(launch.getComponent().getClassName()), launch);
		Map<String, Service> running = new HashMap<String, Service>();
		for (int step = 0; step < 20; step++) {
			ShadowLooper.idleMainLooper();
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				// An intent for another app's service (no component here) finds nothing installed.
				if (service.getComponent() == null)
					continue;
				String name = service.getComponent().getClassName();
				// A service that runs already is not created again: it only gets the new start.
				Service s = running.get(name);
				if (s == null) {
					System.out.println("service started: " + name);
					s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create().get();
					running.put(name, s);
				}
				s.onStartCommand(service, 0, step + 1);
				continue;
			}
			Intent next = shown == null ? null : shadowOf(shown).getNextStartedActivity();
			if (next == null)
				next = shadowOf(app).getNextStartedActivity();
			if (next == null || next.getComponent() == null)
				break;
			shown = bringUp(Class.forName(next.getComponent().getClassName()), next);
		}
		ShadowLooper.idleMainLooper();
		if (shown != null) {
			System.out.println("screen shown: " + shown.getClass().getName() + (shown.isFinishing() ? " (finishing)" : ""));
			printTexts(shown.getWindow().getDecorView(), "  ");
		}
	}

	/**
	 * As Android's installer does: the app's lib folder beside its files folder holds its native
	 * libraries, here the ones the build made on java.library.path.
	 */
	private static void installNativeLibraries(Application app) throws IOException {
		File lib = new File(app.getFilesDir().getParentFile(), "lib");
		for (String dir : System.getProperty("java.library.path").split(File.pathSeparator))
			if (!lib.exists() && new File(dir, "libnativelib.so").exists())
				Files.createSymbolicLink(lib.toPath(), new File(dir).getAbsoluteFile().toPath());
	}

	private static Activity bringUp(Class<?> cls, Intent intent) {
		System.out.println("activity started: " + cls.getName());
		return Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
	}

	private static void printTexts(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i), indent);
	}
}
