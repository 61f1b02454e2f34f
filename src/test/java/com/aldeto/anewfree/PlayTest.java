/*
 * Drives playback through the player's buttons, through a second media browser client and through
 * media files that fail to open. It checks the session state and metadata, the notification, the
 * panel background and the event plan that MusicService reports. Each plan line starts with a
 * sound name padded to ten characters, then a tab, then for backgrounds a 1 or 0, and the tests
 * match on these prefixes. Three scenarios are queued with media ids "0", "1" and "2": Ore
 * Mountains, New House Peatbog and Kokotsko Ponds.
 */
package com.aldeto.anewfree;

import android.app.Notification;
import android.content.ComponentName;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.aldeto.anewfree.activities.PlayerActivity;
import com.aldeto.anewfree.service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.aldeto.anewfree.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayTest extends AppHost.WithPlayer {

    @Test
    public void playThenPause() {
        player.findViewById(R.id.button_play).performClick();
        until("playing", () -> state(player) == PlaybackStateCompat.STATE_PLAYING);
        // The panel's drawable is ui_base_playing while playing and ui_base once paused.
        assertEquals(R.drawable.ui_base_playing, panelBackground());
        assertTrue("the first background plays", anyPlaying());
        // The plan fills in after playback starts, so the test waits for its first line, forest,
        // before reading the notification.
        until("the plan", () -> MusicService.getEventPlan(player).startsWith("forest"));
        assertEquals("Ore Mountains", notificationTitle());

        player.findViewById(R.id.button_play).performClick();
        until("paused", () -> state(player) == PlaybackStateCompat.STATE_PAUSED);
        assertFalse("every sound stops", anyPlaying());
        assertEquals(R.drawable.ui_base, panelBackground());
        assertEquals("the notification stays", "Ore Mountains", notificationTitle());
        // The notification is rebuilt on pause, and MediaNotificationManager picks ic_media_pause
        // for every state but playing.
        assertEquals("updated", android.R.drawable.ic_media_pause,
                shadowOf(notifications()).getNotification(412).getSmallIcon().getResId());
    }

    @Test
    public void nextAndPreviousWrapAround() {
        ViewPager pager = player.findViewById(R.id.pager);
        // Previous on page 0 wraps to the last of the three pages, index 2, and plays it.
        player.findViewById(R.id.button_previous).performClick();
        assertEquals(2, pager.getCurrentItem());
        until("the service plays the last scenario", () -> "2".equals(mediaId(player))
                && state(player) == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Kokotsko Ponds", notificationTitle());

        // The test waits until blockControl is false again, so the next press is not made while
        // the controls are blocked.
        until("the buttons free again", () -> !PlayerActivity.blockControl);
        // Next on the last page, index 2, wraps to index 0.
        player.findViewById(R.id.button_next).performClick();
        assertEquals(0, pager.getCurrentItem());
        until("the service plays the first scenario", () -> "0".equals(mediaId(player)));
        assertEquals("Ore Mountains", notificationTitle());
    }

    @Test
    public void theNextBackgroundTakesOverAfterTheFirstOnesDuration() {
        player.findViewById(R.id.button_previous).performClick(); // Kokotsko Ponds: ripples plays 3 s
        // The waits come in order: ripples playing, then reeds on the second line playing too,
        // then ripples at 0 as it fades. The next background therefore starts before the first one
        // has faded.
        until("ripples first", () -> MusicService.getEventPlan(player).startsWith("ripples   \t1"));
        until("then reeds, in order", () -> MusicService.getEventPlan(player).split("\n")[1].startsWith("reeds     \t1"));
        until("ripples fades out", () -> MusicService.getEventPlan(player).startsWith("ripples   \t0"));
    }

    @Test
    public void eventsPanelShowsThePlanWhilePlaying() {
        View panel = player.findViewById(R.id.events_layout);
        // button_set toggles the events panel: the first press makes it visible and the second
        // makes it INVISIBLE.
        player.findViewById(R.id.button_set).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        player.findViewById(R.id.button_play).performClick();
        // a line per background and per event: forest, brook, woodpecker, cuckoo
        until("the plan", () -> text(player, R.id.eventPlan).split("\n").length == 4);
        // The names are padded to ten characters, which is exactly the length of "woodpecker", so
        // every tab lines up. Background lines carry a 1 or a 0 after the tab, and event lines are
        // matched only up to the tab.
        String[] lines = text(player, R.id.eventPlan).split("\n");
        assertTrue(lines[0], lines[0].startsWith("forest    \t1"));
        assertTrue(lines[1], lines[1].startsWith("brook     \t0"));
        assertTrue(lines[2], lines[2].startsWith("woodpecker\t"));
        assertTrue(lines[3], lines[3].startsWith("cuckoo    \t"));
        player.findViewById(R.id.button_set).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void anotherClientBrowsesAndDrivesTheSameSession() throws Exception {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // A one-element array lets the anonymous callback reach the browser, which is not yet
        // assigned when the callback is created.
        MediaBrowserCompat[] browser = new MediaBrowserCompat[1];
        browser[0] = new MediaBrowserCompat(RuntimeEnvironment.getApplication(),
                new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        browser[0].subscribe(browser[0].getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
                            @Override
                            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                                items.addAll(children);
                            }
                        });
                    }
                }, null);
        browser[0].connect();
        // The root has three children, one for each scenario.
        until("the children", () -> items.size() == 3);
        assertEquals("root", browser[0].getRoot());
        assertEquals("New House Peatbog", items.get(1).getDescription().getTitle().toString());

        MediaControllerCompat other = new MediaControllerCompat(player, browser[0].getSessionToken());
        // Both controllers share one session, so removing an item through the other controller
        // shrinks the player's queue from 3 to 2.
        other.removeQueueItem(items.get(1).getDescription());
        until("one scenario fewer", () -> controller(player).getQueue().size() == 2);
        // A pause before anything has played must not break the session, and the play that follows
        // still starts playback.
        other.getTransportControls().pause(); // before anything has played
        idle();
        other.getTransportControls().play();
        until("playing", () -> state(player) == PlaybackStateCompat.STATE_PLAYING);
        other.getTransportControls().pause();
        until("paused", () -> state(player) == PlaybackStateCompat.STATE_PAUSED);
        browser[0].disconnect();
    }

    @Test
    public void aBackgroundThatCannotBeOpenedIsLeftOut() {
        // With brook.mp3 refused, the first scenario's plan has three lines instead of four.
        refuse("brook.mp3");
        player.findViewById(R.id.button_play).performClick();
        until("playing", () -> state(player) == PlaybackStateCompat.STATE_PLAYING);
        until("the plan", () -> MusicService.getEventPlan(player).startsWith("forest"));
        assertEquals("forest, woodpecker, cuckoo", 3, MusicService.getEventPlan(player).split("\n").length);
    }

    @Test
    public void withNoBackgroundToOpenNothingPlays() {
        refuse("forest.mp3", "brook.mp3");
        player.findViewById(R.id.button_play).performClick();
        // mIsPlaying turning true shows that the click got through, yet with both backgrounds
        // refused the session never reaches playing and no MediaPlayer plays.
        until("the service took the play", () -> PlayerActivity.mIsPlaying);
        assertNotEquals(PlaybackStateCompat.STATE_PLAYING, state(player));
        assertFalse(anyPlaying());
    }

    @Test
    public void playingAgainLeavesNoTimerRunning() {
        playAndPause();
        // The baseline is the count taken after one play and pause.
        long timers = timerThreads();
        for (int i = 0; i < 3; i++)
            playAndPause();
        // After three more cycles the count must fall back to the baseline, so no play leaves its
        // timers running.
        until("the timers of each play end", () -> timerThreads() <= timers);
    }

    @Test
    public void aServiceCreatedAgainStartsAtTheStartOfItsQueue() {
        MediaBrowserCompat other = new MediaBrowserCompat(player, new ComponentName(player, MusicService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        // The second client keeps the service alive while the player is stopped, so the player's
        // reconnection reaches the same service.
        other.connect(); // keeps the service while the player is away
        // The reconnection queues the player's three scenarios a second time, which makes six.
        controller.pause().stop().restart().start().resume(); // and the player's scenarios are queued again
        until("six in the queue", () -> controller(player).getQueue().size() == 6);
        // The sixth item has media id "2", so ids repeat across the two copies.
        player.findViewById(R.id.button_previous).performClick(); // the sixth
        until("the last scenario", () -> "2".equals(mediaId(player)));
        other.disconnect();
        // After both clients are gone, the next launch meets a newly created service.
        close(controller);

        controller = launch();
        player = controller.get();
        // The new service holds the three scenarios once and starts at "0", not at the scenario
        // the old service last played.
        assertEquals(3, controller(player).getQueue().size());
        assertEquals("0", mediaId(player));
    }

    private void playAndPause() {
        player.findViewById(R.id.button_play).performClick();
        // The session state and the activity's flag must both agree before the next click, so no
        // click lands during a pending change.
        until("playing", () -> state(player) == PlaybackStateCompat.STATE_PLAYING && PlayerActivity.mIsPlaying);
        player.findViewById(R.id.button_play).performClick();
        until("paused", () -> state(player) == PlaybackStateCompat.STATE_PAUSED && !PlayerActivity.mIsPlaying);
    }

    private static long timerThreads() {
        // java.util.Timer gives its threads the default name "Timer-" plus a number, so this
        // counts live timer threads in the JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** Files of the first scenario that MediaPlayer cannot open. */
    private void refuse(String... files) {
        for (String file : files)
            ShadowMediaPlayer.addException(DataSource.toDataSource(player,
                    Uri.parse(player.getFilesDir() + "/scenarioFolder/" + file)), new IOException(file));
    }

    private int panelBackground() {
        return shadowOf(player.findViewById(R.id.panel_buttons).getBackground()).getCreatedFromResId();
    }

    private static String notificationTitle() {
        // 412 is the media notification's id, and EXTRA_TITLE holds the title that the builder
        // took from the description.
        Notification notification = shadowOf(notifications()).getNotification(412);
        assertNotNull("no media notification", notification);
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }
}
