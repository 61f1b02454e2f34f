/*
 * Holds one background entry of a scenario, a file name and a duration kept as text, as Gson fills
 * it from the scenario JSON.
 */
package com.aldeto.anewfree.data;

public class Background {
    public String filename;
    public String duration;

    public Background(String filename, String duration) {
        this.filename = filename;
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "Background{" +
                "filename='" + filename + '\'' +
                ", duration='" + duration + '\'' +
                '}';
    }
}
