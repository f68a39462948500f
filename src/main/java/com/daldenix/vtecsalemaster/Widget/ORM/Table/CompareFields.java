/*
 * Maps a comparison field to TABLE_CompareFields with bilingual names, a parent_id and an order
 * value, and the caller supplies the id primary key.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TABLE_CompareFields")
public class CompareFields {
    @DatabaseField(id = true)
    public int id;
    @DatabaseField
    public String name;
    @DatabaseField
    public String english_name;
    @DatabaseField
    public int parent_id;
    @DatabaseField
    public int order;

}
