/*
 * Maps one row per id in TABLE_Panoramic, holding a series_id, an image id array stored as a
 * single serialized blob, and an isAlive flag.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TABLE_Panoramic")
public class Panoramic {
    @DatabaseField(id = true)
    public int id;
    @DatabaseField
    public int series_id;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public int[] images;
    @DatabaseField
    public boolean isAlive;

}
