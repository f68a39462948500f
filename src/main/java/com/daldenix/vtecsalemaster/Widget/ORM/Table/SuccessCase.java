/*
 * Maps success cases to TABLE_SuccessCase with title, title_en, an update_time string and a
 * serialized attachment id array under a caller-supplied id, the same columns as NewsTable.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TABLE_SuccessCase")
public class SuccessCase {
    @DatabaseField(id = true)
    public int id;
    @DatabaseField
    public String title;
    @DatabaseField
    public String title_en;
    @DatabaseField
    public String update_time;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public int[] attachment_ids;

}
