package com.aldeto.anewfree.service.engeine;

import android.media.MediaPlayer;
import android.util.Log;

import com.aldeto.anewfree.ConfigConstants;
import com.aldeto.anewfree.data.TimeHelper;
import com.aldeto.anewfree.service.NatureGenerator;

import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * represent one SoundEvent, handles one mediaplayer, can play it on time, schedule occurence etc
 *
 */
public class SoundEvent implements MediaPlayer.OnPreparedListener {
    private Random r = new Random();
    private String name;
    private boolean wantToPlay = false;
    private MediaPlayer mediaPlayer;

    private int time_m = 10*1000;
    private int timie_sigma = 5*1000;
    private double volume_m = 1;
    private double volume_sigma = 0;
    private int time_start_m = 0;
    private int time_start_sigma = 0;
    private int time_duration_m = 0;
    private int time_duration_sigma = 0;
    public int event_occurence_m = 0;
    public int event_occurence_sigma = 0;
    private double dropoutPbt; //probability to drop out one sound execution
    private boolean droppingNext = false;
    /**
     * the current volume (the level is randomized each time we are plaing)
     * we should consider restarting it every time it start
     */
    private float volume=1;
    private boolean wasPrepaired = false;
    private TimerTask next_occur;
    private TimerTask next_window_event;
    private TimerTask stop_window_event;
    private TimerTask start_window_event;
    /**
     * Each Timer runs on its own thread, so the tasks below run off the main thread.
     */
    private Timer timerRepeat;
    private Timer timerStart;
    private Timer timerDuration;
    private Timer timerOccurence;

    public SoundEvent(String filename, MediaPlayer mediaPlayer)  {
        this.name = filename;
        this.mediaPlayer = mediaPlayer;
        initAllTimers();

    }

    public void start(){
        // A cancelled Timer cannot be reused, so start ends the current timers and builds fresh
        // ones. softStart keeps the current ones, so after stopNow only start can restart this event.
        cancelAllTimers();
        initAllTimers();
        softStart();
    }

    /**
     * start when timing come
     */
    public void softStart() {
        wantToPlay=true;
        scheduleStartPlaying();
    }


    /**
     * stop imediatly
     */
    public void stopNow(){
        wantToPlay=false;
        // Rewinding after the pause makes the next start play the clip from the beginning.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
        cancelAllTimers();
    }

    public void releaseSources(){
        mediaPlayer.release();
    }
    
    private void initAllTimers(){
        timerRepeat = new Timer();
        timerStart = new Timer();
        timerDuration = new Timer();
        timerOccurence = new Timer();
    }
    /**
     * cancel drops pending tasks and ends each timer thread; purge clears the cancelled entries
     * from the queue.
     */
    private void cancelAllTimers(){
        if (timerRepeat != null) {
            timerRepeat.cancel();
            timerRepeat.purge();
        }
        if (timerStart!= null) {
            timerStart.cancel();
            timerStart.purge();
        }
        if (timerDuration != null) {
            timerDuration.cancel();
            timerDuration.purge();
        }
        if (timerOccurence!= null) {
            timerOccurence.cancel();
            timerOccurence.purge();
        }
    }

    public void setTiming(String time_m, String timie_sigma){
        // stringToSec returns seconds, and timings are kept in ms, so "2" seconds becomes 2000.
        this.time_m=TimeHelper.stringToSec(time_m)*1000;
        this.timie_sigma= TimeHelper.stringToSec(timie_sigma)*1000;
    }
    public void setVolume(double volume_m, double volume_sigma){
        this.volume_m = volume_m;
        this.volume_sigma=volume_sigma;
    }
    public void setTimeInterval(String time_start_m, String time_start_sigma, String time_duration_m, String time_duration_sigma){
        this.time_start_m = TimeHelper.stringToSec(time_start_m)*1000;
        this.time_start_sigma = TimeHelper.stringToSec(time_start_sigma)*1000;
        this.time_duration_m = TimeHelper.stringToSec(time_duration_m)*1000;
        this.time_duration_sigma = TimeHelper.stringToSec(time_duration_sigma)*1000;
    }
    public void setEventOcurence(String event_occurence_m, String event_occurence_sigma){
        this.event_occurence_m = TimeHelper.stringToSec(event_occurence_m);
        this.event_occurence_sigma = TimeHelper.stringToSec(event_occurence_sigma);
    }
    public void setDropOutPbt( double pbt){
        this.dropoutPbt = pbt;
    }

    /**
     * shedule the first call of PlayRoutine
     * will call the same procedure to schedule the stop ocurence
     */
    private void scheduleStartPlaying() {
        int next = (int) NatureGenerator.getGausian( time_start_m, time_start_sigma) +1;
        final int time_duration =  (int) NatureGenerator.getGausian( time_duration_m, time_duration_sigma);
    if(!ConfigConstants.RELEASE)   Log.i("sche", name + " will timerStart plaing in " + next + " for " + time_duration);
        start_window_event = new TimerTask() {
            @Override
            public void run() {
                scheduleNextSound();
                // A duration of zero or less never closes the window, so the sound repeats until
                // stopNow.
                if(time_duration >0) {
                    schedulingStop(time_duration);
                }
            }
        };
        // Only the task of the current phase is kept, so toString and stateToString show that
        // phase alone.
        stop_window_event= null;
        timerStart.schedule(start_window_event , next);
    }

    /**
     * Will schedule the next stop, give the duration of this stop.
     * Must be called when the current sound event is started and give the end date.
     * during this interval the playing can be either drop out or spaced (determened by his gausian)
     * @param duration delay in ms until the stop
     */
    private void schedulingStop(int duration) {
    if(!ConfigConstants.RELEASE)  Log.i("sche", "scheduling stoping :" + name + "(" + duration + ")");
        stop_window_event = new TimerTask() {
            @Override
            public void run() {
                Log.i("sche", "STOPING : "+name);
                wantToPlay =false;
                scheduleNextOcurenceOfEvent();
            }
        };
        // Entering the playing window clears the start and occurrence tasks, so the state only
        // shows the stop time and the next sound.
        start_window_event= null;
        next_window_event = null;
        next_occur = null;
        timerDuration.schedule(stop_window_event , duration);
    }

    /**
     * Will schedule the next timeStart of this sound event,
     * this is done with do deterine when the windows of start should be shedled.
     * the time representing the intervall between timeStart window is determened by  event_occurence_m
     */
    private void scheduleNextOcurenceOfEvent()  {
        // Zero or less means the window never reopens after it stops.
        if(event_occurence_m >0) {
            int next = (int) NatureGenerator.getGausian(event_occurence_m, event_occurence_sigma) + 1;
        if(!ConfigConstants.RELEASE)  Log.i("sche", "scheduling next Ocurence :" + name + "(" + next + ")");
            next_window_event = new TimerTask() {
                @Override
                public void run() {
                    softStart(); //will restart the timing
                }
            };
            stop_window_event=null;
            // event_occurence_m is kept in seconds, unlike the other timings, so it is converted
            // to ms only here. A draw of 30 waits 30000 ms.
            timerOccurence.schedule(next_window_event, next * 1000);
        }else{
            Log.i("sche", "scheduling next Ocurence :" + name + "(NEVER)");
        }
    }

    /**
     * procedure call perdiodicaly to schedule next sound
     */
    private void scheduleNextSound() {
        int next = getDelay();

        // Pads with zeros, then cuts to 5 characters, so 0.5 shows as "0.500" and 1.0 as "1.000".
        String fx = (volume + "00000").substring(0, 5);
    if(!ConfigConstants.RELEASE)   Log.i("sche", "SCHE : " + name + "(" + fx + "--" +"(m:"+volume_m+" s:"+volume_sigma+")" +"\t scheduling next event in " + next+" ms \t");
        // The volume drawn here is used at the next play; the log above still shows the previous
        // one. It is clamped to [0.001, 1], so a draw of 1.3 gives 1.0 and -0.2 gives 0.001.
        volume = (float) NatureGenerator.getGausian(volume_m, volume_sigma);
        volume = Math.max(volume, 0.001f);
        volume = Math.min(volume, 1);
        // The drop is decided one tick ahead so stateToString can show "DR" before it happens.
        // nextDouble() is in [0,1), so a pbt of 1 drops every play.
        droppingNext = !(r.nextDouble()> dropoutPbt);
        next_occur = new TimerTask() {
            @Override
            public void run() {

                // Once wantToPlay is false, the chain ends because nothing is rescheduled. The
                // stop task clears it, so the repeat loop dies at its next tick.
                if (wantToPlay) {
                    if (!droppingNext) {

                        playSound();
                    }
                    scheduleNextSound();
                }
            }
        };
        timerRepeat.schedule(next_occur,next);
    }

    private int getDelay() {
        int next = (int) NatureGenerator.getGausian( time_m, timie_sigma);
        // Short gaps are floored at 100 ms, so a Gaussian draw of -300 or 20 still waits 100 ms.
        return  Math.max(next,100);
    }

    /**
     * start the mediaplayer
     */
    private void playSound(){

        // A sound that is still playing is not restarted, so plays never overlap on this player.
        if(!mediaPlayer.isPlaying()&&wantToPlay) {
            String fx = (volume + "00000").substring(0, 5);
            String message = "!!!!  PLAY : " + name + "(" + fx + ")";
            mediaPlayer.setVolume(volume, volume);
            // On a player that is already prepared, prepareAsync throws IllegalStateException, and
            // the catch starts it directly. Otherwise onPrepared starts it once preparation ends.
            try {
                wasPrepaired=true;
                // Registered here, not at creation: the player from MediaPlayer.create also reports
                // its first preparation, and that must not start the sound.
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.prepareAsync(); //asyncron
                wasPrepaired=false;
            } catch (IllegalStateException e) {
                mediaPlayer.start(); //if prepared
    if(!ConfigConstants.RELEASE)Log.i("sche", message);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if(!wasPrepaired){
            String fx = (volume + "00000").substring(0, 5);
            String message = "!!!!  PLAY : " + name + "(" + fx + ")";
            if(!ConfigConstants.RELEASE) Log.i("sche", message);
        }

        player.start();
    }

    @Override
    public String toString() {
        long nowTime = (new Date()).getTime();
        long dif_next = -1;
        if (next_occur != null) {
            dif_next = next_occur.scheduledExecutionTime() - nowTime;
        }
        long dif_next2 = -1;
        if (next_window_event != null) {
            dif_next2 = next_window_event.scheduledExecutionTime() - nowTime;
        }
        long dif_stop = -1;
        if (stop_window_event != null) {
            dif_stop = stop_window_event.scheduledExecutionTime() - nowTime;
        }
        long dif_start = -1;
        if (start_window_event != null) {
            dif_start = start_window_event.scheduledExecutionTime() - nowTime;
        }

        return "SoundEvent{" +
                "name='" + name + '\'' +
                ", next_occur=" + (next_occur!=null?TimeHelper.secToString(dif_next / 1000):"null") +
                ", next_window_event=" + (next_window_event!=null?TimeHelper.secToString(dif_next2 / 1000):"null") +
                ", stop_window_event=" + (stop_window_event!=null?TimeHelper.secToString(dif_stop / 1000):"null") +
                ", start_window_event=" + (start_window_event!=null?TimeHelper.secToString(dif_start / 1000):"null") +
                ", wantToPlay=" + wantToPlay +
                '}';
    }

    public String stateToString() {
        long nowTime = (new Date()).getTime();
        String timeToNextWindow = "OFF";
        if(start_window_event !=null) {
            long dif_start = start_window_event.scheduledExecutionTime() - nowTime;
            if (dif_start > 0)
                timeToNextWindow = ""+TimeHelper.secToString(dif_start / 1000) ;
        }
        // A pending occurrence overrides the start time, and only times still in the future are
        // shown.
        if(next_window_event !=null) {
            long dif_next2 = next_window_event.scheduledExecutionTime() - nowTime;
            if (dif_next2 > 0)
                timeToNextWindow = ""+TimeHelper.secToString(dif_next2 / 1000) ;
        }
        String stared = "";
        if(next_occur !=null && wantToPlay ) {
            final long v = next_occur.scheduledExecutionTime() - nowTime;
            if (v > 0) {
                // while playing, the time to the next sound replaces the window time
                timeToNextWindow = "" + TimeHelper.secToString(v / 1000);
                if (droppingNext)
                    stared = "DR";
            }
        }
        String timeToStope =  "----";
        String staredWin = "0";
        // The stop time shows only while the window is active; otherwise "----" and "0" stay.
        if(wantToPlay&& stop_window_event!=null){
            final long v2 = stop_window_event.scheduledExecutionTime() - nowTime;
                timeToStope =  ""+TimeHelper.secToString(v2/1000);
                staredWin = "1";
        }

        String isRealyPlaying = " ";
        if(mediaPlayer.isPlaying())
            isRealyPlaying = "!";
        String shortName = name.replace(".mp3","");
        return Background.makeString(shortName, staredWin, timeToNextWindow, timeToStope ,  stared , isRealyPlaying);
    }
}
