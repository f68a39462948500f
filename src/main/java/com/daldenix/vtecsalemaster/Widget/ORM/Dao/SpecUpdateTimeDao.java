/*
 * Keeps one update-time row per process and writes it through a single insert-or-update call on a
 * lazily created, application-wide instance.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.SpecUpdataTime;

import java.sql.SQLException;

public class SpecUpdateTimeDao extends BaseDao<SpecUpdataTime, Integer> {

    private static SpecUpdateTimeDao instance = null;

    public static SpecUpdateTimeDao getInstance(final Context context) {
        if (instance == null) {
            synchronized (SpecUpdateTimeDao.class) {
                if (instance == null) {
                    instance = new SpecUpdateTimeDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private SpecUpdateTimeDao(Context context) {
        super(context, SpecUpdataTime.class);
    }

    /**
     * process_id is passed to queryForId, so a row is found only when its id equals its
     * process_id. A missing row is inserted; otherwise the whole object overwrites the stored one.
     * Returns -1 only when the lookup or write throws SQLException.
     */
    public int InsertOrUpdate(SpecUpdataTime p) {
        try {
            SpecUpdataTime temp = getDao().queryForId(p.process_id);

            if (temp == null) {
                return insert(p);
            } else {
                return update(p);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
