/*
 * Maps a comment to TABLE_Comment with content, date, person name, a which value, a record_id and
 * an isUpdate flag.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TABLE_Comment")
public class Comment {

    /**
     * The database generates this local key on insert and it can only be read, through getFake_id,
     * while real_id is a separate column that starts at -1 on a new object.
     */
    @DatabaseField(generatedId = true)
    private int fake_id;
    @DatabaseField
    public String content;
    @DatabaseField
    public int real_id = -1;
    @DatabaseField
    public int record_id;
    @DatabaseField
    public String date = "";
    @DatabaseField
    public String person_name;
    @DatabaseField
    public String which;
    @DatabaseField
    public boolean isUpdate;

    public int getFake_id() {
        return fake_id;
    }
}
