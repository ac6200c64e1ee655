package com.evsanor.pressreader.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.provider.Settings;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.preferences.UserSettings;
import com.evsanor.pressreader.android.core.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where the app keeps its content (issues, temporary files, feeds) and the state of that storage.
 * The storage is a dataFolderName folder either in internal memory or on external storage: the
 * folder the user chose in the settings (UserSettings.storagePath), else the default one. Internal
 * memory is used when UserSettings.isInternalStorageUsed() says so or there is no external
 * storage. Listeners are told, on the main thread, when external storage is mounted or removed.
 */
public final class StorageUtils {

    /**
     * Told when external storage comes or goes, with whether it can now be read and written.
     */
    public interface StorageListener {
        void onStorageStateChanged(boolean readable, boolean writable);
    }

    /** The folder that holds the app's content inside a storage location. */
    public static final String dataFolderName = "PressReader";

    /** Keeps the id of the device on which the storage was last chosen (see isNewDevice). */
    private static final String STORAGE_DEVICE_KEY = "storage_device";

    /**
     * Copy-on-write because onReceive walks the list on the main thread while listeners are added
     * or removed from any thread; removeListener needs no lock for it.
     */
    private static final List<StorageListener> listeners = new CopyOnWriteArrayList<StorageListener>();
    private static BroadcastReceiver mediaReceiver;
    /** The application the receiver is registered with: a new one (each test's) registers it again. */
    private static Context receiverApp;

    private StorageUtils() {
    }

    public static synchronized StorageListener addListener(StorageListener listener) {
        // Runs under the class lock, so two first callers on different threads register one
        // receiver, not two.
        if (mediaReceiver == null || receiverApp != PressReaderApp.App) {
            receiverApp = PressReaderApp.App;
            mediaReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The state is read once per broadcast, so every listener gets the same pair
                    // even if the volume changes while they run.
                    boolean readable = isReadable();
                    boolean writable = isWritable();
                    for (StorageListener each : listeners) {
                        each.onStorageStateChanged(readable, writable);
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry the volume as a file: data URI, and a filter without a data
            // scheme matches no intent that has data, so none of these actions would arrive.
            filter.addDataScheme("file");
            PressReaderApp.App.registerReceiver(mediaReceiver, filter);
        }
        // The listener is returned so the caller can keep it for removeListener.
        listeners.add(listener);
        return listener;
    }

    public static void removeListener(StorageListener listener) {
        listeners.remove(listener);
    }

    // State of the external storage in use: the volume of the chosen folder, else the primary one

    public static boolean isReadable() {
        String state = getExternalState();
        // A read-only mount counts as readable but not writable, so isAvailable is false for it.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(getExternalState());
    }

    /**
     * Whether external storage can be used now: it is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return isReadable() && isWritable();
    }

    /**
     * Whether content may go to external storage: it is available and the user has not switched
     * it off in the settings.
     */
    public static boolean isExternalSupported() {
        return isAvailable() && getSettings().isExternalStorageEnabled();
    }

    /**
     * Whether the device's external storage is built in rather than a removable card; then there
     * is no choice between internal and external storage to offer.
     */
    public static boolean hasFixedStorage() {
        return !Environment.isExternalStorageRemovable();
    }

    /**
     * Whether the storage has not been chosen on this device yet: the app is new here, or its
     * settings came from another device.
     */
    public static boolean isNewDevice() {
        // getDeviceId never returns null, so a missing key (null default) always makes this true.
        return !getDeviceId().equals(getSettings().getPreferences().getString(STORAGE_DEVICE_KEY, null));
    }

    // Locations

    /**
     * The app's own folder on the primary external storage, or null when there is none mounted.
     */
    public static File getExternalStorageDir() {
        // Only a read-write mount counts; a read-only one gives null here, so the default storage
        // falls back to internal memory.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return PressReaderApp.App.getExternalFilesDir(null);
    }

    /**
     * The storage in internal memory.
     */
    public static File getInternalStorage() {
        return new File(PressReaderApp.App.getFilesDir(), dataFolderName);
    }

    /**
     * The storage used when the user has chosen no folder: on the primary external storage, or
     * in internal memory when there is none. With create, the folder is made if missing.
     */
    public static File getDefaultStorageDir(boolean create) {
        File external = getExternalStorageDir();
        // For example, external files dir .../files gives .../files/PressReader; without it,
        // getFilesDir()/PressReader.
        return prepare(external != null ? new File(external, dataFolderName) : getInternalStorage(), create);
    }

    /**
     * The storage in use. With create, the folder is made if missing.
     */
    public static File getStorage(boolean create) {
        UserSettings settings = getSettings();
        File storage;
        // Order matters: the internal-memory setting beats a chosen path, and a chosen path beats
        // the default.
        if (settings.isInternalStorageUsed()) {
            storage = getInternalStorage();
        } else if (settings.storagePath != null) {
            storage = settings.storagePath;
        } else {
            // Not created here; prepare below does it once, with the caller's create flag.
            storage = getDefaultStorageDir(false);
        }
        return prepare(storage, create);
    }

    /**
     * The folder that holds the storage in use, such as the app's folder on external storage.
     */
    public static File getStorageRoot(boolean create) {
        // For internal memory this is getFilesDir(); for a chosen path, whatever folder holds it.
        return getStorage(create).getParentFile();
    }

    /**
     * A file or folder in the storage in use, by its relative path such as "temp/index"; nothing
     * is created.
     */
    public static File getPath(String relativePath) {
        return new File(getStorage(false), relativePath);
    }

    /**
     * A folder in the storage in use, by its relative path; it is made if missing.
     */
    public static File getDirectory(String relativePath) {
        // getStorage(true) makes the storage first, then the sub-folder is made inside it.
        return prepare(new File(getStorage(true), relativePath), true);
    }

    /**
     * Whether the storage in internal memory holds anything.
     */
    public static boolean hasInternalContent() {
        String[] names = getInternalStorage().list();
        // list() is null when the folder is missing or cannot be read; both count as empty.
        return names != null && names.length > 0;
    }

    /**
     * Makes the folder the storage in use and records that the storage was chosen on this device.
     * Internal memory is chosen through the internal-memory setting; another folder becomes the
     * chosen path, or none when it is the default folder.
     */
    public static void setCurrentStorage(File storage) {
        UserSettings settings = getSettings();
        // File.equals compares the path strings, so a folder must be given in the same form as
        // getInternalStorage() to be taken as internal memory.
        if (storage.equals(getInternalStorage())) {
            settings.setInternalMemoryAllowed(true);
        } else {
            settings.setInternalMemoryAllowed(false);
            // Null stands for the default folder, so the default is worked out again at each call
            // and follows the external volume's state.
            settings.setStoragePath(storage.equals(getDefaultStorageDir(false)) ? null : storage);
        }
        settings.getPreferences().edit().putString(STORAGE_DEVICE_KEY, getDeviceId()).apply();
    }

    /**
     * Moves everything in one storage folder to another and makes the target the storage in use.
     * Each entry is renamed where both folders are on the same volume, and otherwise copied and then
     * deleted. It takes long for a full library, so it must run off the UI thread.
     */
    public static void moveContent(File from, File to) {
        to.mkdirs();
        File[] entries = from.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                File target = new File(to, entry.getName());
                // renameTo fails across volumes; then the entry is copied, and the source is
                // deleted only after the whole copy succeeded, so a failed copy leaves the source
                // entry in place.
                if (!entry.renameTo(target)) {
                    try {
                        copy(entry, target);
                        FileUtils.deleteRecursively(entry);
                    } catch (IOException e) {
                        // One entry's failure is logged and the loop goes on with the next.
                        Logger.instance.log("StorageUtils", "Unable to move " + entry + " to " + to, e);
                    }
                }
            }
        }
        // Runs whether or not every entry moved; entries that failed stay in from.
        setCurrentStorage(to);
    }

    // Space

    /** Bytes free for the app on the volume that holds the file; 0 when the file does not exist. */
    public static long getFreeSpace(File file) {
        return file.getUsableSpace();
    }

    /** Size in bytes of the volume that holds the file; 0 when the file does not exist. */
    public static long getTotalSpace(File file) {
        return file.getTotalSpace();
    }

    private static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            // A folder whose listing is null still gets created in the target, empty.
            target.mkdirs();
            File[] entries = source.listFiles();
            if (entries != null) {
                for (File entry : entries) {
                    copy(entry, new File(target, entry.getName()));
                }
            }
        } else {
            FileUtils.copyFile(source, target);
        }
    }

    private static File prepare(File dir, boolean create) {
        // The result of mkdirs is not checked; the caller gets the path whether or not the folder
        // exists now.
        if (create && !dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static String getExternalState() {
        // The chosen folder's volume is asked first; MEDIA_UNKNOWN or null means the path is on no
        // known volume, and the primary storage's state is used instead.
        File chosen = getSettings().storagePath;
        if (chosen != null) {
            String state = Environment.getExternalStorageState(chosen);
            if (state != null && !Environment.MEDIA_UNKNOWN.equals(state)) {
                return state;
            }
        }
        return Environment.getExternalStorageState();
    }

    private static String getDeviceId() {
        String id = Settings.Secure.getString(PressReaderApp.App.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null is mapped to "" so isNewDevice can call equals on the result.
        return id != null ? id : "";
    }

    private static UserSettings getSettings() {
        return PressReaderApp.App.getUserSettings();
    }
}
