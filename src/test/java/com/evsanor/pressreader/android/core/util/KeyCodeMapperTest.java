/*
 * Tests that KeyCodeMapper reads a key-map file of KEYCODE_ name and code lines and maps only the
 * codes that file names.
 */
package com.evsanor.pressreader.android.core.util;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class KeyCodeMapperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mapsCodesFromTheKeyMapFileAndPassesOthersThrough() throws Exception {
        File file = folder.newFile("keys.txt");
        // Three cases: a valid line with a trailing semicolon, a line naming no known key and a
        // line without an equals sign.
        FileUtils.writeStringToFile("KEYCODE_PAGE_DOWN=300;\nKEYCODE_NOT_A_KEY=301\nbroken line\n", file);

        KeyCodeMapper.loadKeyMap(file);

        assertEquals(KeyEvent.KEYCODE_PAGE_DOWN, KeyCodeMapper.mapKeyCode(new KeyEvent(KeyEvent.ACTION_DOWN, 300)));
        // 301 is named by an unknown key, so it comes back unchanged, like the unmapped KEYCODE_A
        // below.
        assertEquals(301, KeyCodeMapper.mapKeyCode(new KeyEvent(KeyEvent.ACTION_DOWN, 301)));
        assertEquals(KeyEvent.KEYCODE_A, KeyCodeMapper.mapKeyCode(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }
}
