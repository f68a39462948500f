/*
 * Maps rows to TABLE_DOCnCUT with the same columns as Cutting_Table: series_id, serialized
 * attachment ids, bilingual titles, update_at and isAlive. Because the table names differ, the two
 * classes keep separate rows even with equal ids.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "TABLE_DOCnCUT")
public class Document_Table implements Serializable {
    @DatabaseField(id = true)
    public int id;
    @DatabaseField
    public int series_id;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public int[] attachment_ids;
    @DatabaseField
    public String title;
    @DatabaseField
    public String english_title;
    @DatabaseField
    public String update_at;
    @DatabaseField
    public boolean isAlive;

}
