package com.aldeto.anewfree.service;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;

/**
 * What MusicService asks of a player; play, pause and stop run the subclass's onPlay, onPause and
 * onStop.
 */
public abstract class PlayerAdapter {

    public PlayerAdapter(Context context) {
    }

    public abstract void playFromMedia(MediaMetadataCompat metadata);

    public abstract MediaMetadataCompat getCurrentMedia();

    public abstract boolean isPlaying();

    public abstract void setVolume(float volume);

    public final void play() {
        onPlay();
    }

    public final void pause() {
        onPause();
    }

    public final void stop() {
        onStop();
    }

    protected abstract void onPlay();

    protected abstract void onPause();

    protected abstract void onStop();
}
