/*
 * Lists the library's media items and lets a tap start one of them. The screen opens its own
 * MusicService connection for the row clicks, connecting in onStart and disconnecting in onStop,
 * so commands from ItemAdapter work only while this screen is started.
 */
package com.aldeto.anewfree.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.widget.ListView;

import com.aldeto.anewfree.R;
import com.aldeto.anewfree.client.MediaBrowserHelper;
import com.aldeto.anewfree.service.MusicLibrary;

import java.util.List;

public class ListActivity extends Activity {
    ListView listview;
    MediaBrowserHelper mMediaBrowserHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses PlayerActivity's connection class, so once the children load, the service queue
        // is filled and prepared from here as well.
        mMediaBrowserHelper = new PlayerActivity.MediaBrowserConnection(this);


        setContentView(R.layout.activity_list);

        listview = findViewById(R.id.listview);
        List<MediaBrowserCompat.MediaItem> items = MusicLibrary.getMediaItems();
        listview.setAdapter(new ItemAdapter(this, items, mMediaBrowserHelper));

    }

    @Override
    protected void onStart() {
        super.onStart();
        mMediaBrowserHelper.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
        mMediaBrowserHelper.onStop();

    }
}
