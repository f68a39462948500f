/*
 * Maps a row to TABLE_Display, linking one series_id to one image_id, with an update_at string and
 * an isAlive flag, and the caller supplies the id primary key.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TABLE_Display")
public class Display {
    @DatabaseField(id = true)
    public int id;
    @DatabaseField
    public int series_id;
    @DatabaseField
    public int image_id;
    @DatabaseField
    public String update_at;
    @DatabaseField
    public boolean isAlive;


}
