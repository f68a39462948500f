/*
 * Reads and prunes visit records on top of BusinessDao, using fake_id as the local key. Records
 * are fetched by fake_id or by date. cleanErrorRecord deletes records whose needUpdate is set, or
 * whose real_id is -1, when they have a required text field left empty.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.j256.ormlite.stmt.Where;
import com.daldenix.vtecsalemaster.Widget.ORM.BusinessDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.StaffRecordTable;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class StaffRecordDao extends BusinessDao<StaffRecordTable, Integer> {

    private static StaffRecordDao instance = null;

    public static StaffRecordDao getInstance(final Context context) {
        if (instance == null) {
            synchronized (StaffRecordDao.class) {
                if (instance == null) {
                    instance = new StaffRecordDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Returns null both when no record has this fake_id and when the query fails.
     */
    public StaffRecordTable getByFakeID(int fakeID) {
        StaffRecordTable result;
        try {
            result = getDao().queryBuilder().where().eq("fake_id", fakeID).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }


    //通过 date 获取数据
    public List<StaffRecordTable> getByDate(String curDate) {
        List<StaffRecordTable> result = null;
        try {
            // A record matches when either its visit_date or its revisited_date equals the given
            // string exactly, so the string must use the stored format. The highest fake_id comes
            // first.
            Where<StaffRecordTable, Integer> builder = getDao().queryBuilder().orderBy("fake_id", false).where();

            builder.eq("visit_date", curDate).or().eq("revisited_date", curDate);

            result = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            result = Collections.emptyList();
        }
        return result;
    }

    //清理错误的记录
    public void cleanErrorRecord() {
        List<StaffRecordTable> temp = getAll();
        for (StaffRecordTable item : temp) {
            // Only records with needUpdate set or real_id of -1 are checked; any other record is
            // kept even with empty fields.
            if(item.needUpdate || item.real_id == -1) {
                // Any one of the four fields being an empty string deletes the record. A null
                // field would throw NullPointerException here instead.
                if (item.company_name.equals("") || item.contact_person.equals("") || item.visit_date.equals("") || item.place.equals("")) {
                    // Deleted by fake_id, the same key getByFakeID looks up.
                    deleteById(item.fake_id);
                }
            }
        }
    }


    private StaffRecordDao(Context context) {
        super(context, StaffRecordTable.class);
    }
}
