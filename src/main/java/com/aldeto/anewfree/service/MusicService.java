/*
 * Media browser service that plays catalog items from MusicLibrary through a MediaSession.
 * Controllers send commands to MediaSessionCallback, which keeps the queue and a queue index,
 * prepares metadata and passes it to the Playback held in mPlayback. Playback reports state
 * changes back through MediaPlayerListener, which moves the service into the foreground while
 * playing and out of its started state on stop. A one-second Timer counts seconds played and,
 * unless PRO_VERSION is set, counts down a remaining-time budget kept in SharedPreferences,
 * stopping playback once the budget reaches zero. Static fields and methods let other classes read
 * or change that budget and the current media id without a service instance.
 */
package com.aldeto.anewfree.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.aldeto.anewfree.ConfigConstants;
import com.aldeto.anewfree.activities.PlayerActivity;
import com.aldeto.anewfree.service.notifications.MediaNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MusicService extends MediaBrowserServiceCompat {

    private static final String TAG = MusicService.class.getSimpleName();

    private MediaSessionCompat mSession;
    private MediaNotificationManager mMediaNotificationManager;
    private PlayerAdapter mPlayback;
    private MediaSessionCallback mCallback;
    /**
     * Set from the first foreground start until STATE_STOPPED, so startForegroundService runs only
     * once per playing period.
     */
    private boolean mServiceInStartedState;
    /**
     * Static, so setId can set the queue position from outside the session callback. -1 means no
     * position; onCreate resets it, since a new service starts with an empty queue.
     */
    private static int mQueueIndex = -1;
    /**
     * Set in onPrepare to the prepared item's id and read through getMediaId; it is null until the
     * first prepare.
     */
    private static String mediaId;

    public static final String TIME_PLAYING = "time_plaing";
    public static final String REMAINING_TIME = "remaining_time";
    public static final String LAST_FREE_DAY = "last_free_day";
    /**
     * Key under which each tick stores the plan text that Playback produces.
     */
    public static final String EVENT_PLAN = "event_plan";
    private static final int milissTickTimeDown = 1000; //ms
    /**
     * 1 * 60 * 60 / 2 = 1800 seconds, a 30-minute budget used when nothing is stored yet.
     */
    private static final int DEFAULT_REMAINING_TIME_IN_S = 1 * 60 * 60/2;

    /**
     * Seconds played since the last play, pause or stop, each of which resets it to 0.
     */
    public static int playingTime;
    /**
     * Seconds of budget left; the Timer thread writes it and the static helpers read and write it.
     */
    public static int remainingTime;
    private SharedPreferences sharedPref;
    Timer timerCheckTime;

    @Override
    public void onCreate() {
        super.onCreate();

        // Other media clients may start the service before the player has built the library.
        MusicLibrary.buildLibrary(getResources().getConfiguration().locale);
        mQueueIndex = -1;
        mSession = new MediaSessionCompat(this, "MusicService");
        mCallback = new MediaSessionCallback();
        mSession.setCallback(mCallback);
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        setSessionToken(mSession.getSessionToken());

        mMediaNotificationManager = new MediaNotificationManager(this);

        mPlayback = new Playback(this,new MediaPlayerListener());

        if (!ConfigConstants.RELEASE)
            Log.d(TAG, "onCreate: MusicService creating MediaSession, and MediaNotificationManager");


        // The preferences file and the budget key are both named "remaining_time", so the static
        // helpers open the same file and see the same values.
        sharedPref = getSharedPreferences(REMAINING_TIME, Context.MODE_PRIVATE);
        // Each new service instance reloads the stored budget and replaces the value held in
        // memory.
        remainingTime = sharedPref.getInt(REMAINING_TIME, DEFAULT_REMAINING_TIME_IN_S);
    }

    public static String getMediaId() {
        return mediaId;
    }

    /**
     * The old timer is cancelled first so that repeated onPlay calls never leave two timers
     * ticking. The first tick comes after one second, then one follows every second.
     */
    private void startTimer() {

        if (timerCheckTime != null) {
            timerCheckTime.cancel();
            timerCheckTime.purge();
        }
        timerCheckTime = new Timer();
        timerCheckTime.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own thread, not on the main thread.
                        if (mPlayback.isPlaying()){
                            if (!ConfigConstants.PRO_VERSION) {
                                remainingTime--;
                                sharedPref.edit().putInt(REMAINING_TIME, remainingTime).apply();
                            }
                            playingTime++;
                            // The cast holds because onCreate always creates mPlayback as a
                            // Playback.
                            String plan = ((Playback)mPlayback).getPlanasString();
                            sharedPref.edit().putString(EVENT_PLAN, plan).apply();

                        }
                        // Checked on every tick, even while paused, so an exhausted budget stops
                        // playback and this timer within about a second.
                        if (remainingTime <= 0)
                            timeIsOver();
                    }
                },
                milissTickTimeDown,
                milissTickTimeDown);
    }

    private void timeIsOver() {
        mPlayback.stop();
        timerCheckTime.cancel();
        timerCheckTime.purge();
    }

    public static int getPlaingTime(Context context){
        return playingTime;
    }


    public static int getRemainingTime(Context context){
        // The stored value is read when the in-memory budget is 0 or less, for example in a fresh
        // process before onCreate, since a static int starts at 0. That read falls back to 1800
        // seconds when nothing is stored.
        if (remainingTime > 0)
            return remainingTime;
        SharedPreferences sharedPref =
                context.getSharedPreferences(REMAINING_TIME, Context.MODE_PRIVATE);
        return sharedPref.getInt(REMAINING_TIME, DEFAULT_REMAINING_TIME_IN_S);
    }


    public static String getEventPlan(Context context){
        SharedPreferences sharedPref =
                context.getSharedPreferences(REMAINING_TIME, Context.MODE_PRIVATE);
        // Returns an empty string until a tick has saved a plan.
        return sharedPref.getString(EVENT_PLAN, "");
    }

    public static void addTime(Context context, int min){
        // For example, min = 5 adds 300 seconds; the new total is stored, so the next onCreate
        // loads it.
        remainingTime = remainingTime + (60*min);
        SharedPreferences sharedPref =
                context.getSharedPreferences(REMAINING_TIME, Context.MODE_PRIVATE);
        sharedPref.edit().putInt(REMAINING_TIME, remainingTime).apply();
    }

    public static void setTime(Context context, int sec){
        // Replaces the budget with sec seconds, both in memory and in storage.
        remainingTime = sec;
        SharedPreferences sharedPref =
                context.getSharedPreferences(REMAINING_TIME, Context.MODE_PRIVATE);
        sharedPref.edit().putInt(REMAINING_TIME, remainingTime).apply();
    }

    public static boolean hasEngoughTime() {
        return remainingTime > 0;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // The service stops itself when the user removes the app's task.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // The notification goes first, then playback, then the timer so that no tick runs after
        // playback is gone; the session is released last.
        mMediaNotificationManager.onDestroy();
        mPlayback.stop();
        if (timerCheckTime != null)
            timerCheckTime.cancel();
        mSession.release();
        if (!ConfigConstants.RELEASE)
            Log.d(TAG, "onDestroy: MediaPlayerAdapter stopped, and MediaSession released");
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, whatever its package or uid.
        return new BrowserRoot(MusicLibrary.getRoot(), null);
    }

    @Override
    public void onLoadChildren(final String parentMediaId,
                               final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // parentMediaId is not looked at; the whole catalog comes back as one flat list.
        result.sendResult(MusicLibrary.getMediaItems());
    }

    public static void setId(int id) { mQueueIndex = id;}


    /**
     * Keeps the queue and the prepared metadata; mPreparedMedia is reused by onPlay until a skip
     * clears it.
     */
    public class MediaSessionCallback extends MediaSessionCompat.Callback {
        private final List<MediaSessionCompat.QueueItem> mPlaylist = new ArrayList<>();
        private MediaMetadataCompat mPreparedMedia;

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            // The queue id is taken from the description's hashCode. Only the first item added
            // moves the index from -1 to 0, and later adds leave the index where it is.
            mPlaylist.add(new MediaSessionCompat.QueueItem(description, description.hashCode()));
            mQueueIndex = (mQueueIndex == -1) ? 0 : mQueueIndex;
            mSession.setQueue(mPlaylist);
        }

        @Override
        public void onRemoveQueueItem(MediaDescriptionCompat description) {
            // QueueItem has no value equality, so the item is found by its media id.
            for (MediaSessionCompat.QueueItem item : mPlaylist) {
                if (item.getDescription().getMediaId().equals(description.getMediaId())) {
                    mPlaylist.remove(item);
                    break;
                }
            }
            // The index stays inside the shorter queue; emptying the queue resets it to -1.
            mQueueIndex = Math.min(mQueueIndex, mPlaylist.size() - 1);
            mSession.setQueue(mPlaylist);
        }

        @Override
        public void onPrepare() {
            if (mQueueIndex < 0 || mPlaylist.isEmpty()) {
                // Nothing to play.
                return;
            }

            // Builds fresh metadata with the album bitmap for the current index; setting it on the
            // session shows the item to every controller.
            MediaDescriptionCompat description = mPlaylist.get(mQueueIndex).getDescription();
            mediaId = description.getMediaId();
            mPreparedMedia = MusicLibrary.getMetadata(MusicService.this, mediaId);
            mSession.setMetadata(mPreparedMedia);

            // The session becomes active on the first prepare, and onStop deactivates it again.
            if (!mSession.isActive()) {
                mSession.setActive(true);
            }
        }

        @Override
        public void onPlay() {
            // playingTime is reset and the timer restarted before the readiness check, so the
            // timer also ticks when nothing is queued.
            playingTime = 0;
            startTimer();

            if (!isReadyToPlay()) {
                // Nothing to play.
                if (!ConfigConstants.RELEASE)
                    Log.i("start", "not ready to play");
                return;
            }

            // A skip clears mPreparedMedia, so the new index is prepared here.
            if (mPreparedMedia == null) {
                onPrepare();
            }

            // With a budget of 0 the media is prepared but playback never starts.
            if (remainingTime > 0){
                if (!ConfigConstants.RELEASE)
                    Log.i("prepair and play from", mPreparedMedia.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
                mPlayback.playFromMedia(mPreparedMedia);
                // Static flag read by PlayerActivity to learn that playback has begun.
                PlayerActivity.mIsPlaying = true;
            }else {
                if (!ConfigConstants.RELEASE)
                    Log.i("time", " YOU HAVE NOT ENOUGH TIME");
            }
        }

        @Override
        public void onPause() {
            if (mPlayback != null) {
                mPlayback.pause();
            }
            PlayerActivity.mIsPlaying = false;
            // Unlike onStop, a pause leaves the session active.
            playingTime = 0;
        }

        @Override
        public void onStop() {
            if (mPlayback != null) {
                mPlayback.stop();
            }
            playingTime = 0;
            // The next onPrepare activates the session again.
            mSession.setActive(false);
        }

        @Override
        public void onSkipToNext() {
            // Wraps forward: with 3 items, index 2 becomes 0. An empty queue has nothing to skip to.
            if (mPlaylist.isEmpty()) return;
            mQueueIndex = (++mQueueIndex % mPlaylist.size());
            mPreparedMedia = null;
            onPlay();
        }

        @Override
        public void onSkipToPrevious() {
            // Wraps backward: with 3 items, index 0 becomes 2 and index 2 becomes 1. An empty
            // queue gives -1, and onPlay then finds nothing to play.
            mQueueIndex = (mQueueIndex > 0 ? mQueueIndex : mPlaylist.size()) - 1;
            mPreparedMedia = null;
            onPlay();
        }

        private boolean isReadyToPlay() {
            // Only the queue's length is checked, not the index.
            return (!mPlaylist.isEmpty());
        }
    }

    /**
     * Receives state changes from Playback, forwards each one to the session, and moves the
     * service into or out of the foreground to match.
     */
    public class MediaPlayerListener extends PlaybackInfoListener {

        private final ServiceManager mServiceManager;

        MediaPlayerListener() {
            mServiceManager = new ServiceManager();
        }

        @Override
        public void onPlaybackStateChange(PlaybackStateCompat state) {
            // Report the state to the MediaSession.
            mSession.setPlaybackState(state);

            // Manage the started state of this service.
            switch (state.getState()) {
                // Any other state, such as buffering, leaves the service state unchanged.
                case PlaybackStateCompat.STATE_PLAYING:
                    mServiceManager.moveServiceToStartedState(state);
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    mServiceManager.updateNotificationForPause(state);
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                    mServiceManager.moveServiceOutOfStartedState(state);
                    break;
            }
        }

        class ServiceManager {

            private void moveServiceToStartedState(PlaybackStateCompat state) {
                Notification notification =
                        mMediaNotificationManager.getNotification(
                                mPlayback.getCurrentMedia(), state, getSessionToken());

                if (!mServiceInStartedState) {
                    // Android requires a service started this way to call startForeground shortly
                    // afterwards, and the call below does that.
                    ContextCompat.startForegroundService(
                            MusicService.this,
                            new Intent(MusicService.this, MusicService.class));
                    mServiceInStartedState = true;
                }

                // The pause update reuses this notification id so the same notification
                // is replaced.
                startForeground(MediaNotificationManager.NOTIFICATION_ID, notification);
            }

            private void updateNotificationForPause(PlaybackStateCompat state) {
                // Passing false leaves the service outside the foreground while keeping its
                // notification on screen.
                stopForeground(false);
                // A pause before anything has played has no notification to update.
                if (mPlayback.getCurrentMedia() == null) return;
                Notification notification =
                        mMediaNotificationManager.getNotification(
                                mPlayback.getCurrentMedia(), state, getSessionToken());
                mMediaNotificationManager.getNotificationManager()
                        .notify(MediaNotificationManager.NOTIFICATION_ID, notification);
            }

            private void moveServiceOutOfStartedState(PlaybackStateCompat state) {
                // Passing true removes the notification; stopSelf then ends the started state that
                // startForegroundService began.
                stopForeground(true);
                stopSelf();
                mServiceInStartedState = false;
            }
        }
    }
}
