/*
 * Keeps a static in-memory catalog of three fixed entries that MusicService uses for browsing and
 * for session metadata. buildLibrary fills three maps under the same id string, "0", "1" and "2",
 * and every lookup method reads one of them by that id. The metadata kept in the catalog holds
 * text only. getMetadata adds the album bitmap to a copy when an item is prepared.
 */
package com.aldeto.anewfree.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import com.aldeto.anewfree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class MusicLibrary {

    /**
     * Sorted by the id string, so getMediaItems lists "0", "1", "2" in that order.
     */
    private static final TreeMap<String, MediaMetadataCompat> music = new TreeMap<>();
    private static final HashMap<String, Integer> albumRes = new HashMap<>();
    /**
     * Holds the name passed as filename, for example "krusnohor", and getCountOfMedia counts its
     * keys.
     */
    private static final HashMap<String, String> musicFileName = new HashMap<>();
    /**
     * Reset by each buildLibrary call, so a rebuild puts the entries under the same ids again.
     */
    private static int id = 0;

    private static String cs[] = new String[]{"Procházka pro krušnohorském lese",
            "Novodomské rašeliniště", "Kokotské rybníky"};
    private static String en[] = new String[]{"Ore Mountains", "New House Peatbog", "Kokotsko Ponds"};

    /**
     * The Czech titles are picked only when the locale string is exactly "cs_CZ". Any other
     * locale, including plain "cs", gets the English titles. Calling this again puts the entries
     * under the same keys, replacing the old ones.
     */
    public static void buildLibrary(Locale locale) {

        id = 0;
        String[] titles = en;
        if (locale.toString().compareTo("cs_CZ")==0) titles = cs;

        createMediaMetadataCompat(titles[0], "Czech republic", "50.4862003N 13.3427403E",
                "krusnohor", R.drawable.img_krusnohor);

        createMediaMetadataCompat(titles[1], "Czech republic", "50.5438564N 13.2870647E",
                "novo", R.drawable.img_novo);

        createMediaMetadataCompat(titles[2],  "Czech republic", "49.7751181N 13.5380017E",
                "koko", R.drawable.img_kokoty);
    }

    public static String getRoot() {
        return "root";
    }

    private static String getAlbumArtUri(String albumArtResName) {
        return "android.resource://com.aldeto.anewfree/drawable/" + albumArtResName;
    }

    public static String getMusicFilename(String mediaId) {
        // Returns null for an id the library does not hold.
        return musicFileName.containsKey(
                mediaId) ? musicFileName.get(mediaId) : null;
    }

    public static String getTitle(String id) {
        // An id missing from music gives a null lookup, so this call throws NullPointerException.
        return music.get(id).getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    public static String getSecondRow(String id) {
        return music.get(id).getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
    }

    public static String getGPS(String id) {
        System.out.println("GPS: "+music.get(id).getString("gps"));
        return music.get(id).getString("gps");
    }

    public static int getAlbumImageResource(String id) {
        // Unboxes the stored Integer, so an unknown id throws NullPointerException; getAlbumRes
        // gives 0 instead.
        return albumRes.get(id);
    }

    public static int getCountOfMedia() { return musicFileName.size();}

    private static int getAlbumRes(String mediaId) {
        return albumRes.containsKey(
                mediaId) ? albumRes.get(mediaId) : 0;
    }

    public static Bitmap getAlbumBitmap(Context context, String mediaId) {
        return BitmapFactory.decodeResource(context.getResources(),
                getAlbumRes(mediaId));
    }

    /**
     * Each item is built from the stored description, which carries no bitmap, and is flagged as
     * playable.
     */
    public static List<MediaBrowserCompat.MediaItem> getMediaItems() {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        for (MediaMetadataCompat metadata : music.values()) {
            result.add(
                    new MediaBrowserCompat.MediaItem(
                            metadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return result;
    }


    /**
     * Copies the listed string keys and the duration into a new builder and adds the album bitmap.
     * ALBUM, GENRE and the duration are never set by createMediaMetadataCompat, so the copy
     * carries empty values for them. An unknown mediaId makes the loop throw NullPointerException.
     */
    public static MediaMetadataCompat getMetadata(Context context, String mediaId) {
        MediaMetadataCompat metadataWithoutBitmap = music.get(mediaId);
        Bitmap albumArt = getAlbumBitmap(context, mediaId);

        // Since MediaMetadataCompat is immutable, we need to create a copy to set the album art.
        // We don't set it initially on all items so that they don't take unnecessary memory.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        for (String key :
                new String[]{
                        MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                        MediaMetadataCompat.METADATA_KEY_ALBUM,
                        MediaMetadataCompat.METADATA_KEY_ARTIST,
                        MediaMetadataCompat.METADATA_KEY_GENRE,
                        MediaMetadataCompat.METADATA_KEY_TITLE,
                        "gps"
                }) {
            builder.putString(key, metadataWithoutBitmap.getString(key));
        }
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                metadataWithoutBitmap.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);
        return builder.build();
    }


    private static void createMediaMetadataCompat(String title, String artist, String geo,
                                                  String filename, int albumId) {
        // The counter becomes the decimal key, "0" on the first call after buildLibrary.
        String _id = ""+id;
        music.put(_id, new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, _id)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString("gps", geo)
                .build());
        albumRes.put(_id, albumId);
        musicFileName.put(_id, filename);
        // The counter is incremented only after all three maps are written, so they share the key.
        id++;
    }
}
