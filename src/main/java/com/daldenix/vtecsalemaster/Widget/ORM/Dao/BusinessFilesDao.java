/*
 * Shared DAO over business file rows that supports a mark-and-sweep refresh. reset flags every row
 * as not alive, and getNotalive later returns the rows still left at false. Rows can also be
 * looked up by their own path or by the parent path they sit under.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.BusinessFilesTable;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class BusinessFilesDao extends BaseDao<BusinessFilesTable, Integer> {
    private static BusinessFilesDao instance;

    /**
     * Same double-checked lazy singleton as the other DAOs, built from the application context.
     */
    public static BusinessFilesDao getInstance(Context context) {
        if (instance == null) {
            synchronized (BusinessFilesDao.class) {
                if (instance == null)
                    instance = new BusinessFilesDao(context.getApplicationContext());
            }
        }
        return instance;
    }

    private BusinessFilesDao(Context context) {
        super(context, BusinessFilesTable.class);
    }

    public void reset() {
        try {
            // There is no where clause, so a single statement sets isAlive=false on every row in
            // the table.
            UpdateBuilder<BusinessFilesTable, Integer> uv = getDao().updateBuilder();
            uv.updateColumnValue("isAlive", false);
            uv.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<BusinessFilesTable> getByParentPath(String parent_path) {
        try {
            // Exact match on parent_path, so only direct children are listed; an SQL error gives
            // an empty list.
            return getDao().queryForEq("parent_path", parent_path);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    public List<BusinessFilesTable> getNotalive() {
        try {
            return getDao().queryForEq("isAlive", false);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    public BusinessFilesTable getByPath(String path) {
        try {
            // Returns the first row whose path matches, or null when none exists or the query
            // fails.
            return getDao().queryBuilder().where().eq("path", path).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
