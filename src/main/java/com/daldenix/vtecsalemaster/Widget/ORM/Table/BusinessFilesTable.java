/*
 * Maps a file entry to TABLE_BusinessFiles with its file_id, name, path, parent path, type and
 * isAlive flag, and the caller supplies the id primary key.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TABLE_BusinessFiles")
public class BusinessFilesTable {
    @DatabaseField(id = true)
    public int id;
    @DatabaseField
    public int file_id;
    @DatabaseField
    public String name;
    @DatabaseField
    public String parent_path;
    @DatabaseField
    public String path;
    @DatabaseField
    public String type;
    @DatabaseField
    public boolean isAlive;
}
