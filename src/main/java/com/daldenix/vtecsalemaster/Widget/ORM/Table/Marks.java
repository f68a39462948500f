/*
 * Maps marks to TABLE_Marks with a display_id, a type, a num, a position as double x and y,
 * serialized attachment ids and an alive flag, under a caller-supplied id.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TABLE_Marks")
public class Marks {
    @DatabaseField(id = true)
    public int id;
    @DatabaseField
    public int display_id;
    @DatabaseField
    public String type;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public int[] attachment_ids;
    @DatabaseField
    public double x;
    @DatabaseField
    public double y;
    @DatabaseField
    public int num;
    /**
     * ORMLite takes the column name from the field, so queries on this table must use alive, not
     * isAlive as in the other tables.
     */
    @DatabaseField
    public boolean alive;

}
