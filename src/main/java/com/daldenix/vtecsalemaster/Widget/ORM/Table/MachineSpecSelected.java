/*
 * Maps a selection to TABLE_MachineSpecSelect with a selected_id, its type, free text Content, a
 * machine_id, a record_fake_id and an isAlive flag.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TABLE_MachineSpecSelect")
public class MachineSpecSelected {
    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Generated on insert, and setId lets code aim the object at an existing row before an update
     * or delete.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    public int selected_id;
    @DatabaseField
    public String type;
    /**
     * Starts as an empty string on new objects, not null.
     */
    @DatabaseField
    public String Content = "";
    @DatabaseField
    public int machine_id;
    @DatabaseField
    public int record_fake_id;
    @DatabaseField
    public boolean isAlive;


}
