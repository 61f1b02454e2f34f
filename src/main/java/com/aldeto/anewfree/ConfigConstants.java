/*
 * Static settings read by the player screens: feature flags, the ad IDs passed to the ads library,
 * the store URI opened from TimeIsOverDialog, and the daily quota granted in onResume.
 */
package com.aldeto.anewfree;

public class ConfigConstants {
    public static boolean RELEASE = true;
    public static boolean PRO_VERSION = false; //plain version

    public static String AD_ID = "ca-app-pub-0000000000000000~0000000000";
    public static String AD_ID2 = "ca-app-pub-0000000000000000/0000000000";


    public static String APP_MARKET_PRO = "market://details?id=com.aldeto.anew";

    public static final int DAY_TIME_QUOTE = 1800;
}
