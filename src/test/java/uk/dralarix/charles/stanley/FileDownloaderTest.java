/*
 * Robolectric tests for FileDownloader. Download intents run against a LocalServer, every
 * FileDownloader broadcast is recorded in got, and the tests compare the ordered action suffixes
 * and string extras. serve answers any path with the three bytes "abc": typed audio/mpeg for .mp3
 * and text/html otherwise, with a 404 under /none, and it keeps the Accept header it saw. The
 * cancel helper drives one service instance by hand against a server that stalls mid-body, so that
 * a CANCEL arrives while a download runs. A last test checks the bitmap config Glide decodes into.
 */
package uk.dralarix.charles.stanley;

import static java.util.concurrent.TimeUnit.SECONDS;
import static java.util.stream.Collectors.joining;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.FutureTarget;
import com.sun.net.httpserver.HttpExchange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * X prefixes extra names and B prefixes the broadcast actions, which actions() strips.
     */
    static final String X = "com.example.player.extra.", B = "com.example.player.FileDownloader.broadcast.";
    final Application app = RuntimeEnvironment.getApplication();
    final File dir = app.getCacheDir();
    /**
     * Every broadcast in arrival order, since listen registers its receiver before each test.
     */
    final List<Intent> got = new ArrayList<>();
    String accept;

    @Before
    public void listen() {
        IntentFilter f = new IntentFilter();
        for (String a : "DOWNLOADING PROGRESS DOWNLOADED ERROR CANCELLED".split(" ")) f.addAction(B + a);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, f);
    }

    String actions() {
        return got.stream().map(i -> i.getAction().substring(B.length())).collect(joining(" "));
    }

    String extra(int i, String name) {
        return got.get(i).getStringExtra(X + name);
    }

    /**
     * TO_PATH is a directory and OVERWRITE is true. The varargs become the list of refused MIME
     * types.
     */
    Intent download(String url, String... refused) {
        return new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url).putExtra(X + "TO_PATH", dir.getPath())
                .putExtra(X + "ACCEPT_HEADER", "audio/*").putExtra(X + "OVERWRITE", true)
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of(refused)));
    }

    void serve(HttpExchange e) throws IOException {
        accept = e.getRequestHeaders().getFirst("Accept");
        String path = e.getRequestURI().getPath();
        e.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
        // The declared length 3 matches the "abc" body.
        e.sendResponseHeaders(path.startsWith("/none") ? 404 : 200, 3);
        e.getResponseBody().write("abc".getBytes());
        e.close();
    }

    /**
     * Idles the main looper and sleeps 10 ms per round, up to 1000 rounds, then fails if the
     * condition still does not hold.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    // job 3: a download intent into a directory writes the file over the old one and broadcasts its progress
    @Test
    public void downloads() throws Exception {
        // Pre-filling the file with "old" shows that the download replaced it.
        File f = new File(dir, "a.mp3");
        Files.writeString(f.toPath(), "old");
        try (LocalServer s = new LocalServer(this::serve)) {
            app.startService(download(s.url("/a.mp3"), "text/html"));
            // The try block closes the server only after the started services have run.
            Services.run();
        }
        assertEquals("DOWNLOADING PROGRESS DOWNLOADED", actions());
        assertEquals("abc", Files.readString(f.toPath()));
        // Although the intent gave a directory, the DOWNLOADED broadcast at index 2 carries the
        // full file path.
        assertEquals(f.getAbsolutePath(), extra(2, "TO_PATH"));
        // The ACCEPT_HEADER extra is sent as the request's Accept header.
        assertEquals("audio/*", accept);
    }

    // a refused content type and an HTTP error broadcast ERROR with their message; so does an intent with no extras
    @Test
    public void errors() throws Exception {
        try (LocalServer s = new LocalServer(this::serve)) {
            app.startService(download(s.url("/page"), "text/html"));
            app.startService(download(s.url("/none.mp3")));
            // An intent with no extras gives a bare ERROR with no DOWNLOADING before it.
            app.startService(new Intent(app, FileDownloader.class));
            Services.run();
        }
        // The two messages come from index 1 for the text/html page and index 3 for the 404.
        assertEquals("DOWNLOADING ERROR DOWNLOADING ERROR ERROR", actions());
        assertEquals("Unacceptable content-type.", extra(1, "ERROR_MESSAGE"));
        assertEquals("HTTP 404 Not Found", extra(3, "ERROR_MESSAGE"));
    }

    // a CANCEL for the running FROM_URI, not older than its TIMESTAMP, or with no extras, ends it with CANCELLED and the
    // queued download still runs; an older one is ignored, with no ERROR
    @Test
    public void cancel() throws Exception {
        // A complete download reports two PROGRESS broadcasts. When the cancel is ignored, both
        // downloads run in full.
        String next = " DOWNLOADING PROGRESS PROGRESS DOWNLOADED";
        // The running download was sent TIMESTAMP 1000. A cancel stamped 2000 is not older, so it
        // applies, and so does one with no extras. A cancel stamped 500 is older and is ignored.
        assertEquals("DOWNLOADING PROGRESS CANCELLED CANCELLED" + next, cancel(2000L));
        assertEquals("DOWNLOADING PROGRESS CANCELLED CANCELLED" + next, cancel(null));
        assertEquals(next.trim() + next, cancel(500L));
    }

    String cancel(Long timestamp) throws Exception {
        got.clear();
        // Completes by itself after 20 s, so a stalled handler cannot hang the test.
        CompletableFuture<Void> go = new CompletableFuture<Void>().completeOnTimeout(null, 20, SECONDS);
        try (LocalServer s = new LocalServer(e -> {
            // Promises 3 MiB but sends 2 MiB, flushes, waits on go and only then sends the last 1
            // MiB, so the download sits mid-body.
            e.sendResponseHeaders(200, 3 << 20);
            OutputStream o = e.getResponseBody();
            o.write(new byte[2 << 20]);
            o.flush();
            go.join();
            o.write(new byte[1 << 20]);
            e.close();
        })) {
            String url = s.url("/b.mp3");
            // One instance receives all three commands with start ids 1 to 3, so the cancel meets
            // a running download with another queued behind it.
            FileDownloader d = Robolectric.buildIntentService(FileDownloader.class).create().get();
            d.onStartCommand(download(url).putExtra(X + "TIMESTAMP", 1000L), 0, 1);
            // Waits until bytes have arrived, so the first download is in progress before the
            // second is queued.
            await(() -> actions().contains("PROGRESS"));
            d.onStartCommand(download(url), 0, 2);
            Intent cancel = new Intent(app, FileDownloader.class).setAction("com.example.player.FileDownloader.action.CANCEL");
            // With timestamp null the cancel carries no extras at all.
            d.onStartCommand(timestamp == null ? cancel : cancel.putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", timestamp), 0, 3);
            // Releases the stalled body whether or not the first download was cancelled.
            go.complete(null);
            // The pattern needs a second DOWNLOADING and a final DOWNLOADED, so it waits until the
            // queued download has finished.
            await(() -> actions().matches("DOWNLOADING.* DOWNLOADING .*DOWNLOADED"));
            d.onDestroy();
            return actions();
        }
    }

    // job 4: Glide, as the app builds it, decodes an opaque JPEG as ARGB_8888
    @Test
    public void glideDecodesArgb8888() throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // A 4 by 4 RGB_565 bitmap compressed as JPEG gives opaque image bytes.
        Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, o);
        // The RequestManager gets a lifecycle lambda that ignores its listener and a tree node
        // with no descendants.
        FutureTarget<Bitmap> t = new RequestManager(app, l -> { }, Collections::emptySet).load(o.toByteArray()).asBitmap().into(4, 4);
        // t.get blocks until the load completes, so it runs on its own thread while await keeps
        // idling the main looper.
        FutureTask<Bitmap> b = new FutureTask<>(t::get);
        new Thread(b).start();
        await(b::isDone);
        assertEquals(Bitmap.Config.ARGB_8888, b.get().getConfig());
    }
}
