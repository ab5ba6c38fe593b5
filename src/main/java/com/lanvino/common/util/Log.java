/*
 * Routes each message to the destinations whose bits are set in optDestination: the Android log, a
 * text log file, a simplified second file, stdout and stderr. The d, e, i, v, w and wtf wrappers
 * normalise the tag and message, append the caller location and any exception trace, and pass the
 * result to println. println formats a tab-separated line and writes it to the file through
 * appendLineToFile. logNative sends native messages to println and, through SimplifiedLogFilter,
 * to printlnSimplified. Each file writer is opened on its first write, flushed after every line,
 * and moved to a .01 backup at 1 MiB unless Utils.isGoodDynamicsBuild() is true. The synchronized
 * methods share the static writers, names and timers under the class lock, and obtainSystemLog
 * separately copies a logcat dump into a system log file.
 */
package com.lanvino.common.util;

import android.content.Context;

import com.lanvino.common.mdm.MdmFileUtils;
import com.lanvino.common.mdm.MdmUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Filesystem-based logger.<br>
 * <br>
 * Messages go to the Android log and to a rotatable plain text file with configurable name and
 * tabulated fields separated by tab character. Messages of the native stack may also be written to
 * a simplified log file.<br>
 */
public class Log
{
    /**
     * Built by repeating "#" 132 times. It is written above and below the build and device line
     * that opens each session in both files.
     */
    private static final String optHeaderLine = Utils.repeatString("#", 132);

    /**
     * When false, println and printlnSimplified write nowhere, not even to the Android log, and
     * return 0.
     */
    private static boolean optEnabled = true;

    // bit flags: 1 = Android log, 2 = log file, 4 = simplified log file, 8 = stdout, 16 = stderr
    private static int optDestination = 3;

    private static String optRemoteTcpHost = "192.168.1.1";

    private static int optRemoteTcpPort = 9999;

    /**
     * When true, every wrapper such as d or e appends a tab and "[class.method:line]" for its
     * caller, taken from getCallerStackStr. logNative messages never get this suffix.
     */
    private static boolean optAutoTrace = true;

    /**
     * When true, the first file line of a session gets a header block, and a gap of more than 300
     * timer units since the previous line adds a blank line. When false, the timers are neither
     * read nor updated.
     */
    private static boolean optAutoDivider = true;

    /**
     * Filled once by getDirectory from Utils.getFilesDirectory() and then reused, so a later
     * change to that directory is not seen.
     */
    private static String logDirectory = null;

    /**
     * Given its default by getFileName on first use. setFileName replaces it and also derives
     * logSimplifiedFileName from it.
     */
    private static String logFileName = null;

    /**
     * Name of the file that obtainSystemLog writes the logcat dump to. getSystemFileName gives it
     * its default.
     */
    private static String logSystemFileName = null;

    /**
     * Derived from the main name by setFileName, or given its default by getSimplifiedFileName.
     */
    private static String logSimplifiedFileName = null;

    /**
     * Stream and writer for the main log. Both are null until appendLineToFile opens them and
     * again after closeFile; osw being null is the test for "not open".
     */
    private static OutputStream fos = null;

    private static OutputStreamWriter osw = null;

    /**
     * Timer reading taken at the last main-file line. A value of 0 means no line has been written
     * yet, which triggers the session header.
     */
    private static double lastLogTime = 0;

    /**
     * Plays the role of lastLogTime for the simplified file, so each file gets its own header and
     * its own gap lines.
     */
    private static double lastSimplifiedLogTime = 0;

    /**
     * Simplified-file counterparts of fos and osw. appendLineToSimplifiedFile opens them and
     * closeSimplifiedFile clears them.
     */
    private static OutputStream simplifiedFos = null;

    private static OutputStreamWriter simplifiedOsw = null;

    public static synchronized void addDestination(int destination)
    {
        // Only adds bits: with the default 3, addDestination(4) gives 7. Unlike setDestination, it
        // never closes a writer.
        optDestination |= destination;
    }

    private static boolean appendLineToFile(String line)
    {
        // Called only from println, so the class lock is held. The first call opens the file in
        // append mode through the file utilities from MdmUtils. If the file did not exist and the
        // line is empty, nothing is written, so a new file does not start with the blank line that
        // println sends before the session header.
        try
        {
            double then = Utils.getTimer();
            if (osw == null)
            {
                MdmFileUtils mfu = MdmUtils.getAppropriateFileUtils();
                boolean fileExists = mfu.newFile(getFilePath()).exists();
                fos = mfu.openOutputStream(Utils.getContext(), getFileName(),
                        Context.MODE_APPEND);
                osw = new OutputStreamWriter(fos);
                if (fileExists || !line.equals(""))
                {
                    // The size check comes before the write. At 1024 * 1024 = 1048576 bytes or
                    // more, doLogRotation moves the file to its .01 backup and replaces fos and
                    // osw, so the write below goes to the new file.
                    if (Utils.isGoodDynamicsBuild() == false
                            && ((FileOutputStream) fos).getChannel().size() >= (1024 * 1024))
                    {
                        doLogRotation();
                    }
                    osw.write(line + "\r\n");
                }
            } else
            {
                // An already-open writer goes through the same check on every line. Because each
                // line is flushed, the file grows past 1 MiB by at most the last line written.
                if (Utils.isGoodDynamicsBuild() == false
                        && ((FileOutputStream) fos).getChannel().size() >= (1024 * 1024))
                {
                    doLogRotation();
                }
                osw.write(line + "\r\n");
            }
            // Flushing after every line means the file holds each line as soon as it is written. A
            // write that takes 0.1 or more is reported as a warning on the Android log, with the
            // time shown in seconds.
            osw.flush();
            double now = Utils.getTimer();
            double elapsedTime = now - then;
            if (elapsedTime >= 0.1)
                android.util.Log.w(Log.class.getSimpleName(), String.format(
                        "appendLineToFile() elapsedTime = %.6f sec", elapsedTime));
            return true;
        } catch (Exception e)
        {
            // Failures, including open and rotation errors, are reported only on the Android log,
            // and println turns the false into a 0 return. A failed open leaves osw null, so the
            // next line tries again.
            android.util.Log.e(Log.class.getSimpleName(), "Unable to write to log file", e);
        }
        return false;
    }

    private static boolean appendLineToSimplifiedFile(String line)
    {
        // Works the same way as appendLineToFile, for the simplified file, and is called only from
        // printlnSimplified under the class lock. It opens lazily, skips a leading blank on a new
        // file, rotates at 1 MiB through doSimplifiedLogRotation and flushes every line.
        try
        {
            double then = Utils.getTimer();
            if (simplifiedOsw == null)
            {
                MdmFileUtils mfu = MdmUtils.getAppropriateFileUtils();
                boolean fileExists = mfu.newFile(getSimplifiedFilePath()).exists();
                simplifiedFos = mfu.openOutputStream(Utils.getContext(), getSimplifiedFileName(),
                        Context.MODE_APPEND);
                simplifiedOsw = new OutputStreamWriter(simplifiedFos);
                if (fileExists || !line.equals(""))
                {
                    if (Utils.isGoodDynamicsBuild() == false
                            && ((FileOutputStream) simplifiedFos).getChannel().size() >= (1024 * 1024))
                    {
                        doSimplifiedLogRotation();
                    }
                    simplifiedOsw.write(line + "\r\n");
                }
            } else
            {
                if (Utils.isGoodDynamicsBuild() == false
                        && ((FileOutputStream) simplifiedFos).getChannel().size() >= (1024 * 1024))
                {
                    doSimplifiedLogRotation();
                }
                simplifiedOsw.write(line + "\r\n");
            }
            simplifiedOsw.flush();
            double now = Utils.getTimer();
            double elapsedTime = now - then;
            if (elapsedTime >= 0.1)
                android.util.Log.w(Log.class.getSimpleName(), String.format(
                        "appendLineToSimplifiedFile() elapsedTime = %.6f sec", elapsedTime));
            return true;
        } catch (Exception e)
        {
            android.util.Log.e(Log.class.getSimpleName(), "Unable to write to log file", e);
        }
        return false;
    }

    public static synchronized boolean closeFile()
    {
        // Returns true when no writer is open. The flush result is folded in first. The writer is
        // closed before the stream under it. Both fields are cleared even when closing fails, so
        // the next appendLineToFile opens the file again.
        boolean result = true;
        if (osw != null)
        {
            result &= flushFile();
            try
            {
                osw.close();
                fos.close();
            } catch (Exception e)
            {
                android.util.Log.e(Log.class.getSimpleName(), "Unable to close log file", e);
                result = false;
            }
            osw = null;
            fos = null;
        }
        return result;
    }

    public static synchronized boolean closeSimplifiedFile()
    {
        // Follows the same steps as closeFile. flushSimplifiedFile only flushes while bit 4 is
        // set, but closing the OutputStreamWriter flushes it anyway.
        boolean result = true;
        if (simplifiedOsw != null)
        {
            result &= flushSimplifiedFile();
            try
            {
                simplifiedOsw.close();
                simplifiedFos.close();
            } catch (Exception e)
            {
                android.util.Log.e(Log.class.getSimpleName(), "Unable to close log file", e);
                result = false;
            }
            simplifiedOsw = null;
            simplifiedFos = null;
        }
        return result;
    }

    /**
     * Send a debug log message
     * 
     * @param message The message you would like logged.
     */
    public static int d(String message)
    {
        // Uses the default tag, and a null message becomes "null". getCallerStackStr must be
        // called directly from here, because its fixed index counts this wrapper as exactly one
        // frame.
        return println(android.util.Log.DEBUG, "Bria", (message == null ? "null" : message)
                + getCallerStackStr(0));
    }

    /**
     * Send a debug log message
     * 
     * @param tag Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public static int d(String tag, String message)
    {
        // A null tag becomes the text "null" and an empty tag becomes the default, so println
        // never receives null. println then turns a tag of "-" into an empty tag.
        if (tag == null)
            tag = "null";
        else if (tag.length() == 0)
            tag = "Bria";
        return println(android.util.Log.DEBUG, tag,
                (message == null ? "null" : message) + getCallerStackStr(0));
    }

    /**
     * Send a debug log message
     * 
     * @param tag Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param message The message you would like logged.
     * @param tr An exception to log
     */
    public static int d(String tag, String message, Throwable tr)
    {
        if (tag == null)
            tag = "null";
        else if (tag.length() == 0)
            tag = "Bria";
        // In the variants that take a Throwable, an empty message becomes "Exception". The caller
        // location comes before the exception trace, and the trace starts on a new line.
        if (message == null)
            message = "null";
        else if (message.length() == 0)
            message = "Exception";
        return println(android.util.Log.DEBUG, tag, message + getCallerStackStr(0)
                + getExceptionStackStr(tr));
    }

    public static synchronized boolean deleteFile()
    {
        // Both writers are closed first, so no open stream keeps writing into a deleted file and
        // the next log line creates a new one.
        closeFile();
        closeSimplifiedFile();
        MdmFileUtils mfu = MdmUtils.getAppropriateFileUtils();
        File file = null;
        // result starts false, and only the main file uses |= while the later files use &=. So the
        // method returns true only if the main log existed and was deleted and every other file
        // that existed was deleted too. Example: main file missing and backup deleted gives false
        // & true = false.
        boolean result = false;
        file = mfu.newFile(getFilePath());
        if (file.isFile())
        {
            result |= file.delete();
        }
        file = new File(getFilePath() + ".01");
        if (file.isFile())
        {
            result &= file.delete();
        }
        file = new File(getSystemFilePath());
        if (file.isFile())
        {
            result &= file.delete();
        }
        file = new File(getSimplifiedFilePath());
        if (file.isFile())
        {
            result &= file.delete();
        }
        file = new File(getSimplifiedFilePath() + ".01");
        if (file.isFile())
        {
            result &= file.delete();
        }
        return result;
    }

    private static boolean doLogRotation()
    {
        // Called only from appendLineToFile. The current file is closed and renamed to the .01
        // path, and a new stream is opened under the original name. If the rename fails, the new
        // stream opens on the same full file and the method returns false; appendLineToFile does
        // not check this value. If closeFile fails, osw is already null and nothing is reopened,
        // so the pending write fails and the next line reopens the file.
        boolean result = false;
        try
        {
            if (closeFile() == false)
            {
                android.util.Log.e(Log.class.getSimpleName(), "Unable to close file");
            } else
            {
                MdmFileUtils mfu = MdmUtils.getAppropriateFileUtils();
                File original = mfu.newFile(getFilePath());
                File backup = mfu.newFile(getBackupFilePath());
                boolean renamed = original.renameTo(backup);
                if (renamed == false)
                    android.util.Log.e(Log.class.getSimpleName(), "Unable to rename file");
                fos = mfu.openOutputStream(Utils.getContext(), getFileName(), Context.MODE_APPEND);
                osw = new OutputStreamWriter(fos);
                result = renamed;
            }
        } catch (Exception e)
        {
            android.util.Log.e(Log.class.getSimpleName(), "Unable to logrotate", e);
        }
        return result;
    }

    private static boolean doSimplifiedLogRotation()
    {
        // Same sequence as doLogRotation, for the simplified file and its own .01 backup.
        boolean result = false;
        try
        {
            if (closeSimplifiedFile() == false)
            {
                android.util.Log.e(Log.class.getSimpleName(), "Unable to close file");
            } else
            {
                MdmFileUtils mfu = MdmUtils.getAppropriateFileUtils();
                File original = mfu.newFile(getSimplifiedFilePath());
                File backup = mfu.newFile(getBackupSimplifiedFilePath());
                boolean renamed = original.renameTo(backup);
                if (renamed == false)
                    android.util.Log.e(Log.class.getSimpleName(), "Unable to rename file");
                simplifiedFos = mfu.openOutputStream(Utils.getContext(), getSimplifiedFileName(),
                        Context.MODE_APPEND);
                simplifiedOsw = new OutputStreamWriter(simplifiedFos);
                result = renamed;
            }
        } catch (Exception e)
        {
            android.util.Log.e(Log.class.getSimpleName(), "Unable to logrotate", e);
        }
        return result;
    }

    /**
     * Send an error log message
     * 
     * @param message The message you would like logged.
     */
    public static int e(String message)
    {
        // Same as d(String), at ERROR priority.
        return println(android.util.Log.ERROR, "Bria", (message == null ? "null" : message)
                + getCallerStackStr(0));
    }

    /**
     * Send an error log message
     * 
     * @param tag Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public static int e(String tag, String message)
    {
        if (tag == null)
            tag = "null";
        else if (tag.length() == 0)
            tag = "Bria";
        return println(android.util.Log.ERROR, tag, (message == null ? "null" : message)
                + getCallerStackStr(0));
    }

    /**
     * Send an error log message
     * 
     * @param tag Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param message The message you would like logged.
     * @param tr An exception to log
     */
    public static int e(String tag, String message, Throwable tr)
    {
        if (tag == null)
            tag = "null";
        else if (tag.length() == 0)
            tag = "Bria";
        if (message == null)
            message = "null";
        else if (message.length() == 0)
            message = "Exception";
        return println(android.util.Log.ERROR, tag, message + getCallerStackStr(0)
                + getExceptionStackStr(tr));
    }

    public static synchronized boolean flushFile()
    {
        boolean result = true;
        // Returns true and does nothing unless bit 2 is set and the writer is open.
        if (isDestination(2) && osw != null)
        {
            try
            {
                osw.flush();
            } catch (Exception e)
            {
                android.util.Log.e(Log.class.getSimpleName(), "Unable to flush log file", e);
                result &= false;
            }
        }
        return result;
    }

    public static synchronized boolean flushSimplifiedFile()
    {
        boolean result = true;
        if (isDestination(4) && simplifiedOsw != null)
        {
            try
            {
                simplifiedOsw.flush();
            } catch (Exception e)
            {
                android.util.Log.e(Log.class.getSimpleName(), "Unable to flush simplified log file",
                        e);
                result &= false;
            }
        }
        return result;
    }

    public static synchronized String getBackupFileName()
    {
        // Only one backup name exists, so every rotation moves the log onto the same .01 file. For
        // example, "app.log" is backed up to "app.log.01".
        return getFileName() + ".01";
    }

    public static synchronized String getBackupFilePath()
    {
        return getFilePath() + ".01";
    }

    public static synchronized String getBackupSimplifiedFilePath()
    {
        return getSimplifiedFilePath() + ".01";
    }

    private static String getCallerStackStr(int level)
    {
        String result = "";
        if (optAutoTrace)
        {
            StackTraceElement callerElement;
            String callerClass;
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // With level 0 the index is 4. On Android the first two entries are the stack-walk
            // calls, then this method, then the d/e/i/v/w/wtf wrapper, so entry 4 is the wrapper's
            // caller. A stack too short for that index gives "\t[Unknown]".
            int callerLevel = 3 + 1 + level;
            if (stackTrace.length > callerLevel)
            {
                callerElement = stackTrace[callerLevel];
                callerClass = callerElement.getClassName();
                StringBuilder sb = new StringBuilder(80);
                // Produces for example "\t[util.Foo.bar:42]" for a caller in com.lanvino.util.Foo;
                // classes outside com.lanvino keep their full name.
                sb.append('\t').append('[');
                if (callerClass.startsWith("com.lanvino."))
                {
                    sb.append(callerClass.substring("com.lanvino.".length()));
                } else
                {
                    sb.append(callerClass);
                }
                sb.append('.').append(callerElement.getMethodName()).append(':')
                        .append(callerElement.getLineNumber()).append(']');
                result = sb.toString();
            } else
            {
                result = "\t[Unknown]";
            }
        }
        return result;
    }

    public static synchronized String getDirectory()
    {
        if (logDirectory == null)
        {
            logDirectory = Utils.getFilesDirectory();
        }
        return logDirectory;
    }

    private static String getExceptionStackStr(Throwable tr)
    {
        String result = "";
        // A null Throwable gives an empty string, so the wrappers can always append the result.
        // Otherwise the Android-formatted trace starts on its own line after the caller suffix.
        if (tr != null)
        {
            result = "\n" + android.util.Log.getStackTraceString(tr);
        }
        return result;
    }

    public static synchronized List<String> getFileList()
    {
        // Returns bare file names, not paths, for the main log, its .01 backup and the logcat
        // dump, in that order. Only names that exist as regular files are included, and the
        // simplified files are not listed.
        List<String> result = new ArrayList<String>(5);
        File file = null;
        MdmFileUtils mfu = MdmUtils.getAppropriateFileUtils();
        file = mfu.newFile(getFilePath());
        if (file.isFile())
        {
            result.add(getFileName());
        }
        file = new File(getBackupFilePath());
        if (file.isFile())
        {
            result.add(getBackupFileName());
        }
        file = new File(getSystemFilePath());
        if (file.isFile())
        {
            result.add(getSystemFileName());
        }
        return result;
    }

    public static synchronized String getFileName()
    {
        // Returns the built-in default until setFileName replaces it.
        if (logFileName == null)
        {
            logFileName = "Bria.log";
        }
        return logFileName;
    }

    public static synchronized String getFilePath()
    {
        // When Utils.isGoodDynamicsBuild() is true, the path is just the file name. Otherwise it
        // is getDirectory(), the separator and the name.
        if (Utils.isGoodDynamicsBuild())
        {
            return getFileName();
        } else
        {
            return getDirectory() + File.separatorChar + getFileName();
        }
    }

    public static synchronized String getSimplifiedFileName()
    {
        if (logSimplifiedFileName == null)
        {
            logSimplifiedFileName = "BriaSimplified.log";
        }
        return logSimplifiedFileName;
    }

    public static synchronized String getSimplifiedFilePath()
    {
        if (Utils.isGoodDynamicsBuild())
        {
            return getSimplifiedFileName();
        } else
        {
            return getDirectory() + File.separatorChar + getSimplifiedFileName();
        }
    }

    public static synchronized String getSystemFileName()
    {
        if (logSystemFileName == null)
        {
            logSystemFileName = "System.log";
        }
        return logSystemFileName;
    }

    public static synchronized String getSystemFilePath()
    {
        // Unlike getFilePath and getSimplifiedFilePath, this always joins the directory, whatever
        // the build.
        return getDirectory() + File.separatorChar + getSystemFileName();
    }

    /**
     * Send an info log message
     * 
     * @param message The message you would like logged.
     */
    public static int i(String message)
    {
        return println(android.util.Log.INFO, "Bria", (message == null ? "null" : message)
                + getCallerStackStr(0));
    }

    /**
     * Send an info log message
     * 
     * @param tag Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public static int i(String tag, String message)
    {
        // Same tag and message rules as d(String, String), at INFO priority.
        if (tag == null)
            tag = "null";
        else if (tag.length() == 0)
            tag = "Bria";
        return println(android.util.Log.INFO, tag, (message == null ? "null" : message)
                + getCallerStackStr(0));
    }

    /**
     * Send an info log message
     * 
     * @param tag Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param message The message you would like logged.
     * @param tr An exception to log
     */
    public static int i(String tag, String message, Throwable tr)
    {
        if (tag == null)
            tag = "null";
        else if (tag.length() == 0)
            tag = "Bria";
        if (message == null)
            message = "null";
        else if (message.length() == 0)
            message = "Exception";
        return println(android.util.Log.INFO, tag, message + getCallerStackStr(0)
                + getExceptionStackStr(tr));
    }

    public static synchronized boolean isDestination(int destination)
    {
        // True when any of the given bits is set, so a mask of several bits tests for any bit, not
        // all of them. With optDestination 3, isDestination(6) is true because 3 & 6 = 2.
        return (optDestination & destination) != 0;
    }

    /**
     * Adds message to the log.
     * 
     * @param logLevel native log level, 0 and 1 being errors and higher values less severe
     * @param message the message to log
     */
    public static void logNative(int logLevel, String message)
    {
        // Native levels map 0 and 1 to ERROR, 2 to WARN, 3 to INFO, 4 to DEBUG, and anything else,
        // negatives included, to VERBOSE. For example, level 7 logs as VERBOSE. Native lines use a
        // fixed tag and get no caller suffix.
        if (message == null)
            message = "null";
        int level = android.util.Log.ERROR;
        switch (logLevel)
        {
        case 0:
        case 1:
            level = android.util.Log.ERROR;
            break;
        case 2:
            level = android.util.Log.WARN;
            break;
        case 3:
            level = android.util.Log.INFO;
            break;
        case 4:
            level = android.util.Log.DEBUG;
            break;
        default:
            level = android.util.Log.VERBOSE;
            break;
        }
        println(level, "BriaStack", message);

        // The simplified file gets the message only when bit 4 is set and
        // SimplifiedLogFilter.filterPasses accepts it. printlnSimplified checks bit 4 again.
        if (isDestination(4))
        {
            if (SimplifiedLogFilter.filterPasses(message))
            {
                printlnSimplified(level, "Log", message);
            }
        }
    }

    public static boolean obtainSystemLog()
    {
        // Not synchronized. It uses local fos and osw that shadow the static fields, so it never
        // touches the main log writer. "-d" makes logcat dump its current buffer and exit, and "-v
        // threadtime" adds date, time, process and thread ids to each line.
        boolean result = false;
        Process logcat = null;
        BufferedReader br = null;
        String line;
        OutputStream fos = null;
        OutputStreamWriter osw = null;
        try
        {
            android.util.Log.d(Log.class.getSimpleName(), "obtainSystemLog() executing logcat");
            logcat = Runtime.getRuntime().exec("logcat -d -v threadtime");
            if (logcat == null)
            {
                android.util.Log.e(Log.class.getSimpleName(),
                        "Unable to obtain System log - exec failed");
                return result;
            }
            android.util.Log.d(Log.class.getSimpleName(), "obtainSystemLog() creating output file");
            MdmFileUtils mfu = MdmUtils.getAppropriateFileUtils();
            // MODE_PRIVATE replaces any earlier dump instead of appending, so the file holds only
            // the latest capture.
            fos = mfu.openOutputStream(Utils.getContext(), getSystemFileName(),
                    Context.MODE_PRIVATE);
            osw = new OutputStreamWriter(fos);
            if (osw == null)
            {
                android.util.Log.e(Log.class.getSimpleName(),
                        "Unable to obtain System log - output stream error");
                return result;
            }
            br = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
            // Each logcat line is written with CRLF endings, as the log files use. Only
            // IOException is caught: on it each stream is closed quietly, the process is destroyed
            // and false is returned.
            while ((line = br.readLine()) != null)
            {
                osw.write(line);
                osw.write("\r\n");
            }
            osw.flush();
            osw.close();
            fos.close();
        } catch (IOException e)
        {
            android.util.Log.e(Log.class.getSimpleName(), "Unable to obtain System log", e);
            Utils.closeQuietly(osw);
            Utils.closeQuietly(fos);
            Utils.closeQuietly(br);
            if (logcat != null)
                logcat.destroy();
            return result;
        }
        android.util.Log.d(Log.class.getSimpleName(), "obtainSystemLog() finished");
        result = true;
        return result;
    }

    public static synchronized int println(int priority, String tag, String line)
    {
        // tag must not be null; the wrappers replace null before calling. Returns 0 when logging
        // is disabled or Utils.isInitialized() is false, even though the Android log may already
        // have the line. Otherwise it returns 1 unless a file write failed.
        int result = 0;
        if (optEnabled)
        {
            if (tag.length() != 0 && tag.equals("-"))
            {
                tag = "";
            }
            if (isDestination(1))
            {
                // The Android log is written before the initialization check, so early messages
                // reach it while file and console output wait for Utils.
                android.util.Log.println(priority, tag, line);
            }
            if (Utils.isInitialized())
            {
                boolean written = true;
                // any destination other than the Android log
                if (isDestination(-2))
                {
                    // Reached when any bit other than 1 is set: the default 3 gives 3 & -2 = 2. A
                    // priority outside VERBOSE..ASSERT adds no level word but keeps the leading
                    // tab. The text is the level, thread name, tag and message joined by tabs.
                    StringBuilder sb = new StringBuilder();
                    switch (priority)
                    {
                    case android.util.Log.VERBOSE:
                        sb.append("Verbose");
                        break;
                    case android.util.Log.DEBUG:
                        sb.append("Debug");
                        break;
                    case android.util.Log.INFO:
                        sb.append("Info");
                        break;
                    case android.util.Log.WARN:
                        sb.append("Warn");
                        break;
                    case android.util.Log.ERROR:
                        sb.append("Error");
                        break;
                    case android.util.Log.ASSERT:
                        sb.append("Assert");
                        break;
                    }
                    sb.append('\t');
                    sb.append(Thread.currentThread().getName());
                    sb.append('\t');
                    sb.append(tag);
                    sb.append('\t');
                    sb.append(line);

                    if (isDestination(2))
                    {
                        double now = 0;
                        boolean divider = false;
                        boolean isBeginning = false;
                        // The first file line since the class loaded (lastLogTime 0) gets a blank
                        // line, the header block and another blank line. Later lines after a gap
                        // of more than 300 timer units get one blank line. Example: previous line
                        // at 1000 and this line at 1301 gives 301 > 300, so a blank line comes
                        // first.
                        if (optAutoDivider)
                        {
                            now = Utils.getTimer();
                            if (lastLogTime == 0)
                            {
                                isBeginning = true;
                                divider = true;
                            } else if (now - lastLogTime > 300)
                            {
                                divider = true;
                            }
                        }
                        // The file line puts Utils.getTimestamp() and a tab in front of the shared
                        // text. stdout and stderr get the text without the timestamp.
                        StringBuilder fileLine = new StringBuilder(sb.length() + 26);
                        fileLine.append(Utils.getTimestamp()).append('\t').append(sb);
                        if (isBeginning)
                        {
                            if (divider)
                            {
                                // On a new file, appendLineToFile drops this blank line, so the
                                // file starts with the header rule.
                                written &= appendLineToFile("");
                            }
                            String strBuildType = (Utils.isDebug() ? "debug" : "release");
                            // Puts project, version, build kind, build date and job, platform,
                            // device model and firmware, screen size and dpi, and whether the
                            // display resolution is supported on one line. It is written only at
                            // the start of a session, and only while optAutoDivider is on.
                            String info = String.format(
                                    "%s v%s %s build %s (%s), SDK %s, running on %s %s, %dx%d %ddpi [%b]",
                                    Utils.getProjectName(), Utils.getFullVersion(), strBuildType,
                                    Utils.getBuildDate(), Utils.getBuildJobName(),
                                    Utils.getBuildPlatform(), Utils.getDeviceModel(),
                                    Utils.getDevice().getFirmwareVersion(),
                                    Utils.getDevice().getScreen().getScreenWidthInPixels(),
                                    Utils.getDevice().getScreen().getScreenHeightInPixels(),
                                    Utils.getDevice().getScreen().getScreenDensityDpi(),
                                    Utils.isDisplayResolutionSupported());
                            written &= appendLineToFile(optHeaderLine);
                            written &= appendLineToFile("# " + info);
                            written &= appendLineToFile(optHeaderLine);
                        }
                        if (divider)
                        {
                            written &= appendLineToFile("");
                        }
                        written &= appendLineToFile(fileLine.toString());
                        // lastLogTime is set only after the write and only with auto divider on,
                        // so with it off the header and gap lines never appear.
                        if (optAutoDivider)
                            lastLogTime = now;
                    }
                    // Console copies are written whether or not the file writes succeeded, and
                    // they do not affect the return value.
                    if (isDestination(8))
                    {
                        System.out.println(sb);
                    }
                    if (isDestination(16))
                    {
                        System.err.println(sb);
                    }
                }
                result = written ? 1 : 0;
            }
        }
        return result;
    }

    public static synchronized int printlnSimplified(int priority, String tag, String line)
    {
        // Unlike println, it does not wait for Utils.isInitialized() and writes only to the
        // simplified file; tag must not be null. Returns 0 when logging is disabled or bit 4 is
        // clear, otherwise 1 only if every line written succeeded.
        int result = 0;
        if (optEnabled)
        {
            if (isDestination(4))
            {
                if (tag.length() != 0 && tag.equals("-"))
                {
                    tag = "";
                }
                double now = 0;
                boolean divider = false;
                boolean isBeginning = false;
                // Same header and 300-unit gap rules as println, tracked with
                // lastSimplifiedLogTime instead.
                if (optAutoDivider)
                {
                    now = Utils.getTimer();
                    if (lastSimplifiedLogTime == 0)
                    {
                        isBeginning = true;
                        divider = true;
                    } else if (now - lastSimplifiedLogTime > 300)
                    {
                        divider = true;
                    }
                }
                boolean written = true;
                StringBuilder sb = new StringBuilder();
                // The level becomes one bracketed letter, the tag is also bracketed, and no thread
                // name is added. For example, a WARN line with tag Log reads timestamp, [W], [Log]
                // and the message, separated by tabs.
                switch (priority)
                {
                case android.util.Log.VERBOSE:
                    sb.append("[V]");
                    break;
                case android.util.Log.DEBUG:
                    sb.append("[D]");
                    break;
                case android.util.Log.INFO:
                    sb.append("[I]");
                    break;
                case android.util.Log.WARN:
                    sb.append("[W]");
                    break;
                case android.util.Log.ERROR:
                    sb.append("[E]");
                    break;
                case android.util.Log.ASSERT:
                    sb.append("[A]");
                    break;
                }
                sb.append('\t');
                sb.append('[').append(tag + "]");
                sb.append('\t');
                sb.append(line);

                StringBuilder sb_ = new StringBuilder(sb.length() + 26);
                sb_.append(Utils.getTimestamp()).append('\t');
                sb_.append(sb);
                if (isBeginning)
                {
                    if (divider)
                    {
                        written &= appendLineToSimplifiedFile("");
                    }
                    String strBuildType = (Utils.isDebug() ? "debug" : "release");
                    String info = String.format(
                            "%s v%s %s build %s (%s), SDK %s, running on %s %s, %dx%d %ddpi [%b]",
                            Utils.getProjectName(), Utils.getFullVersion(), strBuildType,
                            Utils.getBuildDate(), Utils.getBuildJobName(),
                            Utils.getBuildPlatform(), Utils.getDeviceModel(),
                            Utils.getDevice().getFirmwareVersion(),
                            Utils.getDevice().getScreen().getScreenWidthInPixels(),
                            Utils.getDevice().getScreen().getScreenHeightInPixels(),
                            Utils.getDevice().getScreen().getScreenDensityDpi(),
                            Utils.isDisplayResolutionSupported());
                    written &= appendLineToSimplifiedFile(optHeaderLine);
                    written &= appendLineToSimplifiedFile("# " + info);
                    written &= appendLineToSimplifiedFile(optHeaderLine);
                }
                if (divider)
                {
                    written &= appendLineToSimplifiedFile("");
                }
                written &= appendLineToSimplifiedFile(sb_.toString());
                if (optAutoDivider)
                    lastSimplifiedLogTime = now;
                result = written ? 1 : 0;
            }
        }
        return result;
    }

    public static synchronized void setDestination(int destination)
    {
        // Replaces all bits at once and closes any file writer whose bit was cleared. For example,
        // setDestination(1) closes both files; setting a bit again later reopens its file on the
        // next line.
        optDestination = destination;
        if (!isDestination(2))
            closeFile();
        if (!isDestination(4))
            closeSimplifiedFile();
    }

    public static synchronized void setFileName(String filename)
    {
        // filename must not be null. Both writers are closed before the names change, so the next
        // lines open the new files. The simplified name is derived from it: "app.log" gives
        // "appSimplified.log" and "trace" gives "traceSimplified".
        closeFile();
        logFileName = filename;
        closeSimplifiedFile();
        if (logFileName.endsWith(".log"))
        {
            logSimplifiedFileName = logFileName.substring(0, logFileName.length() - 4)
                    + "Simplified" + ".log";
        } else
        {
            logSimplifiedFileName = logFileName + "Simplified";
        }

    }

    /**
     * Send a verbose log message
     * 
     * @param tag Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public static int v(String tag, String message)
    {
        // Same tag and message rules as the other two-argument wrappers, at VERBOSE priority.
        if (tag == null)
            tag = "null";
        else if (tag.length() == 0)
            tag = "Bria";
        return println(android.util.Log.VERBOSE, tag, (message == null ? "null" : message)
                + getCallerStackStr(0));
    }

    /**
     * Send a warning log message
     * 
     * @param message The message you would like logged.
     */
    public static int w(String message)
    {
        return println(android.util.Log.WARN, "Bria", (message == null ? "null" : message)
                + getCallerStackStr(0));
    }

    /**
     * Send a warning log message
     * 
     * @param tag Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public static int w(String tag, String message)
    {
        if (tag == null)
            tag = "null";
        else if (tag.length() == 0)
            tag = "Bria";
        return println(android.util.Log.WARN, tag, (message == null ? "null" : message)
                + getCallerStackStr(0));
    }

    /**
     * Send a warning log message
     * 
     * @param tag Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param message The message you would like logged.
     * @param tr An exception to log
     */
    public static int w(String tag, String message, Throwable tr)
    {
        if (tag == null)
            tag = "null";
        else if (tag.length() == 0)
            tag = "Bria";
        if (message == null)
            message = "null";
        else if (message.length() == 0)
            message = "Exception";
        return println(android.util.Log.WARN, tag, message + getCallerStackStr(0)
                + getExceptionStackStr(tr));
    }

    public static int wtf(String tag, String msg, Throwable tr)
    {
        // Logs at ERROR priority, not ASSERT, so the file line carries the Error level word.
        // Otherwise it matches the three-argument wrappers.
        if (tag == null)
            tag = "null";
        else if (tag.length() == 0)
            tag = "Bria";
        if (msg == null)
            msg = "null";
        else if (msg.length() == 0)
            msg = "Exception";
        return println(android.util.Log.ERROR, tag, msg + getCallerStackStr(0)
                + getExceptionStackStr(tr));
    }
}
