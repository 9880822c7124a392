/*
 * Checks that a cache map with a limit of two entries, on getting a third, evicts the least
 * recently used one, deletes its file and reports the removal to the listener.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void dropsTheLeastRecentlyUsedEntryAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The listener records each removal as uri, path and success, so one string shows all
        // three.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + path + " " + success));
        File a = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.mp3");
        File b = new File(RuntimeEnvironment.getApplication().getFilesDir(), "b.mp3");
        assertTrue(a.createNewFile() && b.createNewFile());
        map.setPath("a", a.getPath());
        map.setCached("a", true);
        map.setPath("b", b.getPath());
        map.setCached("b", true);

        // Using a makes b the least recently used entry.
        map.getItem("a");
        // The third entry pushes b out.
        map.setPath("c", "");

        assertFalse(map.contains("b"));
        assertFalse(b.exists());
        assertEquals("b " + b.getPath() + " true", String.join(",", deleted));
        assertTrue(map.hasFile("a") && a.exists());
        assertTrue(map.contains("c"));
    }
}
