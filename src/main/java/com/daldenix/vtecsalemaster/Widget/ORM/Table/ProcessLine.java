/*
 * Adds to the BaseTable columns an English description, a thumbnail_id and an isSpecPeered flag,
 * stored in TABLE_ProcessLine.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "TABLE_ProcessLine")
public class ProcessLine extends BaseTable implements Serializable {

    /**
     * Empty rather than null on new objects.
     */
    @DatabaseField
    public String english_description = "";
    @DatabaseField
    public int thumbnail_id;
    @DatabaseField
    public boolean isSpecPeered;

}
