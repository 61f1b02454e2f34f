/*
 * Shows one scenario page. The setters store an image resource id, a title and a GPS text in the
 * fragment's argument bundle, and onCreateView inflates the page layout and copies those three
 * values into its image view and two text views. The values are read only when the view is
 * created, so a setter called after that changes nothing on screen until the view is created
 * again.
 */
package com.aldeto.anewfree.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldeto.anewfree.R;

/**
 * One pager page: the scenario's image, title and GPS. The values are kept in the arguments, so a
 * page that the pager restores shows them again.
 */
public class ScreenSlidePageFragment extends Fragment {

    public void setImageResourceId(int imageResourceId) {
        arguments().putInt("image", imageResourceId);
    }

    public void setTitle(String title) {
        arguments().putString("title", title);
    }

    public void setGPS(String gps) {
        arguments().putString("gps", gps);
    }

    private Bundle arguments() {
        // The bundle is created on first use, so the setters and onCreateView all write to and
        // read from one bundle, whichever of them runs first.
        if (getArguments() == null)
            setArguments(new Bundle());
        return getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
        Bundle args = arguments();
        ((ImageView) view.findViewById(R.id.image)).setImageResource(args.getInt("image"));
        ((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.gps)).setText(args.getString("gps"));
        return view;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
