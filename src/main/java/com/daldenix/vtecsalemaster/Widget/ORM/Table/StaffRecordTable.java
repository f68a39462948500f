/*
 * Extends the BusinessTable columns with industry, visit, revisit and expected order dates and
 * transaction terms, and stores AllText, one string built from all of them.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.daldenix.vtecsalemaster.Widget.ORM.BusinessTable;

import java.io.Serializable;

@DatabaseTable(tableName = "TABLE_StaffRecord")
public class StaffRecordTable extends BusinessTable implements Serializable {
    @DatabaseField
    public String industry = "";
    @DatabaseField
    public String visit_date = "";
    @DatabaseField
    public String revisited_date = "";
    @DatabaseField
    public String expected_order_date = "";
    @DatabaseField
    public String transaction_terms = "";
    @DatabaseField
    public String AllText;

    /**
     * Joins 16 values with "&" in fixed order, the inherited fields first and machine_id last, so
     * industry "A" followed by an empty visit_date gives "...&A&&...". A null field adds the text
     * null. AllText is not refreshed on its own, so call this after changing any field and before
     * saving.
     */
    public void setAllText() {
        AllText = status + "&" + principal + "&" + company_name + "&" + contact_person + "&" + phone + "&" + email + "&" + place + "&" + processline_name + "&" + series_name + "&" + machine_name + "&" + industry + "&" + visit_date + "&" + revisited_date + "&" + expected_order_date + "&" + transaction_terms + "&" + machine_id;
    }
}
