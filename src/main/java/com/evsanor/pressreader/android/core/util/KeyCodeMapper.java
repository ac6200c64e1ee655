/*
 * Remaps hardware key codes through a table read from a text file. loadKeyMap fills a shared
 * SparseIntArray, and mapKeyCode looks up an event's code in it, falling back to the event's own
 * code. Both work under the table's lock, so a reload and a lookup never interleave.
 */
package com.evsanor.pressreader.android.core.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public final class KeyCodeMapper {
    private static final SparseIntArray keyMap = new SparseIntArray();

    public static int mapKeyCode(KeyEvent event) {
        synchronized (keyMap) {
            int result = keyMap.get(event.getKeyCode());
            // SparseIntArray.get returns 0 for a missing key, so 0 means no mapping and the raw
            // code is kept. Mapping to 0 cannot be stored anyway, since KEYCODE_UNKNOWN is
            // rejected below.
            if (result == 0){
                result = event.getKeyCode();
            }
            return result;
        }
    }

    /**
     * Load a list of KEYCODE_NAME=code pairs, one pair per line. Events with the
     * given code are then mapped to the named key code.
     *
     * @param keyMapFile Key map file
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static void loadKeyMap(File keyMapFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && keyMapFile.exists() && keyMapFile.length() > 0) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(keyMapFile));
                synchronized (keyMap) {
                    // A reload replaces the table rather than merging into it. If reading fails
                    // partway, only the lines parsed so far stay in effect.
                    keyMap.clear();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // For example, "KEYCODE_ENTER = 300;" loses the semicolon and splits into
                        // a name and "300". The file's number becomes the lookup key, and the
                        // named constant's code becomes the value.
                        String[] parts = line.replace(";", "").trim().split("=");

                        if (parts != null && parts.length == 2) {
                            int keyCode = KeyEvent.keyCodeFromString(parts[0].trim());
                            if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
                                // A non-numeric right side throws here and stops loading at that
                                // line.
                                keyMap.put(Integer.parseInt(parts[1].trim()), keyCode);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                FileUtils.closeQuietly(reader);
                reader = null;
            }
        }
    }

}
