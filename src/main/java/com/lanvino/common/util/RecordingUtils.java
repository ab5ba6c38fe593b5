/*
 * Manages WAV recordings kept in a folder named after the application under the external storage
 * root. Recordings are matched by a "rec_" prefix and ".wav" suffix. Temporary captures use
 * "rec_temp_<n>.wav" and are renamed to final names such as those built from a call log id. Every
 * path is rebuilt on each call from getExternalStoragePath and getAppFolderName, so the size
 * formatter is the only shared state. The two dialog methods list or delete recordings for the
 * user; each deletion path skips temp files and then tries to remove the folder, which succeeds
 * only once it is empty.
 */
package com.lanvino.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;

public class RecordingUtils {
    /**
     * Shows sizes in whole kilobytes with grouping, e.g. 2048000 bytes / 1024 = 2000 formats as
     * "2,000 KB" (the separator follows the default locale).
     */
    private static final DecimalFormat sSizeFmt = new DecimalFormat("###,###,### KB");

    /**
     * Returns true if the folder already exists or mkdir creates it. mkdir creates only the last
     * path level, so the storage root must already exist. Any exception from the file checks
     * becomes false and is logged like any other failure.
     */
    public static boolean createRecordingFolder() {
        boolean result;
        File folder = new File(getRecordingFolder());

        try {
            result = folder.isDirectory();

            if (!result) {
                Log.d("RecordingUtils", "Creating folder: " + folder.getPath());
                result = folder.mkdir();
            }
        } catch (Exception e) {
            result = false;
        }

        if (!result) {
            Log.e("RecordingUtils", "Unable to create folder: " + folder.getPath());
        }

        return result;
    }

    /**
     * Returns true as soon as the confirmation dialog is shown, not when files are deleted. With
     * no recordings it only shows a toast and returns false.
     */
    public static boolean deleteAll(final Context context) {
        Log.d("RecordingUtils", "deleteAll()");

        boolean result = false;

        File[] recordings = getRecordingFiles();
        int numFiles = (recordings != null ? recordings.length : 0);

        if (numFiles == 0) {
            showNotification(context, Utils.getResourceString("msgNoRecordingsAvailable"));
        } else {
            // Integer division truncates, so 1500 bytes in total shows as "1 KB".
            String totalSize = sSizeFmt.format(getTotalSizeBytes(recordings) / 1024);
            String totalRecordings = String.format(Utils.getResourceString("msgTotalRecordings"), numFiles, totalSize);
            String deleteAllRecordings = Utils.getResourceString("msgAreYouSureToDeleteAll");
            final String recordingsTitle = Utils.getResourceString("tDeleteRecordings");
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(recordingsTitle)
                    .setMessage(totalRecordings + "\n" + "\n" + deleteAllRecordings)
                    .setCancelable(true)
                    .setPositiveButton(Utils.getResourceString("tYes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The list is read again at click time because files may have been
                            // added or removed while the dialog was open.
                            File[] recordings = getRecordingFiles();
                            int numFiles = (recordings != null ? recordings.length : 0);

                            if (numFiles != 0) {
                                // The toast text is the deleted/failed summary built by
                                // deleteFiles.
                                showNotification(Utils.getContext(), deleteFiles(recordings));
                            }

                            // Removal is attempted even when nothing was found. It fails and logs
                            // an error if any file, such as a skipped temp file, is still in the
                            // folder.
                            removeRecordingFolder();
                        }
                    })
                    .setNegativeButton(Utils.getResourceString("tNo"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // no-op
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            result = true;
        }
        return result;
    }


    public static void deleteAllRecordings() {
        deleteAllRecordings(true);
    }

    /**
     * A silent variant with no dialog or toast. It does nothing when the storage root is not
     * writable. The folder is removed only when at least one recording was found and removeFolder
     * is true.
     */
    public static void deleteAllRecordings(boolean removeFolder) {
        Log.d("RecordingUtils", "deleteAllRecordings()");

        if (isStorageAvailable()) {
            File[] recordings = getRecordingFiles();
            int numFiles = (recordings != null ? recordings.length : 0);

            if (numFiles != 0) {
                Log.d("RecordingUtils", "Deleting " + numFiles + " recording files");
                deleteFiles(recordings);
                if (removeFolder) {
                    removeRecordingFolder();
                }
            }
        }
    }

    /**
     * fileName is relative to the recording folder. Returns false for empty names, missing files,
     * directories and any exception.
     */
    public static boolean deleteFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) return false;

        boolean result = false;

        String absolutePath = getAbsolutePath(fileName);
        File toBeDeleted = new File(absolutePath);

        try {
            if (toBeDeleted.isFile()) {
                result = toBeDeleted.delete();
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Files starting with "rec_temp_" are skipped and counted in neither total, although
     * getRecordingFiles includes them because they also start with "rec_". Example: five files,
     * one temp, three deleted and one failing gives the deleted message with 3, a newline, then
     * the failed message with 1.
     */
    private static String deleteFiles(File[] files) {
        Log.d("RecordingUtils", "deleteFiles()");

        int numDeleted = 0;
        int numFailed = 0;

        for (File file : files) {
            if (!file.getName().startsWith("rec_temp_")) {
                boolean ret;

                try {
                    Log.d("RecordingUtils", "Deleting file: " + file.getPath());
                    ret = file.delete();
                } catch (Exception e) {
                    ret = false;
                    Log.e("RecordingUtils", "Unable to delete file: " + file.getName());
                }

                if (ret) {
                    numDeleted++;
                } else {
                    numFailed++;
                }
            }
        }

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(String.format(Utils.getResourceString("msgDeletedRecordings"), numDeleted));
        // The failure line is added only when something failed, so a clean run yields a
        // single-line message.
        if (numFailed != 0) {
            stringBuilder.append("\n");
            stringBuilder.append(String.format(Utils.getResourceString("msgFailedToDeleteRecordings"), numFailed));
        }

        return stringBuilder.toString();
    }

    /**
     * Clears temp slots 0 to 3. Missing slots are harmless because deleteFile just returns false
     * for them.
     */
    public static void deleteTempFiles() {
        Log.d("RecordingUtils", "deleteTempFiles()");

        if (isStorageAvailable()) {
            for (int i = 0; i < 4; ++i) {
                deleteFile(getTempFileName(i));
            }
        }
    }

    /**
     * Like deleteFile, a directory with that name counts as not existing.
     */
    public static boolean fileExists(String fileName) {
        if (TextUtils.isEmpty(fileName)) return false;

        boolean result = false;

        String absolutePath = getAbsolutePath(fileName);
        File toBeChecked = new File(absolutePath);

        try {
            result = toBeChecked.isFile();
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * No check is made on fileName, so an empty name yields the folder path plus a trailing
     * separator.
     */
    public static String getAbsolutePath(String fileName) {
        return getRecordingFolder() + File.separatorChar + fileName;
    }

    public static String getAppFolderName() {
        return Utils.getApplicationName();
    }

    public static String getExternalStoragePath() {
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Falls back to "/sdcard" when the platform reports an empty path.
        return TextUtils.isEmpty(sdcardPath) ? "/sdcard" : sdcardPath;
    }

    /**
     * For example, id 42 gives "rec_42.wav", a name getRecordingFiles will match.
     */
    public static String getFileNameFromCallLogId(int callLogId) {
        return "rec_" + callLogId + ".wav";
    }

    /**
     * Returns null rather than an empty array when the folder is missing, listing throws, or
     * listFiles itself returns null, so every caller must null-check.
     */
    public static File[] getRecordingFiles() {
        File[] files = null;

        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith("rec_") && name.endsWith(".wav");
            }
        };

        File folder = new File(getRecordingFolder());

        if (folder.isDirectory()) {
            try {
                files = folder.listFiles(filter);
            } catch (Exception e) {
            }
        }

        return files;
    }

    public static String getRecordingFolder() {
        return getExternalStoragePath() + File.separatorChar + getAppFolderName();
    }

    public static String getTempFileAbsolutePath(int num) {
        return getAbsolutePath(getTempFileName(num));
    }

    public static String getTempFileName(int num) {
        return "rec_temp_" + num + ".wav";
    }

    /**
     * Sums raw byte lengths; callers convert to kilobytes.
     */
    private static long getTotalSizeBytes(File[] array) {
        long totalSize = 0;

        for (File file : array) {
            totalSize += file.length();
        }

        return totalSize;
    }

    /**
     * Checks that the storage root is writable, not the recording folder, which may not exist yet.
     */
    public static boolean isStorageAvailable() {
        return new File(getExternalStoragePath()).canWrite();
    }

    /**
     * A missing folder counts as success. File.delete removes only an empty directory, so this
     * returns false while any file remains inside.
     */
    public static boolean removeRecordingFolder() {
        boolean result;

        File folder = new File(getRecordingFolder());

        try {
            if (!folder.isDirectory()) {
                result = true;
            } else {
                Log.d("RecordingUtils", "Removing folder: " + folder.getPath());
                result = folder.delete();
            }
        } catch (Exception e) {
            result = false;
        }

        if (!result) {
            Log.e("RecordingUtils", "Unable to remove folder: " + folder.getPath());
        }

        return result;
    }

    /**
     * Returns false when the name is empty, the temp file for slot num is absent (not logged), the
     * rename fails, or an exception is thrown.
     */
    public static boolean renameTempFile(int num, String newFileName) {
        boolean result = false;

        if (TextUtils.isEmpty(newFileName)) {
            Log.e("RecordingUtils", "newFileName is empty");
        } else {
            try {
                File sourceFile = new File(getTempFileAbsolutePath(num));
                File targetFile = new File(getAbsolutePath(newFileName));

                if (sourceFile.isFile()) {
                    if (!sourceFile.renameTo(targetFile)) {
                        Log.e("RecordingUtils", "Unable to rename recording file: " + sourceFile.getName());
                    } else {
                        result = true;
                    }
                }
            } catch (Exception e) {
                Log.e("RecordingUtils", "Unable to rename recording file", e);
            }
        }

        return result;
    }

    private static void showNotification(Context context, String text) {
        Toast notification = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // Centres the toast on screen instead of the default bottom position.
        notification.setGravity(Gravity.CENTER, 0, 0);
        notification.show();
    }

    /**
     * Returns true only when a dialog listing at least one recording was shown; otherwise it shows
     * a toast and returns false.
     */
    public static boolean viewAll(final Context context) {
        Log.d("RecordingUtils", "viewAll()");

        boolean result = false;

        File[] files = getRecordingFiles();
        int numFiles = (files != null ? files.length : 0);

        if (numFiles == 0) {
            showNotification(context, Utils.getResourceString("msgNoRecordingsAvailable"));
        } else {
            String totalSize = sSizeFmt.format(getTotalSizeBytes(files) / 1024);
            StringBuilder strList = new StringBuilder();
            // The list is HTML; the "<br>" tags give the line breaks once parsed, with the folder
            // path as a header.
            strList.append(getRecordingFolder() + ":<br>\n<br>\n");

            for (File file : files) {
                // Each name becomes a "file:" link to its full path, followed by its size in
                // kilobytes.
                strList.append("<a href=\"" + "file:" + file.getPath() + "\">" + file.getName() + "</a> ");
                strList.append(sSizeFmt.format(file.length() / 1024) + "<br>\n");
            }

            strList.append("<br>\n");
            strList.append(String.format(Utils.getResourceString("msgTotalRecordings"), numFiles, totalSize));

            final String recordingsTitle = Utils.getResourceString("tViewRecordings");

            LayoutInflater factory = LayoutInflater.from(context);
            // Inflated without a parent; it is attached to a throwaway holder and detached again
            // before being handed to the dialog.
            final View textViewUrl = factory.inflate(Utils.getResourceLayoutId("view_recordings"), null);
            FrameLayout holder = new FrameLayout(context);
            holder.addView(textViewUrl);

            TextView textView = (TextView) textViewUrl.findViewById(Utils.getResourceId("tvViewRecordings"));
            textView.setTypeface(Typeface.MONOSPACE);
            // Html.fromHtml turns the anchors into link spans, which the SPANNABLE buffer keeps.
            textView.setText(Html.fromHtml(strList.toString()), TextView.BufferType.SPANNABLE);

            // Detaching is needed because setView would reject a view that still has a parent.
            holder.removeView(textViewUrl);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(recordingsTitle)
                    .setView(textViewUrl)
                    .setCancelable(true)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // no-op
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            result = true;
        }
        return result;
    }
}
