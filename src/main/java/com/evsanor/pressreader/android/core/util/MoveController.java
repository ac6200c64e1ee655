package com.evsanor.pressreader.android.core.util;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.StorageUtils;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.mylibrary.MyLibrary2;
import com.evsanor.pressreader.android.core.preferences.UserSettings;

import java.io.File;

/**
 * Moves the downloaded issues when the user picks another storage folder. One move runs at a
 * time: the settings cancel the running one before they start the next.
 */
public final class MoveController {
    /** The move queued or running, or null. */
    public static MoveTask currentTask;

    private MoveController() {
    }

    /**
     * Moves everything in the storage folder used before the last change of the storage path
     * into the new one (null: the default folder), then tells the library and calls onFinish,
     * which may run on the task's thread. A cancelled task that has not started moves nothing.
     */
    public static class MoveTask extends Tasks.NamedTask {
        private final File source;
        private final File destination;
        private final Runnable onFinish;

        public MoveTask(String name, File destination, Runnable onFinish) {
            super(name);
            UserSettings settings = PressReaderApp.App.getUserSettings();
            // The source is fixed when the task is built, so the previous path must already be in
            // the settings then. Internal storage wins over any saved path.
            this.source = settings.isInternalStorageUsed() ? StorageUtils.getInternalStorage()
                    : settings.previousStoragePath != null ? settings.previousStoragePath : StorageUtils.getDefaultStorageDir(false);
            // Source and destination both fall back to the same default folder, so they can be
            // equal.
            this.destination = destination != null ? destination : StorageUtils.getDefaultStorageDir(false);
            this.onFinish = onFinish;
        }

        @Override
        public void run() {
            try {
                // A move onto the same folder is skipped, and the library is not told.
                if (!cancelled.get() && !source.equals(destination)) {
                    StorageUtils.moveContent(source, destination);
                    MyLibrary2.notifyContentChanged();
                }
            } finally {
                // Clears the slot only when no newer task has taken it in the meantime.
                if (currentTask == this) {
                    currentTask = null;
                }
                // Sits in finally, so it also runs after a cancel or a failed move.
                if (onFinish != null) {
                    onFinish.run();
                }
            }
        }
    }
}
