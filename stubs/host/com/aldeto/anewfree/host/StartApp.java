// The app's start on the host: Robolectric launches PlayerActivity as Android's launcher does,
// lets it connect to MusicService, and prints what the player shows. Run by the README's start
// command; not a test (surefire runs it only when named).
package com.aldeto.anewfree.host;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldeto.anewfree.R;
import com.aldeto.anewfree.activities.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.aldeto.anewfree", PlayerActivity.class.getName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = player.findViewById(R.id.pager);
        System.out.println("PlayerActivity started: " + pager.getAdapter().getCount() + " pages");
        View page = pager.getChildAt(0);
        int image = shadowOf(((ImageView) page.findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
        System.out.println("page " + pager.getCurrentItem() + ": " + text(page.findViewById(R.id.title)) + ", "
                + text(page.findViewById(R.id.gps)) + ", image " + player.getResources().getResourceEntryName(image));
        System.out.println(text(player.findViewById(R.id.remainingTime)) + ", playing time "
                + text(player.findViewById(R.id.timeFromStart)));
        System.out.println("MusicService session queue: "
                + player.mMediaBrowserHelper.getMediaController().getQueue().size() + " scenarios");
    }

    private static CharSequence text(Object view) {
        return ((TextView) view).getText();
    }
}
