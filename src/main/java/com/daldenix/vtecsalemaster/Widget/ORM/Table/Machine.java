/*
 * Stores machines in TABLE_Machine with the columns inherited from BaseTable plus integer x and y
 * values and a series_id.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "TABLE_Machine")
public class Machine extends BaseTable implements Serializable {

    @DatabaseField
    public int x;
    @DatabaseField
    public int y;
    @DatabaseField
    public int series_id;

}
