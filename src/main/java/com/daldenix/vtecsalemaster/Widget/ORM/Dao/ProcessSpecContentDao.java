/*
 * Stores the spec entries of a process as a tree: each row carries a process_id and a parent_id,
 * and -1 is the parent of top-level entries. Readers fetch one level at a time, optionally
 * dropping ids in a hide set, or fetch a whole process at once. reset and clean form a
 * mark-then-sweep pair. reset sets isAlive false for a process, and clean deletes that process's
 * rows still not alive. Rows rewritten through InsertOrUpdate in between keep whatever isAlive the
 * incoming object carries.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessSpecContent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Description: 工程规格 数据库 Dao
 */

public class ProcessSpecContentDao extends BaseDao<ProcessSpecContent, Integer> {

    private static ProcessSpecContentDao instance = null;

    public static ProcessSpecContentDao getInstance(final Context context) {
        if (instance == null) {
            synchronized (ProcessSpecContentDao.class) {
                if (instance == null) {
                    instance = new ProcessSpecContentDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }


    private ProcessSpecContentDao(Context context) {
        super(context, ProcessSpecContent.class);
    }

    //更新 或者插入数据
    public int InsertOrUpdate(ProcessSpecContent p) {
        // Decided by row id: an existing id is overwritten with the whole incoming object,
        // otherwise the object is inserted. Returns -1 only when the lookup or write throws
        // SQLException.
        try {
            ProcessSpecContent temp = getDao().queryForId(p.id);
            if (temp == null) {
                return insert(p);
            } else {
                return update(p);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    //通过 工程ID 获取所有的顶层 节点
    public List<ProcessSpecContent> getParentByProcessID(int process_id, Set<Integer> hideIds) {
        // Top-level entries are the ones whose parent_id is -1.
        return getByProcessIDandParentID(process_id, -1, hideIds);
    }

    //通过 工程ID parentID 获取所有的 子节点
    public List<ProcessSpecContent> getByProcessIDandParentID(int process_id, int parent_id, Set<Integer> hideIds) {
        List<ProcessSpecContent> result = null;
        try {
            // Only one level is read; grandchildren are not included. Walking the full tree
            // therefore takes one call per node that has children.
            List<ProcessSpecContent> temp = getDao().queryBuilder().where()
                    .eq("process_id", process_id)
                    .and()
                    .eq("parent_id", parent_id)
                    .query();

            //过滤掉集合中包含的数据
            if (hideIds == null) {
                // A null hide set returns the query's own list. A non-null set, even an empty one,
                // builds a new list; for example, ids 1, 2, 3 with hide set {2} give [1, 3].
                result = temp;
            } else {
                result = new ArrayList<>();
                for (ProcessSpecContent item : temp) {
                    if (!hideIds.contains(item.id)) {
                        result.add(item);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // The fallback is an empty immutable list that callers cannot add to.
            result = Collections.emptyList();
        }
        return result;
    }

    //通过 工程ID 获取所有子节点
    public List<ProcessSpecContent> getByProcessID(int process_id) {
        List<ProcessSpecContent> result = null;
        try {
            // Returns every row of the process at all depths, with no hide filter and no ordering.
            result = getDao().queryBuilder().where()
                    .eq("process_id", process_id)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            result = Collections.emptyList();
        }
        return result;
    }

    //清理下载的表格规格存活信息
    public void reset(int process_id) {
        try {
            UpdateBuilder<ProcessSpecContent, Integer> updateBuilder = getDao().updateBuilder();

            Where<ProcessSpecContent, Integer> where = updateBuilder.where();

            where.eq("process_id", process_id);
            // One UPDATE marks every row of this process not alive; other processes keep their
            // flags.
            updateBuilder.updateColumnValue("isAlive", false);

            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //清理下载的表格
    public void clean(int process_id) {
        try {
            DeleteBuilder<ProcessSpecContent, Integer> builder = getDao().deleteBuilder();

            // Only rows of this process whose isAlive is false are deleted, in one DELETE
            // statement.
            Where<ProcessSpecContent, Integer> where = builder.where();

            where.eq("isAlive", false).and().eq("process_id", process_id);

            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
