package com.lanvino.voip;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
		Activity shown = bringUp(Class.forName(launch.getComponent().getClassName()), launch);
		for (int step = 0; step < 20; step++) {
			ShadowLooper.idleMainLooper();
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				System.out.println("service started: " + service.getComponent().getClassName());
				Service s = (Service) Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().get();
				s.onStartCommand(service, 0, 1);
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
