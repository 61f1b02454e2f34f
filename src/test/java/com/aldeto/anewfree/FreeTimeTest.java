/*
 * Tests the free-time budget around the player. Playing counts down a budget of seconds that is
 * kept both in MusicService and in the SharedPreferences file named by
 * MusicService.REMAINING_TIME. Running out stops playback and opens the dialog tagged "missiles".
 * Its three items watch a rewarded ad, open the full version's store page, or go to the home
 * screen. A new calendar day refills the quota.
 */
package com.aldeto.anewfree;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import com.aldeto.anewfree.activities.PlayerActivity;
import com.aldeto.anewfree.service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.aldeto.anewfree.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FreeTimeTest extends AppHost.WithPlayer {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void playingSpendsTheStoredBudget() {
        player.findViewById(R.id.button_play).performClick();
        // Two seconds of play move the shown budget from 00:30:00, that is 1800 seconds, to
        // 00:29:58, and move the elapsed counter to 00:00:02.
        until("two seconds spent and counted", () -> text(player, R.id.remainingTime).equals("00:29:58 remaining")
                && text(player, R.id.timeFromStart).equals("00:00:02"));
        close(controller);
        int stored = budget().getInt(MusicService.REMAINING_TIME, -1);
        // Closing can count a little more time after the texts matched, so the stored value is
        // only bounded above by 1800 − 2 = 1798.
        assertTrue("stored " + stored, stored <= 1798);

        // After zeroing, getRemainingTime must take the stored value. The screen then shows
        // 00:29:5x because only seconds were spent.
        MusicService.remainingTime = 0; // a new process: the budget comes from storage
        controller = launch();
        player = controller.get();
        assertEquals(MusicService.getRemainingTime(context), stored);
        assertTrue(text(player, R.id.remainingTime).startsWith("00:29:5"));
    }

    @Test
    public void runningOutStopsPlaybackAndShowsTheDialogOnce() {
        // A budget of one second runs out just after play starts, which stops playback.
        MusicService.setTime(player, 1);
        player.findViewById(R.id.button_play).performClick();
        until("stopped", () -> state(player) == PlaybackStateCompat.STATE_STOPPED);
        // 412 is the media notification's id, and stopping must remove that notification.
        assertNull("the notification goes", shadowOf(notifications()).getNotification(412));
        until("the dialog", this::dialogShown);
        dialog().dismiss();
        // Waiting 1.2 s gives further countdown ticks time to reopen the dialog, so its absence
        // shows that the dialog appears only once.
        sleepAndIdle(1200);
        assertFalse("shown once", dialogShown());

        // With a zero budget, play opens the dialog instead of starting playback.
        player.findViewById(R.id.button_play).performClick();
        idle();
        assertTrue("play without time opens the dialog", dialogShown());
        assertNotEquals(PlaybackStateCompat.STATE_PLAYING, state(player));
    }

    @Test
    public void watchingAnAdGivesMinutesAndPlayWorksAgain() {
        MusicService.setTime(player, 0);
        // Item 0 leads to the reward toast. From a budget of 0, the reward leaves exactly 300
        // seconds, shown as 00:05:00, and play works again.
        choose(0);
        until("the reward", () -> ShadowToast.getLatestToast() != null);
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.textToShow);
        assertEquals("You got another 5 minutes", message.getText().toString());
        assertEquals(300, MusicService.getRemainingTime(context));
        assertEquals("00:05:00 remaining", text(player, R.id.remainingTime));
        player.findViewById(R.id.button_play).performClick();
        until("playing", () -> state(player) == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void anAdThatFailsToLoadFreesTheScreen() {
        player.loadRewardedVideoAd();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The progress dialog that loadRewardedVideoAd shows must close when loading fails.
        player.onRewardedVideoAdFailedToLoad(2); // no network
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void buyingOpensTheFullVersionInTheStore() {
        MusicService.setTime(player, 0);
        // Item 1 starts ACTION_VIEW on ConfigConstants.APP_MARKET_PRO.
        choose(1);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(ConfigConstants.APP_MARKET_PRO), intent.getData());
    }

    @Test
    public void waitingGoesToTheHomeScreen() {
        MusicService.setTime(player, 0);
        // Item 2 starts the home screen as a new task, and the player activity is not finished, so
        // it can come back.
        choose(2);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(player.isFinishing());
    }

    @Test
    public void aNewDayRefillsTheQuotaOnce() {
        // While the in-memory budget is 0, getRemainingTime reads this stored 100.
        budget().edit().putInt(MusicService.REMAINING_TIME, 100).apply();
        MusicService.remainingTime = 0;
        assertEquals("the stored budget when none is in memory", 100, MusicService.getRemainingTime(context));
        // An old last free day makes the next resume count as a new day, which resets the budget
        // to DAY_TIME_QUOTE whatever was stored.
        context.getSharedPreferences("last_free_day", Context.MODE_PRIVATE).edit()
                .putString("last_free_day", "2000-01-01").apply();
        controller.pause().resume();
        assertEquals(ConfigConstants.DAY_TIME_QUOTE, MusicService.getRemainingTime(context));

        // Setting 100 on the same day and resuming again must leave it at 100, so the refill
        // happens once per day.
        MusicService.setTime(player, 100);
        controller.pause().resume();
        assertEquals("the same day refills nothing", 100, MusicService.getRemainingTime(context));
        // addTime counts in minutes: 100 + 2 × 60 = 220 seconds, and the new value is written to
        // storage at once.
        MusicService.addTime(player, 2);
        assertEquals(220, budget().getInt(MusicService.REMAINING_TIME, -1));
    }

    private void choose(int which) {
        until("the dialog", this::dialogShown);
        // The fragment wraps an AlertDialog whose list items are picked by index: 0 for the ad, 1
        // for buying, 2 for waiting.
        shadowOf((AlertDialog) dialog().getDialog()).clickOnItem(which);
        idle();
    }

    private DialogFragment dialog() {
        return (DialogFragment) player.getFragmentManager().findFragmentByTag("missiles");
    }

    private boolean dialogShown() {
        // A dismissed fragment is no longer added, so this turns false once the dialog is gone.
        return dialog() != null && dialog().isAdded();
    }

    private SharedPreferences budget() {
        return context.getSharedPreferences(MusicService.REMAINING_TIME, Context.MODE_PRIVATE);
    }

    private static void sleepAndIdle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Uses until rather than a plain sleep, so the main looper keeps running posted work while
        // the time passes.
        until("time to pass", () -> System.currentTimeMillis() >= end);
    }
}
