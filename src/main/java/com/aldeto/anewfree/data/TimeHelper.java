/*
 * Converts between "hh:mm:ss" text and a count of seconds, and returns -1 or "UNK" instead of
 * throwing on bad input.
 */
package com.aldeto.anewfree.data;

public class TimeHelper {
    public static int stringToSec(String timeAsString) {
        try {
            //"09:04:00"
            String[] hmss = timeAsString.split(":");
            int hours = Integer.parseInt(hmss[0]);
            int min = Integer.parseInt(hmss[1]);
            int sec = Integer.parseInt(hmss[2]);
            // For "09:04:00" this gives 9*3600 + 4*60 + 0 = 32640; text with fewer than three
            // parts or a non-number part ends in the catch and returns -1.
            return hours * 3600 + min * 60 + sec;
        } catch (Exception ignore) {
            return -1;
        }
    }

    /**
     * For 3725 this gives h=1, leaving 125, then m=2 and s=5, so the result is "01:02:05". A null
     * argument fails on unboxing and returns "UNK".
     */
    public static String secToString(Long secAsLong) {
        try {
            double sec = secAsLong;
            int h = (int) Math.floor(sec / 3600);
            Long secondLong = secAsLong - h * 3600;
            double second = secondLong;
            int m = (int) Math.floor(second / 60);
            Long thirdLong = secondLong - m * 60;
            double sekunds = thirdLong;
            int s = (int) sekunds;

            String ret = "";
            ret = ret + h;
            // Only values under 10 get a leading zero, so 100 hours or more print in full.
            ret = h < 10 ? "0" + ret : ret;

            ret = ret + ":";

            String minutes = "" + m;
            minutes = m < 10 ? "0" + minutes : minutes;
            ret = ret + minutes;

            String tmp = "" + s;
            tmp = s < 10 ? "0" + tmp : tmp;
            ret = ret + ":" + tmp;
            return ret;
        } catch (Exception e) {
            return "UNK";
        }
    }
}
