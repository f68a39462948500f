/*
 * Keeps marks that belong to a display and refreshes them through an alive flag. reset sets every
 * mark of a display to not alive, InsertOrUpdate writes incoming marks keyed by id, and clean
 * deletes that display's marks whose alive is still false.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Marks;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class MarkDao extends BaseDao<Marks,Integer> {

    private static MarkDao instance;
    private MarkDao(Context context) {
        super(context, Marks.class);
    }

    public static MarkDao getInstance(Context context) {
        if (instance == null) {
            synchronized (MarkDao.class) {
                if (instance == null) {
                    instance = new MarkDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public List<Marks> getByDisplayID(int display_id){
        try {
            // queryForEq returns every mark of the display, alive or not.
            return getDao().queryForEq("display_id",display_id);
        } catch (SQLException e) {
            e.printStackTrace();
            return  Collections.emptyList();
        }
    }

    public void reset(int display_id){
        try {
            UpdateBuilder<Marks, Integer> builder = getDao().updateBuilder();
            builder.where().eq("display_id",display_id);
            builder.updateColumnValue("alive",false);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clean(int display_id){

        try {
            DeleteBuilder<Marks, Integer> builder = getDao().deleteBuilder();
            // Both conditions must hold, so dead marks of other displays are kept.
            builder.where().eq("display_id",display_id).and().eq("alive",false);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int InsertOrUpdate(Marks marks){
        // Whether the mark exists is decided by primary id through BaseDao.getById; nothing is
        // caught here, so failures are handled however BaseDao's methods handle them.
        Marks find = getById(marks.id);
        if (find == null)
            return insert(marks);
        else
            return update(marks);
    }
}
