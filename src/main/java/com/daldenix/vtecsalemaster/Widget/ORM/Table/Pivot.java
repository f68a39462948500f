/*
 * Links a category_id to a processline_id in TABLE_Pivot, one pair per row under a caller-supplied
 * id.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "TABLE_Pivot")
public class Pivot implements Serializable {
    @DatabaseField(id = true)
    public int id;
    @DatabaseField
    public int category_id;
    @DatabaseField
    public int processline_id;
}
