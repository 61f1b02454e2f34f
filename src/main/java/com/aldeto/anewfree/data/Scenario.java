/*
 * Holds one scenario as read from JSON: its name, two coordinate strings, an image name, a list of
 * Background entries and a list of SoundEvent entries. loadFromFile has Gson fill these public
 * fields from the JSON keys of the same names, and it also fills the nested lists.
 */
package com.aldeto.anewfree.data;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Scenario {

    public boolean randomBackgroundSwitching;
    public String name;
    public String longitude;
    public String latitude;
    public String image;
    public List<Background> backgrounds;
    public List<SoundEvent> events;

    /**
     * Starts with empty lists so that code building a scenario by hand can add to them directly.
     */
    public Scenario(boolean randomBackgroundSwitching) {
        this.randomBackgroundSwitching = randomBackgroundSwitching;
        backgrounds = new ArrayList<>();
        events = new ArrayList<>();
    }

    /**
     * A missing file throws FileNotFoundException from FileReader before any parsing. Gson reports
     * malformed JSON with unchecked exceptions, which propagate once the finally block has closed
     * the reader.
     */
    public static Scenario loadFromFile(String fileName) throws FileNotFoundException {
        Gson gson = new Gson();
        FileReader reader = new FileReader(fileName);
        JsonReader jsonReader = new JsonReader(reader);
        Scenario scenario;
        // Closed on success and on a parse error alike.
        try {
            scenario = gson.fromJson(jsonReader, Scenario.class);
        } finally {
            try {
                jsonReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        System.out.println("loaded:" + scenario);
        return scenario;
    }

    @Override
    public String toString() {
        return "Scenario{" +
                "randomBackgroundSwitching=" + randomBackgroundSwitching +
                ", name='" + name + '\'' +
                ", longitude='" + longitude + '\'' +
                ", latitude='" + latitude + '\'' +
                ", img_kokoty='" + image + '\'' +
                ", backgrounds=" + backgrounds +
                ", events=" + events +
                '}';
    }

}
