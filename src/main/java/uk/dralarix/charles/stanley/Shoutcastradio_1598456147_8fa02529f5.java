/*
 * Activity that asks the playlist manager service to load its playlist file when created, then
 * reacts to the local broadcasts sent back. A PLAYLIST_NOT_LOADED reply makes it set an empty
 * current playlist and ask the service to expand the station arrays and save. A loaded or expanded
 * playlist is shown as a two-line list. A long press fetches that item's track info behind a
 * progress dialog (id 3), and the result opens an editor dialog (id 2), whose OK writes into the
 * item and asks the service to save.
 */
package uk.dralarix.charles.stanley;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The radio screen: lists the stations of its playlist and edits an item's track info, fetched
 * from the item's stream on a long press.
 */
public class Shoutcastradio_1598456147_8fa02529f5 extends Activity {
    /**
     * Used both as the file name sent to the manager and as the id of a playlist made here.
     */
    private static final String PLAYLIST_FILE = "Shoutcastradio_1598456147_8fa02529f5.playlist";
    private static final String EXTRA_PREFIX = "com.example.radioapp.PlaylistManager.extra.";

    /**
     * Set by TrackInfoListener.onMessage, then shown and cleared by showTrackInfoMessage when an
     * editor opens.
     */
    String trackInfoMessage;
    /**
     * These edit fields are copied into the editor when dialog 2 is built; OK looks the item up by
     * editItemId rather than keeping the long-pressed item.
     */
    int editItemId;
    String editTitle;
    String editArtist;
    String editAlbum;
    String editComment;
    String editItemUrl;
    boolean editingTrackInfo;
    private TrackInfoRequest trackInfoRequest;
    private ListView listView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_NOT_LOADED leads to expansion, while PLAYLIST_LOADED and PLAYLIST_EXPANDED
            // both show the list.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandStations();
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            // The row position indexes the current playlist's items; this holds because
            // showPlaylist builds the rows from that list in the same order.
            requestTrackInfo(Shoutcastradio_1598018856_89b47c5cb6_PlaylistManager.getCurrentPlaylist().items.get(position));
            return true;
        });
        setContentView(listView);

        String broadcastPrefix = Shoutcastradio_1598018856_89b47c5cb6_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcastPrefix + "PLAYLIST_LOADED");
        filter.addAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcastPrefix + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started, so the service's reply cannot
        // come before there is a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(Shoutcastradio_1598018856_89b47c5cb6_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so later broadcasts no longer reach this
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * With no saved playlist, a new one is made from the station arrays and saved.
     */
    private void expandStations() {
        // A new empty playlist, with the file name as id and the app name as name, becomes current
        // before the expand request is sent.
        Shoutcastradio_1598018856_89b47c5cb6_PlaylistManager.setCurrentPlaylist(
                new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
        startService(createManagerIntent("action.EXPAND")
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.station_urls)
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.station_titles)
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.station_descriptions)
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.station_types)
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
    }

    private Intent createManagerIntent(String action) {
        // The action is the manager's prefix plus the given suffix, for example "action.SAVE",
        // addressed explicitly to the manager class; every intent carries the playlist file name.
        return new Intent(Shoutcastradio_1598018856_89b47c5cb6_PlaylistManager.getActionPrefix() + action, null,
                this, Shoutcastradio_1598018856_89b47c5cb6_PlaylistManager.class)
                .putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
    }

    private void showPlaylist() {
        List<Map<String, String>> rows = new ArrayList<>();
        for (AudioItem item : Shoutcastradio_1598018856_89b47c5cb6_PlaylistManager.getCurrentPlaylist().items) {
            Map<String, String> row = new HashMap<>();
            row.put("title", item.title);
            // A non-empty artist, such as one set in the editor, replaces the station description
            // as the row's second line.
            row.put("subtitle", item.artist.isEmpty() ? item.description : item.artist);
            rows.add(row);
        }
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "subtitle"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    private void requestTrackInfo(AudioItem item) {
        // The progress dialog is shown before the request starts, so it is already up when a
        // result arrives to remove it.
        showDialog(3);
        // Held in a field until an editor opens and clearTrackInfoRequest drops it.
        trackInfoRequest = new TrackInfoRequest(item.url, new TrackInfoListener(this, item));
        trackInfoRequest.start();
    }

    /**
     * Hands a track-info result to the UI thread: no result shows the failure, no track opens the
     * editor blank, a track opens it filled.
     */
    static void onTrackInfoResult(Shoutcastradio_1598456147_8fa02529f5 outer, AudioItem item, TrackInfoResult result) {
        // May be called off the UI thread, so each case posts its UI work with runOnUiThread.
        if (result == null) {
            outer.runOnUiThread(new TrackInfoFailureNotice(outer));
        } else if (result.track == null) {
            outer.runOnUiThread(new BlankEditorOpener(outer, item));
        } else {
            TrackInfoCallback callback = new TrackInfoEditorOpener(outer, item);
            // callback is made here and captured by the lambda, which later passes it result.track
            // on the UI thread.
            outer.runOnUiThread(() -> callback.onTrackInfo(result.track));
        }
    }

    /**
     * Drops the finished request.
     */
    static void clearTrackInfoRequest(Shoutcastradio_1598456147_8fa02529f5 outer) {
        outer.trackInfoRequest = null;
    }

    /**
     * Discards the old editor, so it is built again from the new values.
     */
    static void removeEditorDialog(Shoutcastradio_1598456147_8fa02529f5 outer) {
        outer.removeDialog(2);
    }

    /**
     * Shows trackInfoMessage once.
     */
    static void showTrackInfoMessage(Shoutcastradio_1598456147_8fa02529f5 outer) {
        if (outer.trackInfoMessage != null) {
            Toast.makeText(outer, outer.trackInfoMessage, Toast.LENGTH_LONG).show();
            outer.trackInfoMessage = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the progress dialog shown while track info is fetched; each opener and the
        // failure notice remove it when a result comes.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        if (id == 2) {
            // The editor reads the edit fields only when it is built, which is why the openers
            // remove dialog 2 before showing it again.
            View view = getLayoutInflater().inflate(R.layout.track_info, null);
            EditText title = view.findViewById(R.id.track_title);
            EditText artist = view.findViewById(R.id.track_artist);
            EditText album = view.findViewById(R.id.track_album);
            EditText comment = view.findViewById(R.id.track_comment);
            title.setText(editTitle);
            artist.setText(editArtist);
            album.setText(editAlbum);
            comment.setText(editComment);
            ((TextView) view.findViewById(R.id.track_url)).setText(editItemUrl);

            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // The item is looked up in whatever playlist is current when OK is
                        // pressed; if no item has editItemId, nothing is changed or saved, but
                        // editing still ends.
                        AudioItem item = Shoutcastradio_1598018856_89b47c5cb6_PlaylistManager.getCurrentPlaylist().getItem(editItemId);
                        if (item != null) {
                            item.title = title.getText().toString();
                            item.artist = artist.getText().toString();
                            item.album = album.getText().toString();
                            item.comment = comment.getText().toString();
                            // The manager is asked to save the whole playlist file, and the list
                            // is rebuilt so the new title and artist show.
                            startService(createManagerIntent("action.SAVE"));
                            showPlaylist();
                        }
                        editingTrackInfo = false;
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> editingTrackInfo = false)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu ids 1 and 2 are matched in onOptionsItemSelected and are separate from the dialog
        // ids.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.rate_app);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.more_apps);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            new Googleplay_1598018856_51d5495c3c().runIntent(this);
            return true;
        }
        if (item.getItemId() == 2) {
            new Googleplay_1598018856_98204e37b5().runIntent(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Bound to one item; passes the track info result for that item back to the outer object.
     */
    static final class TrackInfoListener implements TrackInfoRequest.Listener {
        final Shoutcastradio_1598456147_8fa02529f5 outer;
        final AudioItem item;

        TrackInfoListener(Shoutcastradio_1598456147_8fa02529f5 caller, AudioItem item) {
            outer = caller;
            this.item = item;
        }

        /**
         * A comment stored here stays in trackInfoMessage until an editor opens and
         * showTrackInfoMessage shows it; TrackInfoFailureNotice does not show it.
         */
        @Override
        public final void onMessage(final String comment, final int responseCode) {
            // Only these two response codes store the comment in trackInfoMessage; other messages are
            // dropped.
            if (responseCode == -3 || responseCode == -1) {
                outer.trackInfoMessage = comment;
            }
        }

        @Override
        public final void onResult(TrackInfoResult result) {
            // onTrackInfoResult does the posting to the UI thread, so this may be called from any
            // thread.
            onTrackInfoResult(outer, item, result);
        }
    }

    /**
     * Runs on the UI thread with the result's track: it closes the progress dialog, discards the
     * old editor, fills the edit fields from the track and opens a new editor for item.
     */
    static final class TrackInfoEditorOpener implements TrackInfoCallback {
        final Shoutcastradio_1598456147_8fa02529f5 outer;
        final AudioItem item;

        TrackInfoEditorOpener(Shoutcastradio_1598456147_8fa02529f5 caller, AudioItem item) {
            outer = caller;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo track) {
            // removeDialog discards dialog 3 so it is built afresh the next time it is shown.
            outer.removeDialog(3);
            removeEditorDialog(outer);
            outer.editItemId = item.id;
            if (track != null) {
                outer.editTitle = track.title;
                outer.editArtist = track.artist;
                outer.editAlbum = track.album;
            } else {
                // Blanked when no track came back, so values from an earlier edit do not carry over.
                outer.editTitle = "";
                outer.editArtist = "";
                outer.editAlbum = "";
            }
            // The track supplies no comment, so the comment field always starts empty.
            outer.editComment = "";
            outer.editItemUrl = item.url;
            // The request counts as finished once an editor is opening.
            clearTrackInfoRequest(outer);
            outer.editingTrackInfo = true;
            showTrackInfoMessage(outer);
            // Shown last, after every edit field and editingTrackInfo are set for this item.
            outer.showDialog(2);
        }
    }

    /**
     * Runs on the UI thread when the result has no track: the same steps as TrackInfoEditorOpener,
     * but with every text field blank and only the item's id and URL kept.
     */
    static final class BlankEditorOpener implements Runnable {
        final Shoutcastradio_1598456147_8fa02529f5 outer;
        final AudioItem item;

        BlankEditorOpener(Shoutcastradio_1598456147_8fa02529f5 caller, AudioItem item) {
            outer = caller;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            removeEditorDialog(outer);
            showTrackInfoMessage(outer);
            outer.editItemId = item.id;
            outer.editTitle = "";
            outer.editArtist = "";
            outer.editAlbum = "";
            outer.editComment = "";
            outer.editItemUrl = item.url;
            clearTrackInfoRequest(outer);
            outer.editingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * Runs on the UI thread when no result came: it only closes the progress dialog and shows a
     * toast, so no editor opens and the edit fields keep their earlier values.
     */
    static final class TrackInfoFailureNotice implements Runnable {
        final Shoutcastradio_1598456147_8fa02529f5 outer;

        TrackInfoFailureNotice(Shoutcastradio_1598456147_8fa02529f5 caller) {
            outer = caller;
        }

        @Override
        public final void run() {
            // Dialog 3 is closed before the user is told the track info could not be fetched.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
