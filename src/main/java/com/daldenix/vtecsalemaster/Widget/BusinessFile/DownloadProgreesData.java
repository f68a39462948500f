/*
 * An immutable pair of a business-file URL and its progress value; a change in progress needs a
 * new instance.
 */
package com.daldenix.vtecsalemaster.Widget.BusinessFile;

/**
 * A running download of a business file: its URL and its progress.
 */
public class DownloadProgreesData {

    private String url;
    private int progress;

    public DownloadProgreesData(String url, int progress) {
        this.url = url;
        this.progress = progress;
    }

    public String getUrl() {
        return url;
    }

    public int getProgress() {
        return progress;
    }
}
