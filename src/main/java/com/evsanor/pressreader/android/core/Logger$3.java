package com.evsanor.pressreader.android.core;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.util.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import rx.Observable;
import rx.Subscriber;

/**
 * Writes the logger's kept entries to a file in the app's cache and emits that file, for the
 * feedback e-mail (AboutFragment.sendFeedback). It runs off the UI thread. When the file cannot
 * be written it emits null, and the mail goes without an attachment.
 */
public final class Logger$3 implements Observable.OnSubscribe<File> {
    static final String FILE_NAME = "log.txt";

    final Logger logger;

    public Logger$3(Logger logger) {
        this.logger = logger;
    }

    @Override
    public final void call(Subscriber<? super File> subscriber) {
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
