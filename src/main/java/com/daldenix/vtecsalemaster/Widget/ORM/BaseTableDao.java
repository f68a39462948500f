/*
 * Adds an id-keyed upsert, a bulk alive reset and a name lookup to BaseDao. insertOrUpdate and
 * getNameByID cast to BaseTable, so they need BaseTable entities.
 */
package com.daldenix.vtecsalemaster.Widget.ORM;

import android.content.Context;

import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

public class BaseTableDao<T,ID> extends BaseDao<T,ID>{

    protected BaseTableDao(Context context, Class<T> clazz) {
        super(context, clazz);
    }

    /**
     * Looks for a row with the same id first. If none exists the row is inserted; otherwise update
     * overwrites the whole row. Returns -1 on SQL failure.
     */
    public int insertOrUpdate(T t) {
        try {
            if (getDao().queryBuilder().where().eq("id", ((BaseTable) t).id).queryForFirst() == null) {
                return insert(t);
            } else {
                return update(t);
            }
        }
        catch(SQLException e){
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * The update has no where clause, so every row gets alive=false.
     */
    public void reset() {
        try {
            UpdateBuilder<T, ID> builder = getDao().updateBuilder();
            builder.updateColumnValue("alive", false);
            builder.update();
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the string "null", not a null reference, when no row matches or the query fails.
     */
    public String getNameByID(int id) {
        try {
            BaseTable table = (BaseTable)getDao().queryBuilder().where().eq("id", id).queryForFirst();
            return table == null ? "null" : table.name;
        } catch (SQLException e) {
            e.printStackTrace();
            return "null";
        }
    }

}
