/*
 * Stores which child entry is selected under a machine or a series, and reads or wipes those
 * selections by machine_id or series_id. Every method works through the DAO from BaseDao on one
 * lazily created, application-wide instance. A failed query prints the trace and gives an empty
 * list or null. A failed delete is only printed, so callers cannot tell it apart from a delete
 * that worked.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.PresentSelectTable;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * Description: 选中的列表 数据库 Dao
 */

public class PresentSelectDao extends BaseDao<PresentSelectTable, Integer> {

    private static PresentSelectDao instance = null;

    /**
     * The instance is created at most once under the class lock, from the application context
     * rather than the caller's context.
     */
    public static PresentSelectDao getInstance(final Context context) {
        if (instance == null) {
            synchronized (PresentSelectDao.class) {
                if (instance == null) {
                    instance = new PresentSelectDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private PresentSelectDao(Context context) {
        super(context, PresentSelectTable.class);
    }

    //通过 显示 ID 获取列表
    public List<PresentSelectTable> getBySeries_id(int series_id) {
        List<PresentSelectTable> result = null;
        try {
            result = getDao().queryForEq("series_id", series_id);
        } catch (SQLException e) {
            e.printStackTrace();
            // The fallback is an empty immutable list, so a caller can iterate over it but cannot
            // add to it.
            result = Collections.emptyList();
        }
        return result;
    }

    //通过 机种 ID 获取列表
    public List<PresentSelectTable> getByMachine_id(int id) {
        List<PresentSelectTable> result = null;
        try {
            result = getDao().queryForEq("machine_id", id);
        } catch (SQLException e) {
            e.printStackTrace();
            result = Collections.emptyList();
        }
        return result;
    }

    //获取指定机种下的 某项 规格选中项
    public PresentSelectTable getByMachine_idAndSelected_id(int machine_id, int selected_id) {
        PresentSelectTable result;
        try {
            // Only the first match comes back. If several rows share the machine and selectedChild
            // values, which one is returned depends on the database's row order. Null means no
            // such row or a failed query.
            result = getDao().queryBuilder().where().eq("machine_id", machine_id).and().eq("selectedChild", selected_id).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    //清空指定机种下的所有选中项
    public void cleanByMachine(int machine_id) {
        try {
            // Builds a single DELETE ... WHERE machine_id = ? and runs it without loading rows
            // first. A machine with no selections deletes nothing, and no error is raised.
            DeleteBuilder<PresentSelectTable, Integer> deleteBuilder = getDao().deleteBuilder();

            Where<PresentSelectTable, Integer> where = deleteBuilder.where();
            where.eq("machine_id", machine_id);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //清空指定显示下的所有选中项
    public void cleanBySeries(int series_id) {
        try {
            // The same single-statement delete as cleanByMachine, keyed on series_id instead.
            DeleteBuilder<PresentSelectTable, Integer> deleteBuilder = getDao().deleteBuilder();

            Where<PresentSelectTable, Integer> where = deleteBuilder.where();
            where.eq("series_id", series_id);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
