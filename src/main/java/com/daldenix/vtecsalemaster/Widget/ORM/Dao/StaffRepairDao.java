/*
 * Reads and prunes repair records on top of BusinessDao, using fake_id as the local key. Records
 * are fetched by fake_id or by report date. cleanErrorRecord deletes records whose needUpdate is
 * set, or whose real_id is -1, when they have a required text field left empty.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.j256.ormlite.stmt.Where;
import com.daldenix.vtecsalemaster.Widget.ORM.BusinessDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.StaffRepairTable;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class StaffRepairDao extends BusinessDao<StaffRepairTable, Integer> {

    private static StaffRepairDao instance = null;

    public static StaffRepairDao getInstance(final Context context) {
        if (instance == null) {
            synchronized (StaffRepairDao.class) {
                if (instance == null) {
                    instance = new StaffRepairDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Returns null both when no record has this fake_id and when the query fails.
     */
    public StaffRepairTable getByFakeID(int fakeID) {
        StaffRepairTable result;
        try {
            result = getDao().queryBuilder().where().eq("fake_id", fakeID).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    //根据date 获取 维修 数据
    public List<StaffRepairTable> getByDate(String curDate) {
        List<StaffRepairTable> result = null;
        try {
            // Only report_date is compared, as an exact string match, and the highest fake_id
            // comes first.
            Where<StaffRepairTable, Integer> where = getDao().queryBuilder().orderBy("fake_id", false).where();

            where.eq("report_date", curDate);

            result = where.query();
        } catch (SQLException e) {
            e.printStackTrace();
            result = Collections.emptyList();
        }
        return result;
    }

    //清理错误的维修记录
    public void cleanErrorRecord() {
        List<StaffRepairTable> temp = getAll();
        for (StaffRepairTable item : temp) {
            // Only records with needUpdate set or real_id of -1 are checked; any other record is
            // kept even with empty fields.
            if(item.needUpdate || item.real_id == -1) {
                // Any one of the four fields being an empty string deletes the record. A null
                // field would throw NullPointerException here instead.
                if (item.company_name.equals("") || item.contact_person.equals("") || item.report_date.equals("") || item.place.equals("")) {
                    deleteById(item.fake_id);
                }
            }
        }
    }

    private StaffRepairDao(Context context) {
        super(context, StaffRepairTable.class);
    }
}
