/*
 * Maps news items to TABLE_News with title and title_en, an update_time string and a serialized
 * attachment id array, keyed by a caller-supplied id, the same columns as SuccessCase.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "TABLE_News")
public class NewsTable implements Serializable {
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
