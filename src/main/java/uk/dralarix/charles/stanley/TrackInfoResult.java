package uk.dralarix.charles.stanley;

/**
 * The outcome of a TrackInfoRequest; track is null when the stream named none.
 */
final class TrackInfoResult {
    final TrackInfo track;

    TrackInfoResult(TrackInfo track) {
        this.track = track;
    }
}
