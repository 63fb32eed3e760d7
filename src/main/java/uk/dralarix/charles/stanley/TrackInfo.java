package uk.dralarix.charles.stanley;

/**
 * The track a stream is playing.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;

    TrackInfo(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }
}
