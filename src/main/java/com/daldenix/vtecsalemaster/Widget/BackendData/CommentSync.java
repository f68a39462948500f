/*
 * Background thread that downloads comments for staff records and repairs already uploaded to the
 * server, and stores only the comments not yet saved locally. `run` walks the uploaded
 * `StaffRecord` items, then the uploaded `StaffRepair` items. For each item it fetches
 * "interviews/{id}/comments" or "repairs/{id}/comments" using the item's real id and the token. It
 * then loads the comment ids already stored under the item's local fake id into `currentRealids`,
 * and `syncComment` parses the response. Stored comments are linked to the fake id, not the server
 * id. `currentRealids` is shared state, so it must be loaded immediately before each `syncComment`
 * call.
 */
package com.daldenix.vtecsalemaster.Widget.BackendData;

import android.content.Context;
import android.util.Log;

import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CommentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.StaffRecordDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.StaffRepairDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Comment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.StaffRecordTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.StaffRepairTable;

import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentSync extends Thread
{
    private Context context;
    private CommentDao commentDao;
    private String token;
    /**
     * Stored server comment ids for the current item; `syncComment` finds an id only when '&'
     * follows it here, e.g. "5&7&" matches 7.
     */
    private String currentRealids;

    public CommentSync(Context context, String token)
    {
        this.context = context;
        this.token = token;
        commentDao = CommentDao.getInstance(context);
    }

    @Override
    public void run()
    {
        List<StaffRecordTable> recordList = StaffRecordDao.getInstance(context).getHasUploadItems();

        if (recordList.size() > 0)
        {
            // The real id builds the server URL; the fake id is the local key comments are stored
            // under.
            for (StaffRecordTable record : recordList)
                syncInterviewsComment(record.real_id, record.fake_id);
        }
        else
            Log.v("CommentSync", "No StaffRecord need sync.");

        List<StaffRepairTable> repairList = StaffRepairDao.getInstance(context).getHasUploadItems();
        if (repairList.size() > 0)
        {
            for (StaffRepairTable repair : repairList)
                syncRepairsComment(repair.real_id, repair.fake_id);
        }
        else
            Log.v("CommentSync", "No StaffRepair need sync.");
    }

    private void syncInterviewsComment(int record_id, int fake_id)
    {
        String jsonContent = Connecter.getInstance().getJSONContent("interviews/" + record_id + "/comments?token=" + token);

        currentRealids = commentDao.getAllReal_ID("interviews", fake_id);
        syncComment(fake_id, "interviews", jsonContent);
    }

    private void syncRepairsComment(int record_id, int fake_id)
    {
        String jsonContent = Connecter.getInstance().getJSONContent("repairs/" + record_id + "/comments?token=" + token);

        currentRealids = commentDao.getAllReal_ID("repairs", fake_id);
        syncComment(fake_id, "repairs", jsonContent);
    }

    /**
     * Here `record_id` is the local fake id. A null body or one shorter than 3 characters, such as
     * "[]", is skipped without parsing.
     */
    private void syncComment(int record_id, String which, String jsonContent)
    {
        if (jsonContent == null || jsonContent.length() < 3)
        {
            // do nothing
        }
        else
        {
            try
            {
                // The loop collects comments up to the first one already stored, and the stack
                // reverses them for insertion. Example: ids [9,8,7] with "7&" stored push 9 and 8,
                // then insert 8 before 9.
                Stack<Comment> stack = new Stack<>();
                JSONArray datasets = new JSONArray(jsonContent);

                // collect comments until reaching one that is already stored
                for (int i = 0; i < datasets.length(); i++)
                {
                    JSONObject recordObj = datasets.getJSONObject(i);
                    // The leading "&" lets the first stored id match too, and the trailing "&"
                    // keeps id 7 from matching 17.
                    if (("&" + currentRealids).contains("&" + recordObj.getString("id") + "&"))
                        break;

                    Comment comment = new Comment();
                    comment.real_id = recordObj.getInt("id");
                    comment.record_id = record_id;
                    comment.which = which;

                    JSONObject subUser = recordObj.getJSONObject("user");
                    comment.person_name = subUser.getString("name");

                    comment.date = recordObj.getString("created_at");
                    comment.content = recordObj.getString("body");
                    // Comments read from the server are marked `isUpdate`.
                    comment.isUpdate = true;
                    stack.push(comment);
                }

                if (!stack.empty())
                {
                    while (!stack.empty())
                    {
                        Comment comment = stack.pop();
                        commentDao.insertOrUpdate(comment);
                    }

                    Log.v("CommentSync", which + " " + record_id + " comment sync completed.");
                }
                else
                    Log.v("CommentSync", which + " " + record_id + " has no new comment.");

            } catch (JSONException e)
            {
                // Inserts happen only after the whole loop succeeds, so one malformed element
                // discards the entire batch for this item.
                e.printStackTrace();
                Log.v("CommentSync", "Comment no value or Sync Error.");
            }
        }
    }
}
