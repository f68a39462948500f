/*
 * Extends the BusinessTable columns with report and purchase dates and stores AllText, one string
 * built from them.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.daldenix.vtecsalemaster.Widget.ORM.BusinessTable;

import java.io.Serializable;

@DatabaseTable(tableName = "TABLE_StaffRepair")
public class StaffRepairTable extends BusinessTable implements Serializable {

    @DatabaseField
    public String report_date = "";
    @DatabaseField
    public String purchase_date = "";
    @DatabaseField
    public String AllText;

    /**
     * Joins 12 values with "&", ending with report_date and purchase_date and, unlike
     * StaffRecordTable, leaving out machine_id. Call it again after any field change and before
     * saving, or AllText goes stale.
     */
    public void setAllText() {
        AllText = status + "&" + principal + "&" + company_name + "&" + contact_person + "&" + phone + "&" + email + "&" + place + "&" + processline_name + "&" + series_name + "&" + machine_name + "&" + report_date + "&" + purchase_date;
    }
}
