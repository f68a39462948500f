/*
 * Stores file records through ORMLite and removes records that nothing refers to any more. One
 * lazily created instance answers lookups by file_id, fake_id and filepath, each returning the
 * first match or null, and lists all rows newest fake_id first. clean walks every row and handles
 * each one whose relation has dropped below 1: it deletes the file on disk, lowers the relation of
 * the thumbnail attachment it points to, and deletes the row. It then calls AttachmentDao.clean if
 * any thumbnail changed. Query failures are printed and become null, an empty list or -1 instead
 * of being thrown.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;

import java.io.File;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class FileDao extends BaseDao<FileTable,Integer> {

    private static FileDao instance;
    private FileDao(Context context) {
        super(context, FileTable.class);
    }

    /**
     * Double-checked locking builds the instance once per process, and it is given the application
     * context because the instance outlives any single Activity.
     */
    public static FileDao getInstance(Context context) {
        if (instance == null) {
            synchronized (FileDao.class) {
                if (instance == null) {
                    instance = new FileDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public List<FileTable> getAll(){
        try {
            // The false argument makes the order descending, so the highest fake_id comes first.
            return getDao()
                    .queryBuilder()
                    .orderBy("fake_id",false)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }


    @Override
    public FileTable getById(Integer id) {
        try {
            // Matches the file_id column and returns only the first of possibly several matching
            // rows.
            return getDao()
                    .queryBuilder()
                    .where()
                    .eq("file_id",id)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<FileTable> getByFileId(Integer file_id){
        try {
            return getDao()
                    .queryBuilder()
                    .where()
                    .eq("file_id",file_id)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            // Returns null on failure, where getAll returns an empty list, so callers must check
            // for null.
            return null;
        }
    }

    public FileTable getByFake_Id(int fake_id){
        try {
            return getDao()
                    .queryBuilder()
                    .where()
                    .eq("fake_id",fake_id)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public FileTable getByFilePath(String filePath){
        try {
            return getDao()
                    .queryBuilder()
                    .where()
                    .eq("filepath",filePath)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int delete(FileTable fileTable){
        // -1 marks a failed delete; otherwise the row count ORMLite reports is returned.
        int i = -1;
        try {
            i = getDao().delete(fileTable);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }

    public void clean(Context context){

        try {
            AttachmentDao attachmentDao = AttachmentDao.getInstance(context);
            boolean update = false;
            List<FileTable> fileTables = getDao().queryBuilder().query();
            for (FileTable ft : fileTables){
                // A relation below 1, such as 0 or -1, selects the row for removal.
                if (ft.relation<1){
                    File file = new File(ft.filepath);
                    // The boolean result of File.delete is ignored, so a missing or undeletable
                    // file does not stop the row from being removed.
                    file.delete();
                    Attachment thumbnail = attachmentDao.getById(ft.thumbnail_attachment_id);
                    if (thumbnail != null){
                        // The relation drops by one for each removed file that points at this
                        // thumbnail, so two such files sharing it lower it by two.
                        thumbnail.relation--;
                        attachmentDao.update(thumbnail);
                        update = true;
                    }
                    delete(ft);
                }
            }
            // Runs once after the loop, and only when some thumbnail was updated, so AttachmentDao
            // sees all the lowered counts at once.
            if (update)
                attachmentDao.clean(context);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }
}
