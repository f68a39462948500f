/*
 * Maps one company-history entry to TABLE_CompanyHistory with bilingual titles, content, an
 * isAlive flag and a single attachment_id, and the caller supplies the id primary key.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TABLE_CompanyHistory")
public class CompanyHistory {
    @DatabaseField(id = true)
    public int id;
    @DatabaseField
    public String title;
    @DatabaseField
    public String english_title;
    @DatabaseField
    public String content;
    @DatabaseField
    public boolean isAlive;
    @DatabaseField
    public int attachment_id;


}
