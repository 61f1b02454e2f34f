/*
 * Shows a centred long toast saying how many minutes a rewarded ad added, using a custom layout
 * inflated through the given activity.
 */
package com.aldeto.anewfree.activities;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.aldeto.anewfree.R;

public class RevartDialog {

    public static void showRewartDialog(Activity context, int amount){
        LayoutInflater inflater = context.getLayoutInflater();

        View layout = inflater.inflate(R.layout.revarted_layout,
                context.findViewById(R.id.custom_toast_layout));

        TextView text = layout.findViewById(R.id.textToShow);
        // The amount is shown exactly as the ad reward gives it, labelled as minutes.
        text.setText("You got another " +
                amount +
                " minutes");

        // Built on the application context, and kept by no field, so the activity can go.
        Toast rewardToast = new Toast(context
                .getApplicationContext());

        rewardToast.setDuration(Toast.LENGTH_LONG);
        rewardToast.setView(layout);

        // No margin and centred gravity place the toast in the middle of the screen.
        rewardToast.setMargin(0,0);
        rewardToast.setGravity(Gravity.CENTER, 0, 0);
        rewardToast.show();
    }
}
