/*
 * Plays a soundscape scenario: one looping background at a time plus a set of sound events, all
 * opened from an unpacked archive directory and described by its scenario.json. playFromMedia maps
 * a media id to a scenario name, and playFile stops and frees the current scenario, builds new
 * players in loadSamples, and calls play only when loading succeeded. While playing, a chain of
 * one-shot Timer tasks crossfades from the active background to the next one after the active
 * background's durationOfPlaying seconds. onPause stops the players but keeps them loaded, while
 * onStop also releases them. Every state change is sent to the listener together with the actions
 * allowed in that state.
 */
package com.aldeto.anewfree.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.Toast;

import com.aldeto.anewfree.ConfigConstants;
import com.aldeto.anewfree.data.FileLib;
import com.aldeto.anewfree.data.Scenario;
import com.aldeto.anewfree.data.TimeHelper;
import com.aldeto.anewfree.service.engeine.Background;
import com.aldeto.anewfree.service.engeine.SoundEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Playback extends PlayerAdapter {

    private Context context;

    private String mFilename;

    /**
     * Set by playFromMedia before loading, and returned by getCurrentMedia even when the load
     * fails.
     */
    private MediaMetadataCompat mCurrentMedia;

    private PlaybackInfoListener mPlaybackInfoListener;
    /**
     * Last state passed to setNewState; getAvailableActions chooses its extra actions from it.
     */
    private int mState;
    private boolean mCurrentMediaPlayedToCompletion;


    public static int MEDIA_ID = -1;
    private List<SoundEvent> sounds;
    private List<Background> backgrounds;
    private Background activeBackground;
    /**
     * True from startPlaying until stopPlaying; the switch task reads it to decide whether to
     * schedule another switch, and isPlaying() reports it.
     */
    private boolean isPlaying = false;
    /**
     * Created with the object so stopPlaying can cancel it before the first start; a cancelled
     * Timer accepts no new tasks, so startPlaying builds a new one each time.
     */
    private Timer tick = new Timer();
    /**
     * Replaced on every scheduleSwitchBackground call; the constructor creates one so the first
     * stopPlaying, run by playFile before any scenario exists, has a timer to cancel.
     */
    private Timer timerSwitchBackground;
    /**
     * Copied from the scenario: true makes switchBackground pick at random, false takes
     * backgrounds in list order.
     */
    private boolean switchRandom = false;
    /**
     * Incremented once a second by the tick task and never reset, so it keeps counting across
     * pause and resume.
     */
    int sec = 0;
    /**
     * Fade lengths in seconds; Background turns them into 50 ms volume steps.
     */
    private static final int INIT_FADE_DURATION = 2;
    private static final int SWITCH_FADE_DURATION = 2;

    public Playback(Context context, MusicService.MediaPlayerListener mPlaybackInfoListener) {
        super(context);
        this.mPlaybackInfoListener = mPlaybackInfoListener;
        this.context = context;
        timerSwitchBackground = new Timer();

    }


    /**
     * Builds sounds and backgrounds from a scenario directory. "test" reads test_scenario.zip
     * from the external storage root; any other name is looked up as a raw resource of that name.
     * Returns false when the archive or its scenario cannot be loaded.
     */
    private boolean loadSamples(String name) {
        System.out.println("loadSamples: loading" + name);
        File files = null;
        if (name.compareTo("test") == 0) {
            String ext = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
            File parent = new File(ext);
            File path = new File(parent, "test_scenario.zip");
            File[] rootFiles = parent.listFiles();
            System.out.println("list files : " + Arrays.toString(rootFiles));
            System.out.println("path: " + path.exists());
            try {
                files = FileLib.preparTestFile(context, path);
                // A null directory is turned into an IOException so both failures share the toast
                // and the false result.
                if (files == null) throw new IOException();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(context, "CANT LOAD SCENARIO", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            // getIdentifier maps the scenario name to a raw resource id in this app's package, and
            // FileLib.prepareFiles turns that resource into a directory of files.
            int res = context.getResources().getIdentifier(name, "raw", context.getApplicationInfo().packageName);
            try {
                files = FileLib.prepareFiles(context, res);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }



        // Only logs the unpacked files in debug builds; loading does not depend on this loop.
        File[] list = files.listFiles();
        for (File f : list) {
            if (!ConfigConstants.RELEASE) Log.i("init", "loaded : " + f.getAbsolutePath());
        }


        Scenario scenario = null;
        try {
            // File names inside scenario.json are resolved against this same directory when the
            // players are built below.
            scenario = Scenario.loadFromFile(files.getAbsolutePath() + "/scenario.json");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        // Fresh lists replace the ones releaseScenario cleared; startPlaying, stopPlaying and
        // getPlanasString all iterate them.
        sounds = new ArrayList<>();
        backgrounds = new ArrayList<>();
        switchRandom = scenario.randomBackgroundSwitching;

        try {

            // Each event gets its own MediaPlayer, and its timing, repeat, volume, dropout and
            // occurrence values are copied into the engine SoundEvent as given.
            for (com.aldeto.anewfree.data.SoundEvent se : scenario.events) {
                // Null entries in the scenario list are skipped instead of failing the whole load.
                if (se == null) {
                    if (!ConfigConstants.RELEASE) Log.e("Playback", "null event ... nezustala carka na konci listu eventu ? ");
                    continue;
                }
                SoundEvent event;
                MediaPlayer mp = MediaPlayer.create(context, Uri.parse(files.getAbsolutePath() + "/" + se.filename));

                // A file MediaPlayer cannot open is logged and left out, so sounds may hold fewer
                // entries than scenario.events.
                if (mp == null) {
                    if (!ConfigConstants.RELEASE) Log.e("loading", se.filename + " cant be loaded");
                } else {
                    event = new SoundEvent(se.filename, mp);
                    event.setTimeInterval(se.time_start_mu, se.time_start_sigma, se.time_duration_mu, se.time_duration_sigma);
                    event.setTiming(se.time_repeat_mu, se.time_repeat_sigma);
                    event.setVolume(se.volume_mu, se.volume_sigma);
                    event.setDropOutPbt(se.dropout_pbt);
                    event.setEventOcurence(se.event_occurrence_mu, se.event_occurrence_sigma);
                    sounds.add(event);
                }
            }

            for (com.aldeto.anewfree.data.Background b : scenario.backgrounds) {
                if (b == null) {
                    if (!ConfigConstants.RELEASE) Log.e("Playback", "null event ... nezustala carka na konci listu eventu ? ");
                    continue;
                }
                Background bg = Background.loadBackground(context, files, b);
                // A file MediaPlayer cannot open is left out, as for the events.
                if (bg == null) continue;

                // durationOfPlaying is in seconds, since scheduleSwitchBackground multiplies it by
                // 1000; it replaces Background's default of 20.
                bg.durationOfPlaying = TimeHelper.stringToSec(b.duration);

                backgrounds.add(bg);
            }

            // The first listed background is the one started first. With no backgrounds, get(0)
            // throws, and the catch below logs it and reports the loading failed.
            activeBackground = backgrounds.get(0);

        } catch (Exception e) {
            // Any exception while building players, including an empty background list, makes
            // loading return false, so playFile does not start playback.
            e.printStackTrace();
            if (!ConfigConstants.RELEASE) Log.e("Playback", "WRONG SOUND FILE ");
            return false;
        }

        return true;
    }


    /**
     * Builds a text table with one line per background and then one per sound event, ending each
     * background line with a newline but leaving none after the last event. Call it only while a
     * scenario is loaded, because both lists are iterated directly.
     */
    public String getPlanasString() {
        StringBuilder sb = new StringBuilder();
        for (Background b : backgrounds) {
            sb.append(b.stateToString());
            sb.append("\n");
        }
        for (Iterator<SoundEvent> iter = sounds.iterator(); iter.hasNext(); ) {
            SoundEvent se = iter.next();
            sb.append(se.stateToString());
            if (iter.hasNext()) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }


    /**
     * Needs a successful loadSamples first, since activeBackground and sounds come from it. The
     * first background is muted, started and faded in over INIT_FADE_DURATION seconds, every sound
     * event is started, and the first switch is scheduled after that background's
     * durationOfPlaying.
     */
    public void startPlaying() {
        isPlaying = true;
        if (!ConfigConstants.RELEASE) Log.i("starting", "qSTRT playing");
        tick = new Timer();
        tick.schedule(new TimerTask() {
                          @Override
                          public void run() {
                              sec++;

                          }
                      },
                0, 1000);
        // Setting volume 0 before start makes the track begin silent so the fade-in raises it from
        // nothing.
        activeBackground.setVolume(0);
        activeBackground.start();
        activeBackground.fadeIn(INIT_FADE_DURATION);

        for (SoundEvent e : sounds) {
            e.start();
        }


        scheduleSwitchBackground();
    }

    /**
     * Stops sound but keeps the loaded players, so onPause followed by onPlay restarts the same
     * scenario. The null checks let it run before any scenario is loaded and after
     * releaseScenario.
     */
    public void stopPlaying() {
        isPlaying = false;
        // Cancelling the switch timer first keeps a pending switch from starting a background
        // after the stop loop below.
        timerSwitchBackground.cancel();
        timerSwitchBackground.purge();
        tick.cancel();
        if (sounds != null) {
            for (SoundEvent e : sounds) {
                e.stopNow();
            }
        }

        if (backgrounds != null) {
            for (Background b : backgrounds) {
                b.stop();
            }
        }

    }

    /**
     * Frees every player of the current scenario; playFile and onStop call it only after
     * stopPlaying.
     */
    private void releaseScenario() {
        if (sounds != null) {
            for (SoundEvent e : sounds) {
                e.releaseSources();
            }
        }

        if (backgrounds != null) {
            for (Background b : backgrounds) {
                b.releaseSources();
            }
        }
        // Released players are not used again; the next playFile loads new ones.
        sounds = null;
        backgrounds = null;
    }

    /**
     * Schedules a single switch after the active background's durationOfPlaying seconds, and the
     * task schedules the next one. For example, with in-order durations 20 and 30, the first
     * switch comes at 20 s and the next one 30 s later, timed by the newly active background.
     */
    private void scheduleSwitchBackground() {
        timerSwitchBackground = new Timer();
        timerSwitchBackground.schedule(new TimerTask() {
                                           @Override
                                           public void run() {
                                               switchBackground();
                                               // A stop during this task ends the switching.
                                               if (isPlaying) scheduleSwitchBackground();
                                           }
                                       }, activeBackground.durationOfPlaying * 1000
        );
    }

    private void switchBackground() {
        Background nextBackground = activeBackground;
        // The random loop runs only with two or more backgrounds; with one, nextBackground stays
        // the active background.
        if (switchRandom) {
            if (!ConfigConstants.RELEASE) Log.i("switchBg", "random");
            // pick a random background other than the active one, if there is another
            while (backgrounds.size() > 1 && nextBackground.equals(activeBackground)) {
                nextBackground = backgrounds.get(NatureGenerator.nextInt(backgrounds.size()));
            }
        } else {
            if (!ConfigConstants.RELEASE) Log.i("switchBg", "next in order");
            // With 3 backgrounds and the active one at index 2, (2 + 1) % 3 = 0 wraps back to the
            // first.
            int next = (backgrounds.indexOf(activeBackground) + 1) % backgrounds.size();
            nextBackground = backgrounds.get(next);
        }

        switchBackgroundTo(nextBackground, SWITCH_FADE_DURATION);
    }

    /**
     * Crossfades: the new background starts and fades in while the old one fades out over the same
     * duration, and the old one's fade-out ends by stopping and rewinding it. activeBackground is
     * reassigned last, so fadeOut is applied to the previous background.
     */
    private void switchBackgroundTo(Background newBackground, int fadeDuration) {
        if (!ConfigConstants.RELEASE) Log.i("switchBg", "switching " + backgrounds.indexOf(activeBackground) + "  to  " + backgrounds.indexOf(newBackground));
        newBackground.start();
        newBackground.fadeIn(fadeDuration);
        activeBackground.fadeOut(fadeDuration);
        activeBackground = newBackground;
    }

    @Override
    public void playFromMedia(MediaMetadataCompat metadata) {
        mCurrentMedia = metadata;
        // MusicLibrary maps the media id to the scenario name that loadSamples resolves.
        playFile(MusicLibrary.getMusicFilename(metadata.getDescription().getMediaId()));
    }

    @Override
    public MediaMetadataCompat getCurrentMedia() {
        return mCurrentMedia;
    }

    /**
     * Frees the current scenario before loading, so two scenarios never hold players at once. If
     * loading fails, nothing starts and the state is left as it was.
     */
    private void playFile(String filename) {
        stopPlaying();
        releaseScenario();
        if (loadSamples(filename)) {
            play();
        }
    }

    @Override
    public void onStop() {
        stopPlaying();
        releaseScenario();
        setNewState(PlaybackStateCompat.STATE_STOPPED);
    }


    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    @Override
    protected void onPlay() {
        startPlaying();
        setNewState(PlaybackStateCompat.STATE_PLAYING);

    }

    @Override
    protected void onPause() {
        stopPlaying();
        setNewState(PlaybackStateCompat.STATE_PAUSED);
    }

    @Override
    public void setVolume(float volume) {

    }

    /**
     * The four base actions are always allowed, and each state adds its own. For example,
     * STATE_PAUSED yields the base four plus ACTION_PLAY and ACTION_STOP.
     */
    private long getAvailableActions() {
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        switch (mState) {
            case PlaybackStateCompat.STATE_STOPPED:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE;
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                actions |= PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SEEK_TO;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP;
                break;
            default:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
        }
        return actions;
    }


    /**
     * Records the state and sends the listener a PlaybackStateCompat holding the allowed actions,
     * position 0 and speed 1.0, stamped with elapsedRealtime.
     */
    private void setNewState(int state) {
        mState = state;

        if (mState == PlaybackStateCompat.STATE_STOPPED) {
            mCurrentMediaPlayedToCompletion = true;
        }

        final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(getAvailableActions());
        stateBuilder.setState(mState, 0L, 1.0f, SystemClock.elapsedRealtime());
        mPlaybackInfoListener.onPlaybackStateChange(stateBuilder.build());
    }
}
