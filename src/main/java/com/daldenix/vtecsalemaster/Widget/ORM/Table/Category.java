/*
 * Stores rows in TABLE_Category using only the columns inherited from BaseTable, and declares none
 * of its own.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.table.DatabaseTable;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "TABLE_Category")
public class Category extends BaseTable implements Serializable {

}
