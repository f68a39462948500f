/*
 * Maps process spec items to TABLE_ProcessSpecContent: bilingual names, type and display_type,
 * depth and parent_id, attachment ids, update_at and isAlive, keyed by a caller-supplied id.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TABLE_ProcessSpecContent")
public class ProcessSpecContent {
    @DatabaseField(id = true)
    public int id;
    @DatabaseField
    public String name;
    @DatabaseField
    public String english_name;
    @DatabaseField
    public int depth;
    @DatabaseField
    public int parent_id;
    @DatabaseField
    public String type;
    @DatabaseField
    public String display_type;

    /**
     * Written as one serialized blob, so queries cannot match single attachment ids and the array
     * is replaced as a whole.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public int[] attachment_ids;
    @DatabaseField
    public int process_id;
    @DatabaseField
    public boolean isAlive;
    @DatabaseField
    public String update_at;
}
