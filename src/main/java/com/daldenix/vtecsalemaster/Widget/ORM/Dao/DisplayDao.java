/*
 * Shared DAO for display rows grouped by series_id, reading one series in ascending id order.
 * Refresh is split into three steps: reset flags a single series not alive, InsertOrUpdate writes
 * rows back, and clean deletes all not-alive rows across the table.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Display;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class DisplayDao extends BaseDao<Display, Integer> {
    private static DisplayDao instance;

    public static DisplayDao getInstance(Context context) {
        if (instance == null) {
            synchronized (DisplayDao.class) {
                if (instance == null)
                    instance = new DisplayDao(context.getApplicationContext());
            }
        }
        return instance;
    }

    private DisplayDao(Context context) {
        super(context, Display.class);
    }

    /**
     * An existing id means update and a missing one means insert; the choice rests on the
     * base-class getById.
     */
    public int InsertOrUpdate(Display record) {
        if (getById(record.id) == null)
            return insert(record);
        return update(record);
    }

    public List<Display> getBySeries_id(int series_id) {
        try {
            // Returns the series' rows by ascending id, or an immutable empty list if the query
            // throws.
            return getDao().queryBuilder().orderBy("id", true).where().eq("series_id", series_id).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    public void reset(int series_id) {
        //isAlive=false for this series
        try {
            UpdateBuilder<Display, Integer> uv = getDao().updateBuilder();
            // The where clause keeps the flag to this series_id; every other series is untouched.
            uv.where().eq("series_id", series_id);
            uv.updateColumnValue("isAlive", false);
            uv.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clean() {
        try {
            DeleteBuilder<Display, Integer> ds = getDao().deleteBuilder();
            // Has no series filter, so not-alive rows from any series are deleted in this one
            // statement.
            ds.where().eq("isAlive", false);
            ds.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
