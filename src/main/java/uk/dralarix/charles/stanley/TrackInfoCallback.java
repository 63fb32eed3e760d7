package uk.dralarix.charles.stanley;

/**
 * Receives the track info of an item, on the UI thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo track);
}
