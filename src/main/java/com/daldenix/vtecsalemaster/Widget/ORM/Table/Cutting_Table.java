/*
 * Maps an entry for a series to TABLE_Cutting with bilingual titles, an update_at string and
 * isAlive, and the caller supplies the id primary key.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TABLE_Cutting")
public class Cutting_Table {

    @DatabaseField(id = true)
    public int id;
    @DatabaseField
    public int series_id;
    /**
     * The whole array is stored as one serialized Java blob, so SQL cannot filter on single ids
     * and the array is read and replaced as a unit.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public int[] attachment_ids;
    @DatabaseField
    public String title;
    @DatabaseField
    public String english_title;
    @DatabaseField
    public String update_at;
    @DatabaseField
    public boolean isAlive;

}
