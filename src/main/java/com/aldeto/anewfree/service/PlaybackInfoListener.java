/*
 * Receives playback state updates; the completion callback does nothing unless overridden.
 */
package com.aldeto.anewfree.service;

import android.support.v4.media.session.PlaybackStateCompat;

public abstract class PlaybackInfoListener {
    public abstract void onPlaybackStateChange(PlaybackStateCompat state);

    public void onPlaybackCompleted() {
    }
}
