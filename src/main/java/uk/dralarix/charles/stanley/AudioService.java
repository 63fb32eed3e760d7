package uk.dralarix.charles.stanley;

/**
 * The player service's playlist hooks. No playback is part of this project: these keep the
 * playlist that the player plays from.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
