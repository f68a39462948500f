/*
 * Shared DAO for comparison values, each holding the text of one field for one machine in a value
 * column and an english_value column. Single lookups return one string. getValuesByMachineIDs
 * fetches several machines with one OR query and groups the rows as machine id to field id to
 * text. reset and clean form a mark-and-sweep pair: reset flags every row not alive, and clean
 * deletes the rows still flagged.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.CompareValue;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompareValueDao extends BaseDao<CompareValue, Integer> {
    private static CompareValueDao instance;

    public static CompareValueDao getInstance(Context context) {
        if (instance == null) {
            synchronized (CompareValueDao.class) {
                if (instance == null)
                    instance = new CompareValueDao(context.getApplicationContext());
            }
        }
        return instance;
    }

    private CompareValueDao(Context context) {
        super(context, CompareValue.class);
    }

    /**
     * Inserts when no row has this id, otherwise updates; -1 if the lookup throws.
     */
    public int InsertOrUpdate(CompareValue category) {
        try {
            CompareValue tmp = getDao().queryForId(category.id);
            if (tmp == null) {
                return insert(category);
            } else
                return update(category);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public String getValue(int field_id, int machine_id, boolean isChinese) {
        try {
            // Takes the first row for the field and machine pair; isChinese picks value over
            // english_value, and a missing row or a failed query gives an empty string.
            CompareValue tmp = getDao().queryBuilder().where().eq("field_id", field_id).and().eq("machine_id", machine_id).queryForFirst();
            if (tmp == null)
                return "";
            else {
                return isChinese ? tmp.value : tmp.english_value;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

    public Map<Integer, Map<Integer, String>> getValuesByMachineIDs(boolean isChinese, int... machine_ids) {
        // An empty id list gives null rather than an empty map.
        if (machine_ids.length == 0)
            return null;
        Map<Integer, Map<Integer, String>> values = new HashMap<>();
        try {
            // Chains one eq per id with or, e.g. ids 4 and 7 build machine_id=4 OR machine_id=7,
            // with rows sorted by machine_id ascending.
            Where<CompareValue, Integer> where = getDao().queryBuilder().orderBy("machine_id", true).where().eq("machine_id", machine_ids[0]);
            for (int i = 1; i < machine_ids.length; i++) {
                where = where.or().eq("machine_id", machine_ids[i]);
            }
            List<CompareValue> list = where.query();

            // list is sorted by machine_id, so each machine continues from where the previous one stopped
            int position = 0;
            // Walks the ids in the order given, which lines up with the rows when the ids are also
            // ascending. For example, with rows for machines 4, 4, 7 and ids 4, 7, machine 4 takes
            // indexes 0 and 1, stops at index 2 and saves position 2, and machine 7 starts there.
            for (int machine_id : machine_ids) {
                Map<Integer, String> tmp = new HashMap<>();
                for (int i = position; i < list.size(); i++) {
                    CompareValue value = list.get(i);

                    // The first row belonging to another machine ends this machine's run and
                    // records where the next search begins.
                    if (value.machine_id == machine_id) {
                        if (isChinese) {
                            tmp.put(value.field_id, value.value);
                        } else
                            tmp.put(value.field_id, value.english_value);
                    } else {
                        position = i;
                        break;
                    }
                }
                // Every requested id gets an entry, which is an empty map when no rows matched it.
                values.put(machine_id, tmp);

            }
            return values;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }


    public void reset() {
        try {
            UpdateBuilder<CompareValue, Integer> uv = getDao().updateBuilder();
            // No where clause, so every row is flagged.
            uv.updateColumnValue("isAlive", false);
            uv.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clean() {
        try {
            DeleteBuilder<CompareValue, Integer> ds = getDao().deleteBuilder();
            // Deletes every row still false, so rows that were not set alive again after reset are
            // removed.
            ds.where().eq("isAlive", false);
            ds.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
