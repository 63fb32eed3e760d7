/*
 * Drives the playlist manager IntentService directly under Robolectric and checks both the
 * broadcasts it sends and the status it keeps in shared preferences. Each test calls run, which
 * clears the records, hands the intent to onHandleIntent, idles the main looper so local
 * broadcasts arrive, and returns them joined by commas. A receiver registered in setUp records
 * every broadcast as its action suffix plus ":status" and "@playlist id" when those extras exist.
 * A preference listener appends the stored status and three busy flags at each change. The current
 * playlist is static, so tests set it before SAVE or EXPAND and clear it to force the error paths.
 */
package uk.dralarix.charles.stanley;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.dralarix.charles.stanley.Shoutcastradio_1598018856_89b47c5cb6_PlaylistManager.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.nio.file.*;
import java.util.*;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P is the manager's action prefix, X starts every extra key, and AGE is the extra that limits
     * how old a loaded file may be.
     */
    static final String P = getActionPrefix(), X = "com.example.radioapp.PlaylistManager.extra.", AGE = X + "MAX_AGE_MILLISECS";
    /**
     * One hour in milliseconds, the unit for file ages in ageRule.
     */
    static final long H = 3600000L;
    Application a = RuntimeEnvironment.getApplication();
    List<String> got = new ArrayList<>();
    StringBuilder st = new StringBuilder();
    /**
     * At each preference change this appends the status, the loading, saving and expanding flags
     * as 1 or 0, and a comma; "SAVING 010," means only the saving flag was set.
     */
    SharedPreferences.OnSharedPreferenceChangeListener l = (p, k) -> st.append(readStatus(a)).append(' ')
            .append(isLoadingOrExpanding(a) ? 1 : 0).append(isSavingOrExpanding(a) ? 1 : 0).append(isExpanding(a) ? 1 : 0).append(',');
    Shoutcastradio_1598018856_89b47c5cb6_PlaylistManager m;
    @Before
    public void setUp() {
        // A new instance per test, because a cancel stays on the instance that got it.
        m = manager();
        IntentFilter f = new IntentFilter();
        // An intent matches a filter only if every category it carries is listed, so the default
        // category is added for broadcasts that carry it.
        for (String s : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) f.addAction(P + "broadcast." + s);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String s = i.getStringExtra(X + "STATUS"), id = i.getStringExtra(X + "PLAYLIST_ID");
                // Cutting P plus the 10 characters of "broadcast." turns a loaded broadcast with
                // id p1 into "PLAYLIST_LOADED@p1".
                got.add(i.getAction().substring(P.length() + 10) + (s == null ? "" : ":" + s) + (id == null ? "" : "@" + id));
            }
        }, f);
        // The listener lives in the field l because SharedPreferences holds registered listeners
        // only weakly.
        a.getSharedPreferences("com.example.radioapp.Shoutcastradio_1598018856_89b47c5cb6.PlaylistManager", 0).registerOnSharedPreferenceChangeListener(l);
    }
    Shoutcastradio_1598018856_89b47c5cb6_PlaylistManager manager() {
        // create() runs onCreate but handles no intent; run calls onHandleIntent itself.
        return Robolectric.buildIntentService(Shoutcastradio_1598018856_89b47c5cb6_PlaylistManager.class).create().get();
    }
    Intent in(String action, String file) {
        // The filename may be empty or null to reach the failure paths.
        return new Intent(P + "action." + action, null, a, m.getClass()).putExtra(X + "FILENAME", file);
    }
    String run(Intent i) {
        got.clear();
        st.setLength(0);
        m.onHandleIntent(i);
        // LocalBroadcastManager delivers on the main looper, so got stays empty until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return String.join(",", got);
    }
    static Playlist pl(String id) {
        // Every field gets its own text so d shows any field lost in a save and load.
        Playlist p = new Playlist(id, "N");
        p.title = "T"; p.author = "A"; p.description = "D"; p.artwork = "W";
        AudioItem i = new AudioItem(7, "http://x/7", "t", "d", "icecast");
        i.artist = "ar"; i.album = "al"; i.comment = "co";
        p.items.add(i);
        return p;
    }
    static String d(Playlist p) {
        // Fields are joined by "|" and each item follows a ";" with its fields split by commas, so
        // two playlists render equal only if every field matches.
        String s = p.id + "|" + p.name + "|" + p.title + "|" + p.author + "|" + p.description + "|" + p.artwork;
        for (AudioItem i : p.items) s += ";" + i.id + "," + i.url + "," + i.title + "," + i.description + "," + i.type + "," + i.artist + "," + i.album + "," + i.comment;
        return s;
    }
    void stamp(String f, long ago) throws Exception {
        Path p = a.getFileStreamPath(f).toPath();
        // Sets the saved timestamp to now minus ago, so a positive ago ages the file and a
        // negative one dates it in the future.
        Files.writeString(p, new JSONObject(Files.readString(p)).put("timestamp", System.currentTimeMillis() - ago).toString());
    }
    // jobs 1, 3, 5: SAVE, then LOAD gives it back; SAVE with no playlist or filename fails
    @Test
    public void savesAndLoads() {
        Playlist p = pl("p1");
        setCurrentPlaylist(p);
        assertEquals("PLAYLIST_SAVED", run(in("SAVE", "s.json")));
        // SAVE raises only the saving flag, and SAVED clears all three.
        assertEquals("SAVING 010,SAVED 000,", st.toString());
        setCurrentPlaylist(null);
        // The playlist is cleared first so a pass proves LOAD set it again.
        assertEquals("PLAYLIST_LOADED@p1", run(createLoadIntent(a, "s.json")));
        assertEquals("LOADING 100,FRESH 000,", st.toString());
        assertEquals(d(p), d(getCurrentPlaylist()));
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        // An empty filename fails with an ERROR broadcast, not PLAYLIST_SAVED.
        assertEquals("ERROR:ERROR_SAVING", run(in("SAVE", "")));
        setCurrentPlaylist(null);
        assertEquals("ERROR:ERROR_SAVING", run(in("SAVE", "s2.json")));
    }
    // job 1: a missing file, a broken file and an empty filename
    @Test
    public void loadFailures() throws Exception {
        // A missing file gives NOT_FOUND, an unparsable one ERROR_LOADING; an empty name sends
        // ERROR instead of PLAYLIST_NOT_LOADED.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", run(createLoadIntent(a, "none.json")));
        Files.writeString(a.getFileStreamPath("bad.json").toPath(), "not json");
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", run(createLoadIntent(a, "bad.json")));
        assertEquals("ERROR:ERROR_LOADING", run(createLoadIntent(a, "")));
    }
    // job 1: the age rule: max age, one-day default, none in createLoadIntent
    @Test
    public void ageRule() throws Exception {
        setCurrentPlaylist(pl("p1"));
        run(in("SAVE", "a.json"));
        stamp("a.json", 2 * H);
        // A file two hours old with a one-hour limit is stale, and STALE is also stored as the
        // status.
        assertEquals("PLAYLIST_NOT_LOADED:STALE", run(createLoadIntent(a, "a.json").putExtra(AGE, H)));
        assertEquals(LoadStatus.STALE, readStatus(a));
        assertEquals("PLAYLIST_LOADED@p1", run(createLoadIntent(a, "a.json").putExtra(AGE, 3 * H)));
        stamp("a.json", -H);
        // A timestamp one hour ahead is rejected although it lies within the three-hour limit.
        assertEquals("PLAYLIST_NOT_LOADED:STALE", run(createLoadIntent(a, "a.json").putExtra(AGE, 3 * H)));
        stamp("a.json", 48 * H);
        Intent i = createLoadIntent(a, "a.json");
        // Without the extra the one-day default holds, so a 48-hour-old file is stale.
        i.removeExtra(AGE);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", run(i));
        // The untouched intent loads the same file, so createLoadIntent must set AGE itself to a
        // value that allows 48 hours.
        assertEquals("PLAYLIST_LOADED@p1", run(createLoadIntent(a, "a.json")));
    }
    // jobs 2, 5: EXPAND from the stations keeps the details, hands the player the expanded playlist, saves; no playlist fails
    @Test
    public void expands() {
        setCurrentPlaylist(pl("p1"));
        Intent i = in("EXPAND", "e.json").putExtra(X + "SAVE_AFTER_EXPANDING", true);
        // The expected result is built from the same string arrays, so the test does not rest on
        // their contents.
        int[] ids = {R.array.station_urls, R.array.station_titles, R.array.station_descriptions, R.array.station_types};
        String[] n = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        String[][] s = new String[4][];
        for (int k = 0; k < 4; k++) {
            i.putExtra(X + n[k] + "_RES_ID", ids[k]);
            s[k] = a.getResources().getStringArray(ids[k]);
        }
        StringBuilder e = new StringBuilder("p1|N|T|A|D|W");
        // Each item takes its index as id and url, title, description and type from that index of
        // the arrays, with empty artist, album and comment, while the header fields stay those of
        // p1.
        for (int k = 0; k < s[0].length; k++) e.append(";" + k + "," + s[0][k] + "," + s[1][k] + "," + s[2][k] + "," + s[3][k] + ",,,");
        assertEquals("PLAYLIST_EXPANDED@p1,PLAYLIST_SAVED", run(i));
        // While expanding, all three flags are set.
        assertEquals("EXPANDING 111,EXPANDED 000,SAVING 010,SAVED 000,", st.toString());
        assertEquals(e.toString(), d(getCurrentPlaylist()));
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        assertTrue(a.getFileStreamPath("e.json").exists());
        setCurrentPlaylist(null);
        assertEquals("ERROR:ERROR_EXPANDING", run(i));
        assertEquals(LoadStatus.ERROR_EXPANDING, readStatus(a));
    }
    // job 4: after CANCEL, LOAD and EXPAND on that instance end cancelled
    @Test
    public void cancels() {
        setCurrentPlaylist(pl("p1"));
        run(in("SAVE", "c.json"));
        Playlist q = pl("q");
        setCurrentPlaylist(q);
        // CANCEL goes to onStartCommand, not onHandleIntent, and affects what this instance
        // handles after it.
        m.onStartCommand(in("CANCEL", null), 0, 1);
        assertEquals("ERROR:CANCELLED_LOADING", run(createLoadIntent(a, "c.json")));
        // A cancelled EXPAND still reports the current playlist's id and leaves that playlist in
        // place.
        assertEquals("ERROR:CANCELLED_EXPANDING@q", run(in("EXPAND", null)));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, readStatus(a));
        assertSame(q, getCurrentPlaylist());
        m = manager();
        assertEquals("PLAYLIST_LOADED@p1", run(createLoadIntent(a, "c.json")));
    }
}
