/*
 * Reads and deletes rows of the Pivot table, which link a category_id to a processline_id, through
 * one lazily created instance tied to the application context. Lookups by category or by process
 * line print the stack trace on a query failure and then give an empty list or false.
 * deleteByProcessID removes the links of one process line and, after each removal, re-reads that
 * link's category; a category left with no links is deleted through CategoryDao.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Pivot;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PivotDao extends BaseDao<Pivot, Integer> {

    private static PivotDao instance = null;

    /**
     * The instance is built at most once under the class lock. It is given the application
     * context, so the shared instance does not keep the caller's activity or service alive.
     */
    public static PivotDao getInstance(final Context context) {
        if (instance == null) {
            synchronized (PivotDao.class) {
                if (instance == null) {
                    instance = new PivotDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private PivotDao(Context context) {
        super(context, Pivot.class);
    }

    public List<Pivot> getByCategoryId(int categoryId) {
        try {
            return getDao().queryForEq("category_id", categoryId);
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    //判断某个工程行是否还被大类关联
    public boolean isPrpcessLineRelation(int processline_id) {
        boolean result = false;
        try {
            // Any matching row makes this true. A failed query leaves it false, the same answer as
            // having no link.
            result = getDao().queryForEq("processline_id", processline_id).size() != 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    //通过 大类 ID 获取 子行 ID
    public List<Integer> getLineIdsByCategoryId(int categoryId) {
        List<Integer> result = null;
        try {
            result = new ArrayList<>();
            // Sorted by id descending, so the link with the highest id comes first. For example,
            // links with ids 3 and 7 for one category give the line id of row 7, then the line id
            // of row 3.
            List<Pivot> tempList = getDao().queryBuilder().orderBy("id", false).where().eq("category_id", categoryId).query();
            for (Pivot item : tempList) {
                result.add(item.processline_id);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // A failure replaces any partly filled list with an empty immutable list, so callers
            // must not add to what comes back.
            result = Collections.emptyList();
        }
        return result;
    }

    public boolean deleteByProcessID(int processline_id, Context context) {
        boolean result = false;
        try {
            for (Pivot item : getDao().queryForEq("processline_id", processline_id)) {
                int category_id = item.category_id;
                deleteById(item.id);
                List<Pivot> temp = getByCategoryId(category_id);
                if (temp.size() == 0) {
                    CategoryDao.getInstance(context).deleteById(category_id);
                    // True once at least one category has been removed; it stays true for the rest
                    // of the loop.
                    result = true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Returning from finally also discards any runtime exception thrown in the loop, so
            // callers only ever get true or false.
            return result;
        }
    }

    //清空所有
    public void clean() {
        // Rows are deleted one id at a time, one delete call per row.
        for (Pivot item : getAll()) {
            deleteById(item.id);
        }
    }
}
