/*
 * Uncaught-exception handler that logs memory info and the stack trace, sets a yes flag in a
 * sendLogs file under the files directory, and then passes the exception to the handler that was
 * the default when this one was built. readSettingAndResetIfSet reads the flag back and rewrites
 * yes to no, so each crash reports the flag once.
 */
package com.lanvino.common.util;

import com.lanvino.common.mdm.MdmUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class BriaUncaughtExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {
	private static final String TAG = "BriaExceptionHandler";

    //valid values for settings: { "yes", "no" }

	private Thread.UncaughtExceptionHandler defaultUEH;
	
	public BriaUncaughtExceptionHandler() {
		// Captured at construction, so the handler in place at that moment still receives every
		// exception after this one logs it.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static String readSettingAndResetIfSet() {
		String sendLogsFile = Utils.getFilesDirectory() + "/sendLogs";
		String settingFromFile = readSettingFromFile();
		if(settingFromFile.contentEquals("yes")) {
			writeSettingToFile("no", sendLogsFile);
		}
		return settingFromFile;
	} 
	
	private static String readSettingFromFile() {
		// A missing file, an empty file or a read failure all give no.
		String settingContent = "no";
		String sendLogsFile = Utils.getFilesDirectory() + "/sendLogs";
		
		if(MdmUtils.getAppropriateFileUtils().newFile(sendLogsFile).exists()) {			
			try {
				BufferedReader buff = new BufferedReader(new FileReader(sendLogsFile), 16384);
				settingContent = buff.readLine();
				if(settingContent == null) settingContent = "no";
				buff.close();
			} catch (IOException ioe) {
				Log.w(TAG, "Unable to read settings file: " + sendLogsFile);
				settingContent = "no";
			} 
		}
		
		return settingContent;
	}

	private static void writeSettingToFile(String setting, String path) {
		try {
			BufferedWriter buff = new BufferedWriter(new FileWriter(path), 16384);
			buff.write(setting);
			buff.flush();
			buff.close();
			if(setting.contentEquals("yes")) Log.d(TAG, "User will be asked to send logs on next application start");
		} catch(IOException ioe) {
		    Log.e(TAG,"Unable to write settings to file: " + path, ioe);
		}
	}

	public void uncaughtException(Thread thread, Throwable exception) {
	    LogUtils.logMemoryInfo();
		Log.w(TAG, "########## Bria unexpected exception ###########");
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    exception.printStackTrace(pw);
	    Log.w(TAG,  sw.toString());
	    pw.close();

		// Only a no value is overwritten; any other content in the file is left as it is.
		if(readSettingFromFile().equals("no")) {
			String sendLogsFile = Utils.getFilesDirectory() + "/sendLogs";
		    	writeSettingToFile("yes", sendLogsFile);
		}

		defaultUEH.uncaughtException(thread, exception);
	}
}
