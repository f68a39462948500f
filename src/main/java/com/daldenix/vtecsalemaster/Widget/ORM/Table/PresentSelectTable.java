/*
 * Records, in TABLE_PresentSelect, a selectedChild and groupItem_id for a series_id and
 * machine_id, keyed by a database-generated id that can only be read, through getId.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TABLE_PresentSelect")
public class PresentSelectTable {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    public int series_id;
    @DatabaseField
    public int machine_id;
    @DatabaseField
    public int selectedChild;
    @DatabaseField
    public int groupItem_id;

    public int getId() {
        return id;
    }
}
