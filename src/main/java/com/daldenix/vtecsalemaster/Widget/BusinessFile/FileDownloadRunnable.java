/*
 * Downloads one file's URL with OkHttp on a worker thread into the app's attachments folder. run
 * works out the target file; download streams the body into it while posting progress at most
 * every 200 ms. run then marks the FileDao row downloaded with the absolute path, or deletes the
 * partial file. The end is reported once through the handler whatever the outcome. stopDownload
 * may be called from any thread, and the volatile downloading flag and call reference let it stop
 * a transfer in progress as well as one not yet begun.
 */
package com.daldenix.vtecsalemaster.Widget.BusinessFile;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.daldenix.vtecsalemaster.Fragment.Menu.BusinessFilesContent;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one business file into files/attachments, posting FileDownLoadEvent as bytes arrive
 * and FileDownLoadFinshEvent at the end. A finished file is saved as downloaded through FileDao;
 * a stopped or failed one is deleted. The end is handled on the handler's (main) thread, where
 * BusinessFilesContent.url_progressMap is read.
 */
public class FileDownloadRunnable implements Runnable {

    /**
     * Progress events are posted at most this often, in ms.
     */
    private static final int PROGRESS_INTERVAL = 200;

    private Context context;
    private Handler handler;
    private FileTable fileTable;
    private int list_item_position;
    private int position;
    /**
     * Starts true and only goes false through stopDownload; read by the worker and by the end
     * runnable on the handler's thread.
     */
    private volatile boolean downloading = true;
    /**
     * Published by download before its pre-execute check, so stopDownload can cancel it; null
     * until then.
     */
    private volatile Call call;

    public FileDownloadRunnable(Activity activity, Handler handler, FileTable fileTable, int list_item_position, int position) {
        this.context = activity.getApplicationContext();
        this.handler = handler;
        this.fileTable = fileTable;
        this.list_item_position = list_item_position;
        this.position = position;
    }

    public String getUrl() {
        return fileTable.fileUrl;
    }

    /**
     * Stops the download, also one that is still queued or waiting for the server.
     */
    public void stopDownload() {
        downloading = false;
        Call current = call;
        if (current != null)
            current.cancel();
    }

    @Override
    public void run() {
        // Same place as Connecter.getFile: a path that already lies in files/attachments is kept,
        // a bare file name goes into that folder.
        File file;
        // Example: a path ending in files/attachments/a.pdf is used as it is, while a bare a.pdf
        // becomes a.pdf inside the attachments folder of the app's files directory; mkdir makes
        // only that one level.
        if (fileTable.filepath.contains("files/attachments/")) {
            file = new File(fileTable.filepath);
        } else {
            File attachments = new File(context.getFilesDir(), "attachments");
            if (!attachments.exists())
                attachments.mkdir();
            file = new File(attachments, fileTable.filepath);
        }

        boolean finished = false;
        // A stop before the thread ran skips the network and goes straight to the delete and the
        // end report.
        if (downloading) {
            finished = download(file);
        }

        final String path = file.getAbsolutePath();
        if (finished) {
            FileDao fileDao = FileDao.getInstance(context);
            // The row is read back by fake id, so only isDownload and filepath are overwritten on
            // the current row; with no row, nothing is updated and the file stays on disk.
            FileTable saved = fileDao.getByFake_Id(fileTable.getFake_id());
            if (saved != null) {
                saved.isDownload = true;
                saved.filepath = path;
                fileDao.update(saved);
            }
        } else {
            file.delete();
        }

        final boolean isfinsh = finished;
        // Posted so the map change and the EventBus subscribers see the end on the handler's
        // thread; isfinsh is a final copy for the inner class.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A stopped download's entry was already removed by the tap that stopped it, and
                // the same file may have been started again since.
                if (downloading)
                    BusinessFilesContent.url_progressMap.remove(fileTable.file_id);
                EventBus.getDefault().post(new FileDownLoadFinshEvent(fileTable.file_id, isfinsh, fileTable, path, list_item_position, position));
            }
        });
    }

    /**
     * True when the whole body was saved to file before any stop.
     */
    private boolean download(File file) {
        Request request;
        try {
            request = new Request.Builder()
                    .url(fileTable.fileUrl)
                    .build();
        } catch (IllegalArgumentException e) {
            Log.e("FileDownloadRunnable", "Bad url: " + fileTable.fileUrl);
            return false;
        }
        // A new client per download with a 30 s read timeout; a stream that stalls longer than
        // that ends in an IOException and counts as failed.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .build();
        call = client.newCall(request);
        // Checked after call is published: a stop that lands between the two is either seen here
        // or finds the call and cancels it.
        if (!downloading)
            return false;
        // try-with-resources closes the response, also on the early return for a failed HTTP code;
        // a call cancelled by stopDownload throws IOException here or during a read.
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                Log.e("FileDownloadRunnable", "Download failed: " + response.code() + " " + fileTable.fileUrl);
                return false;
            }
            BufferedInputStream input = new BufferedInputStream(response.body().byteStream());
            BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file, false));
            byte[] data = new byte[1024];
            int count;
            int currentSize = 0;
            long lastPost = 0;
            try {
                // downloading is checked before each read, so a stop ends the loop after at most
                // one more chunk of 1024 bytes.
                while (downloading && (count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                    currentSize += count;
                    long now = SystemClock.uptimeMillis();
                    // lastPost starts at 0, so the first chunk posts at once. Example: chunks at
                    // uptime 1000, 1100 and 1250 ms post only at 1000 and 1250.
                    if (now - lastPost >= PROGRESS_INTERVAL) {
                        lastPost = now;
                        EventBus.getDefault().post(new FileDownLoadEvent(fileTable.file_id, fileTable.fileUrl, currentSize));
                    }
                }
                // The last chunks may fall inside the interval and post no progress, so completion
                // comes only from FileDownLoadFinshEvent.
                output.flush();
            } finally {
                output.close();
                input.close();
            }
            // Returns downloading rather than true, so a stop that came after the final read still
            // counts as unfinished and the file is deleted.
            return downloading;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
