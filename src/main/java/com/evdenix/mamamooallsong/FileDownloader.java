/*
 * Requests and cancels both arrive as intents. onStartCommand records each cancel on the main
 * thread in cancelTimes, while onHandleIntent, on the worker thread, checks that map before,
 * during and after the transfer. Every outcome is a broadcast built by CacheWorker.result that
 * carries the request's extras, so a receiver can tell which URL it concerns. An I/O error or a
 * refused response becomes ERROR with the exception's message.
 */
package com.evdenix.mamamooallsong;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time. The data goes to a ".part" file that is
 * renamed when complete, so TO_PATH only ever holds a whole file, and a file already there counts
 * as downloaded unless OVERWRITE is set. A CANCEL for a URL stops its downloads requested at or
 * before the cancel's TIMESTAMP, running or still queued.
 */
public class FileDownloader extends CacheWorker {
    private static final String ACTION_CANCEL = "com.evdenix.mamamooallsong.FileDownloader.action.CANCEL";
    private static final String FROM_URI = EXTRA + "FROM_URI";
    private static final String TIMESTAMP = EXTRA + "TIMESTAMP";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** The TIMESTAMP of the latest cancel of each URL. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader", false);
    }

    /** A cancel is recorded at once, on the main thread, so that it reaches a running download. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A missing TIMESTAMP counts as 0, so such a cancel only stops requests whose own
            // TIMESTAMP is 0 or missing.
            cancelTimes.put(intent.getStringExtra(FROM_URI), intent.getLongExtra(TIMESTAMP, 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(FROM_URI));
        // Example: after a cancel stamped 1000, a request stamped 900 or 1000 is cancelled, and
        // one stamped 1100 runs.
        return cancelTime != null && request.getLongExtra(TIMESTAMP, 0) <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (ACTION_CANCEL.equals(request.getAction())) {
            // The cancel intent still passes through the work queue, but its work was already done
            // in onStartCommand.
            return;
        }
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        try {
            if (isCancelled(request)) {
                send(result("CANCELLED", request));
            } else if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                send(result("DOWNLOADED", request));
            } else {
                download(request, target, part);
            }
        } catch (IOException e) {
            send(result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            // After a successful rename the .part file is gone and this does nothing; otherwise it
            // removes a partial download.
            part.delete();
        }
    }

    /** Sends DOWNLOADING, PROGRESS (at most twice a second) and DOWNLOADED or CANCELLED. */
    private void download(Intent request, File target, File part) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(FROM_URI)).openConnection();
        try {
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any status but 200, once redirects have been followed, ends as ERROR with the
            // message HTTP and the code.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            // Example: a Content-Type of audio/MPEG; charset=x gives audio/mpeg, while a missing
            // header gives the text null.
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType);
            }
            send(result("DOWNLOADING", request));
            // The length is -1 when the server sends none, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always send PROGRESS.
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                // Cancel is checked after each read, so a chunk read after a cancel is never
                // written.
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(request); ) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        send(result("PROGRESS", request)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again so that a cancel which stopped the loop is not taken for the end of
            // the stream.
            if (isCancelled(request)) {
                send(result("CANCELLED", request));
            } else if (part.renameTo(target)) {
                send(result("DOWNLOADED", request));
            } else {
                throw new IOException("Unable to write " + target);
            }
        } finally {
            connection.disconnect();
        }
    }
}
