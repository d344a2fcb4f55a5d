package com.evdenix.mamamooallsong;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per intent to a file, one download at a time. The data goes to a ".part"
 * file that is renamed when complete, so the target path only ever holds a whole file. A CANCEL
 * for a URL stops its running or queued downloads that were started before the cancel.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.evdenix.mamamooallsong.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** URL to the time of its latest cancel; downloads started at or before it are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** A cancel is recorded here, on the main thread, so it reaches the download that is running. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            recordCancel(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void recordCancel(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null) {
            cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
    }

    private boolean isCancelled(String fromUri, long startedAt) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && startedAt <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            recordCancel(intent);
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        long startedAt = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (fromUri == null || toPath == null) {
            return;
        }
        if (isCancelled(fromUri, startedAt)) {
            sendCancelled(intent, fromUri);
            return;
        }
        File target = new File(toPath);
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            sendDownloaded(intent, fromUri, toPath);
            return;
        }
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, fromUri, "HTTP " + code);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        sendError(intent, fromUri, "Unacceptable content type " + mimeType);
                        return;
                    }
                }
            }
            long total = connection.getContentLength();
            Intent downloading = newBroadcast(intent, "DOWNLOADING", fromUri);
            downloading.putExtra(EXTRA_TO_PATH, toPath);
            broadcastManager.sendBroadcast(downloading);

            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(fromUri, startedAt)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        sendProgress(intent, fromUri, toPath, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (isCancelled(fromUri, startedAt)) {
                part.delete();
                sendCancelled(intent, fromUri);
                return;
            }
            sendProgress(intent, fromUri, toPath, done, total);
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }
            sendDownloaded(intent, fromUri, toPath);
        } catch (IOException | RuntimeException e) {
            part.delete();
            sendError(intent, fromUri, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Every broadcast carries FROM_URI and the cache file name the download was tagged with. */
    private Intent newBroadcast(Intent request, String name, String fromUri) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void sendProgress(Intent request, String fromUri, String toPath, long done, long total) {
        Intent intent = newBroadcast(request, "PROGRESS", fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_PROGRESS_BYTES, done);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(Intent request, String fromUri, String toPath) {
        Intent intent = newBroadcast(request, "DOWNLOADED", fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(Intent request, String fromUri) {
        broadcastManager.sendBroadcast(newBroadcast(request, "CANCELLED", fromUri));
    }

    private void sendError(Intent request, String fromUri, String message) {
        Intent intent = newBroadcast(request, "ERROR", fromUri);
        if (message != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
