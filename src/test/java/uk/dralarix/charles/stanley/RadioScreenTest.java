/*
 * Tests the radio screen activity under Robolectric, with a local HTTP server standing in for the
 * streams. start opens the activity, runs the services it starts so the playlist is expanded or
 * loaded, and returns the list view. serve answers every request with five zero bytes and, when
 * metadata is asked for (except on /plain), a StreamTitle block after them. press puts a
 * one-station playlist on that URL, long-presses the first row and waits for the progress dialog
 * with id 3 to close, returning the editor dialog or null when none opened.
 */
package uk.dralarix.charles.stanley;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    static final String FILE = "Shoutcastradio_1598456147_8fa02529f5.playlist";

    static ListView start() throws Exception {
        // The static playlist is cleared so each start goes through the manager again.
        Shoutcastradio_1598018856_89b47c5cb6_PlaylistManager.setCurrentPlaylist(null);
        ViewGroup content = Robolectric.buildActivity(Shoutcastradio_1598456147_8fa02529f5.class).setup().get().findViewById(android.R.id.content);
        // Robolectric only records started services, so the list fills only after Services.run
        // handles them.
        Services.run();
        return (ListView) content.getChildAt(0);
    }

    static String row(ListView list, int i, String key) {
        // Each adapter item is a map, read here by the keys "title" and "subtitle".
        return (String) ((Map<?, ?>) list.getAdapter().getItem(i)).get(key);
    }

    static File file() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), FILE);
    }

    static void serve(HttpExchange h) throws IOException {
        String p = h.getRequestURI().getPath();
        // Metadata is sent only when the client sends "Icy-MetaData: 1".
        boolean icy = !p.equals("/plain") && "1".equals(h.getRequestHeaders().getFirst("Icy-MetaData"));
        if (icy) h.getResponseHeaders().add("icy-metaint", "5");
        // With a length of 0 the built-in server sends the body chunked.
        h.sendResponseHeaders(200, 0);
        try (OutputStream o = h.getResponseBody()) {
            o.write(new byte[5]);
            if (icy) {
                // The length byte counts 16-byte units, so 2 means 32 bytes; copyOf pads the
                // StreamTitle text to that size with zero bytes.
                o.write(2);
                o.write(Arrays.copyOf(("StreamTitle='" + (p.equals("/icy") ? "Artist - Title" : "") + "';").getBytes(), 32));
            }
        }
    }

    static AlertDialog press(ListView list, String url) throws Exception {
        Playlist p = new Playlist(FILE, "p");
        p.items.add(new AudioItem(7, url, "S", "d", "shoutcast"));
        Shoutcastradio_1598018856_89b47c5cb6_PlaylistManager.setCurrentPlaylist(p);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowActivity a = shadowOf((Activity) list.getContext());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && a.getDialogById(3) == progress);
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper so the result of
        // the background request is posted and the dialog closed.
        for (int i = 0; i < 500 && a.getDialogById(3) != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(a.getDialogById(3));
        Dialog d = ShadowDialog.getLatestDialog();
        // If the newest dialog is still the progress one, no editor opened.
        return d == progress ? null : (AlertDialog) d;
    }

    static EditText field(AlertDialog d, int id) {
        return d.findViewById(id);
    }

    // job 1: first run expands the arrays and saves them, the next start loads the saved file
    @Test
    public void startListsStations() throws Exception {
        ListView list = start();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Station One", row(list, 0, "title"));
        assertEquals("Placeholder station one", row(list, 0, "subtitle"));
        // Only a start that reads the saved file can show "Saved Two", so this tells loading apart
        // from expanding again.
        Files.writeString(file().toPath(), Files.readString(file().toPath()).replace("Station Two", "Saved Two"));
        list = start();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Saved Two", row(list, 1, "title"));
    }

    // job 2: long press opens the editor filled from the stream; OK updates list and saved file; no metadata; no server
    @Test
    public void editTrackInfo() throws Exception {
        ListView list = start();
        String gone;
        try (LocalServer s = new LocalServer(RadioScreenTest::serve)) {
            AlertDialog d = press(list, s.url("/icy"));
            // "Artist - Title" is split at " - ", the artist before it and the title after.
            assertEquals("Title", field(d, R.id.track_title).getText().toString());
            assertEquals("Artist", field(d, R.id.track_artist).getText().toString());
            field(d, R.id.track_title).setText("New Title");
            field(d, R.id.track_artist).setText("New Artist");
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("New Title", row(list, 0, "title"));
            assertEquals("New Artist", row(list, 0, "subtitle"));
            // The edit is saved through a started service, so the file changes only after
            // Services.run.
            Services.run();
            String saved = Files.readString(file().toPath());
            assertTrue(saved.contains("New Title") && saved.contains("New Artist"));
            d = press(list, s.url("/plain"));
            assertEquals("", field(d, R.id.track_title).getText().toString());
            assertEquals("", field(d, R.id.track_artist).getText().toString());
            assertEquals("The stream sends no track info", ShadowToast.getTextOfLatestToast());
            // The URL is kept so press can try it after the server has closed.
            gone = s.url("/icy");
        }
        assertNull(press(list, gone));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    // TrackInfoRequest: StreamTitle parsing; -1 (no metadata) and -3 (no track) before a result without a track
    @Test
    public void trackInfoRules() throws Exception {
        // Without " - " the whole text becomes the title and the artist is empty.
        TrackInfo t = TrackInfoRequest.parse("StreamTitle='Only Title';StreamUrl='';");
        assertEquals("Only Title", t.title);
        assertEquals("", t.artist);
        // A blank title gives null.
        assertNull(TrackInfoRequest.parse("StreamTitle=' ';"));
        try (LocalServer s = new LocalServer(RadioScreenTest::serve)) {
            for (String p : new String[]{"/plain", "/empty"}) {
                List<Object> got = new ArrayList<>();
                // run() is called on the test thread, so got is complete when it returns: the 200
                // reply, then the metadata code, then the result.
                new TrackInfoRequest(s.url(p), new TrackInfoRequest.Listener() {
                    public void onMessage(String comment, int responseCode) {
                        got.add(responseCode);
                    }

                    public void onResult(TrackInfoResult result) {
                        got.add(result.track);
                    }
                }).run();
                assertEquals(Arrays.asList(200, p.equals("/plain") ? -1 : -3, null), got);
            }
        }
    }
}
