/*
 * Holds, in TABLE_SpecUpdataTime, three update-time strings for machine specs, conditions and
 * specs plus an isAttachmentUpdate flag, with process_id as primary key, so there is at most one
 * row per process.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TABLE_SpecUpdataTime")
public class SpecUpdataTime {
    @DatabaseField(id = true)
    public int process_id;
    @DatabaseField
    public String machine_spec_updated_at;
    @DatabaseField
    public String cond_updated_at;
    @DatabaseField
    public String spec_updated_at;
    @DatabaseField
    public boolean isAttachmentUpdate;
}
