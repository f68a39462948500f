/*
 * Shared DAO for document rows grouped by series_id, with the same per-series reset, upsert and
 * table-wide clean cycle as the other series DAOs. Series reads are copied into an ArrayList so
 * callers always get that concrete, mutable type, even after an error.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Document_Table;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DocumentDao extends BaseDao<Document_Table, Integer> {
    private static DocumentDao instance;

    public static DocumentDao getInstance(Context context) {
        if (instance == null) {
            synchronized (DocumentDao.class) {
                if (instance == null)
                    instance = new DocumentDao(context.getApplicationContext());
            }
        }
        return instance;
    }

    private DocumentDao(Context context) {
        super(context, Document_Table.class);
    }

    /**
     * Decides insert or update from the base-class getById, so the id on the record must already
     * be filled in.
     */
    public int InsertOrUpdate(Document_Table record) {
        if (getById(record.id) == null)
            return insert(record);
        return update(record);
    }

    public ArrayList<Document_Table> getBySeries_id(int series_id) {
        List<Document_Table> dataList;
        try {
            // Sorted by ascending id; on an SQL error a new empty ArrayList is returned instead.
            dataList = getDao().queryBuilder().orderBy("id", true).where().eq("series_id", series_id).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        // Copies into an ArrayList sized to the result, so the returned list has the concrete type
        // the signature declares.
        ArrayList<Document_Table> list = new ArrayList<>(dataList.size());
        list.addAll(dataList);
        return list;
    }

    public void reset(int series_id) {
        //isAlive=false for this series
        try {
            UpdateBuilder<Document_Table, Integer> uv = getDao().updateBuilder();
            // Restricts the update to one series, so documents of other series keep their current
            // isAlive value.
            uv.where().eq("series_id", series_id);
            uv.updateColumnValue("isAlive", false);
            uv.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clean() {
        try {
            DeleteBuilder<Document_Table, Integer> ds = getDao().deleteBuilder();
            // Deletes not-alive rows regardless of series, so a reset of one series followed by
            // clean drops every row of that series that was not written back.
            ds.where().eq("isAlive", false);
            ds.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
