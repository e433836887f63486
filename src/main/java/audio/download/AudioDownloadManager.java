/*
 * Queues audio and other media items and downloads them one at a time, and keeps a SQLite table,
 * audio_downloads, of where finished files were saved. Callers add items with addDownload or
 * addDownloads. processNextDownload takes the head of the queue, fetches a fresh server URL
 * through requestDownloadUrl when one is needed, and then has saveResponseBody stream the response
 * on a background handler thread. Each finished file goes through completeDownload, which checks
 * its size, may move it into the MediaStore, records it in the table and starts the next item; any
 * failure clears the whole queue. restoreDownloads, verifyDownloaded and findDownloadedFile match
 * content items against the table and the files on the device, and drop rows whose files are gone.
 */
package audio.download;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.reading.Bookmark;
import app.reading.Book;
import app.reading.Chapter;
import app.reading.ReadingSession;
import app.reading.Segment;
import reading.Track;
import reading.TrackSettings;

import app.shell.PermissionUtils;
import shell.TableHelper;

import content.ContentItem;
import content.DialogButton;
import content.MediaSource;
import content.ProgressStyle;
import content.SourceType;

import dialog.DialogHandle;
import dialog.DialogListener;
import dialog.ProgressDialog;

import media.AudioExporter;
import util.MediaUtils;

import app.AppContext;
import app.DbHelper;
import app.chapter.BaseFragment;

import util.DownloadQueue;
import util.DownloadStatus;
import util.Clock;
import util.FileUtils;
import util.Item;
import util.Localizer;
import util.StringUtils;

import video.VideoItem;

import encoder.FfmpegCommand;
import encoder.StorageType;

import api.ApiClient;
import api.DownloadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import host.HostCallbacks;
import dates.DateFormats;
import audio.AudioItem;
import audio.BaseDownloadManager;

import json.JsonArray;
import json.JsonObject;
import json.JsonParser;

import remote.UrlRequester;
import callback.UrlCallback;

public class AudioDownloadManager extends BaseDownloadManager {

    /**
     * The constructor's context. getDbHelper casts it directly to AppContext, so it must be an
     * AppContext instance; getAppProvider uses its application context instead.
     */
    private final Context context;
    /**
     * Pending items in order. The head is the item being worked on, and it stays in the queue
     * until it completes, fails or is cancelled.
     */
    private final DownloadQueue queue;
    private final PathResolver pathResolver;

    /**
     * Created lazily by getDownloadManager and used only to remove system download entries when an
     * item is cancelled.
     */
    private DownloadManager downloadManager;
    /**
     * Opened on first use by getDatabase and then kept; the filesize column upgrade runs only on
     * that first open.
     */
    private SQLiteDatabase database;
    private DownloadListener listener;
    /**
     * Queue length when items were last added. It is the denominator of the overall notification
     * percentage, and clearQueue sets it back to 0.
     */
    private int queueSize = 0;
    /**
     * completeDownload treats a downloaded file smaller than this many bytes as a failure.
     */
    private long minFileSize = 512;

    /**
     * Background looper thread on which response bodies are written to disk, so that reading and
     * writing happen off the thread that delivers the network callback.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Set once restoreDownloads has run, so the table is scanned only once per instance, even when
     * that scan threw.
     */
    private boolean databaseChecked = false;

    /**
     * The saver thread is started here, so handler exists before the first download response can
     * arrive.
     */
    public AudioDownloadManager(Context context, ReadingSession session, PermissionUtils media, PathResolver pathResolver) {
        super(session, media);
        this.context = context;
        this.pathResolver = pathResolver;
        queue = new DownloadQueue();
        startHandlerThread();
    }

    /**
     * Called before each insert. The CREATE statement already includes filesize, so a table made
     * here needs no upgrade.
     */
    private void createTableIfMissing(SQLiteDatabase db) {
        if (!TableHelper.tableExists(db, "audio_downloads")) {
            db.execSQL(getCreateTableSql());
        }
    }

    /**
     * Replaces %book with the chapter name and %chapter with the segment number. For a
     * single-segment chapter the placeholder is removed together with the space before it, so text
     * ending in ' %book %chapter' ends with the name alone; for segment 3 of a longer chapter it
     * ends with the name followed by ' 3'.
     */
    private static String fillPlaceholders(String s, AudioItem audio) {
        s = s.replaceAll("%book", audio.getChapter().getName());
        if (Chapter.hasSingleSegment(audio.getChapter()))
            s = s.replaceAll(" %chapter", "");
        else
            s = s.replaceAll("%chapter", Integer.toString(audio.getSegmentNumber()));
        return s;
    }

    /**
     * Runs on the saver thread. It writes the body into the item's save folder under the item's
     * file name and reports progress only when the whole-percent value changes, so there is at
     * most one report per percentage point. The callback decides what follows a finished write or
     * an IOException; with no callback the outcome is only logged.
     */
    private void saveResponseBody(ResponseBody responseBody, Item item, DownloadCallback downloadCallback) {
        try {
            String saveDir = getSaveDirectory(item);
            File file = new File(saveDir, item.getFileName());
            try (InputStream inputStream = responseBody.byteStream();
                 FileOutputStream outputStream = new FileOutputStream(file)) {

                // Reads in 4 KB chunks; read returns -1 only at the end of the stream.
                byte[] buffer = new byte[4096];
                int bytesRead;
                long total = 0;
                // contentLength is -1 when the server sent no length, and the fileSize > 0 test
                // below then keeps the percentage at 0.
                long fileSize = responseBody.contentLength();
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    total += bytesRead;
                    // Cancellation is checked after each chunk is written. A cancelled item stops
                    // reading and reports neither success nor failure; its partly written file is
                    // deleted, so that it does not count as downloaded, and the next queued item
                    // starts.
                    if (!item.isCancelled()) { // Handle cancellation
                        // The percentage is worked out from the length the server reported. For
                        // example, 2,048 of 8,192 bytes gives 25. The product is computed as a
                        // long so large files do not overflow an int. Without a reported length
                        // it stays 0.
                        int progress = fileSize > 0 ? (int) ((total * 100) / fileSize) : 0;
                        if (item.getProgress() != progress) {
                            item.setProgress(progress);
                            reportProgress(item);
                        }
                    } else
                        break;
                }
                if (!item.isCancelled()) {
                    if (downloadCallback != null) downloadCallback.onSaved(item);
                } else {
                    FileUtils.deleteFile(file.getPath());
                    processNextDownload();
                }
            }
        } catch (IOException e) {
            // onSaveFailed leads to failDownload in enqueueFileRequest, which clears the whole
            // queue, not just this item.
            Log.e("AB-Media", "Error saving file: " + e.getMessage());
            if (downloadCallback != null) downloadCallback.onSaveFailed(item);
        }
    }

    /**
     * Deletes rows by id, 20 ids per statement, each batch in its own transaction. For 45 ids it
     * runs three DELETEs with 20, 20 and 5 placeholders. A batch that throws is rolled back by
     * endTransaction without setTransactionSuccessful, but earlier batches stay committed and the
     * exception reaches the caller. An empty list runs nothing.
     */
    public static void deleteInBatches(SQLiteDatabase db, List<Integer> database_ids) {
        int batchSize = 20;
        for (int i = 0; i < database_ids.size(); i += batchSize) {
            // The upper bound is clamped to the list size, so the last batch may be shorter than
            // 20.
            List<Integer> batch = database_ids.subList(i, Math.min(i + batchSize, database_ids.size()));

            StringBuilder placeholders = new StringBuilder(); // One placeholder per bound value
            for (int j = 0; j < batch.size(); j++) {
                if (placeholders.length() > 0)
                    placeholders.append(",");
                placeholders.append("?");
            }
            // The ids are bound rather than spliced into the SQL; only the number of '?' marks
            // varies.
            String sql = "DELETE FROM audio_downloads WHERE id IN (" + placeholders + ")";
            db.beginTransaction();

            try {
                try (SQLiteStatement statement = db.compileStatement(sql)) {
                    for (int j = 0; j < batch.size(); j++) {
                        statement.bindLong(j + 1, batch.get(j)); // Binds each ID
                    }
                    statement.executeUpdateDelete();
                }
                db.setTransactionSuccessful();

                Log.d("AB-Media", batch.size() + " rows deleted.");
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * The one place file requests start from, used by processNextDownload and after a URL has been
     * fetched.
     */
    private void startFileDownload(Item item) {
        enqueueFileRequest(item);
    }

    /**
     * Posts one overall percentage for the batch. While an item is running, finished items count
     * fully and the current item is scaled down by the batch size. For example, with queueSize 4,
     * one item done (queue.size() is 3) and the current item at 50 percent, the result is 25 + 12
     * = 37.
     */
    private synchronized void updateNotification(Item item) {
        // queueSize is reset to 0 when the queue is cleared, so a cancelled or failed batch posts
        // no further notification; cancelAll waits for one that is under way.
        if (queueSize > 0) {
            HostCallbacks notification = getNotifier();
            // True only for the last remaining item at 100 percent. completeDownload sets 100 and
            // calls this before it removes the item, so queue.size() is still 1 at that moment.
            boolean downloadCompleted = (queue.size() == 1 && item.getProgress() == 100);

            String notificationTitle = localize("Download_Downloading_Files");
            String message;
            int progress;

            if (downloadCompleted) {
                // A batch of one names the book and segment for audio items; a larger batch
                // reports the count, for example queueSize 5 gives the five-files message.
                if (queueSize == 1) {
                    if (item instanceof AudioItem) {
                        AudioItem audioItem = (AudioItem) item;
                        message = fillPlaceholders(localize("Download_Book_Chapter_File_Downloaded"), audioItem);
                    } else {
                        message = localize("Download_File_Downloaded");
                    }
                } else {
                    message = localizeFormat("Download_N_Files_Downloaded", queueSize);
                }
                progress = 100;
            } else {
                // Each part is truncated to an integer, so 12.5 becomes 12 and the sum can fall
                // slightly below the exact value.
                int percentCurrDownload = (int) ((double) item.getProgress() / queueSize);
                int percentPrevDownloads = (queueSize - queue.size()) * 100 / queueSize;
                progress = percentPrevDownloads + percentCurrDownload;
                message = getProgressTitle(item);
            }
            notification.updateDownloadNotification(notificationTitle, message, progress);
        }
    }

    /**
     * Starts an asynchronous request for the item's current URL. A successful non-empty body goes
     * to the saver thread. An HTTP error code, an empty body or a transport failure each end in
     * failDownload, which clears the queue.
     */
    private void enqueueFileRequest(Item item) {
        Call<ResponseBody> call = ApiClient.getService().download(item.getUrl());
        call.enqueue(new Callback<ResponseBody>() {
            // Lets the posted lambda reach the outer instance's saveResponseBody.
            private void saveBody(ResponseBody responseBody, Item item, DownloadCallback downloadCallback) {
                saveResponseBody(responseBody, item, downloadCallback);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody body = response.body();
                String error = null;
                if (response.isSuccessful()) {
                    if (body != null) {
                        // Passes the save result back: a completed write goes to completeDownload
                        // and a failed one to failDownload. Both are called on the saver thread,
                        // because saveResponseBody calls them directly.
                        DownloadCallback downloadCallback = new DownloadCallback() {
                            @Override
                            public void onSaved(Item item) {
                                completeDownload(item);
                            }

                            @Override
                            public void onSaveFailed(Item item) {
                                failDownload(item);
                            }
                        };
                        // The body is read on the saver thread, not here, so this callback returns
                        // before the transfer runs.
                        handler.post(() -> saveBody(body, item, downloadCallback));
                    } else {
                        error = "Server returned empty body";
                    }
                } else {
                    error = "Server returned error: " + response.code();
                }
                if (error != null) {
                    Log.e("AB-Media", error);
                    failDownload(item);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failures store the throwable's message and error code 2000 on the item
                // before failing it; the server-error path above sets neither.
                String error = t.getMessage();
                item.setErrorMessage(error);
                item.setErrorCode(2000);
                failDownload(item);
            }
        });
    }

    private void onQueueUpdated() {
    }

    private void onQueueEmpty() {
    }

    /**
     * Logs the progress, refreshes the overall notification and tells the listener.
     * saveResponseBody calls it from the saver thread on each percentage change.
     */
    private void reportProgress(Item item) {
        Log.d("AB-Media", "Download progress: " + item.getFileName() + " - " + item.getProgress() + "%");

        updateNotification(item);

        if (listener != null)
            listener.onDownloadProgress(item);
    }

    /**
     * Reads the head of the queue without removing it and starts its download. An FCBH item whose
     * URL is missing or carries an Expires parameter first fetches a URL, and fetchDownloadUrl
     * carries on from its callback. A DOWNLOAD item gets a URL built from its source and file
     * name. Any other source type starts nothing and leaves the item at the head. An empty queue
     * does nothing.
     */
    private void processNextDownload() {
        Item item = getNextItem();
        if (item != null) {
            Log.i("AB-Media", "*** DOWNLOAD MEDIA FILE: " + describeDownload(item) + " ***");

            MediaSource mediaSource = getMediaSource(item);
            // The notification is refreshed with the item's current progress before any network
            // work starts.
            updateNotification(item);

            switch (mediaSource.getSourceType()) {
                case FCBH:
                    if (!hasUsableUrl(item)) {
                        // The cast assumes FCBH items are AudioItem instances.
                        fetchDownloadUrl((AudioItem) item);
                        return;
                    }
                    break;
                case DOWNLOAD:
                    item.setUrl(getDownloadUrl(mediaSource, item.getFileName()));
                    break;
                default:
                    return;
            }

            startFileDownload(item);
        }
    }

    /**
     * Add columns to table
     */

    private void upgradeTable(SQLiteDatabase db) {
        // Runs each time getDatabase opens the database. addFileSizeColumn does nothing when the
        // table is absent or already has the column.
        addFileSizeColumn(db);
    }

    private MediaSource getMediaSource(Item item) {
        // Looks up the item's source id among the session's configured media sources.
        return getSession().getAppState().getMediaSources().find(item.getSourceId());
    }

    private Context getContext() {
        return context;
    }

    /**
     * Return first item
     */

    private Item getNextItem() {
        // Reads without removing; returns null when the queue is empty.
        return !queue.isEmpty() ? queue.get(0) : null;
    }

    private DbHelper getDbHelper() {
        // Casts the constructor's context itself, not its application context.
        return ((AppContext)getContext()).getDbHelper();
    }

    private String formatDate(Date date) {
        return DateFormats.getDateTimeFormat().format(date);
    }

    /**
     * Resolves the folder for the item's media source and creates it before returning, so callers
     * can open a file in it directly.
     */
    private String getSaveDirectory(Item item) {
        MediaSource media = getMediaSource(item);
        String dir = getFileResolver().getDownloadFolder(media);
        FileUtils.createFolder(dir);
        return dir;
    }

    /**
     * Builds a log label. For audio it is book id, '|', chapter id, '.', segment number, so book
     * X, chapter Y, segment 3 gives 'X|Y.3'. Other items use their file name.
     */
    private String describeDownload(Item item) {
        String desc;

        if (item instanceof AudioItem) {
            AudioItem audio = (AudioItem)item;
            desc = audio.getBook().getId() + "|" + audio.getChapter().getId() + "." + audio.getSegmentNumber();
        } else {
            desc = item.getFileName();
        }

        return desc;
    }

    /**
     * Create ffmpeg encoding options
     */

    private FfmpegCommand buildEncodeOptions(Segment segment, String timeRange, boolean makeBackup) {
        // Builds an ffmpeg request for one segment. When the segment has a track, timeRange picks
        // the start and end. 'a' takes both from range a. 'a-b' takes the start of a's first
        // setting and the end of b's last setting. Any other number of parts, or a range that
        // finds nothing, leaves the file untrimmed.
        FfmpegCommand cmd = new FfmpegCommand();
        Track tr = segment.getTrack();

        if (tr != null && !tr.isEmpty()) {
            TrackSettings ts = tr.getLast();

            // A last setting without an end is given the segment duration, so a range reaching the
            // end of the track has an end time; a duration of 0 or less leaves it open.
            if (!ts.hasEnd()) {
                long duration = segment.getDuration();
                if (duration > 0)
                    ts.setEnd((int) duration);
            }

            // Splits on '-' only, so a range written '3-5' gives two parts, each trimmed of spaces
            // before the lookup.
            List<String> tt = StringUtils.split(timeRange, '-');
            Track startTr = null, endTr = null;

            if (tt.size() == 1) {
                startTr = tr.getRange(tt.get(0).trim());
                endTr = startTr;
            } else if (tt.size() == 2) {
                startTr = tr.getRange(tt.get(0).trim());
                endTr = tr.getRange(tt.get(1).trim());
            }

            if (startTr != null && endTr != null && !startTr.isEmpty() && !endTr.isEmpty()) {
                // Title, start and end are set together, and only when both ends resolved to
                // non-empty tracks.
                cmd.setTitle(segment.getId() + ":" + timeRange);
                cmd.setStart(startTr.getFirst().getStart());
                cmd.setEnd(endTr.getLast().getEnd());
            }
        }

        cmd.getEncoding().setMakeBackup(makeBackup);

        // A source whose file extension is not mp3 (ignoring case) is encoded with the libmp3lame
        // encoder; an mp3 source keeps whatever codec the command already has.
        if (StringUtils.getFileExtension(segment.getContentItem().getFileName()).compareToIgnoreCase("mp3") != 0)
            cmd.getEncoding().setCodec("libmp3lame");
        return cmd;
    }

    private AudioExporter getFfmpegProvider() {
        return getAppProvider().getAudioExporter();
    }

    private PathResolver getFileResolver() {
        return pathResolver;
    }

    /**
     * Describes where the item's file belongs: its chapter, its media source and its content item.
     */
    private DownloadTask createTask(AudioItem item) {
        MediaSource mediaSource = getMediaSource(item);
        return new DownloadTask(item.getChapter(), mediaSource, item.getContentItem());
    }

    private String getFilePath(Item item) {
        // Uses the same folder that saveResponseBody writes to, so completeDownload finds the file
        // that was just saved.
        return MediaUtils.joinPath(getSaveDirectory(item), item.getFileName());
    }

    private String getMediaStoreFolder(Item item) {
        return getSession().getMediaStoreFolder();
    }

    private long getMinFileSize() {
        return minFileSize;
    }

    private HostCallbacks getNotifier() {
        // Casts the app's host to HostCallbacks, which updateNotification relies on.
        return (HostCallbacks) getAppProvider().getHost();
    }

    private SQLiteDatabase getDatabase() {
        if (database == null) {
            database = getDbHelper().openDatabase();
            upgradeTable(database);
        }
        return database;
    }

    private AppContext getAppProvider() {
        return (AppContext)context.getApplicationContext();
    }

    private PermissionUtils getMediaStore() {
        return getMedia();
    }

    /**
     * Row key for the table: book id, chapter id and segment number, passed to Bookmark in that
     * order.
     */
    private Bookmark createDbKey(AudioItem audio) {
        return new Bookmark(audio.getBook().getId(), audio.getChapter().getId(), audio.getSegmentNumber());
    }

    private String getCreateTableSql() {
        // id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert. No other column is unique,
        // so the same key can appear in several rows.
        return "CREATE TABLE audio_downloads (id INTEGER PRIMARY KEY, bc TEXT, book TEXT, chapter INTEGER, voice TEXT, filename TEXT, location TEXT, date DATETIME,filesize INTEGER DEFAULT 0);";
    }

    private String localize(String key) {
        return Localizer.INSTANCE.getString(key);
    }

    private static String localizeFormat(String key, Object... args) {
        return Localizer.INSTANCE.format(key, args);
    }

    private void startHandlerThread() {
        // A named thread with its own looper. The Handler is bound to that looper, so posted
        // runnables run there one at a time, in the order they were posted.
        handlerThread = new HandlerThread("FileSaverThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Requests the download URL from the server before the file is downloaded.
     */

    private void fetchDownloadUrl(AudioItem audio) {
        // Asks the server for this segment's download location. On success the item is either
        // found already on the device and skipped, or downloaded. On failure it is marked failed
        // and the whole queue is cleared.
        requestDownloadUrl(audio, new UrlCallback() {
            @Override
            public void onUrlFailed(AudioItem audio) {
                audio.setStatus(DownloadStatus.DOWNLOAD_FAILED);
                // Clearing drops every pending item, so one URL failure stops the batch. Error
                // code 2200 is set only when a listener is there to receive it.
                clearQueue();
                if (listener != null) {
                    audio.setErrorCode(2200);
                    listener.onUrlRequestFailed(audio);
                }
            }

            @Override
            public void onUrlRetrieved(AudioItem audio) {
                DownloadTask task = createTask(audio);
                // A non-empty path counts as already downloaded; resolveFilePath also records that
                // path in the table.
                String filePath = resolveFilePath(audio, task);
                ContentItem contentItem = audio.getContentItem();
                contentItem.setLocation(filePath);
                contentItem.setDownloaded(StringUtils.isNotEmpty(filePath));
                if (contentItem.isDownloaded()) {
                    audio.setStatus(DownloadStatus.DOWNLOAD_SUCCESSFUL);
                    // The item is removed before processNextDownload is called, so the next item
                    // becomes the head.
                    removeFromQueue(audio);
                    if (listener != null)
                        listener.onAlreadyDownloaded(audio);
                    processNextDownload();
                } else {
                    // The item stays at the head of the queue while its file is fetched.
                    startFileDownload(audio);
                }
            }
        });
    }

    /**
     * Assume a URL can be used as it is if "Expires" can't be found in it
     */

    private boolean hasUsableUrl(Item item) {
        // An item without a server URL, or with a URL containing 'Expires=', is not reused as it
        // stands, so processNextDownload fetches a new URL for it.
        return item.hasServerUrl() && !isExpiredUrl(item.getUrl());
    }

    /**
     * Runs once per instance. It reads every table row. When a row's file still exists, it marks
     * the matching segment's content item downloaded, with the row's file name, location, size and
     * date; when the file is gone, it resets the item. Rows with missing files are collected for
     * deletion. Database errors are only logged. Afterwards every segment whose media source is
     * ASSETS is marked downloaded, whether or not the table could be read.
     */
    public void restoreDownloads() {
        if (!databaseChecked) {
            ReadingSession session = getSession();

            try {
                SQLiteDatabase db = getDatabase();
                if (db != null) {
                    boolean exists = TableHelper.tableExists(db, "audio_downloads");
                    if (exists) {
                        String sql = "SELECT * FROM audio_downloads";
                        Cursor cursor = db.rawQuery(sql, null);
                        List<Integer> rowsToDelete = new ArrayList<>();

                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            do {
                                // getColumnIndexOrThrow throws when a column is missing, and the
                                // catch below then abandons the scan, so later rows go unread.
                                int idIndex = cursor.getColumnIndexOrThrow("id");
                                int database_id = cursor.getInt(idIndex);

                                idIndex = cursor.getColumnIndexOrThrow("bc");
                                String bc = cursor.getString(idIndex);

                                idIndex = cursor.getColumnIndexOrThrow("book");
                                String book_name = cursor.getString(idIndex);

                                idIndex = cursor.getColumnIndexOrThrow("chapter");
                                String chapter_num = cursor.getString(idIndex);

                                idIndex = cursor.getColumnIndexOrThrow("filename");
                                String fileName = cursor.getString(idIndex);

                                idIndex = cursor.getColumnIndexOrThrow("location");
                                String location = cursor.getString(idIndex);

                                idIndex = cursor.getColumnIndexOrThrow("date");
                                String dateString = cursor.getString(idIndex);

                                idIndex = cursor.getColumnIndexOrThrow("filesize");
                                long fileSize = cursor.getLong(idIndex);
                                // File existence is checked before the book lookup. A row whose
                                // book is no longer in the session is therefore still deleted when
                                // its file is gone, and kept when the file is present.
                                boolean fileExists = fileExists(fileName, location);

                                Chapter chapter = null;
                                Book book = session.findBookByKey(bc);
                                if (book != null)
                                    chapter = book.getChapter(book_name);

                                if (chapter != null) {
                                    // The chapter column is read as text and converted to the
                                    // segment number.
                                    int chNum = StringUtils.toInt(chapter_num);
                                    Segment segment = chapter.getSegment(chNum);
                                    if (segment != null) {
                                        ContentItem contentItem = segment.getContentItem();
                                        if (fileExists) {
                                            contentItem.setDownloaded(true);
                                            contentItem.setFileName(fileName);
                                            contentItem.setLocation(location);
                                            contentItem.setFileSize(fileSize);
                                            contentItem.setDate(dateString);
                                        } else {
                                            contentItem.setDownloaded(false);
                                            contentItem.setLocation(null);
                                            contentItem.reset();
                                        }
                                    }
                                }

                                if (!fileExists)
                                    rowsToDelete.add(database_id);

                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        deleteInBatches(db, rowsToDelete);
                    } else {
                        Log.i("AB-Media", "Audio downloads database table not found");
                    }
                }
            } catch (Exception ex) {
                String msg = ex.getMessage() != null ? ex.getMessage() : "";
                Log.e("AB-Media", "Failed to read audio downloads database: " + msg);
            }

            /* Media items whose source is in the assets are marked as "downloaded" */

            List<Book> books = session.getBooks();
            // Asset-backed segments are marked after the table pass, so a reset made during that
            // pass cannot leave them marked as not downloaded.
            for (Book book : books) {
                for (Chapter chapter : book.getChapters()) {
                    for (Segment segment : chapter.getSegments()) {
                        ContentItem contentItem = segment.getContentItem();
                        MediaSource ms = session.getMediaSource(contentItem);
                        if (ms != null && ms.getSourceType() == SourceType.ASSETS)
                            contentItem.setDownloaded(true);
                    }
                }
            }

            databaseChecked = true;
        }
    }

    /**
     * Returns whether the content is on the device. Content flagged as downloaded is checked
     * against storage; if the file is gone, the flag is cleared and the key's rows are deleted. If
     * the file is still not found, the table is searched, and a recorded file that exists restores
     * the flag and the location.
     */
    public boolean verifyDownloaded(ContentItem content, Bookmark key) {
        boolean result = false;

        if (content.isDownloaded()) {
            result = fileExists(content.getFileName(), content.getLocation());
            content.setDownloaded(result);
            if (!result) {
                Log.i("AB-Media", "Audio file no longer available. It may have been deleted.");
                deleteFromDatabase(key);
            }
        }
        // Also reached when the flag was set but the file was missing. Unless that delete failed,
        // the key's rows are already gone, so this lookup finds nothing.
        if (!result) {
            DownloadedFile file = findDownloadedFile(key);
            if (file != null) {
                result = true;
                content.setDownloaded(true);
                content.setLocation(file.getLocation());
            }
        }

        return result;
    }

    /**
     * Removes every row for the key, including duplicates left by repeated saves. Failures are
     * logged, not thrown.
     */
    public void deleteFromDatabase(Bookmark bm) {
        try {
            SQLiteDatabase db = getDatabase();
            if (db != null && TableHelper.tableExists(db, "audio_downloads")) {
                String sql = "DELETE FROM audio_downloads" +
                        " WHERE bc = ?" +
                        " AND book = ?" +
                        " AND chapter = ?";

                db.execSQL(sql, new Object[] { bm.getBookCollection(), bm.getBookId(), bm.getChapter() });
                Log.i("AB-Media", "Deleted from audio downloads database: " + bm.getReference());
            }
        } catch (Exception ex) {
            String msg = ex.getMessage() != null ? ex.getMessage() : "";
            Log.e("AB-Media", "Failed to delete from audio downloads database: " + msg);
        }
    }

    /**
     * Store location of downloaded media file in database
     */

    public void saveToDatabase(Bookmark key, ContentItem content) {
        // Each call inserts a new row; it does not replace an earlier row for the same key.
        String fileName = content.getFileName();
        String path = content.getLocation();

        // A missing size is measured from the file at the content's location before it is logged
        // and stored.
        if (!content.hasFileSize())
            content.setFileSize(FileUtils.getFileSize(path));
        Log.i("AB-Media", "Saving to audio downloads database: " + fileName + ", " + path + " (" + StringUtils.formatFileSize(content.getFileSize()) + ")");

        try {
            SQLiteDatabase db = getDatabase();
            if (db != null) {
                createTableIfMissing(db);
                ContentValues values = new ContentValues();
                values.put("bc", key.getBookCollection());
                values.put("book", key.getBookId());
                values.put("chapter", key.getChapter());
                values.put("filename", fileName);
                values.put("location", path);
                // Stores the current time in the app's date-time format; restoreDownloads reads it
                // back as text.
                values.put("date", formatDate(Clock.now()));
                values.put("filesize", content.getFileSize());
                db.insert("audio_downloads", null, values);
            }
        } catch (Exception ex) {
            String msg = ex.getMessage() != null ? ex.getMessage() : "";
            Log.e("AB-Media", "Failed to save to audio downloads database: " + msg);
        }
    }

    public boolean deleteDownload(ContentItem content, Bookmark key) {
        boolean deleted = false;
        boolean exists = verifyDownloaded(content, key);

        if (exists) {
            String location = content.getLocation();
            if (location.startsWith("content://")) {
                Uri uri = Uri.parse(location);
                ContentResolver cr = getContext().getContentResolver();
                try {
                    int rows = cr.delete(uri, null, null);
                    if (rows > 0)
                        Log.i("AB-Media", "Deleted file from MediaStore: " + location);
                    else
                        Log.d("AB-Media", "No rows were deleted from MediaStore");
                    deleted = true;
                } catch (SecurityException ex) {
                    Log.e("AB-Media", "Failed to delete file from MediaStore: " + ex.getMessage());
                    deleted = false;
                }
            } else {
                deleted = FileUtils.deleteFile(location);
                if (deleted)
                    Log.i("AB-Media", "Deleted file from device: " + location);
                else
                    Log.e("AB-Media", "Failed to delete file from device: " + location);
            }
            if (deleted) {
                deleteFromDatabase(key);
                content.setDownloaded(false);
                content.setLocation("");
            }
        }

        return deleted;
    }

    public DownloadListener getListener() {
        return listener;
    }

    /**
     * Replaces any earlier listener. addDownload and addDownloads also call this, so the last
     * caller receives events for the whole queue.
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Appends the item and starts processing only if it is now the only item; otherwise the
     * running chain reaches it after the items ahead. queueSize becomes the whole queue length, so
     * adding to 2 pending items gives 3.
     */
    public void addDownload(Item item, DownloadListener listener) {
        queue.add(item);
        setListener(listener);
        onQueueUpdated();

        queueSize = queue.size();
        if (queue.size() == 1)
            processNextDownload();
    }

    /**
     * Appends a whole queue. Processing starts only if nothing was pending before, and queueSize
     * becomes the combined length.
     */
    public void addDownloads(DownloadQueue newQueue, DownloadListener listener) {
        int oldQueue = queue.size();

        queue.addAll(newQueue);
        setListener(listener);
        onQueueUpdated();

        queueSize = queue.size();
        if (oldQueue == 0)
            processNextDownload();
    }

    /**
     * Any URL containing 'Expires=' counts as expired; the expiry time is never compared with the
     * clock.
     */
    public boolean isExpiredUrl(String url) {
        return url.contains("Expires=");
    }

    /**
     * Builds and runs an ffmpeg export of srcPath into dstPath, trimmed to the key's time range
     * when that range resolves. The output folder is created before ffmpeg runs, and the exporter
     * passes its result to the listener.
     */
    public void runFfmpegEncode(Bookmark key, Segment segment, String srcPath, String dstPath, AudioExporter.ExportListener listener, boolean makeBackup) {
        FfmpegCommand request = buildEncodeOptions(segment, key.getTimeRange(), makeBackup);

        request.setInput(srcPath);
        request.setOutput(dstPath);
        // Input and output are set before build is called, and getCommand is read after it.
        request.build();

        String dstDir = FileUtils.getFolder(dstPath);
        FileUtils.createFolder(dstDir);

        String options = request.getCommand();
        Log.i("AB-Media", "ffmpeg " + options);

        getFfmpegProvider().execute(getAppProvider(), options, listener);
    }

    /**
     * Fetches the segment's download location from the media source's server, using the fileset
     * request when the session says the source uses that API. The callback's onUrlRetrieved runs
     * only after the path has been stored on the segment. onUrlFailed covers a non-200 status, an
     * unusable body and a transport error.
     */
    public void requestDownloadUrl(AudioItem audio, UrlCallback callback) {
        MediaSource mediaSource = getMediaSource(audio);
        audio.setStatus(DownloadStatus.FETCHING_DOWNLOAD_LOCATION);
        String apiKey = mediaSource.getApiKey();
        String serverUrl = mediaSource.getServerUrl();
        UrlRequester requester = new UrlRequester(serverUrl, apiKey, true);
        String filesetId = mediaSource.getFilesetId();
        Chapter chapter = audio.getChapter();
        String chapterId = chapter.getId();
        int number = audio.getSegmentNumber();
        Log.i("AB-Media", "Fetching download URL from server: " + describeDownload(audio));

        Callback<ResponseBody> urlCallback = new Callback<ResponseBody>() {
            // Expects a JSON object whose 'data' array has, in its first element, a non-empty
            // 'path'; later elements are ignored. Try-with-resources closes the body on every
            // return.
            private boolean parseResponse(Response<ResponseBody> response) {
                try (ResponseBody body = response.body()) {
                    if (body == null) {
                        Log.e("AB-Media", "Response body is null");
                        return false;
                    }
                    String json = body.string();
                    JsonObject jsonObject = new JsonParser().parse(json);
                    if (jsonObject == null) {
                        Log.e("AB-Media", "Failed to parse JSON");
                        return false;
                    }
                    JsonArray data = jsonObject.getArray("data");
                    if (data != null && !data.isEmpty()) {
                        String path = StringUtils.emptyIfNull(data.get(0).getString("path"));
                        if (StringUtils.isEmpty(path)) {
                            Log.e("AB-Media", "Failed to get 'path' property of element in JSON");
                            return false;
                        }
                        onPathReceived(path);
                        return true;
                    }
                    Log.e("AB-Media", "Failed to get 'data' array of elements in JSON");
                    return false;
                } catch (IOException ex) {
                    Log.e("AB-Media", "Exception while getting body as string: " + ex.getMessage());
                    Log.e("AB-Media", Log.getStackTraceString(ex));
                    return false;
                }
            }

            private void onPathReceived(String path) {
                // The file name is the last part of the returned path.
                String fileName = StringUtils.getFileName(path);
                // The segment is looked up again from the chapter, and the file name is stored
                // only if the segment exists; the screen shown, if any, keeps it and saves.
                BaseFragment fragment = getShownFragment();
                Segment segment = chapter.getSegment(number);
                if (segment != null) {
                    ContentItem contentItem = segment.getContentItem();
                    contentItem.setFileName(fileName);
                    contentItem.setRemotePath(path);
                    if (fragment != null)
                        fragment.putFileName(audio.getBook(), chapter, number, contentItem.getFileName());
                }
                if (fragment != null)
                    fragment.save();
                Log.i("AB-Media", "Retrieved download URL from server: " + describeDownload(audio));
                if (callback != null)
                    callback.onUrlRetrieved(audio);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int code = response.code();
                boolean success;
                // Any status other than 200 counts as a failure, including other 2xx codes; a 403
                // gets its own log prefix.
                if (code != HttpURLConnection.HTTP_OK) {
                    success = false;
                    String prefix = code != HttpURLConnection.HTTP_FORBIDDEN ? "Error retrieving URL for '" : "Permission denied for '";
                    Log.e("AB-Media", prefix + filesetId + ":" + chapterId + " " + number + "' from server.");
                } else {
                    success = parseResponse(response);
                }
                if (!success) {
                    if (callback != null)
                        callback.onUrlFailed(audio);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("AB-Media", "Error retrieving URL for '" + filesetId + ":" + chapterId + " " + number
                        + "' from server. Error: " + t.getMessage());
                if (callback != null)
                    callback.onUrlFailed(audio);
            }
        };

        if (getSession().usesFilesetApi(mediaSource))
            requester.requestFilesetUrl(filesetId, chapterId, number, urlCallback);
        else
            requester.requestUrl(filesetId, chapterId, number, urlCallback);
    }

    /**
     * The path resolver decides whether the name and location pair exists.
     */
    public boolean fileExists(String fileName, String location) {
        return getFileResolver().fileExists(fileName, location);
    }

    /**
     * Reads the first row for the key and returns it only if its file still exists; otherwise it
     * deletes all rows for the key and returns null. It also returns null when the table is
     * missing or the read throws.
     */
    public DownloadedFile findDownloadedFile(Bookmark key) {
        DownloadedFile file = null;
        try {
            SQLiteDatabase db = getDatabase();
            if (db != null) {
                if (TableHelper.tableExists(db, "audio_downloads")) {
                    String sql = "SELECT * FROM audio_downloads WHERE bc = ? AND book = ? AND chapter = ?";
                    // All three key parts are bound as strings.
                    Cursor cursor = db.rawQuery(sql, new String[] {
                            String.valueOf(key.getBookCollection()),
                            String.valueOf(key.getBookId()),
                            String.valueOf(key.getChapter()) });
                    String reference = key.getReference();
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        String fileName = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                        String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                        cursor.close();
                        Log.i("AB-Media", "Audio download found in database: " + reference + " - " + fileName + ", " + location);
                        if (fileExists(fileName, location)) {
                            file = new DownloadedFile(fileName, location);
                            Log.i("AB-Media", "Audio file found on device: " + fileName);
                        } else {
                            Log.i("AB-Media", "Audio file not found on device. It might have been deleted: " + fileName);
                            deleteFromDatabase(key);
                        }
                    } else {
                        Log.i("AB-Media", "Audio download not found in database: " + reference);
                        cursor.close();
                    }
                } else {
                    Log.i("AB-Media", "Audio downloads database table not found");
                }
            }
        } catch (Exception ex) {
            String msg = ex.getMessage() != null ? ex.getMessage() : "";
            Log.e("AB-Media", "Failed to read audio downloads database: " + msg);
        }
        return file;
    }

    /**
     * Resolves the path of the downloaded file and stores it in the database
     * the first time it is found.
     *
     * @param audio source
     * @param task determines the download path
     * @return the path of the downloaded file
     */

    public String resolveFilePath(AudioItem audio, DownloadTask task) {
        // task.isSaved guards the insert, so repeated calls with the same task add only one row;
        // each task made by createTask starts out unsaved.
        String path = pathResolver.getFilePath(task);
        if ((StringUtils.isNotEmpty(path)) && !task.isSaved()) {
            Bookmark key = createDbKey(audio);
            audio.getContentItem().setLocation(path);
            saveToDatabase(key, audio.getContentItem());
            task.setSaved(true);
        }

        return path;
    }

    public DownloadQueue getQueue() {
        return queue;
    }

    public DownloadManager getDownloadManager() {
        // Created on the first call; stays null when context is null.
        if (downloadManager == null) {
            if (context != null)
                downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        return downloadManager;
    }

    /**
     * Audio items get the audio text with its placeholders filled; every other item gets the video
     * text.
     */
    public String getProgressTitle(Item item) {
        String title;

        if (item instanceof AudioItem) {
            AudioItem audio = (AudioItem)item;
            title = localize("Audio_Downloading");
            title = fillPlaceholders(title, audio);
        } else {
            title = localize("Video_Downloading");
        }

        return title;
    }

    /**
     * Video items get the video title; every other item gets the audio title.
     */
    public String getNotificationTitle(Item item) {
        String s;

        if (item instanceof VideoItem)
            s = localize("Video_Download_Title");
        else
            s = localize("Audio_Download_Title");
        return s;
    }

    @Override
    public String getLocalPath(String url) {
        // Delegates to MediaUtils, passing 'audio' as the last argument.
        return MediaUtils.getLocalPath(getContext(), url, "audio");
    }

    @Override
    public String getDownloadPath(Chapter chapter, MediaSource source, String fileName) {
        // A throwaway content item that carries only the source id and file name, which is enough
        // for the path resolver to build a path without touching any segment.
        ContentItem contentItem = new ContentItem();
        contentItem.setSourceId(source.getId());
        contentItem.setFileName(fileName);

        DownloadTask task = new DownloadTask(chapter, source, contentItem);
        return pathResolver.getFilePath(task);
    }

    protected BaseFragment getShownFragment() {
        // Null when the app shows no fragment; onPathReceived then only stores the name on the
        // segment.
        AppContext app = getAppProvider();
        return app != null ? app.getShownFragment() : null;
    }

    public boolean hasQueuedItems() {
        return !queue.isEmpty();
    }

    /**
     * Releases the server URL of every item that has one before emptying the queue; resetting
     * queueSize stops notifications for this batch.
     */
    private void clearQueue() {
        for (int i = 0; i < queue.size(); i++) {
            Item item = queue.get(i);
            if (item.hasServerUrl())
                getAppProvider().releaseUrl(item.getUrl());
        }

        queue.clear();
        queueSize = 0;
        onQueueEmpty();
    }

    private void removeFromQueue(Item item) {
        queue.remove(item);
        // Releases the URL whether or not it came from a server, unlike clearQueue.
        getAppProvider().releaseUrl(item.getUrl());

        if (queue.isEmpty())
            onQueueEmpty();
    }

    /**
     * One failed item ends the whole batch: its status is set, the queue is cleared, and the
     * listener hears about this item only.
     */
    private void failDownload(Item item) {
        item.setStatus(DownloadStatus.DOWNLOAD_FAILED);
        Log.i("AB-Media", "Download failed: " + item.getFileName());
        Log.i("AB-Media", "Download failure: " + item.getErrorMessage());

        clearQueue();
        if (listener != null)
            listener.onDownloadFailed(item);
    }

    /**
     * Runs on the saver thread after a complete write. The size check uses the file on disk, not
     * the reported length: a file under 512 bytes is deleted and failed, which clears the queue.
     * Otherwise the file may be moved into the MediaStore, its final path and size are stored on
     * an audio item's content and in the table, and the listener is told. processNextDownload then
     * starts whatever is now at the head.
     */
    private void completeDownload(Item item) {
        Log.i("AB-Media", "Download successful: " + item.getFileName());
        item.setStatus(DownloadStatus.DOWNLOAD_SUCCESSFUL);
        item.setProgress(100);
        // Called while the item is still queued, so a last item shows the finished message.
        updateNotification(item);
        removeFromQueue(item);

        String downloadFilePath = getFilePath(item);

        // Reject files smaller than the minimum size
        long fileSize = FileUtils.getFileSize(downloadFilePath);
        if (fileSize < getMinFileSize()) {
            Log.e("AB-Media", "Downloaded file too small: " + item.getFileName());
            Log.e("AB-Media", "Deleted file: " + item.getFileName());
            item.setErrorMessage(localize("Audio_Check_Connection"));
            FileUtils.deleteFile(downloadFilePath);

            // If a file download fails then cancel the rest of the queue.
            failDownload(item);
        } else {

            /*
             * Save downloaded file location in ContentItem object.
             * Save downloaded file location in database.
             */

            StorageType storageType = getStorage().getStorageType(downloadFilePath);
            // getStorage decides from the path whether the file belongs in the MediaStore;
            // otherwise it stays in the app's own folder.
            if (storageType == StorageType.MEDIA_STORE) {
                Log.i("AB-Media", "Moving downloaded file to MediaStore: " + item.getFileName());
                Uri contentUri = getMediaStore().moveToMediaStore(downloadFilePath, getMediaStoreFolder(item));
                // After a move, the stored path is the one derived from the MediaStore URI, not
                // the original download path.
                downloadFilePath = MediaUtils.getPathFromUri(getContext(), contentUri);
            } else {
                Log.i("AB-Media", "Downloaded file will not be moved to the MediaStore: " + item.getFileName());
                Log.i("AB-Media", "Keep downloaded file in app-specific data folder: " + FileUtils.getFolder(downloadFilePath));
            }

            if (item instanceof AudioItem) {
                AudioItem audio = (AudioItem) item;
                ContentItem contentItem = audio.getContentItem();
                contentItem.setLocation(downloadFilePath);
                contentItem.setFileSize(fileSize);
                contentItem.setDownloaded(true);

                Bookmark key = createDbKey(audio);
                saveToDatabase(key, contentItem);
            }

            if (listener != null)
                listener.onDownloadSuccessful(item);
        }

        // After a failure the queue is already empty, so this does nothing.
        processNextDownload();
    }

    private void addFileSizeColumn(SQLiteDatabase db) {
        if (TableHelper.tableExists(db, "audio_downloads")) {
            boolean columnExists = false;

            Cursor cursor = db.rawQuery("PRAGMA table_info(audio_downloads);", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int nameIndex = cursor.getColumnIndexOrThrow("name");
                    String columnName = cursor.getString(nameIndex);
                    if ("filesize".equals(columnName)) {
                        columnExists = true;
                        break;
                    }
                }
                cursor.close();
            }
            if (!columnExists) {
                Log.i("AB-Media", "Adding filesize column to audio files database");
                String sql = "ALTER TABLE audio_downloads ADD COLUMN filesize INTEGER DEFAULT 0;";
                db.execSQL(sql);
            }
        }
    }

    /**
     * Creates progress dialog with option to cancel task.
     */

    public ProgressDialog createCancelTask(Item item) {
        // Builds a dialog with a determinate bar and only a Cancel button, which cancels just this
        // item.
        String title = getNotificationTitle(item);
        String progressTitle = getProgressTitle(item);

        ProgressDialog dialog = new ProgressDialog(title, progressTitle);
        dialog.setProgressStyle(ProgressStyle.DETERMINATE);
        dialog.setButtons(EnumSet.of(DialogButton.CANCEL));
        dialog.setListener(new DialogListener() {
            @Override
            public void onButtonClicked(DialogHandle handle, DialogButton button) {
                if (button == DialogButton.CANCEL)
                    cancelDownload(item);
            }
        });

        return dialog;
    }

    /**
     * Cancels one item. It removes the item's system DownloadManager entry when the item uses one,
     * marks the item cancelled, removes it from the queue and tells the listener. The rest of the
     * queue keeps going.
     */
    public void cancelDownload(Item item) {
        Log.i("AB-Media", "Cancel download: " + describeDownload(item));
        if (item.usesDownloadManager()) {
            DownloadManager dm = getDownloadManager();
            dm.remove(item.getDownloadId());
        }
        item.setStatus(DownloadStatus.DOWNLOAD_CANCELLED);
        removeFromQueue(item);
        if (listener != null)
            listener.onDownloadCancelled(item);
    }

    /**
     * Cancels the whole batch. Only the head item is marked cancelled and removed from the system
     * DownloadManager; clearQueue drops the other items. The listener is told once, with the head
     * item.
     */
    public synchronized void cancelAll() {
        if (!queue.isEmpty()) {
            Log.i("AB-Media", "Cancel all downloads");

            Item item = getNextItem();
            if (item != null) {
                item.setStatus(DownloadStatus.DOWNLOAD_CANCELLED);
                if (item.usesDownloadManager()) {
                    DownloadManager dm = getDownloadManager();
                    dm.remove(item.getDownloadId());
                }
            }

            clearQueue();
            if (listener != null)
                listener.onDownloadCancelled(item);
        }
    }
}
