/*
 * DAO for records keyed by a locally generated fake_id, each with a server real_id where -1 means
 * the server has not assigned one yet. insertOrUpdate matches on fake_id and keeps a server id
 * that is already stored. The list queries split the records into those that have a server id and
 * those still to upload, either never sent or flagged needUpdate. Sorting uses fake_id in place of
 * the base class's id column.
 */
package com.daldenix.vtecsalemaster.Widget.ORM;

import android.content.Context;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class BusinessDao<T,ID> extends BaseDao<T,ID>{

    protected BusinessDao(Context context, Class<T> clazz) {
        super(context, clazz);
    }

    /**
     * The lookup and the write share the lock that insert and update hold, so two upserts through
     * one instance cannot both miss the same fake_id and insert it twice. Example: if the stored
     * real_id is 57 and the incoming real_id is -1, the row is updated with real_id 57.
     */
    public synchronized int insertOrUpdate(T t) {
        //根据 fake_id 来判断是否要insert or update
        try {
            BusinessTable businessTable = (BusinessTable) getDao().queryBuilder().where().eq("fake_id", ((BusinessTable) t).fake_id).queryForFirst();
            if (businessTable == null) {
                return insert(t);
            }
            else {
                // When the incoming copy is unsynced (real_id -1) but the stored row already has a
                // server id (GTService stored it on its own copy), t takes that id and the stored
                // spec and attachment flags. Every other column comes from t.
                if (((BusinessTable) t).real_id == -1 && businessTable.real_id != -1) {
                    ((BusinessTable) t).real_id = businessTable.real_id;
                    ((BusinessTable) t).isSpecUpdated = businessTable.isSpecUpdated;
                    ((BusinessTable) t).isAttachmentUpdated = businessTable.isAttachmentUpdated;
                }
                return update(t);
            }
        }
        catch(SQLException e){
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public List<T> getAll() {
        List<T> ret = null;
        try {
            ret = getDao().queryBuilder().orderBy("fake_id", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
            ret = Collections.emptyList();
        }
        return ret;
    }

    @Override
    public List<T> getAllAscending() {
        List<T> ret = null;
        try {
            ret = getDao().queryBuilder().orderBy("fake_id", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
            ret = Collections.emptyList();
        }
        return ret;
    }

    /**
     * Exact match on the principal column, with no ordering applied.
     */
    public List<T> getByPrincipal(String principal) {
        List<T> ret = null;
        try {
            ret = getDao().queryForEq("principal", principal);
        } catch (SQLException e) {
            e.printStackTrace();
            ret = Collections.emptyList();
        }
        return ret;
    }

    /**
     * Returns only rows that already have a server id, highest real_id first.
     */
    public List<T> getHasUploadItems() {
        List<T> ret = null;
        try {
            ret = getDao().queryBuilder().orderBy("real_id", false).where().ne("real_id", -1).query();
        } catch (SQLException e) {
            e.printStackTrace();
            ret = Collections.emptyList();
        }
        return ret;
    }

    public List<T> getUnUploadRecord() {
        List<T> ret = null;
        try {
            // Returns rows that still need a push: never uploaded (real_id -1) or changed since
            // (needUpdate true). The two tests are ORed, so a row that matches both appears once.
            ret = getDao().queryBuilder().where().eq("real_id", -1).or().eq("needUpdate", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
            ret = Collections.emptyList();
        }
        return ret;
    }
}
