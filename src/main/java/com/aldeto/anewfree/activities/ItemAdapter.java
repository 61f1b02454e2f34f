/*
 * Supplies one list row per media item for ListActivity. Each row's title, second line and album
 * image come from MusicLibrary, keyed by the row position as a string, so list positions must
 * match library keys. Tapping a row's image stores that index in MusicService and PlayerActivity,
 * prepares and plays through the shared MediaBrowserHelper, and then closes the list.
 */
package com.aldeto.anewfree.activities;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldeto.anewfree.R;
import com.aldeto.anewfree.client.MediaBrowserHelper;
import com.aldeto.anewfree.service.MusicLibrary;
import com.aldeto.anewfree.service.MusicService;

import java.util.List;

public class ItemAdapter extends BaseAdapter {
    Context context;
    /**
     * Static and replaced by every new adapter's constructor, so getView inflates rows with the
     * inflater of the adapter built last.
     */
    private static LayoutInflater inflater = null;
    private List<MediaBrowserCompat.MediaItem> items;
    MediaBrowserHelper mMediaBrowserHelper;
    public ItemAdapter(Context context, List<MediaBrowserCompat.MediaItem> items, MediaBrowserHelper mMediaBrowserHelper) {
        this.context = context;
        this.items = items;
        this.mMediaBrowserHelper = mMediaBrowserHelper;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the ID, since the items carry no numeric IDs of their own.
        return i;
    }
    @Override
    public View getView(final int i, View view, ViewGroup parent) {
        View vi = view;
        // Reuses a recycled row when one is given and inflates the row layout only for new rows.
        if (vi == null)
            vi = inflater.inflate(R.layout.row, null);

        TextView text = vi.findViewById(R.id.row1);
        TextView text2 = vi.findViewById(R.id.row2);
        ImageView image = vi.findViewById(R.id.imageView);

        text.setText(MusicLibrary.getTitle(""+i));
        text2.setText(MusicLibrary.getSecondRow(""+i));
        image.setImageResource(MusicLibrary.getAlbumImageResource(""+i));

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The index is set on both sides before the commands, so the service and the
                // player screen agree on the track. The context must be the ListActivity, which is
                // finished afterwards.
                MusicService.setId(i);
                PlayerActivity.setPlayFromListId(i);
                mMediaBrowserHelper.getTransportControls().prepare();
                mMediaBrowserHelper.getTransportControls().play();
                ((ListActivity)context).finish();

            }
        });
        return vi;
    }
}
