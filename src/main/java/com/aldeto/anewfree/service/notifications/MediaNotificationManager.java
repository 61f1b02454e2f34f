/*
 * Turns the session's current metadata and playback state into a media-style notification for
 * MusicService. It uses a low-importance channel that is created on first use on Android O and
 * later. The notification shows the description's title, subtitle and icon bitmap, is bound to the
 * session token and opens PlayerActivity when tapped. onDestroy cancels it by its fixed id.
 */
package com.aldeto.anewfree.service.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.aldeto.anewfree.activities.PlayerActivity;
import com.aldeto.anewfree.service.MusicService;

/**
 * Builds the media notification of the current scenario for MusicService.
 */
public class MediaNotificationManager {

    private static final String CHANNEL_ID = "com.aldeto.anewfree.playback";
    /**
     * Public, so other code can post the notification under the same id that onDestroy cancels.
     */
    public static final int NOTIFICATION_ID = 412;

    private final MusicService mService;
    private final NotificationManager mNotificationManager;

    public MediaNotificationManager(MusicService service) {
        mService = service;
        mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void onDestroy() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    public NotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    public Notification getNotification(MediaMetadataCompat metadata,
                                        PlaybackStateCompat state,
                                        MediaSessionCompat.Token token) {
        // Only STATE_PLAYING counts as playing; paused, stopped, buffering and every other state
        // count as not playing.
        boolean isPlaying = state.getState() == PlaybackStateCompat.STATE_PLAYING;
        MediaDescriptionCompat description = metadata.getDescription();
        // Channels exist only from API 26 on. The lookup skips the create call once the channel is
        // there, so it runs once rather than on every rebuild.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW));
        }

        Intent openUI = new Intent(mService, PlayerActivity.class);
        // SINGLE_TOP reuses a PlayerActivity already at the top of its task instead of stacking a
        // second copy.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // CANCEL_CURRENT replaces any earlier pending intent of this request code and intent, and
        // IMMUTABLE keeps the receiving side from filling in the intent.
        PendingIntent contentIntent = PendingIntent.getActivity(mService, 501, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The small icon follows isPlaying: ic_media_play while playing and ic_media_pause for any
        // other state. Title, text and large icon come from the metadata's description.
        return new NotificationCompat.Builder(mService, CHANNEL_ID)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(token))
                .setSmallIcon(isPlaying ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(description.getIconBitmap())
                .setContentIntent(contentIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
    }
}
