/*
 * Robolectric tests for the audio cache service, driven through start commands or the bound
 * AudioCacheApi while a LocalServer serves the audio. A receiver records the local broadcasts in
 * ev and last, and the tests check these along with the cache files on disk. setUp binds the
 * service and registers the receiver for the AudioCache, AudioCacheLoader and FileDownloader
 * progress actions. tearDown undoes this, releases any request held at /slow and closes the
 * server. start and await idle the main looper so that posted broadcasts are delivered before the
 * asserts.
 */
package uk.dralarix.charles.stanley;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.dralarix.charles.stanley.CacheItem.Status.*;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P prefixes every action and X every extra name, so the helpers below can use short names.
     */
    static final String P = "com.example.player.", X = P + "extra.";
    /**
     * Every path is served these 3000 zero bytes, which is why file sizes and progress maxima are
     * compared with BODY.length.
     */
    static final byte[] BODY = new byte[3000];
    /**
     * Holds responses for /slow paths until counted down, which keeps a download in DOWNLOADING
     * long enough to cancel it.
     */
    final CountDownLatch go = new CountDownLatch(1);
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast names in arrival order, with status changes written as "=" plus the status, e.g.
     * "=DOWNLOADING".
     */
    final List<String> ev = new ArrayList<>();
    /**
     * The latest intent for each short action name, read by extra().
     */
    final Map<String, Intent> last = new HashMap<>();
    Notification progress;
    LocalServer server;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    AudioCacheApi api;
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // Strips prefixes: P+"AudioCache.broadcast.SAVED" becomes "SAVED", and
            // P+"AudioCacheLoader.broadcast.ERROR" becomes "AudioCacheLoader.ERROR". The second
            // case keeps it apart from the service's own ERROR.
            String a = i.getAction().replace(P, "").replace("AudioCache.broadcast.", "").replace(".broadcast", "");
            if (a.endsWith("PROGRESS")) {
                // Progress broadcasts are not recorded in ev. Instead they capture the first
                // posted notification so its progress maximum can be checked.
                progress = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
                return;
            }
            ev.add(a.equals("STATUS_CHANGE") ? "=" + i.getStringExtra(X + "STATUS") : a);
            last.put(a, i);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(e -> {
            String p = e.getRequestURI().getPath();
            try {
                // Blocks until tearDown or a test counts go down. An interrupt is swallowed and
                // the body is sent anyway.
                if (p.startsWith("/slow")) go.await();
            } catch (InterruptedException x) {
            }
            // Serving .html as text/html lets a test see a refused content type end in ERROR.
            e.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html" : "audio/mpeg");
            e.sendResponseHeaders(200, BODY.length);
            e.getResponseBody().write(BODY);
            e.close();
        });
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // The binder returned by onBind exposes the AudioCacheApi used by most tests.
        api = ((AudioCacheBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
        IntentFilter f = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String s : "ALREADY_IN_CACHE DOWNLOADING DOWNLOADED LOADED SAVED DELETED ERROR STATUS_CHANGE".split(" ")) {
            f.addAction(P + "AudioCache.broadcast." + s);
        }
        f.addAction(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        f.addAction(P + "AudioCacheLoader.broadcast.ERROR");
        // Lets intents that carry the default category match this filter.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroying the service before releasing go means no new work is started against a server
        // that is closing.
        controller.destroy();
        go.countDown();
        server.close();
    }

    Intent act(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action).putExtra(X + extra, value);
    }

    void start(Intent intent) throws Exception {
        // Every command uses start id 1.
        service.onStartCommand(intent, 0, 1);
        Services.run();
        // Delivers the broadcasts posted while the command and its follow-up services ran.
        shadowOf(getMainLooper()).idle();
    }

    String get(String path) throws Exception {
        // The served URL itself is the cache key.
        String k = server.url(path);
        start(act("DOWNLOAD", "FROM_URI", k));
        return k;
    }

    String extra(String action, String name) {
        return last.get(action).getStringExtra(X + name);
    }

    AudioCacheMap read(String name) throws IOException {
        return AudioCacheMap.read(app.getFileStreamPath(name), 9);
    }

    void write(String name, String key) throws IOException {
        // Builds a one-item map marked downloaded and writes it into the app's files directory,
        // like a cache file left by another session.
        AudioCacheMap m = new AudioCacheMap(9, null);
        m.setDownloaded(key, true);
        m.write(app.getFileStreamPath(name));
    }

    /**
     * Polls every 10 ms, idling the main looper between checks, and fails once 500 tries (about 5
     * s) pass without success.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (int n = 0; !done.getAsBoolean(); n++) {
            assertTrue(n < 500);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test // job 1: DOWNLOAD, its broadcasts and notification; ALREADY_IN_CACHE, then a download that saves and leaves the foreground; text/html; no connection
    public void download() throws Exception {
        String k = get("/a.mp3");
        String path = api.getFilePath(k);
        assertEquals(DOWNLOADED, api.getItem(k).status);
        assertEquals(BODY.length, new File(path).length());
        assertEquals(api.getCacheDirectory(), new File(path).getParent());
        // Each status change broadcast comes before the matching DOWNLOADING or DOWNLOADED
        // broadcast.
        assertEquals(asList("=QUEUED", "=DOWNLOADING", "DOWNLOADING", "=DOWNLOADED", "DOWNLOADED"), ev);
        assertEquals(path, extra("DOWNLOADING", "TO_PATH"));
        assertEquals(path, extra("DOWNLOADED", "TO_PATH"));
        // The server sends Content-Length 3000, so the progress notification's maximum is the full
        // body size.
        assertEquals(BODY.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // A second DOWNLOAD of a cached key reports ALREADY_IN_CACHE with the existing path
        // instead of fetching again.
        start(act("DOWNLOAD", "FROM_URI", k));
        assertEquals(path, extra("ALREADY_IN_CACHE", "TO_PATH"));
        // Once a current file is named, the next finished download saves the cache under that
        // name.
        api.setCurrentFile("d");
        get("/e.mp3");
        assertEquals("d", extra("SAVED", "FILENAME"));
        // No notification is left after the downloads end.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals(ERROR, api.getItem(get("/b.html")).status);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network, startDownload returns false and starts no service.
        assertFalse(api.startDownload(server.url("/c.mp3"), false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test // job 2: cancelDownload during a download ends the item CANCELLED with no file; a new download fetches it whole
    public void cancel() throws Exception {
        String k = server.url("/slow.mp3");
        api.download(k);
        // The service hands the download to FileDownloader as a started service. The test builds
        // that service itself so it can feed it the cancel intent too.
        Intent download = shadowOf(app).getNextStartedService();
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
        downloader.get().onStartCommand(download, 0, 1);
        // /slow holds the response, so the item stays DOWNLOADING here.
        await(() -> api.getItem(k).status == DOWNLOADING);
        api.cancelDownload(k);
        // cancelDownload starts another service intent, which goes to the same downloader as start
        // id 2.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        go.countDown();
        // The held response is released only after the cancel arrives. The test then waits for the
        // second =CANCELLED status broadcast.
        await(() -> Collections.frequency(ev, "=CANCELLED") == 2);
        downloader.destroy();
        assertEquals(CANCELLED, api.getItem(k).status);
        assertFalse(api.isCached(k));
        assertFalse(new File(api.getFilePath(k)).exists());
        // After a cancel, a fresh download fetches all 3000 bytes into the item's path.
        api.download(k);
        Services.run();
        assertTrue(api.isCached(k));
        assertEquals(BODY.length, new File(api.getFilePath(k)).length());
    }

    @Test // job 3: DELETE, with no connection too, deletes the cached file and broadcasts DELETED
    public void delete() throws Exception {
        String k = get("/d.mp3");
        String path = api.getFilePath(k);
        // DELETE still works with the network gone.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start(act("DELETE", "FROM_URI", k));
        await(() -> ev.contains("DELETED"));
        assertEquals(path, extra("DELETED", "TO_PATH"));
        assertFalse(api.isCached(k));
        assertFalse(new File(path).exists());
    }

    @Test // job 4: the save after the last download; SAVE_CACHE with and without ONLY_IF_CHANGED
    public void save() throws Exception {
        // Naming the file first makes the download below save into "s".
        api.setCurrentFile("s");
        Services.run();
        String k = get("/s.mp3");
        assertEquals("s", extra("SAVED", "FILENAME"));
        assertTrue(read("s").isCached(k));
        ev.clear();
        // The empty FILENAME resolves to the current file "s", as the read of "s" below shows.
        Intent ifChanged = act("SAVE_CACHE", "FILENAME", "").putExtra(X + "ONLY_IF_CHANGED", true);
        start(ifChanged);
        // Nothing changed since the last save, so ONLY_IF_CHANGED sends no broadcasts.
        assertEquals(asList(), ev);
        // Puts the next change at a later clock time than the save before it.
        Thread.sleep(2);
        api.setItemStatus("k2", READY);
        start(ifChanged);
        assertEquals(asList("=READY", "SAVED"), ev);
        assertEquals(READY, read("s").getStatus("k2"));
        api.setItemSize(k, 7);
        // Without ONLY_IF_CHANGED the named file is rewritten, now holding size 7 for k.
        start(act("SAVE_CACHE", "FILENAME", "s"));
        assertEquals(7, read("s").getItem(k).size);
    }

    @Test // job 5 and the loader: setCurrentFile keeps the unnamed map's items, saves and loads; LOAD_CACHE; a missing or broken file gives ERROR
    public void switchAndLoad() throws Exception {
        api.setItemStatus("k0", READY);
        api.setCurrentFile("one");
        Services.run();
        // "one" does not exist yet, so the loader reports FILE_NOT_FOUND followed by ERROR. k0
        // stays in the map.
        assertEquals(asList("=READY", "AudioCacheLoader.FILE_NOT_FOUND", "ERROR"), ev);
        api.setItemStatus("k1", READY);
        write("two", "k2");
        ev.clear();
        api.setCurrentFile("two");
        Services.run();
        // Switching saves the old map to "one", then replaces the items with those loaded from
        // "two", so k1 leaves the live map.
        assertEquals(asList("=READY", "SAVED", "LOADED"), ev);
        assertEquals("two", extra("LOADED", "FILENAME"));
        assertTrue(api.isCached("k2"));
        assertFalse(api.containsItem("k1"));
        assertTrue(read("one").contains("k0") && read("one").contains("k1"));
        write("two", "k3");
        // An empty name loads the current file "two" again. k3 is merged in and k2 stays cached.
        start(act("LOAD_CACHE", "FILENAME", ""));
        assertTrue(api.isCached("k3") && api.isCached("k2"));
        ev.clear();
        start(act("LOAD_CACHE", "FILENAME", "none"));
        Files.write(app.getFileStreamPath("bad").toPath(), "[{".getBytes());
        start(act("LOAD_CACHE", "FILENAME", "bad"));
        // Both the missing file and the malformed "[{" file produce a loader broadcast and then
        // the service's ERROR.
        assertEquals(asList("AudioCacheLoader.FILE_NOT_FOUND", "ERROR", "AudioCacheLoader.ERROR", "ERROR"), ev);
    }

    @Test // job 6: requestLoad merges another cache file, deletes it and never asks for it again
    public void mergeAndDelete() throws Exception {
        api.setCurrentFile("cur");
        Services.run();
        api.setItemStatus("k1", READY);
        write("old", "k2");
        // Merges "old" into the current map, keeping k1 and adding k2.
        service.requestLoad("old");
        Services.run();
        assertEquals("old", extra("LOADED", "FILENAME"));
        assertTrue(api.containsItem("k1") && api.isCached("k2"));
        // The merged file is deleted after the load, so the test waits for it to disappear.
        await(() -> !app.getFileStreamPath("old").exists());
        service.requestLoad("old");
        // A second request for the deleted file starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test // job 7: a download finishing after a switch is marked in its own cache file by AudioCacheUpdater
    public void updateAfterSwitch() throws Exception {
        api.setCurrentFile("u1");
        Services.run();
        String k = server.url("/u.mp3");
        api.download(k);
        // The switch happens before Services.run, so the download finishes while "u2" is current.
        api.setCurrentFile("u2");
        Services.run();
        assertEquals(k, extra("DOWNLOADED", "FROM_URI"));
        String path = extra("DOWNLOADED", "TO_PATH");
        assertEquals(BODY.length, new File(path).length());
        // The result lands in "u1", the file that was current when the download began, with the
        // downloaded path. The live map for "u2" never gets the item.
        assertTrue(read("u1").isCached(k));
        assertEquals(path, read("u1").getFilePath(k));
        assertFalse(api.containsItem(k));
    }

    @Test // job 8 and updateStatus: the bound API's queries and setters; a status needs minimumValid bytes on file
    public void boundApi() throws Exception {
        String k = get("/q.mp3");
        String path = api.getFilePath(k);
        assertEquals(new File(path).getName(), api.getFileName(k));
        assertTrue(api.getCacheDirectory().startsWith(app.getFilesDir().getPath()));
        assertTrue(api.isCached(k));
        // Asking for 3001 bytes when the file holds 3000 leaves the status at DOWNLOADED. Exactly
        // 3000 bytes allows READY.
        api.updateItemStatus(k, BODY.length + 1, READY);
        assertEquals(DOWNLOADED, api.getItem(k).status);
        api.updateItemStatus(k, BODY.length, READY);
        assertEquals(READY, api.getItem(k).status);
        api.setItemSize("n", 5);
        api.setItemStatus("n", QUEUED);
        // Setting size and status creates the item without marking it cached.
        assertTrue(api.containsItem("n") && !api.isCached("n"));
        assertEquals(5, api.getItem("n").size);
        assertEquals(QUEUED, api.getItem("n").status);
        api.setItemDownloaded("n", true);
        assertTrue(api.isCached("n"));
        assertFalse(api.containsItem("x"));
        // An unknown key is not contained, yet getItem returns an item whose status is null rather
        // than null itself.
        assertNull(api.getItem("x").status);
    }

    @Test // AudioCacheMap: past capacity the least recently used item and its file go; in a merge the other map wins
    public void mapRules() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records the removed key, its path and the deletion result.
        AudioCacheMap m = new AudioCacheMap(2, (name, path, ok) -> deleted.add(name + " " + path + " " + ok));
        File[] f = new File[3];
        for (int i = 0; i < 3; i++) {
            f[i] = app.getFileStreamPath("f" + i);
            assertTrue(f[i].createNewFile());
            m.setFilePath("k" + i, f[i].getPath());
            // Reading k0 each round keeps it most recent. When k2 is added the order is k1 then
            // k0, so k1 is evicted and its file deleted.
            m.getItem("k0");
        }
        assertEquals(asList("k1 " + f[1] + " true"), deleted);
        assertFalse(f[1].exists() || m.contains("k1"));
        assertTrue(f[0].exists() && m.contains("k0") && m.contains("k2"));
        AudioCacheMap other = new AudioCacheMap(9, null);
        other.setFilePath("k0", "new");
        other.setDownloaded("k3", true);
        // The other map's entries overwrite clashing keys, as k0's path "new" shows, and its extra
        // keys are added.
        m.mergeFrom(other);
        assertEquals("new", m.getFilePath("k0"));
        assertTrue(m.isCached("k3"));
    }
}
