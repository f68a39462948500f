/*
 * Maps one attachment to TABLE_Attachment through ORMLite, holding an attachment_id, a file_id, a
 * local file_fake_id and lang, type, relation and name values.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "TABLE_Attachment")
public class Attachment implements Serializable {

    @DatabaseField
    public int attachment_id;
    /**
     * The database generates this key on insert and ORMLite writes it back, and setting it before
     * an update or delete changes which row is targeted.
     */
    @DatabaseField(generatedId = true)
    private int fake_id;
    @DatabaseField
    public int file_fake_id;
    @DatabaseField
    public String lang;
    @DatabaseField
    public String type;
    @DatabaseField
    public int relation;
    @DatabaseField
    public int file_id = -1;
    @DatabaseField
    public String name = "";

    public int getFake_id() {
        return fake_id;
    }

    public void setFake_id(int fake_id) {
        this.fake_id = fake_id;
    }
}
