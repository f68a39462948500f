/*
 * Keeps the attachment rows through one shared DAO, which reads them newest attachment_id first
 * and deletes them by entity or by attachment_id. Its clean pass ties attachments to file rows
 * through FileDao. Each attachment with no remaining relation gives back one reference on its
 * inline file and is then deleted. If any file count dropped, the file table is swept afterwards.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class AttachmentDao extends BaseDao<Attachment, Integer> {
    /**
     * Created once per process by getInstance from the application context, not the caller's
     * context.
     */
    private static AttachmentDao instance;

    /**
     * Double-checked lazy init: the outer null test skips the lock after the first call, and the
     * inner test stops two threads that both passed it from building two instances.
     */
    public static AttachmentDao getInstance(Context context) {
        if (instance == null) {
            synchronized (AttachmentDao.class) {
                if (instance == null)
                    instance = new AttachmentDao(context.getApplicationContext());
            }
        }
        return instance;
    }

    private AttachmentDao(Context context) {
        super(context, Attachment.class);
    }

    @Override
    public List<Attachment> getAll() {
        try {
            // false sorts descending, so the highest attachment_id comes first; any SQL error
            // yields an immutable empty list instead.
            return getDao().queryBuilder().orderBy("attachment_id", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    public int delete(Attachment data) {
        int delete;
        try {
            delete = getDao().delete(data);
        } catch (SQLException e) {
            // -1 marks a failed delete, which callers can tell apart from 0 rows deleted.
            delete = -1;
            e.printStackTrace();
        }
        return delete;
    }


    @Override
    public int deleteById(Integer id) {
        int delete = -1;
        try {
            // The row is fetched by attachment_id first because the DAO deletes the entity, not
            // the raw id; -1 stays if the lookup or the delete throws.
            Attachment data = getById(id);
            delete = getDao().delete(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return delete;
    }

    @Override
    public Attachment getById(Integer id) {
        try {
            // Matches the attachment_id column rather than the DAO's id column, and returns the
            // first match, or null when there is none or the query fails.
            return getDao().queryBuilder().where().eq("attachment_id", id).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }


    public Attachment getByFakeId(Integer id) {
        // Goes through the base-class lookup instead of the attachment_id override above.
        return super.getById(id);
    }

    public void clean(Context context) {
        //不存在关系的记录全部删除
        try {
            QueryBuilder<Attachment, Integer> builder = getDao().queryBuilder();
            List<Attachment> records = builder.orderBy("attachment_id", false).query();
            FileDao fileDao = FileDao.getInstance(context);
            boolean need = false;
            for (Attachment record : records) {
                // A relation below 1 marks an attachment as no longer referenced; records with 1
                // or more are left alone.
                if (record.relation < 1) {
                    //如果非外联，才需要更新内联文件
                    if (!record.lang.equals("EXTERNAL")) {
                        FileTable fileTable = fileDao.getById(record.file_id);
                        if (fileTable == null)
                            fileTable = fileDao.getByFake_Id(record.file_fake_id);
                        // A file found by neither id is already gone; the record still goes.
                        if (fileTable != null) {
                            // Each orphaned attachment releases one reference, e.g. a file shared
                            // by three attachments drops from 3 to 2 here.
                            fileTable.relation -= 1;
                            fileDao.update(fileTable);
                            need = true;
                        }
                    }
                    // The record is deleted whether or not a file was found and whether or not it
                    // is external.
                    delete(record);
                }
            }
            if (need) {//如果更新了内联文件，则清理内联文件
                // Runs once after the loop, not per record, so the file sweep sees all decrements
                // together.
                fileDao.clean(context);
            }


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
