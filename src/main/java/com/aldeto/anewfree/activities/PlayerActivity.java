/*
 * Runs the main player screen: a pager with one page per library track, play, previous and next
 * buttons, and a daily listening-time quota. It talks to MusicService through a
 * MediaBrowserConnection opened in onStart and closed in onStop. MediaBrowserListener copies the
 * session's playback state into the static mIsPlaying flag and moves the pager to the playing
 * track. onResume grants the quota once per calendar day, checks what is left and starts a
 * half-second timer that refreshes the time labels and raises TimeIsOverDialog at zero; onPause
 * stops that timer. Choosing the ad option in that dialog loads a rewarded video, and its reward
 * is added to the remaining time.
 */
package com.aldeto.anewfree.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.aldeto.anewfree.ConfigConstants;
import com.aldeto.anewfree.R;
import com.aldeto.anewfree.client.MediaBrowserHelper;
import com.aldeto.anewfree.components.NonSwipeableViewPager;
import com.aldeto.anewfree.data.TimeHelper;
import com.aldeto.anewfree.service.MusicLibrary;
import com.aldeto.anewfree.service.MusicService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends FragmentActivity
        implements RewardedVideoAdListener,
        ScreenSlidePageFragment.OnFragmentInteractionListener {
    /**
     * Created once in onCreate and given this activity, so its first option can call
     * loadRewardedVideoAd. showNoTimeDialog reuses this one instance.
     */
    TimeIsOverDialog timeIsOverDialog;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private TextView mremainingTimeTextView;
    private TextView timeFromStart;
    /**
     * Number of library tracks, read after buildLibrary. It is both the pager's page count and the
     * modulus for wrapping in changeSong.
     */
    private int max_count = 0;
    /**
     * Button panel whose background setPlayingImage swaps between the playing and paused
     * drawables.
     */
    private View buttons_view = null;

    private RewardedVideoAd mRewardedVideoAd;

    /**
     * Static so that ItemAdapter can set it through setPlayFromListId without an activity
     * instance.
     */
    private static int playFromListId;
    private static boolean startPlaying;
    ConstraintLayout eventsTextView;
    TextView events_text;

    /**
     * Static and reloaded on every onCreate; setPlayingImage picks one of the two.
     */
    private static Drawable playing_drawable;
    private static Drawable paused_drawable;
    ProgressDialog progress;
    /**
     * Set by MediaBrowserListener from the session's playback state. The play button reads it to
     * choose between starting and pausing.
     */
    public static boolean mIsPlaying;
    /**
     * Debounce flag for changeSong. It is true from the pager move until the delayed skip command
     * has been sent, so extra taps in that window are ignored.
     */
    public static boolean blockControl;
    public MediaBrowserHelper mMediaBrowserHelper;
    /**
     * Lets the timer show TimeIsOverDialog only once each time the remaining time reaches zero. It
     * is cleared when the remaining time becomes positive again.
     */
    private boolean wasNotified=false;

    Timer timerTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The library must be built before the pager is set up, because getCountOfMedia and the
        // pager adapter read from it. The device locale is passed in.
        MusicLibrary.buildLibrary(getResources().getConfiguration().locale);
        setContentView(R.layout.activity_main);
        Intent intent = getIntent();
        intent.getStringExtra("playFromListId");

        ClickListener clickListener = new ClickListener();
        findViewById(R.id.button_previous).setOnClickListener(clickListener);
        findViewById(R.id.button_play).setOnClickListener(clickListener);
        findViewById(R.id.button_next).setOnClickListener(clickListener);
        findViewById(R.id.button_set).setOnClickListener(clickListener);

        mremainingTimeTextView = findViewById(R.id.remainingTime);
        timeFromStart  = findViewById(R.id.timeFromStart);

        // The listener registered here receives playback state and metadata changes once the
        // helper connects in onStart.
        mMediaBrowserHelper = new MediaBrowserConnection(this);
        mMediaBrowserHelper.registerCallback(new MediaBrowserListener());

        MobileAds.initialize(this,
                ConfigConstants.AD_ID);
        // Use an activity context to get the rewarded video instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);



        timeIsOverDialog = new TimeIsOverDialog();
        timeIsOverDialog.setActivity(this);

        mPager = findViewById(R.id.pager);

        playing_drawable = ContextCompat.getDrawable(this, R.drawable.ui_base_playing);
        paused_drawable = ContextCompat.getDrawable(this, R.drawable.ui_base);

        buttons_view = getWindow().getDecorView().findViewById(R.id.panel_buttons);

        max_count = MusicLibrary.getCountOfMedia();
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        final NonSwipeableViewPager pager = findViewById(R.id.pager);
        final ConstraintLayout panel_buttons = findViewById(R.id.panel_buttons);
        ViewTreeObserver obs = pager.getViewTreeObserver();
        // Sizes the button panel once the pager has its real width, which is not known yet during
        // onCreate.
        obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once, so the sizing runs on the first layout pass only.
                pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The panel takes 80% of the pager width with a fixed width-to-height ratio. For
                // example, a 1000 px pager gives a panel 800 px wide and 800 / 1.764 = 453 px high
                // after truncation.
                int panel_width = (int) (pager.getWidth()*0.8);
                int ideal_height = (int)(panel_width/1.764);
                panel_buttons.setMaxWidth(panel_width);
                panel_buttons.setMinWidth(panel_width);
                panel_buttons.setMinHeight( ideal_height);
                panel_buttons.setMaxHeight( ideal_height);
            }
        });

    }

    public void onStart() {
        super.onStart();
        mMediaBrowserHelper.onStart();


        // Calls onResume directly, so on a normal start its quota check, dialog check and timer
        // setup run twice. setTimeTimer cancels the earlier timer, and showNoTimeDialog skips a
        // dialog that is already added.
        onResume();
    }

    /**
     * Matches the panel background to mIsPlaying. It is called on resume and after every media
     * controller callback.
     */
    protected void setButtonImage() {
        if(mIsPlaying)
            setPlayingImage(true);
        else
            setPlayingImage(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The yyyy-MM-dd format is zero-padded, so comparing the strings orders them like dates.
        // The quota is reset to DAY_TIME_QUOTE, and the day is stored, only when today is later
        // than the stored day, so each day's quota is granted once.
        SharedPreferences sharedPref = getSharedPreferences("last_free_day", MODE_PRIVATE);

        String last_free_day = sharedPref.getString("last_free_day", "");
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());


        if(last_free_day.compareTo(date)<0){
            sharedPref.edit().putString("last_free_day",date).apply();
            MusicService.setTime(this,ConfigConstants.DAY_TIME_QUOTE);
        }

        setButtonImage();

        // Shows the dialog right away on resume when the time is already used up. While the screen
        // stays open, the timer handles the moment the time reaches zero.
        int time = MusicService.getRemainingTime(this);


        if(time <= 0) {
            showNoTimeDialog();
        }

        // Requests read access to external storage when it is missing and no rationale is due.
        // When a rationale should be shown, nothing is requested here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        69);
            }
        }

        updateTime();

        setTimeTimer();

        // Turns an index of -1 into 0; any other value is kept.
        playFromListId = (playFromListId != -1) ? playFromListId : 0;

    }

    /**
     * Called by ItemAdapter when a list row is tapped, before playback starts and the list closes.
     */
    public static void setPlayFromListId(int id){
        playFromListId = id;
    }

    public static void setStartPlaying(boolean startPlaying) {
        PlayerActivity.startPlaying = startPlaying;
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Stops label refreshes and dialog checks while the screen is not in the foreground. This
        // relies on onResume having created timerTime.
        cancelTimeTimer();

    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }


    /**
     * Builds a new ScreenSlidePageFragment for each requested position and fills it with the
     * image, title and GPS value from MusicLibrary.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The position as a string is the MusicLibrary key, the same key form that ItemAdapter
            // uses for list rows.
            String position_text = position+"";
            ScreenSlidePageFragment screenSlidePageFragment = new ScreenSlidePageFragment();
            screenSlidePageFragment.setImageResourceId(MusicLibrary.getAlbumImageResource(position_text));
            screenSlidePageFragment.setTitle(MusicLibrary.getTitle(position_text));
            screenSlidePageFragment.setGPS(MusicLibrary.getGPS(position_text));
            return screenSlidePageFragment;
        }

        @Override
        public int getCount() {
            return max_count;
        }

    }

    private void setTimeTimer(){
        // onResume may run twice (from onStart too), so drop a still running timer first
        if(timerTime != null)
            timerTime.cancel();
        timerTime = new Timer();
        // First runs after 500 ms and then every 500 ms. The work is posted to the UI thread
        // because it touches views and shows a dialog.
        timerTime.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PlayerActivity.this.updateTime();
                        // Tests for exactly zero. wasNotified keeps the dialog from being shown
                        // again on every tick while the time stays at zero.
                        if(MusicService.getRemainingTime(PlayerActivity.this.getApplicationContext()) == 0 && !wasNotified) {
                            showNoTimeDialog();
                            wasNotified = true;
                        }

                        // Re-arms the notice once time is added, for example after a reward, so
                        // the next drop to zero shows the dialog again.
                        if(MusicService.getRemainingTime(PlayerActivity.this.getApplicationContext()) > 0 && wasNotified){
                            wasNotified = false;
                        }
                    }
                });
                }
            },500,500);
    }

    /**
     * Refreshes the remaining-time, event and played-time labels from MusicService. It does
     * nothing until onCreate has found the remaining-time view.
     */
    private void updateTime(){
        if(mremainingTimeTextView != null){


                // With PRO_VERSION set, a fixed label replaces the quota text.
                if(ConfigConstants.PRO_VERSION){
                    mremainingTimeTextView.setText("PRO VERSION");
                }else {
                    mremainingTimeTextView.setText(TimeHelper.secToString(Long.valueOf(MusicService.getRemainingTime(this))) + " remaining");
                }


            // The events views are found lazily: the first call only looks them up, and later calls
            // fill in the text.
            if(eventsTextView != null){
                events_text.setText(MusicService.getEventPlan(this)+"");
            } else {
                eventsTextView = findViewById(R.id.events_layout);

                events_text = findViewById(R.id.eventPlan);

            }

            // Shows the played time as formatted by TimeHelper.secToString.
            timeFromStart.setText(TimeHelper.secToString(Long.valueOf(MusicService.getPlaingTime(this))));
        }
    }

    private void cancelTimeTimer(){
        timerTime.cancel();
        timerTime.purge();
    }

    /**
     * The user cannot dismiss the progress dialog; onRewardedVideoAdLoaded or
     * onRewardedVideoAdFailedToLoad dismisses it.
     */
    public void loadRewardedVideoAd() {
        // A new dialog on each call; the field keeps it so that the ad callbacks can dismiss it.
        progress=new ProgressDialog(this);
        progress.setTitle("Loading");
        progress.setMessage("Wait while loading...");
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();
        mRewardedVideoAd.loadAd(ConfigConstants.AD_ID2,
                new AdRequest.Builder().build());
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Shows the ad only when it reports itself loaded, and only then dismisses the progress
        // dialog.
        if (mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
            if(progress != null)
            progress.dismiss();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
    }

    @Override
    public void onRewarded(final RewardItem reward) {
        // Posted to the main looper, so the toast is built on the UI thread whichever thread
        // delivers the reward.
        new Handler(getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        RevartDialog.showRewartDialog(PlayerActivity.this, reward.getAmount());

                    }
                });



        // Adds the reward amount to the remaining time and refreshes the labels at once rather
        // than waiting for the next timer tick.
        MusicService.addTime(this,reward.getAmount());
        updateTime();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Dismisses the loading dialog on failure so the screen is not left blocked; no time is
        // added.
        if(progress != null)
            progress.dismiss();
    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.button_play:

                    // Play and pause both need MusicService.hasEngoughTime to pass; otherwise the
                    // no-time dialog opens instead.
                    if(MusicService.hasEngoughTime()) {
                        if (!mIsPlaying) {

                            // onPreExecute runs on the UI thread, so the playing image appears at
                            // once, while the play command is sent from a background thread.
                            // mIsPlaying changes only when the session reports the new state.
                            AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>(){

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    PlayerActivity.this.setPlayingImage(true);
                                }

                                @Override
                                protected Void doInBackground(Void... voids) {
                                    mMediaBrowserHelper.getTransportControls().play();
                                    return null;
                                }
                            };

                            task.execute();

                        } else {
                            // Pausing updates the image first, then sends the command from the UI
                            // thread.
                            PlayerActivity.this.setPlayingImage(false);
                            mMediaBrowserHelper.getTransportControls().pause();
                        }
                    } else {
                        PlayerActivity.this.showNoTimeDialog();
                    }
                    break;

                case R.id.button_next:
                    PlayerActivity.this.changeSong(changeSong.NEXT);
                    break;

                case R.id.button_previous:
                    PlayerActivity.this.changeSong(changeSong.PREV);
                    break;

                case R.id.button_set:
                    // Toggles the events panel. eventsTextView is found by the first updateTime
                    // call, which onResume makes before any click can arrive.
                    if(eventsTextView.getVisibility() == View.VISIBLE)
                        eventsTextView.setVisibility(View.INVISIBLE);
                    else
                        eventsTextView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Posts the change through runOnUiThread, so callers on other threads can use it.
     */
    public void setPlayingImage(final boolean playing){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = playing ? playing_drawable : paused_drawable;
                // Before API 16 only setBackgroundDrawable exists; from API 16 on, setBackground
                // is used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                   buttons_view.setBackgroundDrawable(drawable);
                } else {
                   buttons_view.setBackground(drawable);
                    buttons_view.invalidateDrawable(drawable);
                }
                buttons_view.invalidateDrawable(drawable);
            }
        });
    }

    /**
     * Moves the pager at once and sends the matching skip command 500 ms later on a timer thread.
     * blockControl ignores further presses until that command is sent.
     */
    private void changeSong(final changeSong direction){

        if(blockControl)
            return;

        blockControl = true;

        int curr = mPager.getCurrentItem();
        // Wraps around at both ends. With 5 tracks, NEXT from 4 gives (4+1)%5 = 0 and PREV from 0
        // gives (0-1+5)%5 = 4; adding max_count keeps the left operand non-negative.
        int next =
                (direction == PlayerActivity.changeSong.NEXT)
                        ? ((curr+1)%max_count)
                        : ((curr-1+max_count)%max_count);

        mPager.setCurrentItem(next,true);

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(direction == PlayerActivity.changeSong.NEXT){
                    mMediaBrowserHelper.getTransportControls().skipToNext();
                } else {
                    mMediaBrowserHelper.getTransportControls().skipToPrevious();
                }

                // Released only after the skip is sent; cancelling then ends this one-shot timer's
                // thread.
                blockControl = false;
                timer.cancel();
            }
        },500);
    }

    /**
     * Receives media controller callbacks through the helper and keeps mIsPlaying, the pager and
     * the button image in step with the session.
     */
    private class MediaBrowserListener extends MediaControllerCompat.Callback {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat playbackState) {
            if(playbackState != null){
                // A null state leaves mIsPlaying as it was, but the image is still refreshed.
                PlayerActivity.mIsPlaying = playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
            }
            PlayerActivity.this.setButtonImage();
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if(metadata == null) {
                return;
            }
            // The media ID must be a numeric track index, the same index the pager uses;
            // Integer.parseInt throws on anything else.
            String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
            mPager.setCurrentItem(Integer.parseInt(mediaId));

            PlayerActivity.this.setButtonImage();
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            PlayerActivity.this.setButtonImage();
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
            PlayerActivity.this.setButtonImage();
        }

    }

    /**
     * Static so that ListActivity can create one too. Each instance binds to MusicService and,
     * when the children load, queues them all and prepares playback.
     */
    public static class MediaBrowserConnection extends MediaBrowserHelper {

        MediaBrowserConnection(Context context) {
            super(context, MusicService.class);
        }

        @Override
        protected void onConnected(@NonNull MediaControllerCompat mediaController) {
            super.onConnected(mediaController);


        }

        @Override
        protected void onChildrenLoaded(@NonNull String parentId,
                                        @NonNull List<MediaBrowserCompat.MediaItem> children) {
            super.onChildrenLoaded(parentId, children);

            // Every loaded child is queued in the order given, so queue positions follow the order
            // of the children.
            final MediaControllerCompat mediaController = getMediaController();

            // Queue up all media items.
            for (final MediaBrowserCompat.MediaItem mediaItem : children) {
                mediaController.addQueueItem(mediaItem.getDescription());
            }

            // Call prepare now so pressing play just works.
            mediaController.getTransportControls().prepare();
        }
    }

    public enum changeSong {
        NEXT,
        PREV
    }

    /**
     * isAdded prevents a second show while this dialog instance is already attached.
     */
    public void showNoTimeDialog(){

        if(!timeIsOverDialog.isAdded())
            timeIsOverDialog.show(getFragmentManager(), "missiles");

    }

    /**
     * Opens the track list; picking a row there starts playback and closes the list again.
     */
    public void goToList(View view) {

        Intent intent = new Intent(this, ListActivity.class);
        startActivity(intent);
    }

    /**
     * Disconnects from MusicService, matching the connect in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        mMediaBrowserHelper.onStop();
    }
}
