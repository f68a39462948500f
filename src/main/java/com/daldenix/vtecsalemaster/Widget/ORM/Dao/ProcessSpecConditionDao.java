/*
 * Keeps trigger/target conditions per process, where a row is identified by the trio trigger_id,
 * target_id and process_id rather than by its row id. The methods fit a mark-then-sweep refresh.
 * reset sets isAlive false for every row of a process. InsertOrUpdate then copies each incoming
 * isAlive onto its match, and clean deletes the rows of that process still not alive. Calling
 * clean without a reset first only removes rows that were already marked not alive, and rereset
 * marks every row of a process alive again.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessSpecCondition;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class ProcessSpecConditionDao extends BaseDao<ProcessSpecCondition, Integer> {

    private static ProcessSpecConditionDao instance = null;

    public static ProcessSpecConditionDao getInstance(final Context context) {
        if (instance == null) {
            synchronized (ProcessSpecConditionDao.class) {
                if (instance == null) {
                    instance = new ProcessSpecConditionDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }


    private ProcessSpecConditionDao(Context context) {
        super(context, ProcessSpecCondition.class);
    }

    /**
     * Rows are matched on the three ids, not on item's id. If several rows share them, only the
     * first one found is updated. The result is whatever BaseDao's insert or update returns.
     */
    public int InsertOrUpdate(ProcessSpecCondition item) {
        try {
            ProcessSpecCondition temp = getDao().queryBuilder().where()
                    .eq("trigger_id", item.trigger_id).and()
                    .eq("target_id", item.target_id).and()
                    .eq("process_id", item.process_id)
                    .queryForFirst();

            if (temp == null) {
                return insert(item);
            } else {
                // The found row is updated, since item may not carry its id.
                temp.condition = item.condition;
                // isAlive comes from the incoming item, so an item arriving with isAlive true
                // saves its row from a clean that follows a reset.
                temp.isAlive = item.isAlive;
                return update(temp);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // -1 is only reached when a query or write throws SQLException.
        return -1;
    }

    public void reset(int process_id) {
        try {
            UpdateBuilder<ProcessSpecCondition, Integer> updateBuilder = getDao().updateBuilder();

            Where<ProcessSpecCondition, Integer> where = updateBuilder.where();

            where.eq("process_id", process_id);
            // One UPDATE sets isAlive to false on every row of this process; rows of other
            // processes are untouched.
            updateBuilder.updateColumnValue("isAlive", false);

            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void rereset(int process_id) {
        try {
            UpdateBuilder<ProcessSpecCondition, Integer> updateBuilder = getDao().updateBuilder();

            Where<ProcessSpecCondition, Integer> where = updateBuilder.where();

            where.eq("process_id", process_id);
            // The mirror of reset: one UPDATE sets isAlive back to true on every row of the
            // process.
            updateBuilder.updateColumnValue("isAlive", true);

            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clean(int process_id) {
        try {
            DeleteBuilder<ProcessSpecCondition, Integer> builder = getDao().deleteBuilder();

            // Both conditions must hold, so only rows of this process that are still not alive are
            // deleted. Non-alive rows of other processes survive.
            Where<ProcessSpecCondition, Integer> where = builder.where();

            where.eq("isAlive", false).and().eq("process_id", process_id);

            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //通过 工程ID 和 trigger ID获取所有 过滤后 target 集合
    public List<ProcessSpecCondition> getTargetByProcessAndTriggerID(int process, int trigger) {
        List<ProcessSpecCondition> result = null;
        try {
            // Returns every condition of the process for this trigger, alive or not, since no
            // isAlive filter is applied.
            result = getDao().queryBuilder().where()
                    .eq("process_id", process)
                    .and()
                    .eq("trigger_id", trigger)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            result = Collections.emptyList();
        }
        return result;
    }

    /**
     * The reverse lookup: every condition of the process whose target is the given id, again
     * without an isAlive filter.
     */
    public List<ProcessSpecCondition> getTriggerByProcessAndTargetID(int process, int target) {
        List<ProcessSpecCondition> result = null;
        try {
            result = getDao().queryBuilder().where()
                    .eq("process_id", process)
                    .and()
                    .eq("target_id", target)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            result = Collections.emptyList();
        }
        return result;
    }
}
