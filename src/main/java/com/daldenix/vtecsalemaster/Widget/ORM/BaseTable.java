/*
 * Columns shared by the entities that BaseTableDao handles: an assigned integer id, which the
 * database does not generate, plus text fields, a number and an alive flag that reset clears.
 */
package com.daldenix.vtecsalemaster.Widget.ORM;

import com.j256.ormlite.field.DatabaseField;

public class BaseTable {

    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public String name;

    @DatabaseField
    public String english_name;

    @DatabaseField
    public String update_date;

    @DatabaseField
    public String description;

    @DatabaseField
    public boolean alive;

    @DatabaseField
    public int number;

    @DatabaseField
    public String slug;

}
