package com.evsanor.pressreader.android.core;

import android.content.Context;

import com.evsanor.pressreader.android.core.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Keeps a report of each crash of the app (its stack trace, in the app's "crashes" folder) and,
 * once the user agrees, sends the reports to the server (send-crash-report) or deletes them.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    /**
     * Reports go in the app's private files folder; each crash is one file.
     */
    private final File folder;
    private final Thread.UncaughtExceptionHandler next;

    /** Starts keeping reports of the crashes to come. */
    public CrashReporter(Context context) {
        folder = new File(context.getFilesDir(), "crashes");
        // The handler that was in place before is kept, so the crash still reaches it after the
        // report is written.
        next = Thread.getDefaultUncaughtExceptionHandler();
        // Installed as the default handler, so every thread without a handler of its own reports
        // here.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /** Reports of earlier crashes are waiting. */
    public boolean hasReports() {
        // listFiles gives null while the folder does not exist yet, that is, before the first
        // crash.
        File[] reports = folder.listFiles();
        return reports != null && reports.length > 0;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        // Writing the report must never stop the crash from going on: a runtime failure here is
        // swallowed and the error still goes to next.
        try {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            // The folder is made only when the first crash is written.
            folder.mkdirs();
            // The first line is the thread's name and the rest is the stack trace; the file is
            // named by the crash time in milliseconds.
            FileUtils.writeStringToFile(thread.getName() + "\n" + trace, new File(folder, System.currentTimeMillis() + ".txt"));
        } catch (RuntimeException e) {
            // the crash is reported as it is
        }
        if (next != null) {
            next.uncaughtException(thread, error);
        }
    }

    /** Deletes the waiting reports, or (with delete false) sends them in the background first. */
    public void processReports(final boolean delete) {
        final File[] reports = folder.listFiles();
        if (reports == null || reports.length == 0) {
            return;
        }
        // Sending and deleting run off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (File report : reports) {
                    // A report is deleted only when told to, or once it was sent; one that fails
                    // to send stays for the next call.
                    if (delete || send(report)) {
                        report.delete();
                    }
                }
            }
        }, "CrashReporter").start();
    }

    /**
     * True only when the call went through; every failure is logged and gives false, so the report
     * is kept.
     */
    private static boolean send(File report) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(report);
            HttpRequestHelper request = new HttpRequestHelper("send-crash-report");
            request.body = "<report>" + XmlEscaper.escape(FileUtils.readToString(in).toString()) + "</report>";
            request.execute(ServiceRegistry.getDefaultService());
            return true;
        } catch (IOException e) {
            Logger.instance.log("CrashReporter", "Unable to send " + report.getName(), e);
            return false;
        } catch (RuntimeException e) {
            Logger.instance.log("CrashReporter", "Unable to send " + report.getName(), e);
            return false;
        } finally {
            FileUtils.closeQuietly(in);
        }
    }
}
