/*
 * Keeps, in TABLE_MachineHideSpec, a process_id and a serialized array of spec ids for each
 * machine.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TABLE_MachineHideSpec")
public class MachineSpecHideItems {
    /**
     * As the primary key, machine_id allows at most one row per machine.
     */
    @DatabaseField(id = true)
    public int machine_id;
    @DatabaseField
    public int process_id;
    /**
     * Integer[] rather than int[], so elements may be null.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public Integer[] hide_spec_id;
}
