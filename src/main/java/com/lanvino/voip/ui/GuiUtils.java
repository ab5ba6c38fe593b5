/*
 * Collapses the notification panel by calling the StatusBarManager collapse method through
 * reflection. It picks collapsePanels on API level 17 and above, and collapse below that.
 */
package com.lanvino.voip.ui;

import android.content.Context;

import android.os.Build;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GuiUtils {
	public static void sCollapseNotificationBar(Context ctxt) {
		try {
			Object statusBarService = ctxt.getSystemService("statusbar");
			Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
			// Both method names take no arguments, so invoke passes only the service object as the
			// target.
			Method collapse = statusbarManager.getMethod((Utils.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "collapsePanels" : "collapse"));
			collapse.invoke(statusBarService);
		} catch (ClassNotFoundException e) {
			Log.e("GuiUtil", "not possible to close NotificationBar, problem with reflection #1, recovery successfull", e);
		} catch (NoSuchMethodException e) {
			Log.e("GuiUtil", "not possible to close NotificationBar, problem with reflection #2, recovery successfull", e);
		} catch (IllegalArgumentException e) {
			Log.e("GuiUtil", "not possible to close NotificationBar, problem with reflection #3, recovery successfull", e);
		} catch (IllegalAccessException e) {
			Log.e("GuiUtil", "not possible to close NotificationBar, problem with reflection #4, recovery successfull", e);
		} catch (InvocationTargetException e) {
			Log.e("GuiUtil", "not possible to close NotificationBar, problem with reflection #5, recovery successfull", e);
		} catch (Throwable e) {
			Log.e("GuiUtil", "not possible to close NotificationBar, problem with reflection #6, recovery successfull", e);
		}
	}

}
