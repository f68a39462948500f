/*
 * Shared DAO for comparison fields arranged in two levels. Rows with parent_id -1 are top-level
 * fields, and every other row belongs to the parent whose id it names. getParentFields and
 * getChildrenFields both sort by the order column, so a caller can list the parents and then look
 * up each parent's children in the map, in that same order.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.CompareFields;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompareFieldsDao extends BaseDao<CompareFields, Integer> {
    private static CompareFieldsDao instance;

    public static CompareFieldsDao getInstance(Context context) {
        if (instance == null) {
            synchronized (CompareFieldsDao.class) {
                if (instance == null)
                    instance = new CompareFieldsDao(context.getApplicationContext());
            }
        }
        return instance;
    }

    private CompareFieldsDao(Context context) {
        super(context, CompareFields.class);
    }

    /**
     * Upsert by id: queries the primary key, inserts when the row is missing, otherwise updates;
     * -1 if the lookup throws.
     */
    public int InsertOrUpdate(CompareFields category) {
        try {
            CompareFields tmp = getDao().queryForId(category.id);
            if (tmp == null) {
                return insert(category);
            } else
                return update(category);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public List<CompareFields> getParentFields() {
        try {
            // A parent_id of -1 marks a top-level field; results ascend by the order column.
            return getDao().queryBuilder().orderBy("order", true).where().eq("parent_id", -1).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    public Map<Integer, List<CompareFields>> getChildrenFields() {
        try {
            // The rows are loaded already sorted by order, so each list in the map keeps that
            // order as rows are appended.
            List<CompareFields> list = getDao().queryBuilder().orderBy("order", true).where().ne("parent_id", -1).query();
            Map<Integer, List<CompareFields>> maps = new HashMap<>();
            for (CompareFields data : list) {
                List<CompareFields> tmp = maps.get(data.parent_id);
                // The first child seen for a parent starts its list, e.g. rows (parent 3, order
                // 1), (parent 3, order 2), (parent 5, order 1) give 3 mapped to two rows and 5
                // mapped to one.
                if (tmp == null) {
                    tmp = new ArrayList<>();
                }
                tmp.add(data);
                maps.put(data.parent_id, tmp);
            }

            return maps;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // null, not an empty map, signals an SQL error.
        return null;
    }

}
