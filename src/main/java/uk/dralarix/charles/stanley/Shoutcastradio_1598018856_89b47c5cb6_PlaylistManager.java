/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread and reports each outcome through local broadcasts. A load reads a file through a
 * PlaylistLoader, checks its age, hands the result to AudioService and keeps it in a static
 * current playlist. An expand builds a new playlist from four resource string arrays on top of
 * that current playlist, and can then save it. Every status change is written to a field and to
 * shared preferences, so the static helpers can query progress without a service instance. Cancel
 * intents are handled in onStartCommand, which sets volatile flags that the worker checks.
 */
package uk.dralarix.charles.stanley;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class  Shoutcastradio_1598018856_89b47c5cb6_PlaylistManager extends IntentService {

    /**
     * One day in milliseconds (24 * 60 * 60 * 1000 = 86400000). It is the maximum age used when a
     * load intent carries no max-age extra.
     */
    private static final long FRESH_TIME_MILLISECS = 86400000l;

    /**
     * Built from getActionPrefix, so the literal "action.LOAD" in createLoadIntent produces the
     * same string as ACTION_LOAD.
     */
    private static final String ACTION_LOAD      = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE      = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL    = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND    = getActionPrefix() + "action.EXPAND";

    /**
     * Broadcast actions are sent through LocalBroadcastManager, so they are delivered only to
     * receivers registered in this process.
     */
    private static final String BROADCAST_PRE_PLAYLIST     = getActionPrefix() + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED  = BROADCAST_PRE_PLAYLIST + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PRE_PLAYLIST + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED   = BROADCAST_PRE_PLAYLIST + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PRE_PLAYLIST + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR            = BROADCAST_PRE_PLAYLIST + "ERROR";

    /**
     * These keys are used both for extras read from incoming intents and for extras put on
     * outgoing broadcasts.
     */
    private static final String BROADCAST_EXTRA_FILENAME              = "com.example.radioapp.PlaylistManager.extra.FILENAME";
    private static final String BROADCAST_EXTRA_STATUS                = "com.example.radioapp.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_EXTRA_FILES_RES_ID          = "com.example.radioapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String BROADCAST_EXTRA_TITLES_RES_ID         = "com.example.radioapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String BROADCAST_EXTRA_DESCRIPTIONS_RES_ID   = "com.example.radioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String BROADCAST_EXTRA_TRACK_TYPES_RES_ID    = "com.example.radioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String BROADCAST_EXTRA_PLAYLIST_ID           = "com.example.radioapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_EXTRA_SAVE_AFTER_EXPANDING  = "com.example.radioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_EXTRA_MAX_AGE               = "com.example.radioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile     LoadStatus           status         = LoadStatus.UNKNOWN;
    private volatile     Playlist.PlaylistLoader loader = null;
    private volatile     Playlist.PlaylistExpander expander = null;

    /**
     * Only onStartCommand sets this flag, and nothing shown clears it. Once it is set, later load
     * and expand intents handled by this instance report cancellation.
     */
    private volatile     boolean              cancelled = false;
    /**
     * Created in onCreate, which runs before any intent is delivered, so every sender can use it.
     */
    private              LocalBroadcastManager broadcastManager = null;

    /**
     * Static, so it outlives a single service run and is shared with other classes through
     * getCurrentPlaylist and setCurrentPlaylist. Load sets it, expand reads and replaces it, and
     * save writes it out.
     */
    private static        Playlist             currentPlaylist = null;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager  = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop the loader unless it is saving
        if (status != LoadStatus.SAVING &&
            loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // stop any expansion
        if (expander != null && (expander.isPending() || expander.isExpanding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    public Shoutcastradio_1598018856_89b47c5cb6_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Shoutcastradio_1598018856_89b47c5cb6_PlaylistManager");
    }

    /**
     * Explicit intent that asks this service to load the file. Max age 0 means loadPlaylist
     * accepts a playlist of any age; without the extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                                         context, Shoutcastradio_1598018856_89b47c5cb6_PlaylistManager.class);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        intent.putExtra(BROADCAST_EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * A static method, so the static field initialisers above can call it while the class is being
     * initialised.
     */
    public static String getActionPrefix() {
        return "com.example.radioapp.Shoutcastradio_1598018856_89b47c5cb6.PlaylistManager.";
    }

    /**
     * Returns null on any failure and records why in status: NOT_FOUND, ERROR_LOADING or STALE, or
     * still LOADING when the loader reports cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long age) {
        Playlist playlist = null;

        try {
            this.loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // The time is taken before load runs, so the age is measured from the start of the
                // call.
                final long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                // nothing to build if loading was cancelled or failed
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For example, with a timestamp 1000 ms before now and an age of 86400000,
                    // ageMillisecs is 1000 and the playlist is accepted. A timestamp in the future
                    // gives a negative value, which is rejected unless age is 0 or less.
                    final long ageMillisecs = nowMillisecs - loader.timestamp;

                    // only accept the playlist within the maximum age (no limit when age <= 0)
                    if (age <= 0l || (ageMillisecs >= 0l && ageMillisecs <= age)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it as current and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }

            }
        } catch (FileNotFoundException fnfe) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so a caller holding only a
     * context can check progress.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    private void sendPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra is taken from the status field, so callers must call setStatus before this.
     * Null filename or playlist id extras are left out of the broadcast.
     */
    private void sendError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state =  Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so that isLoadingOrExpanding returns true for the
                // whole load.
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                final long   age      = intent.getLongExtra(BROADCAST_EXTRA_MAX_AGE, FRESH_TIME_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, age);

                    // bail if the load was cancelled
                    if (cancelled ||
                           (loader != null && loader.isCancelled()) ||
                           (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: NOT_FOUND, ERROR_LOADING or STALE.
                        broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without trying to load
                    // anything.
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                final Playlist playlist;
                setStatus(LoadStatus.EXPANDING);
                // This local variable hides the static field of the same name, which is why the
                // assignment further down uses this.currentPlaylist.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;

                    // A missing extra gives 0 here, so callers must supply all four resource ids.
                    final int filesId        = intent.getIntExtra(BROADCAST_EXTRA_FILES_RES_ID, 0);
                    final int titlesId       = intent.getIntExtra(BROADCAST_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(BROADCAST_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId        = intent.getIntExtra(BROADCAST_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename    = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);

                    // For example, a non-empty filename with the flag true gives save true. A null
                    // filename with the flag true also gives true, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save       = (!"".equals(filename) &&
                           intent.getBooleanExtra(BROADCAST_EXTRA_SAVE_AFTER_EXPANDING, false));

                    // If a cancel arrived before expanding started, the error is sent and no
                    // expander is created.
                    if (cancelled) {
                        playlist = null;
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The new expander replaces any earlier one, so onStartCommand and
                            // onDestroy cancel the one that is currently running.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (expander != null) {
                                final String[] files      = resources.getStringArray(filesId),
                                               titles     = resources.getStringArray(titlesId),
                                               desc       = resources.getStringArray(descriptionsId),
                                               types      = resources.getStringArray(typesId);

                                // The expanded playlist keeps the current playlist's metadata;
                                // only the tracks come from the four resource arrays.
                                expander.title = currentPlaylist.title;
                                expander.author = currentPlaylist.author;
                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;

                                playlist = expander.expand(files, titles, desc, types).build();

                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // bail if the expansion was cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);

                        // AudioService is notified before the current playlist is replaced and
                        // before the broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Through this, the field is the static current playlist, shared by
                            // every instance.
                            this.currentPlaylist = playlist;

                            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // if the caller wants to save the playlist after expanding do so...
                        if (save) {
                            // The save runs after the expanded broadcast, and it moves the status
                            // on to SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    // Expanding needs a loaded current playlist; without one, the error carries
                    // neither a filename nor a playlist id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // SAVE always writes the static current playlist, so a load or expand must have
                // set it first.
                savePlaylist(currentPlaylist, intent.getStringExtra(BROADCAST_EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without creating a
     * loader.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);

            // Storing the saving loader in the field lets onDestroy see it; onDestroy leaves it
            // running while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                // SAVED is set only after save returns without throwing, and the saved broadcast
                // follows it.
                setStatus(LoadStatus.SAVED);
                sendPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();

                setStatus(LoadStatus.ERROR_SAVING);
                sendError(filename, null);

            }
        }
    }

    /**
     * Uses the same preferences file and "STATUS" key as saveStatus and returns UNKNOWN when the
     * key is missing. LoadStatus.valueOf throws IllegalArgumentException for a name that is not a
     * constant.
     */
    static LoadStatus readStatus(final ContextWrapper contextWrapper) {
        LoadStatus  status  = LoadStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.example.radioapp.Shoutcastradio_1598018856_89b47c5cb6.PlaylistManager", MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            status = LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void saveStatus(final String key, final LoadStatus value) {
        final SharedPreferences preferences = getSharedPreferences("com.example.radioapp.Shoutcastradio_1598018856_89b47c5cb6.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    /**
     * The field feeds sendError and onDestroy, and the preference feeds the static readers, so
     * both must be updated together.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
}
