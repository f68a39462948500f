/*
 * Manages introduction rows grouped by process_id and refreshes them through an isAlive flag.
 * reset marks every row of a process dead, InsertOrUpdate writes incoming rows matched on
 * process_id and specification_id, and clean deletes every dead row; rereset marks a process's
 * rows alive again. A row that reset left dead is removed by clean unless something sets isAlive
 * back to true first. Reads return an empty list on failure.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Introductions;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class IntroductionDao extends BaseDao<Introductions,Integer> {

    private static IntroductionDao instance;
    private IntroductionDao(Context context) {
        super(context, Introductions.class);
    }

    public static IntroductionDao getInstance(Context context) {
        if (instance == null) {
            synchronized (IntroductionDao.class) {
                if (instance == null) {
                    instance = new IntroductionDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public List<Introductions> getByProcess_IdAndType(int process_id,String type){
        try {
            // Filters on both process_id and type and sorts by specification_id ascending.
            return getDao()
                    .queryBuilder()
                    .orderBy("specification_id",true)
                    .where()
                    .eq("process_id", process_id)
                    .and()
                    .eq("type",type)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    public List<Introductions> getByProcess_Id(int process_id){
            try {
                return getDao()
                        .queryBuilder()
                        .where()
                        .eq("process_id", process_id)
                        .query();
            } catch (SQLException e) {
                e.printStackTrace();
                return Collections.emptyList();
            }
        }

    public int InsertOrUpdate(Introductions introductions){
        try {
            // An existing row is identified by the pair process_id and specification_id, not by
            // id.
            Introductions item = getDao()
                    .queryBuilder()
                    .where()
                    .eq("process_id",introductions.process_id)
                    .and()
                    .eq("specification_id",introductions.specification_id)
                    .queryForFirst();
            // The incoming object is passed to update, not the found row; the result is whatever
            // insert or update reports, or -1 if the lookup throws.
            if (item==null)
                return insert(introductions);
            else
                return update(introductions);
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void reset(int process_id){
        try {
            UpdateBuilder<Introductions, Integer> builder = getDao()
                    .updateBuilder();
            builder.where()
                    .eq("process_id", process_id);
            // One UPDATE statement covers every row of the process and leaves other processes
            // untouched.
            builder.updateColumnValue("isAlive", false);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public void rereset(int process_id){
            try {
                UpdateBuilder<Introductions, Integer> builder = getDao()
                        .updateBuilder();
                builder.where()
                        .eq("process_id", process_id);
                // Sets isAlive back to true for all rows of the process, reversing reset.
                builder.updateColumnValue("isAlive", true);
                builder.update();
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }


    public void clean(){
        try {
            DeleteBuilder<Introductions, Integer> builder = getDao()
                    .deleteBuilder();
            // Not limited to one process: dead rows of every process are deleted, so any process
            // still between reset and its rewrite loses its rows too.
            builder.where()
                    .eq("isAlive", false);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }
}
