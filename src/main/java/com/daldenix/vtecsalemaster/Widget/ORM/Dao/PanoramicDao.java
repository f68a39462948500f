/*
 * Stores panoramic entries tied to series. InsertOrUpdate chooses insert or update by primary id,
 * and getBySeries_id returns the first row of a series. reset marks one series' rows dead, and
 * clean then deletes dead rows across every series.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Panoramic;

import java.sql.SQLException;

public class PanoramicDao extends BaseDao<Panoramic,Integer> {

    private static PanoramicDao instance;
    private PanoramicDao(Context context) {
        super(context, Panoramic.class);
    }

    public static PanoramicDao getInstance(Context context) {
        if (instance == null) {
            synchronized (PanoramicDao.class) {
                if (instance == null) {
                    instance = new PanoramicDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public int InsertOrUpdate(Panoramic panoramic){
        // Whether the row exists is decided by primary id alone.
        Panoramic find = getById(panoramic.id);
        if (find == null)
            return insert(panoramic);
        else
            return update(panoramic);
    }

    public Panoramic getBySeries_id(int series_id){
        try {
            // Returns the first matching row only, or null when there is none or the query fails.
            return getDao()
                    .queryBuilder()
                    .where()
                    .eq("series_id",series_id)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void reset(int series_id){
        try {
            UpdateBuilder<Panoramic, Integer> builder = getDao()
                    .updateBuilder();
            builder.where()
                    .eq("series_id", series_id);
            // Only the given series is marked dead.
            builder.updateColumnValue("isAlive", false);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clean(){
        try {
            DeleteBuilder<Panoramic, Integer> builder = getDao()
                    .deleteBuilder();
            // Not scoped to a series: dead rows left by every reset so far are removed together.
            builder.where()
                    .eq("isAlive", false);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }



}
