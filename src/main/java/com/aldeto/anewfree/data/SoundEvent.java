/*
 * Plain record for one sound event of a scenario, filled by Gson from JSON keys that must match
 * these field names exactly, underscores included. The double fields need numeric JSON values,
 * while the String fields take the values as text.
 */
package com.aldeto.anewfree.data;

public class SoundEvent {
    public String filename;
    public String time_repeat_mu;
    public String time_repeat_sigma;
    public double volume_mu;
    public double volume_sigma;
    public String time_start_mu;
    public String time_start_sigma;
    public String time_duration_mu;
    public String time_duration_sigma;
    public String event_occurrence_mu;
    public String event_occurrence_sigma;
    public double dropout_pbt;

    @Override
    public String toString() {
        // Several labels here drop "u" from the field names, for example time_repeat_mu prints as
        // time_repeat_m, so log searches must use these labels.
        return "SoundEvent{" +
                "filename='" + filename + '\'' +
                ", time_repeat_m='" + time_repeat_mu + '\'' +
                ", time_repeat_sigma='" + time_repeat_sigma + '\'' +
                ", volume_m=" + volume_mu +
                ", volume_sigma=" + volume_sigma +
                ", time_start_m='" + time_start_mu + '\'' +
                ", time_start_sigma='" + time_start_sigma + '\'' +
                ", time_duration_m='" + time_duration_mu + '\'' +
                ", time_duration_sigma='" + time_duration_sigma + '\'' +
                ", event_occurrence_m='" + event_occurrence_mu + '\'' +
                ", event_occurrence_sigma='" + event_occurrence_sigma + '\'' +
                ", dropoutPbt=" + dropout_pbt +
                '}';
    }
}
