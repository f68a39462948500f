/*
 * Maps one value to TABLE_CompareValue, tying a field_id to a machine_id with bilingual text and
 * an isAlive flag, and the caller supplies the id primary key.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TABLE_CompareValue")
public class CompareValue {
    @DatabaseField(id = true)
    public int id;
    @DatabaseField
    public int field_id;
    @DatabaseField
    public String value;
    @DatabaseField
    public String english_value;
    @DatabaseField
    public int machine_id;
    @DatabaseField
    public boolean isAlive;
}
