/*
 * Unpacks the koko raw archive before each test and drives the engine's SoundEvent and Background
 * in real time, using sleeps. Each test then reads their state text.
 */
package com.aldeto.anewfree.service.engeine;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.aldeto.anewfree.AppHost;
import com.aldeto.anewfree.R;
import com.aldeto.anewfree.data.FileLib;
import com.aldeto.anewfree.data.Scenario;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private File folder;

    @Before
    public void unpack() throws Exception {
        AppHost.setUp();
        folder = FileLib.prepareFiles(context, R.raw.koko);
    }

    @Test
    public void anEventWithNoDurationKeepsItsWindowOpen() throws Exception {
        // The MediaPlayer is created from the duck.mp3 file in the unpacked folder, passed in as a
        // path Uri.
        SoundEvent duck = new SoundEvent("duck.mp3", MediaPlayer.create(context, Uri.parse(folder + "/duck.mp3")));
        // All four times are zero, which gives the event no duration.
        duck.setTimeInterval("00:00:00", "00:00:00", "00:00:00", "00:00:00");
        duck.start();
        Thread.sleep(300);
        // The whole toString is used as the failure message, so a failing run shows the event's
        // full state.
        assertTrue(duck.toString(), duck.toString().endsWith("wantToPlay=true}"));
        duck.stopNow();
    }

    @Test
    public void aFadeInEndsTheFadeOutStillRunning() throws Exception {
        Scenario scenario = Scenario.loadFromFile(folder + "/scenario.json");
        // Uses the first background listed in koko's scenario.json.
        Background ripples = Background.loadBackground(context, folder, scenario.backgrounds.get(0));
        ripples.setVolume(1);
        ripples.start();
        ripples.fadeOut(1);
        Thread.sleep(300);
        // The fade-in starts 300 ms into a 1-second fade-out. After 1.5 s more, the state line
        // must still begin with the ripples name column and "1" in the second column.
        ripples.fadeIn(1);
        Thread.sleep(1500);
        assertTrue(ripples.stateToString(), ripples.stateToString().startsWith("ripples   \t1"));
        ripples.stop();
    }
}
