/*
 * Checks that FileLib unpacks each raw archive named by MusicLibrary into a folder whose
 * scenario.json agrees with the library and points only to files that exist. It also checks that
 * an entry reaching outside the target folder makes unpacking fail, that directory entries unpack,
 * and the column layout of a Background plan line.
 */
package com.aldeto.anewfree.data;

import android.content.Context;

import com.aldeto.anewfree.service.MusicLibrary;
import com.aldeto.anewfree.service.engeine.Background;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScenarioTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachArchiveUnpacksToTheScenarioThatTheLibraryNames() throws Exception {
        // The library is built in English, so its titles compare with the English scenario names.
        MusicLibrary.buildLibrary(Locale.ENGLISH);
        int random = 0;
        for (int i = 0; i < MusicLibrary.getCountOfMedia(); i++) {
            String id = "" + i;
            // getIdentifier maps the library's file name to a raw resource id, and returns 0 if
            // there is no such resource.
            int raw = context.getResources().getIdentifier(MusicLibrary.getMusicFilename(id), "raw", context.getPackageName());
            File folder = FileLib.prepareFiles(context, raw);
            Scenario scenario = Scenario.loadFromFile(folder + "/scenario.json");
            assertEquals(MusicLibrary.getTitle(id), scenario.name);
            assertEquals(MusicLibrary.getGPS(id), scenario.latitude + " " + scenario.longitude);
            assertTrue(scenario.backgrounds.size() >= 2 && scenario.events.size() >= 2);
            // The fully qualified name is needed because the engine's Background is imported under
            // the same simple name.
            for (com.aldeto.anewfree.data.Background b : scenario.backgrounds) {
                assertTrue(b.filename, new File(folder, b.filename).isFile());
                // stringToSec returns -1 for a time not in HH:MM:SS form, so requiring more than 0
                // rejects both malformed and zero durations.
                assertTrue(b.duration, TimeHelper.stringToSec(b.duration) > 0);
            }
            for (SoundEvent e : scenario.events) {
                assertTrue(e.filename, new File(folder, e.filename).isFile());
                assertTrue(e.volume_mu > 0 && TimeHelper.stringToSec(e.time_repeat_mu) > 0);
            }
            random += scenario.randomBackgroundSwitching ? 1 : 0;
        }
        // Exactly one scenario in the library may use random background switching.
        assertEquals(1, random);
    }

    @Test
    public void anEntryOutsideTheFolderIsRefused() throws Exception {
        File zip = new File(context.getCacheDir(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A "../" entry would resolve to a path outside the folder being unpacked into.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write("x".getBytes());
        }
        // The archive must be refused as a whole (null), and no outside.txt may be written.
        assertNull(FileLib.preparTestFile(context, zip));
        assertFalse(new File(context.getFilesDir(), "outside.txt").exists());
    }

    @Test
    public void anArchiveWithFoldersUnpacksWhole() throws Exception {
        File zip = new File(context.getCacheDir(), "folders.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry comes before the file inside it, so unpacking has to create
            // "sounds" as a folder before writing rain.mp3 into it.
            out.putNextEntry(new ZipEntry("sounds/"));
            out.putNextEntry(new ZipEntry("sounds/rain.mp3"));
            out.write("x".getBytes());
        }
        File folder = FileLib.preparTestFile(context, zip);
        assertTrue(new File(folder, "sounds/rain.mp3").isFile());
    }

    @Test
    public void aPlanLineHoldsNameFlagMarksAndTimesInColumns() {
        // In this example "forest" is padded to 10 characters, "1" to 4 and "!" to 2, and each
        // time is padded to 10, with "DR" placed directly before the first time.
        assertEquals("forest    \t1   ! \tDR00:00:05  \t00:01:00  ",
                Background.makeString("forest", "1", "00:00:05", "00:01:00", "DR", "!"));
    }
}
