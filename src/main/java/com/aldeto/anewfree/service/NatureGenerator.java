/*
 * Random helpers: a normal sample clamped at zero, and a bounded int that falls back to 0 on a bad
 * bound.
 */
package com.aldeto.anewfree.service;

import java.util.Random;

public class NatureGenerator {

    public static double getGausian(double m, double sttdev) {
        Random r = new Random();
        double g = r.nextGaussian()*sttdev + m;
        return Math.max(0, g);
    }

    public static int nextInt(int interval) {
        Random r = new Random();
        try {
            // Random.nextInt throws when interval is zero or negative, so 0 is returned instead.
            return r.nextInt(interval);
        } catch (IllegalArgumentException e){
            e.printStackTrace();
            System.out.println(interval);
            return 0;
        }
    }
}
