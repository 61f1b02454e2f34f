// Stand-in for the Google Mobile Ads SDK's reward: the amount that an ad unit gives.
package com.google.android.gms.ads.reward;

public class RewardItem {

    private final int amount;

    public RewardItem(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
