/*
 * Offers three ways to go on once the daily listening time is used up: watch a rewarded ad, open
 * the store page of the full version, or leave to the home screen. PlayerActivity creates it once,
 * passes itself in through setActivity and shows it from showNoTimeDialog. The index of the chosen
 * row selects the action.
 */
package com.aldeto.anewfree.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.aldeto.anewfree.ConfigConstants;

import java.util.ArrayList;
import java.util.List;

public class TimeIsOverDialog extends DialogFragment {

    /**
     * Must be set before the ad option is chosen, since that option calls loadRewardedVideoAd on
     * it.
     */
    PlayerActivity activity;

    List<String> list;

    /**
     * The click handler relies on this row order: index 0 is the ad, 1 the store page and 2 the
     * home screen.
     */
    public TimeIsOverDialog(){
        list = new ArrayList<>();
        list.add("Watch a short commercial and get extra listening time in exchange.");
        list.add("Buy an unrestricted, full version of the application and listen without interruptions as long as you want.");
        list.add("Wait until tomorrow for another listening session.");
    }

    public void setActivity(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Copied into an array because setItems takes an array of items.
        String[] listArray = new String[list.size()];
        listArray = list.toArray(listArray);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Right now, you ran out of your today’s free listening time.")
                .setItems(listArray, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if(which == 0)
                            activity.loadRewardedVideoAd();

                        if(which == 1){
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(ConfigConstants.APP_MARKET_PRO));
                            startActivity(intent);
                        }

                        if(which == 2){
                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            // The NEW_TASK flag starts the home screen in its own task, leaving
                            // the player in the background.
                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(startMain);
                        }
                    }
                });
        return builder.create();
    }
}
