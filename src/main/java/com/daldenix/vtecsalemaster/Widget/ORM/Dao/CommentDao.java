/*
 * Shared DAO over comments attached to a record, where a record is identified by the pair of which
 * and record_id. A real_id of -1 marks a comment held only locally, so queries split comments into
 * online ones with a real_id and offline ones without. A separate isUpdate flag picks out comments
 * still marked false. insertOrUpdate keys on fake_id and keeps a stored real_id from being
 * overwritten by -1.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Comment;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class CommentDao extends BaseDao<Comment, Integer> {
    private static CommentDao instance;

    public static CommentDao getInstance(Context context) {
        if (instance == null) {
            synchronized (CommentDao.class) {
                if (instance == null)
                    instance = new CommentDao(context.getApplicationContext());
            }
        }
        return instance;
    }

    private CommentDao(Context context) {
        super(context, Comment.class);
    }

    /*获取在线的评论*/
    public List<Comment> getOnlineCommentByRecordID(String which, int records_id) {
        try {
            // ne on real_id keeps only comments whose real_id is not the -1 marker.
            return getDao().queryBuilder().where().eq("record_id", records_id).and().eq("which", which).and().ne("real_id", -1).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /*获取离线的评论*/
    public List<Comment> getOfflineCommentByRecordID(String which, int records_id) {
        try {
            return getDao().queryBuilder().where().eq("record_id", records_id).and().eq("which", which).and().eq("real_id", -1).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /*获取没有更新的评论（isUpdate 为 false）*/
    public List<Comment> getUnUpdateCommentByRecordID(String which, int records_id) {
        try {
            // Results come back by ascending fake_id, limited to rows whose isUpdate is false.
            return getDao().queryBuilder().orderBy("fake_id", true).
                    where().eq("record_id", records_id).
                    and().eq("which", which).
                    and().eq("isUpdate", false).
                    query();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * synchronized so that the existence check and the insert or update that follows cannot
     * interleave with another call on this instance; -1 is returned on SQL error.
     */
    public synchronized int insertOrUpdate(final Comment data) {
        int result = -1;
        try {
            // The DAO id is fake_id, so existence is decided by the local id, not by real_id.
            Comment existing = getDao().queryForId(data.getFake_id());
            if (existing == null) {
                result = insert(data);
            } else {
                // If the stored row has a real_id and the incoming one is -1, the stored id is
                // kept, e.g. stored 42 with incoming -1 saves 42.
                if (existing.real_id!=-1&&data.real_id==-1)
                    data.real_id = existing.real_id;
                result = update(data);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getAllReal_ID(String which, int records_id) {
        StringBuilder builder = new StringBuilder();
        try {
            // Builds an &-terminated string of every online real_id, e.g. ids 5 and 9 give "5&9&";
            // no matches leave the builder unchanged.
            List<Comment> list = getDao().queryBuilder().where().eq("which", which).and().eq("record_id", records_id).and().ne("real_id", -1).query();
            for (Comment comment : list) {
                builder.append(comment.real_id);
                builder.append("&");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    public boolean isNewComment(String which, int records_id) {
        // True when at least one comment for the record still has isUpdate set to false.
        return getUnUpdateCommentByRecordID(which, records_id).size() > 0;
    }

    public int delete(Comment comment) {
        // -1 on failure; otherwise the count the DAO reports.
        int result=-1;
        try {
            result=getDao().delete(comment);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }
}
