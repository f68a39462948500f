/*
 * Shared DAO for company history rows that upserts by id and supports a two-step refresh. reset
 * marks every row not alive, rows upserted afterwards keep whatever isAlive value they carry, and
 * clean deletes every row still false.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.CompanyHistory;

import java.sql.SQLException;

public class CompanyHistoryDao extends BaseDao<CompanyHistory, Integer> {
    private static CompanyHistoryDao instance;

    public static CompanyHistoryDao getInstance(Context context) {
        if (instance == null) {
            synchronized (CompareFieldsDao.class) {
                if (instance == null)
                    instance = new CompanyHistoryDao(context.getApplicationContext());
            }
        }
        return instance;
    }

    private CompanyHistoryDao(Context context) {
        super(context, CompanyHistory.class);
    }

    /**
     * Picks insert or update by probing the primary key first; returns that call's result, or -1
     * if the probe throws.
     */
    public int InsertOrUpdate(CompanyHistory value) {
        try {
            CompanyHistory  tmp = getDao().queryForId(value.id);
            if (tmp==null){
                return insert(value);
            }else
                return update(value);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void reset(){
        try {
            UpdateBuilder<CompanyHistory, Integer> uv = getDao().updateBuilder();
            // Applies to every row, since no where clause is set.
            uv.updateColumnValue("isAlive", false);
            uv.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }}
    public void clean(){
        try {
            // Removes all rows with isAlive false in one statement; calling it right after reset,
            // with no upserts in between, would delete every row.
            DeleteBuilder<CompanyHistory,Integer> ds=getDao().deleteBuilder();
            ds.where().eq("isAlive",false);
            ds.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
