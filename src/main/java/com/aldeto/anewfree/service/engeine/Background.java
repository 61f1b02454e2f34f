/*
 * Plays one looping background track and fades its volume in or out in 50 ms steps on a daemon
 * timer. loadBackground opens the file into a master and a slave player, and all playback goes
 * through the master. start either prepares the master asynchronously, with onPrepared launching
 * it while still wanted, or starts it directly, and stop pauses it, rewinds it and ends any fade.
 * The tracked volume is shared by setVolume, the fade task, equals and hashCode, so equality
 * changes as a fade runs.
 */
package com.aldeto.anewfree.service.engeine;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.aldeto.anewfree.ConfigConstants;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class Background implements MediaPlayer.OnPreparedListener {


    private MediaPlayer mediaPlayerMaster;
    /**
     * Opened from the same file as the master; here it is only reset and released.
     */
    private MediaPlayer mediaPlayerSlave;
    /**
     * Timer of the running fade, or null when none runs; cancelTimers cancels it and clears it.
     */
    private Timer timerFade;

    private String name;

    /**
     * Seconds this background stays active before Playback switches away from it.
     */
    public int durationOfPlaying = 20;
    private int fileAudioDuration = -1;

    /**
     * Volume last applied, from 0 to 1; each fade step reads it and moves it.
     */
    private float volume = 0;

    /**
     * Set by start and cleared by stop; onPrepared starts the player only while it is true, so a
     * stop before async preparation finishes keeps the track silent.
     */
    private boolean wantToPlay = false;


    private Background(MediaPlayer m1, MediaPlayer m2, String name) {
        this.name = name;
        this.mediaPlayerMaster = m1;
        this.mediaPlayerSlave = m2;
        this.fileAudioDuration = m1.getDuration();
        m1.setLooping(true);
        m1.setOnPreparedListener(this);
    }

    /**
     * Returns null when the master cannot be opened, and loadSamples then skips this background.
     */
    public static Background loadBackground(Context context, File files, com.aldeto.anewfree.data.Background b) {
        MediaPlayer m1;
        MediaPlayer m2;
        m1 = MediaPlayer.create(context, Uri.parse(files.getAbsolutePath() + "/" + b.filename));
        m2 = MediaPlayer.create(context, Uri.parse(files.getAbsolutePath() + "/" + b.filename));
        if (m1 == null) {
            if (!ConfigConstants.RELEASE) Log.e("loading", b.filename + " cant be loaded");
            return null;
        }
        return new Background(m1, m2, b.filename);
    }


    /**
     * prepareAsync is tried first. When the player's state refuses it, as for a player already
     * prepared by MediaPlayer.create or paused by stop, the IllegalStateException leads to
     * starting it at once.
     */
    public void start() {
        wantToPlay = true;
        if (!ConfigConstants.RELEASE) Log.i("starting", "starting background");
        if (mediaPlayerMaster != null && !mediaPlayerMaster.isPlaying()) {
            try {
                mediaPlayerMaster.prepareAsync();
                if (!ConfigConstants.RELEASE) Log.i("starting", "is not prepaired .. ");
            } catch (IllegalStateException e) {
                e.printStackTrace();
                if (!ConfigConstants.RELEASE) Log.e("err", e.toString());
                if (!ConfigConstants.RELEASE) Log.i("starting", "is  prepaired ... ");
                launchPlayer();
            }
        }
    }

    private void launchPlayer() {
        if (mediaPlayerMaster != null && !mediaPlayerMaster.isPlaying()) {
            if (!ConfigConstants.RELEASE) Log.i("starting", "starting");
            try {
                mediaPlayerMaster.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                if (!ConfigConstants.RELEASE) Log.e("err", e.toString());
            }
        }
    }

    /**
     * Rewinding to 0 makes the next start play from the beginning; cancelling the timers ends any
     * fade.
     */
    public void stop() {
        wantToPlay = false;
        if (mediaPlayerMaster.isPlaying()) {
            mediaPlayerMaster.pause();
            mediaPlayerMaster.seekTo(0);
        }
        cancelTimers();
    }


    /**
     * After this both players are gone, and start only sets wantToPlay.
     */
    public void releaseSources() {
        mediaPlayerMaster.reset();
        mediaPlayerSlave.reset();
        mediaPlayerMaster.release();
        mediaPlayerSlave.release();
        mediaPlayerMaster = null;
        mediaPlayerSlave = null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (wantToPlay) {
            launchPlayer();
        }
    }

    private void initTimers() {
    }

    private void cancelTimers() {
        if (timerFade != null) {
            timerFade.cancel();
            timerFade.purge();
            timerFade = null;
        }


    }

    public enum Fade {IN, OUT}

    /**
     * Resetting the tracked volume to 0 makes the steps count up from silence.
     */
    public void fadeIn(int duration) {
        volume = 0;
        startFade(duration, Fade.IN);
    }

    /**
     * Steps down from the current tracked volume; when it reaches 0, fadeStep calls stop.
     */
    public void fadeOut(int duration) {
        startFade(duration, Fade.OUT);
    }

    /**
     * Takes an int, so within MediaPlayer's 0 to 1 range it can set only silent or full volume;
     * fractional levels come from fadeStep.
     */
    public void setVolume(int volume) {
        try {
            mediaPlayerMaster.setVolume(volume, volume);
            this.volume = volume;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            if (!ConfigConstants.RELEASE) Log.e("err", e.toString());
        }
    }

    private void startFade(int duration, final Fade fade) {
        // A fade still running would go on stepping the same volume, so it ends here.
        cancelTimers();
        final float vlStep = 1f;
        // Steps come every 50 ms, so a fade over d seconds takes d*1000/50 steps: for d = 2 that
        // is 40 steps of 0.025. For d = 0 the float division gives an infinite step, and the first
        // tick jumps straight to the end level.
        final float deltaVolume = vlStep / (duration * 1000 / 50);

        // A daemon thread, so a running fade does not keep the process alive.
        timerFade = new Timer(true);
        TimerTask task = new TimerTask() {
            public void run() {
                fadeStep(deltaVolume, mediaPlayerMaster, fade);
                // At the end level the timer cancels itself. For a fade-out, stop inside fadeStep
                // has already cancelled it and set timerFade to null.
                if (volume >= vlStep && fade == Fade.IN || volume <= 0 && fade == Fade.OUT) {
                    if (timerFade != null) {
                        timerFade.cancel();
                        timerFade.purge();
                    }
                }
            }
        };

        if (timerFade != null) {
            try {
                timerFade.schedule(task, 50, 50);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                if (!ConfigConstants.RELEASE) Log.e("err", e.toString());
            }
        }
    }

    /**
     * Moves the volume one step and snaps to the end level within 0.01. For example, a fade-in at
     * 0.98 with step 0.025 goes to 1, not 1.005.
     */
    private void fadeStep(float deltaVolume, MediaPlayer player, Fade fade) {
        if (fade == Fade.IN) {
            if (volume + deltaVolume > (1 - 0.01)) {
                volume = 1;
            } else {
                volume += deltaVolume;
            }
        } else {
            if (volume - deltaVolume < (0 + 0.01)) {
                volume = 0;
                stop();
            } else {
                volume -= deltaVolume;
            }
        }

        if (player != null) {
            try {
                player.setVolume(volume, volume);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                if (!ConfigConstants.RELEASE) Log.e("err", e.toString());
            }
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Background that = (Background) o;

        if (Float.compare(that.volume, volume) != 0) return false;
        return mediaPlayerMaster != null ? mediaPlayerMaster.equals(that.mediaPlayerMaster) : that.mediaPlayerMaster == null;
    }

    @Override
    public int hashCode() {
        int result = mediaPlayerMaster != null ? mediaPlayerMaster.hashCode() : 0;
        result = 31 * result + ((volume != +0.0f) ? Float.floatToIntBits(volume) : 0);
        return result;
    }

    /**
     * Appends spaces and then cuts to exactly l characters, so longer text is truncated.
     */
    private static String pad(String s, int l) {
        String spaces = "                                          ";
        s += spaces;
        return s.substring(0, l);
    }

    /**
     * Columns appear in the order a, b, f, e, c, d, each padded to its fixed width.
     */
    public static String makeString(String a, String b, String c, String d, String e, String f) {
        return String.format("%-10s\t%s%s\t%s%s\t%s",
                pad(a, 10), pad(b, 4), pad(f, 2), pad(e, 2), pad(c, 10), pad(d, 10));
    }


    /**
     * One table row: the file name without .mp3, and 1 or 0 for whether the background is meant to
     * play.
     */
    public String stateToString() {
        String playing = wantToPlay ? "1" : "0";
        return makeString(name.replace(".mp3", ""), playing, "", "", "", "");
    }
}
