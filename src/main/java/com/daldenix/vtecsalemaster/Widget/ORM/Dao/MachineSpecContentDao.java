/*
 * Holds spec content rows for a machine, each linked to a parent through parent_id. InsertOrUpdate
 * chooses by primary id, and rows are read one parent level at a time. reset, rereset and clean
 * form a per-machine isAlive cycle: reset marks all of a machine's rows dead, rereset marks them
 * alive again, and clean deletes that machine's rows that are still dead.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.MachineSpecContent;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

@Deprecated
public class MachineSpecContentDao extends BaseDao<MachineSpecContent,Integer> {

    private static MachineSpecContentDao instance;
    private MachineSpecContentDao(Context context) {
        super(context, MachineSpecContent.class);
    }

    public static MachineSpecContentDao getInstance(Context context) {
        if (instance == null) {
            synchronized (MachineSpecContentDao.class) {
                if (instance == null) {
                    instance = new MachineSpecContentDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public int InsertOrUpdate(MachineSpecContent content){
        try {
            // queryForId looks up by primary key, so update is chosen only when content.id matches
            // a stored row.
            MachineSpecContent find =  getDao().queryForId(content.id);
            if (find == null)
                return insert(content);
            else
                return update(content);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public List<MachineSpecContent> getParentByMachineID(int machine_id){
        // Fixes parent_id at -1, so only rows stored with that parent value are returned.
        return getByMachineIDandParentID(machine_id,-1);
    }

    public List<MachineSpecContent> getByMachineIDandParentID(int machine_id,int parent_id){
        try {
           // Returns one level only: rows whose parent_id equals the argument, without descending
           // further.
           return getDao().queryBuilder().where().eq("machine_id",machine_id).and().eq("parent_id",parent_id).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    public void reset(int machine_id){
        try {
            UpdateBuilder<MachineSpecContent, Integer> builder = getDao()
                    .updateBuilder();
            builder.where()
                    .eq("machine_id", machine_id);
            // One UPDATE covers every row of the machine.
            builder.updateColumnValue("isAlive", false);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void rereset(int machine_id){
            try {
                UpdateBuilder<MachineSpecContent, Integer> builder = getDao()
                        .updateBuilder();
                builder.where()
                        .eq("machine_id", machine_id);
                // Reverses reset for the whole machine.
                builder.updateColumnValue("isAlive", true);
                builder.update();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    public void clean(int machine_id){
            try {
                DeleteBuilder<MachineSpecContent, Integer> builder = getDao()
                        .deleteBuilder();
                // Deletes only this machine's rows whose isAlive is still false.
                builder.where()
                        .eq("isAlive",false)
                        .and()
                        .eq("machine_id",machine_id);
                builder.delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
}
