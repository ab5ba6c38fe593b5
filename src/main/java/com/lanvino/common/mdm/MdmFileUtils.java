package com.lanvino.common.mdm;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File access for the program's data. This is the device's own file system; a managed (MDM)
 * build would hand out a container's instead (see MdmUtils.getAppropriateFileUtils()).
 */
public class MdmFileUtils {

	public File newFile(String path) {
		return new File(path);
	}

	public File newFile(File dir, String name) {
		return new File(dir, name);
	}

	/**
	 * Opens a file of the application's private files directory for writing.
	 *
	 * @param mode Context.MODE_PRIVATE or Context.MODE_APPEND
	 */
	public OutputStream openOutputStream(Context context, String name, int mode) throws FileNotFoundException {
		return context.openFileOutput(name, mode);
	}

	/**
	 * Opens a file of the application's private files directory for reading.
	 */
	public InputStream openInputStream(Context context, String name) throws FileNotFoundException {
		return context.openFileInput(name);
	}

	public OutputStream getFileOutputStream(File file) throws FileNotFoundException {
		return new FileOutputStream(file);
	}
}
