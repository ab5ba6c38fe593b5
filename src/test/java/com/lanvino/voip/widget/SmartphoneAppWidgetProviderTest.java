package com.lanvino.voip.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.briaccs.voip.R;
import com.lanvino.voip.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen widget: once the service has started it shows the IM button only when the
 * service says IM is on, and its buttons open MainActivity on the matching tab.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartphoneAppWidgetProviderTest {

	@Test
	public void updateAtStartHidesImAndButtonsOpenTheirTabs() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(SmartphoneAppWidgetProvider.class, R.layout.widget);

		Intent start = new Intent(app, SmartphoneAppWidgetProvider.class);
		start.setAction("ACTION_WIDGET_SMP_UPDATE_AT_START");
		start.putExtra("IMPSFeature", false);
		new SmartphoneAppWidgetProvider().onReceive(app, start);

		View widget = widgets.getViewFor(id);
		assertEquals(View.GONE, widget.findViewById(R.id.widget_tab_im).getVisibility());
		widget.findViewById(R.id.widget_tab_contacts).performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("ACTION_WIDGET_SMP_CONTACTS", opened.getAction());
	}
}
