/*
 * An immutable progress event that FileDownloadRunnable posts at most every 200 ms, with
 * currentSize as an int count of the bytes received since this download began.
 */
package com.daldenix.vtecsalemaster.Widget.BusinessFile;

/**
 * EventBus event: progress of a business-file download, as the bytes received so far.
 */
public class FileDownLoadEvent {

    private int file_id;
    private String url;
    private int currentSize;

    public FileDownLoadEvent(int file_id, String url, int currentSize) {
        this.file_id = file_id;
        this.url = url;
        this.currentSize = currentSize;
    }

    public int getFile_id() {
        return file_id;
    }

    public String getUrl() {
        return url;
    }

    public int getCurrentSize() {
        return currentSize;
    }
}
