/*
 * Reads the current track from a Shoutcast or Icecast style stream on a background thread. run
 * asks for inline metadata with the Icy-MetaData header and skips icy-metaint bytes of audio. It
 * then reads one length-prefixed metadata block and hands its text to parse. The Listener hears a
 * message with the HTTP status, plus a further message when the header is missing or no track is
 * named. After that run calls onResult, whose argument is null if an IOException or a malformed
 * icy-metaint stopped the request.
 */
package uk.dralarix.charles.stanley;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a Shoutcast or Icecast stream for its current track, off the main thread: the metadata
 * block that follows the first icy-metaint bytes of audio holds StreamTitle='Artist - Title';.
 */
final class TrackInfoRequest implements Runnable {
    /**
     * Called on whichever thread runs run, which start makes a new one. Besides HTTP codes,
     * onMessage receives -1 when icy-metaint is absent and -3 when the block names no track.
     */
    interface Listener {
        void onMessage(String comment, int responseCode);

        void onResult(TrackInfoResult result);
    }

    /**
     * The lazy group stops at the first "';" and DOTALL lets it span line breaks, so
     * StreamTitle='A - B';StreamUrl=''; captures A - B.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);

    private final String url;
    private final Listener listener;

    TrackInfoRequest(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    void start() {
        new Thread(this, "TrackInfoRequest").start();
    }

    @Override
    public void run() {
        TrackInfoResult result = null;
        try {
            HttpURLConnection c = HttpHelper.openConnection(url, null,
                    Collections.singletonMap("Icy-MetaData", "1"), 15000, 15000);
            try {
                listener.onMessage(c.getResponseMessage(), c.getResponseCode());
                String metaInt = c.getHeaderField("icy-metaint");

                if (metaInt == null) {
                    listener.onMessage("The stream sends no track info", -1);
                    result = new TrackInfoResult(null);
                } else {
                    DataInputStream in = new DataInputStream(c.getInputStream());
                    // Skips exactly one interval of audio. readFully throws EOFException if the
                    // stream ends first, which the IOException catch takes.
                    in.readFully(new byte[Integer.parseInt(metaInt.trim())]);
                    // The length byte counts 16-byte units, so 0 gives an empty block and 255
                    // gives 4080 bytes. An empty block matches nothing and yields a null track.
                    byte[] metadata = new byte[in.readUnsignedByte() * 16];
                    in.readFully(metadata);

                    TrackInfo track = parse(new String(metadata, StandardCharsets.UTF_8));
                    if (track == null) {
                        listener.onMessage("The stream names no track", -3);
                    }
                    // A result holding a null track means the request worked but no title was
                    // named. A null result means the request failed.
                    result = new TrackInfoResult(track);
                }
            } finally {
                // Runs even when reading throws, so the connection is always released.
                c.disconnect();
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        listener.onResult(result);
    }

    /**
     * "Artist - Title" gives both; a title without " - " has no artist; no title gives null.
     */
    static TrackInfo parse(String metadata) {
        Matcher matcher = STREAM_TITLE.matcher(metadata);
        // A blank title counts as no title, e.g. StreamTitle=' ';.
        if (!matcher.find() || matcher.group(1).trim().isEmpty()) {
            return null;
        }

        String streamTitle = matcher.group(1).trim();
        int dash = streamTitle.indexOf(" - ");
        if (dash < 0) {
            return new TrackInfo(streamTitle, "", "");
        }
        // Example: for "Artist - Song", dash is 6, the title is substring(9) "Song" and the artist
        // is "Artist". The album is always empty.
        return new TrackInfo(streamTitle.substring(dash + 3).trim(), streamTitle.substring(0, dash).trim(), "");
    }
}
