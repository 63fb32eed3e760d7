package uk.dralarix.charles.stanley;

/**
 * One entry of a playlist; artist, album and comment come from the track-info editor.
 */
public class AudioItem {
    final int id;
    final String url;
    String title;
    String description;
    String type;
    String artist = "";
    String album = "";
    String comment = "";

    AudioItem(int id, String url, String title, String description, String type) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
