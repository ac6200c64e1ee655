package com.evsanor.pressreader.android.core;

import android.util.Log;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.util.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;

/**
 * The app's log. Each entry goes to logcat; the last entries written with log() are also kept in
 * memory, so that a feedback e-mail can carry them as a file (LogFileWriter writes that file).
 */
public final class Logger {
    /**
     * The only instance; the constructor is private, so every caller shares one set of kept
     * entries.
     */
    public static final Logger instance = new Logger();

    /** How many entries are kept for the log file; older ones are dropped. */
    static final int MAX_ENTRIES = 500;

    /**
     * Guarded by this object's lock: only the synchronized keep() and getEntries() touch it.
     */
    private final ArrayDeque<String> entries = new ArrayDeque<String>();
    /**
     * SimpleDateFormat keeps state between calls, so it is used only inside the synchronized
     * keep().
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private Logger() {
    }

    public void log(String tag, String message) {
        log(tag, message, null);
    }

    /**
     * Logs a message with an optional error (null for none); the error's stack trace is kept with
     * the entry.
     */
    public void log(String tag, String message, Throwable error) {
        // A null message becomes the text "null", so logcat and the kept entry always get a
        // string.
        String text = String.valueOf(message);
        if (error == null) {
            Log.i(tag, text);
        } else {
            Log.w(tag, text, error);
        }
        keep(tag, text, error);
    }

    /**
     * Logs detail such as request and response bodies. It goes to logcat only and is not kept
     * for the log file, which is sent by e-mail and should not carry tokens or personal data.
     */
    public void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    /**
     * The kept entries, oldest first.
     */
    synchronized List<String> getEntries() {
        // A copy, so the caller can iterate without holding the lock while other threads keep
        // adding entries.
        return new ArrayList<String>(entries);
    }

    private synchronized void keep(String tag, String message, Throwable error) {
        StringBuilder entry = new StringBuilder();
        entry.append(timeFormat.format(new Date())).append(' ').append(tag).append(": ").append(message);
        if (error != null) {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            entry.append('\n').append(trace);
        }
        entries.addLast(entry.toString());
        // Trimming after the add keeps at most MAX_ENTRIES: the 501st entry drops the oldest one.
        while (entries.size() > MAX_ENTRIES) {
            entries.removeFirst();
        }
    }

    /**
     * Writes the logger's kept entries to a file in the app's cache and emits that file, for the
     * feedback e-mail (AboutFragment.sendFeedback). It runs off the UI thread. When the file cannot
     * be written it emits null, and the mail goes without an attachment.
     */
    public static final class LogFileWriter implements Observable.OnSubscribe<File> {
        /**
         * A fixed name, so each write replaces the previous file.
         */
        static final String FILE_NAME = "log.txt";

        final Logger logger;

        public LogFileWriter(Logger logger) {
            this.logger = logger;
        }

        @Override
        public final void call(Subscriber<? super File> subscriber) {
            // The value may be null, so subscribers must handle a missing file.
            subscriber.onNext(writeLogFile());
            subscriber.onCompleted();
        }

        private File writeLogFile() {
            // The external cache can be read by the mail app; the internal one is the fallback.
            File dir = PressReaderApp.App.getExternalCacheDir();
            if (dir == null) {
                dir = PressReaderApp.App.getCacheDir();
            }
            File file = new File(dir, FILE_NAME);
            Writer writer = null;
            try {
                writer = new FileWriter(file);
                for (String entry : logger.getEntries()) {
                    writer.write(entry);
                    writer.write('\n');
                }
                // Closed inside the try so that a failure while flushing on close returns null
                // rather than a cut-short file; the finally covers the paths where a write threw.
                writer.close();
                return file;
            } catch (IOException e) {
                logger.log("Logger", "Unable to write the log file " + file, e);
                return null;
            } finally {
                FileUtils.closeQuietly(writer);
            }
        }
    }
}
