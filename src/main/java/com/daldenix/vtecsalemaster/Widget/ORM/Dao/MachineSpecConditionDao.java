/*
 * Stores condition links between a trigger item and a target item for a machine. InsertOrUpdate
 * matches rows on trigger_id, target_id and machine_id, and two lookups list the links leaving a
 * trigger or reaching a target. reset, rereset and clean form a per-machine isAlive cycle: reset
 * marks a machine's rows dead, rereset marks them alive again, and clean deletes only that
 * machine's dead rows.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.MachineSpecCondition;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

@Deprecated
public class MachineSpecConditionDao extends BaseDao<MachineSpecCondition,Integer> {

    private static MachineSpecConditionDao instance;
    private MachineSpecConditionDao(Context context) {
        super(context, MachineSpecCondition.class);
    }

    public static MachineSpecConditionDao getInstance(Context context) {
        if (instance == null) {
            synchronized (MachineSpecContentDao.class) {
                if (instance == null) {
                    instance = new MachineSpecConditionDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public int InsertOrUpdate(MachineSpecCondition condition){
        try {
            // The three ids trigger_id, target_id and machine_id together identify a link; the row
            // id plays no part in matching.
            MachineSpecCondition find =  getDao().queryBuilder().where().eq("trigger_id",condition.trigger_id)
                    .and().eq("target_id",condition.target_id)
                    .and().eq("machine_id",condition.machine_id)
                    .queryForFirst();
            if (find == null)
                return insert(condition);
                else {
                  // The found row is updated, since condition may not carry its id.
                  find.condition = condition.condition;
                  // Only condition and isAlive are copied, so no other field of the incoming
                  // object reaches an existing row.
                  find.isAlive = condition.isAlive;
                  return update(find);
                }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached only when the lookup or the write throws.
        return -1;
    }

    public void reset(int machine_id){
        try {
            UpdateBuilder<MachineSpecCondition, Integer> builder = getDao()
                    .updateBuilder();
            builder.where()
                    .eq("machine_id", machine_id);
            // Marks every link of the machine dead in a single statement.
            builder.updateColumnValue("isAlive", false);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void rereset(int machine_id){
        try {
            UpdateBuilder<MachineSpecCondition, Integer> builder = getDao()
                    .updateBuilder();
            builder.where()
                    .eq("machine_id", machine_id);
            builder.updateColumnValue("isAlive", true);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clean(int machine_id){
        try {
            DeleteBuilder<MachineSpecCondition, Integer> builder = getDao()
                    .deleteBuilder();
            // Restricted to machine_id, so dead rows of other machines survive.
            builder.where()
                    .eq("isAlive",false)
                    .and()
                    .eq("machine_id",machine_id);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<MachineSpecCondition> getTargetByMachineAndTriggerID(int machine_id,int trigger_id){
        try {
            // Lists the links whose trigger is trigger_id, that is, the targets reached from it.
            return getDao().queryBuilder().where().eq("machine_id",machine_id).and().eq("trigger_id",trigger_id).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    public List<MachineSpecCondition> getTriggerByMachineAndTargetID(int machine_id,int target_id){
        try {
            // The reverse lookup: links whose target is target_id, that is, the triggers pointing
            // at it.
            return getDao().queryBuilder().where().eq("machine_id",machine_id).and().eq("target_id",target_id).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

}
