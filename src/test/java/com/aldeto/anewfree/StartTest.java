/*
 * Robolectric tests that start PlayerActivity through the launch helper imported from AppHost and
 * inspect the views it builds: the first scenario page, the remaining-time label, the media
 * session queue and the events panel. AppHost.setUp runs before each test, and each test hands its
 * controller to close when done.
 */
package com.aldeto.anewfree;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.aldeto.anewfree.activities.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.aldeto.anewfree.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppHost.setUp();
    }

    @Test
    @Config(qualifiers = "w360dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsTheFirstScenarioAndTheFreeTime() {
        ActivityController<PlayerActivity> controller = launch();
        PlayerActivity player = controller.get();
        ViewPager pager = player.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        View page = pager.getChildAt(0);
        assertEquals("Ore Mountains", text(page, R.id.title));
        assertEquals("50.4862003N 13.3427403E", text(page, R.id.gps));
        // getCreatedFromResId returns the resource id the drawable was loaded from, so the page
        // must show img_krusnohor.
        assertEquals(R.drawable.img_krusnohor,
                shadowOf(((ImageView) page.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        assertEquals("00:30:00 remaining", text(player, R.id.remainingTime));
        assertEquals(3, controller(player).getQueue().size());
        View events = player.findViewById(R.id.button_set);
        View panel = player.findViewById(R.id.panel_buttons);
        // With the 360dp width set above, the events button's left and right edges must lie
        // between 0 and the panel's width.
        assertTrue(events.getLeft() >= 0 && events.getRight() <= panel.getWidth());
        close(controller);
    }

    @Test
    @Config(qualifiers = "cs-rCZ")
    public void czechLocaleGivesCzechTitles() {
        ActivityController<PlayerActivity> controller = launch();
        View page = ((ViewPager) controller.get().findViewById(R.id.pager)).getChildAt(0);
        assertEquals("Procházka pro krušnohorském lese", text(page, R.id.title));
        close(controller);
    }

    @Test
    public void aPlayerCreatedAgainHasItsOwnPagesAndEventsPanel() {
        ActivityController<PlayerActivity> first = launch();
        close(first);
        ActivityController<PlayerActivity> again = launch();
        PlayerActivity player = again.get();
        assertEquals(3, ((ViewPager) player.findViewById(R.id.pager)).getAdapter().getCount());
        player.findViewById(R.id.button_set).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.events_layout).getVisibility());
        assertNotEquals(View.VISIBLE, first.get().findViewById(R.id.events_layout).getVisibility());
        close(again);
    }
}
