/*
 * An immutable result that FileDownloadRunnable posts once per download on the handler's thread,
 * after the file row has been updated or the partial file deleted.
 */
package com.daldenix.vtecsalemaster.Widget.BusinessFile;

import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;

/**
 * EventBus event: a business-file download has ended. isfinsh is true when the whole file was
 * saved at path; false when it was stopped or failed. list_item_position is the folder row and
 * position the adapter row the download was started from.
 */
public class FileDownLoadFinshEvent {

    private int file_id;
    /**
     * False also covers a bad URL, an HTTP error and an I/O failure, not only a stop.
     */
    private boolean isfinsh;
    /**
     * The row the download was started with, not the one updated through FileDao, so path holds
     * the saved location.
     */
    private FileTable fileTable;
    private String path;
    private int list_item_position;
    private int position;

    public FileDownLoadFinshEvent(int file_id, boolean isfinsh, FileTable fileTable, String path, int list_item_position, int position) {
        this.file_id = file_id;
        this.isfinsh = isfinsh;
        this.fileTable = fileTable;
        this.path = path;
        this.list_item_position = list_item_position;
        this.position = position;
    }

    public int getFile_id() {
        return file_id;
    }

    public boolean getIsfinsh() {
        return isfinsh;
    }

    public FileTable getFileTable() {
        return fileTable;
    }

    public String getPath() {
        return path;
    }

    public int getList_item_position() {
        return list_item_position;
    }

    public int getPosition() {
        return position;
    }
}
