/*
 * Records which spec items were selected for a machine within a record identified by
 * record_fake_id. InsertOrUpdate matches on machine, record and selected item, and the getters
 * list a record's selections either in total or for one machine. Calling reset and then clean
 * drops the record's selections whose isAlive is still false. There is no rereset, so nothing here
 * sets isAlive back to true after reset.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.MachineSpecSelected;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class MachineSpecSelectedDao extends BaseDao<MachineSpecSelected,Integer> {

    private static MachineSpecSelectedDao instance;
    private MachineSpecSelectedDao(Context context) {
        super(context, MachineSpecSelected.class);
    }

    public static MachineSpecSelectedDao getInstance(Context context) {
        if (instance == null) {
            synchronized (MachineSpecSelectedDao.class) {
                if (instance == null) {
                    instance = new MachineSpecSelectedDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }


    public void reset(int record_fake_id){
        try {
            UpdateBuilder<MachineSpecSelected, Integer> builder = getDao()
                    .updateBuilder();
            builder.where()
                    .eq("record_fake_id", record_fake_id);
            // Marks every selection of the record dead, across all machines.
            builder.updateColumnValue("isAlive", false);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clean(int record_fake_id){
        try {
            DeleteBuilder<MachineSpecSelected, Integer> builder = getDao()
                    .deleteBuilder();
            builder.where()
                    .eq("isAlive",false)
                    .and()
                    .eq("record_fake_id",record_fake_id);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * The parameters come machine_id first and record_fake_id second.
     */
    public List<MachineSpecSelected> getByRecordAndMachineID(int machine_id,int record_fake_id){
        try {
            return getDao()
                    .queryBuilder()
                    .where()
                    .eq("machine_id",machine_id)
                    .and()
                    .eq("record_fake_id",record_fake_id)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    public List<MachineSpecSelected> getByRecordID(int record_fake_id){
        try {
            return getDao()
                    .queryBuilder()
                    .where()
                    .eq("record_fake_id",record_fake_id)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    public int InsertOrUpdate(MachineSpecSelected selected){
        try {
            // A selection is identified by machine_id, record_fake_id and selected_id together.
            MachineSpecSelected find =  getDao().queryBuilder().where()
                    .eq("machine_id",selected.machine_id)
                    .and()
                    .eq("record_fake_id",selected.record_fake_id)
                    .and()
                    .eq("selected_id",selected.selected_id)
                    .queryForFirst();
            if (find == null)
                return insert(selected);
            else
            {
                // Copying the found id makes update overwrite the existing row; the caller's
                // selected object is changed in place.
                selected.setId(find.getId());
                return update(selected);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Returned only when the lookup or the write throws.
        return -1;

    }
}
