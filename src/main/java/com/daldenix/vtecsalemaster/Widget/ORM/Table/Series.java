/*
 * Adds to the BaseTable columns a processline_id, a thumbnail attachment id and isDownload and
 * isUpdate flags, stored in TABLE_Series.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "TABLE_Series")
public class Series extends BaseTable implements Serializable {

    @DatabaseField
    public int processline_id;
    @DatabaseField
    public int thumbnail_attachment_id;
    @DatabaseField
    public boolean isDownload;
    @DatabaseField
    public boolean isUpdate;
}
