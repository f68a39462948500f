/*
 * Maps TABLE_Introductions rows linking a specification_id to a process_id with a type string and
 * isAlive and isDownload flags, under a database-generated id.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TABLE_Introductions")
public class Introductions {

    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String type;
    @DatabaseField
    public int specification_id;
    @DatabaseField
    public int process_id;
    @DatabaseField
    public boolean isAlive;
    @DatabaseField
    public boolean isDownload;

}
