package com.lanvino.common.mdm;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.File;

/**
 * Mobile device management: the file and HTTP access to use, and the data leakage policy, which
 * is enforced in managed (Good Dynamics) builds: no copy and paste out of the program's fields
 * and no clipboard use while it runs.
 */
public class MdmUtils {

	private static final String LOG_TAG = "MdmUtils";

	private static final MdmFileUtils sFileUtils = new MdmFileUtils();
	private static final MdmHttpUtils sHttpUtils = new MdmHttpUtils();

	private static ClipboardManager.OnPrimaryClipChangedListener sClipboardGuard;

	public static MdmFileUtils getAppropriateFileUtils() {
		return sFileUtils;
	}

	public static MdmHttpUtils getAppropriateHttpUtils() {
		return sHttpUtils;
	}

	public static boolean isDataLeakagePolicyEnforced() {
		return Utils.isGoodDynamicsBuild();
	}

	/**
	 * Under the data leakage policy, the field offers no selection, copy, cut or paste.
	 */
	public static void blockCopyPasteOnEditText(EditText editText) {
		if (editText == null || !isDataLeakagePolicyEnforced())
			return;
		editText.setLongClickable(false);
		editText.setTextIsSelectable(false);
		editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}

			public void onDestroyActionMode(ActionMode mode) {
			}
		});
	}

	/**
	 * Empties the clipboard and keeps it empty until unrestrictClipboard().
	 */
	public static synchronized void restrictClipboard() {
		final ClipboardManager clipboard = getClipboard();
		if (clipboard == null || sClipboardGuard != null)
			return;
		sClipboardGuard = new ClipboardManager.OnPrimaryClipChangedListener() {
			@Override
			public void onPrimaryClipChanged() {
				clearClipboard(clipboard);
			}
		};
		clearClipboard(clipboard);
		clipboard.addPrimaryClipChangedListener(sClipboardGuard);
	}

	public static synchronized void unrestrictClipboard() {
		ClipboardManager clipboard = getClipboard();
		if (clipboard == null || sClipboardGuard == null)
			return;
		clipboard.removePrimaryClipChangedListener(sClipboardGuard);
		sClipboardGuard = null;
	}

	/**
	 * Deletes everything the program keeps on the device: files, cache, databases and
	 * preferences.
	 */
	public static void wipeAllData() {
		Context context = Utils.getContext();
		if (context == null) {
			Log.e(LOG_TAG, "wipeAllData: no context");
			return;
		}
		for (String database : context.databaseList()) {
			context.deleteDatabase(database);
		}
		deleteContents(context.getFilesDir());
		deleteContents(context.getCacheDir());
		deleteContents(new File(context.getApplicationInfo().dataDir, "shared_prefs"));
	}

	private static void deleteContents(File dir) {
		File[] children = dir == null ? null : dir.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			if (child.isDirectory())
				deleteContents(child);
			if (!child.delete())
				Log.w(LOG_TAG, "Could not delete " + child);
		}
	}

	private static ClipboardManager getClipboard() {
		Context context = Utils.getContext();
		return context == null ? null : (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	private static void clearClipboard(ClipboardManager clipboard) {
		ClipData clip = clipboard.getPrimaryClip();
		if (clip != null && clip.getItemCount() > 0) {
			clipboard.clearPrimaryClip();
		}
	}
}
