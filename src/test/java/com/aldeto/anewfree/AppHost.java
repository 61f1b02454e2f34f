package com.aldeto.anewfree;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import com.aldeto.anewfree.activities.PlayerActivity;
import com.aldeto.anewfree.service.MusicService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a device gives that the host must be told (media it can play, players that refuse calls in
 * the wrong state), and the ways a user drives the app.
 */
public class AppHost {

    public static final List<MediaPlayer> players = new ArrayList<>();

    /** Run before each test: the app's static state lives on from one test to the next. */
    public static void setUp() {
        players.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        MusicService.remainingTime = 0;
        MusicService.playingTime = 0;
        MusicService.setId(-1);
        PlayerActivity.mIsPlaying = false;
        PlayerActivity.blockControl = false;
        PlayerActivity.setPlayFromListId(0);
    }

    /** A test that starts with the player launched, and closes it at its end. */
    public abstract static class WithPlayer {
        protected ActivityController<PlayerActivity> controller;
        protected PlayerActivity player;

        @Before
        public void launchPlayer() {
            AppHost.setUp();
            controller = launch();
            player = controller.get();
        }

        @After
        public void closePlayer() {
            close(controller);
        }
    }

    public static ActivityController<PlayerActivity> launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.aldeto.anewfree", PlayerActivity.class.getName());
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, launch).setup();
        idle();
        return player;
    }

    /** Stops what plays and closes the player, so that no timer of this test goes on. */
    public static void close(ActivityController<PlayerActivity> player) {
        try {
            controller(player.get()).getTransportControls().stop();
            idle();
        } catch (IllegalStateException notConnected) {
            // nothing plays without a connection
        }
        player.pause().stop().destroy();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; timers run on threads of their own. */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static MediaControllerCompat controller(PlayerActivity player) {
        return player.mMediaBrowserHelper.getMediaController();
    }

    public static int state(PlayerActivity player) {
        PlaybackStateCompat state = controller(player).getPlaybackState();
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    public static String mediaId(PlayerActivity player) {
        MediaMetadataCompat metadata = controller(player).getMetadata();
        return metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static boolean anyPlaying() {
        for (MediaPlayer player : players)
            if (player.isPlaying())
                return true;
        return false;
    }

    public static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
