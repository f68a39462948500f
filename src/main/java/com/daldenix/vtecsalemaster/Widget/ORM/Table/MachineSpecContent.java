/*
 * Maps machine spec items to TABLE_MachineSpecContent: bilingual names, a type, depth and
 * parent_id, serialized attachment ids, update_at and isAlive, keyed by a caller-supplied id.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Deprecated, and ProcessSpecContent carries the same columns, keyed to process_id instead of
 * machine_id and with an added display_type.
 */
@Deprecated
@DatabaseTable(tableName = "TABLE_MachineSpecContent")
public class MachineSpecContent {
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
    /**
     * Stored as one serialized blob, so single ids cannot be queried.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public int[] attachment_ids;
    @DatabaseField
    public int machine_id;
    @DatabaseField
    public boolean isAlive;
    @DatabaseField
    public String update_at;

}
