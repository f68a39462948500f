/*
 * Maps file metadata to TABLE_File: file_id, size, name, MIME type, local path, URL, relation, a
 * thumbnail attachment id and a download flag, keyed locally by a database-generated fake_id.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "TABLE_File")
public class FileTable implements Serializable {
    @DatabaseField
    public int file_id;
    /**
     * Being an int, the size is limited to 2,147,483,647.
     */
    @DatabaseField
    public int fileSize;
    @DatabaseField
    public String fileName;
    @DatabaseField
    public String mime_type;
    @DatabaseField
    public String filepath;
    /**
     * Starts at -1 on a new object rather than Java's default 0.
     */
    @DatabaseField
    public int thumbnail_attachment_id = -1;
    /**
     * Generated on insert and written back by ORMLite, and changing it through the setter before
     * an update or delete points ORMLite at a different row.
     */
    @DatabaseField(generatedId = true)
    private int fake_id;
    @DatabaseField
    public boolean isDownload = false;
    @DatabaseField
    public int relation;
    @DatabaseField
    public String fileUrl;

    public int getFake_id() {
        return fake_id;
    }

    public void setFake_id(int fake_id) {
        this.fake_id = fake_id;
    }
}
