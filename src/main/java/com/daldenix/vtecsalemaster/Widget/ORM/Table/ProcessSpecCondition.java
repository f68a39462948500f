/*
 * Maps TABLE_ProcessSpecCondition rows that pair a trigger_id with a target_id under a condition
 * string for one process_id, the MachineSpecCondition layout with process_id in place of
 * machine_id.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TABLE_ProcessSpecCondition")
public class ProcessSpecCondition {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    public int trigger_id;
    @DatabaseField
    public int target_id;
    @DatabaseField
    public String condition;
    @DatabaseField
    public int process_id;
    @DatabaseField
    public boolean isAlive;

}
