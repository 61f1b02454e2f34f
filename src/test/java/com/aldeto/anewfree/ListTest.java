/*
 * Walks the path from the player to the scenario list and back. The list button starts
 * ListActivity. A row shows a scenario's name, country and image. Tapping the row's image finishes
 * the list, and the returning player then shows and plays that scenario. Robolectric does not
 * switch between activities by itself, so the test calls the lifecycle steps of both activities by
 * hand in Android's order.
 */
package com.aldeto.anewfree;

import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.aldeto.anewfree.activities.ListActivity;
import com.aldeto.anewfree.activities.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.aldeto.anewfree.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListTest {

    @Before
    public void setUp() {
        AppHost.setUp();
    }

    @Test
    public void pickingARowPlaysItAndThePlayerShowsIt() {
        ActivityController<PlayerActivity> playerController = launch();
        PlayerActivity player = playerController.get();
        player.findViewById(R.id.button_list).performClick();
        Intent open = shadowOf(player).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), open.getComponent().getClassName());

        // Android's order: the list starts before the player stops
        playerController.pause();
        // The list is built from the intent that the player started, so whatever the player put on
        // it reaches ListActivity.
        ActivityController<ListActivity> listController = Robolectric.buildActivity(ListActivity.class, open).setup();
        playerController.stop();
        idle();

        ListView listView = listController.get().findViewById(R.id.listview);
        // populateItems lays out the adapter's rows so that getChildAt can return them; row 1 is
        // the second scenario.
        shadowOf(listView).populateItems();
        View row = listView.getChildAt(1);
        assertEquals("New House Peatbog", text(row, R.id.row1));
        assertEquals("Czech republic", text(row, R.id.row2));
        assertEquals(R.drawable.img_novo,
                shadowOf(((ImageView) row.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());

        // The click goes to the row's image view, not to the row itself.
        row.findViewById(R.id.imageView).performClick();
        assertTrue(listController.get().isFinishing());
        // and the player starts again before the list stops
        listController.pause();
        playerController.restart().start().resume();
        listController.stop().destroy();
        // Back in the player, the pager must be on page 1, the session must be playing and the
        // button panel must show its playing background; the media id "1" matches the picked row's
        // index.
        until("the player shows the scenario picked, playing", () ->
                ((ViewPager) player.findViewById(R.id.pager)).getCurrentItem() == 1
                        && state(player) == PlaybackStateCompat.STATE_PLAYING
                        && shadowOf(player.findViewById(R.id.panel_buttons).getBackground())
                        .getCreatedFromResId() == R.drawable.ui_base_playing);
        assertEquals("1", mediaId(player));
        // close stops playback, so no timer of this test runs on into the next one.
        close(playerController);
    }
}
