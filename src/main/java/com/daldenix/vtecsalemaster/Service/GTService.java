/*
 * Uploads locally stored interview records and repair rows to the backend through Connecter, one
 * intent at a time. onCreate loads the token and user id from the "VTEC_Account" preferences into
 * static fields that every later step reads. onHandleIntent takes TYPE, OPERATE and CONTENT from
 * the "Bundle" extra, saves the row locally unless deleting, and hands it to doRecord or doRepair.
 * These turn the "&"-separated AllText into JSON using the positional field lists and post it.
 * After an ADD or UPDATE they send specs, attachments and comments, looked up by the row's fake_id
 * but addressed by its real_id.
 */
package com.daldenix.vtecsalemaster.Service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.daldenix.vtecsalemaster.Widget.BackendData.Connecter;
import com.daldenix.vtecsalemaster.Widget.ORM.BusinessTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CommentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MachineSpecSelectedDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.StaffRecordDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.StaffRepairDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Comment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.MachineSpecSelected;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.StaffRecordTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.StaffRepairTable;
import com.daldenix.vtecsalemaster.Widget.StatusSetter;
import com.daldenix.vtecsalemaster.Widget.mFileLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService, it runs onHandleIntent on a worker thread and handles queued intents one
 * after another, so the blocking posts below stay off the main thread.
 */
public class GTService extends IntentService {
    public GTService() {
        super("GTService");
    }

    /**
     * Static, and reloaded in each onCreate; user_id must hold a decimal integer because doRecord
     * and doRepair pass it to Integer.parseInt, while updateComment sends it as a string.
     */
    private static String token, user_id;
    /**
     * Body holding only the token, reused for every delete request.
     */
    private static JSONObject tokenObject;

    //TABLE_RECORD FIELD LISTS
    //"*" fields are not uploaded; "&" fields are joined with the next two values

    private static final String[] record_fields = { "status", "*principal", "company_name",
             "contact", "phone", "email", "visit_place",
            "&visit_machine", "*series_name", "*machine_name", "process_type",
            "visit_date", "revisited_date", "expected_order_date",
            "transaction_condition","machine_id"};
    /**
     * Indexes match AllText split on "&": for repairs, 0 is status and 11 is purchase_date; for
     * records, 0 is status and 15 is machine_id. At index 7 the "&" field joins positions 7, 8 and
     * 9, so the values "A", "B", "C" upload as "A _ B _ C", and n += 2 then skips the two "*"
     * names after it.
     */
    private static final String[] repair_fields = {"status", "*principal",
            "company_name", "contact", "phone",
            "email", "report_place", "&repair_machine", "*series_name", "*machine_name",
            "report_date", "purchase_date"};


    @Override
    public void onCreate() {
        super.onCreate();
        // Missing keys read as empty strings, giving an empty token.
        SharedPreferences SP = getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE);
        token = SP.getString("Token", "");
        user_id = SP.getString("ID","");
        tokenObject = new JSONObject();
        try {
            tokenObject.put("token",token);
        }catch (JSONException e){
            e.printStackTrace();
        }
        Log.v("GTService","user_id :"+user_id);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle b = intent.getBundleExtra("Bundle");
        // TYPE 1 selects the record path; any other value, including the default -1 when TYPE is
        // missing, takes the repair path.
        int type = b.getInt("TYPE", -1);
        if (type == 1) {
            StaffRecordTable recordTable = (StaffRecordTable) b.getSerializable("CONTENT");
            // Before ADD or UPDATE, the local row is saved with its pending-sync flags cleared; an
            // upload that fails during the sync sets its flag and needUpdate again on that row.
            // DELETE carries ids in Delete_ID_List rather than a row, so nothing is saved.
            if (!b.getString("OPERATE").equals("DELETE")) {
                recordTable.needUpdate = false;
                recordTable.isAttachmentUpdated = false;
                recordTable.isSpecUpdated = false;
                StaffRecordDao.getInstance(getApplicationContext()).insertOrUpdate(recordTable);
            }
            // For DELETE, recordTable may be null when CONTENT is absent; doRecord then logs
            // without ids.
            doRecord(recordTable, b);
        } else {
            StaffRepairTable repairTable = (StaffRepairTable) b.getSerializable("CONTENT");
            // Same save as on the record path, with the repair DAO.
            if (!b.getString("OPERATE").equals("DELETE")) {
                repairTable.needUpdate = false;
                repairTable.isAttachmentUpdated = false;
                repairTable.isSpecUpdated = false;
                StaffRepairDao.getInstance(getApplicationContext()).insertOrUpdate(repairTable);
            }
            doRepair(repairTable, b);
        }

    }

    /**
     * Sends one record operation chosen by OPERATE; for ADD and UPDATE the JSON starts with token
     * and user_id. A JSONException while packing is logged and ends the method, so no spec,
     * attachment or comment upload follows it. Any OPERATE other than ADD, UPDATE or DELETE sends
     * nothing.
     */
    private void doRecord(StaffRecordTable srt, Bundle b) {
        String operate = b.getString("OPERATE");
        if (srt != null) {
            Log.v("GTService", operate +
                    " Record (fake_id=" + srt.fake_id + ", real_id=" + srt.real_id + ") Start.");
        }
        else Log.v("GTService", operate +" Start.");

        JSONObject jsonObject;
        jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);
            jsonObject.put("user_id", Integer.parseInt(user_id));
            switch (operate){
                case "ADD":
                    // Without a limit, split drops trailing empty strings, so newData can be
                    // shorter than record_fields; the n >= newData.length branch below sends those
                    // missing fields as "". Example: a text ending in "&&" loses its last two
                    // positions, and transaction_condition and machine_id go out empty.
                    String[] newData = srt.AllText.split("&");
                    for (int n = 0; n < record_fields.length; n++) {
                        if (!(record_fields[n].substring(0, 1).equals("*"))) {
                            if (record_fields[n].substring(0, 1).equals("&")) {
                                jsonObject.put(record_fields[n].substring(1), newData[n] + " _ " +
                                        newData[n + 1] + " _ " + newData[n + 2]);
                                n += 2;
                            } else {
                                // Position 0 goes through StatusSetter.getUploadENUM instead of
                                // being sent as stored. At the last position, machine_id, a value
                                // of "0" or "-1" breaks out of the loop, so the key is left out;
                                // because the length check comes first, a machine_id missing from
                                // newData is still sent as "".
                                if (n==0) jsonObject.put(record_fields[n], StatusSetter.getUploadENUM(newData[n]));
                                else if (n >= newData.length) jsonObject.put(record_fields[n], "");
                                else if (n == record_fields.length - 1 && (newData[n].equals("0") || newData[n].equals("-1"))) break;
                                else jsonObject.put(record_fields[n], newData[n]);
                            }
                        }
                    }
                    Log.v("Object",jsonObject.toString());
                    // A null response ends ADD at once, before real_id is set and before specs,
                    // attachments and comments are sent.
                    String responseAdd = Connecter.getInstance().PostJSONObject("interviews/store", jsonObject);
                    if (responseAdd == null) return;
                    try {
                        JSONObject rspJSONObject = new JSONObject(responseAdd);
                        // The response must be a JSON object with an integer "id"; otherwise the
                        // method returns with real_id unchanged.
                        srt.real_id = rspJSONObject.getInt("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    // Stores the new real_id before the follow-up uploads, whose failure paths
                    // reload the row by fake_id and write it back; without this save, those writes
                    // would carry the old real_id.
                    StaffRecordDao.getInstance(getApplicationContext()).update(srt);
                    Log.v("GTService", "Record Get ID :" + srt.real_id);
                    // Specs and comments are looked up by fake_id, the local key, and posted under
                    // real_id, the server key.
                    updateSpec(srt.real_id, srt.fake_id);
                    updateAttachment("interviews",srt);
                    updateComment("interviews",srt.real_id,srt.fake_id);
                    break;
                case "UPDATE":
                    // The -1 limit keeps trailing empty fields, so a field emptied or filled at
                    // the end is compared and sent like any other.
                    newData = srt.AllText.split("&", -1);
                    // Without OLDAllTEXT, oldData stays null and every position counts as changed,
                    // so all uploadable fields are sent.
                    String oldAllText = b.getString("OLDAllTEXT", null);
                    String[] oldData = null;
                    if (oldAllText != null)
                        oldData = oldAllText.split("&", -1);
                    boolean hasUpdateSth = false;
                    // Example: if only position 8 changes from "B" to "X", position 7 is not
                    // skipped because a later part differs, visit_machine goes out as "A _ X _ C",
                    // and n += 2 moves past 8 and 9, which are never checked on their own.
                    for (int n=0;n<newData.length;n++){
                        // Positions whose old and new values are equal are skipped, so only
                        // changed uploadable fields go into the request. The joined "&" field
                        // counts as changed when any of its three parts changed.
                        if (oldData != null && oldData[n].equals(newData[n]) && (!record_fields[n].startsWith("&")
                                || oldData[n + 1].equals(newData[n + 1]) && oldData[n + 2].equals(newData[n + 2]))){//no update
                            continue;
                        }
                        // A changed "*" position puts nothing and leaves hasUpdateSth false, so
                        // such a change alone never triggers the post.
                        if (!(record_fields[n].substring(0, 1).equals("*"))) {
                            if (record_fields[n].substring(0, 1).equals("&")) {
                                hasUpdateSth = true;
                                jsonObject.put(record_fields[n].substring(1), newData[n] + " _ " +
                                        newData[n + 1] + " _ " + newData[n + 2]);
                                n += 2;
                            } else {
                                hasUpdateSth = true;
                                // Status, missing-field and machine_id handling here matches ADD.
                                if (n==0) jsonObject.put(record_fields[n], StatusSetter.getUploadENUM(newData[n]));
                                else if (n >= newData.length) jsonObject.put(record_fields[n], "");
                                else if (n == record_fields.length - 1 && (newData[n].equals("0") || newData[n].equals("-1"))) break;
                                else jsonObject.put(record_fields[n], newData[n]);
                            }
                        }
                    }
                    // Posts only when at least one field changed; token and user_id alone are
                    // never sent. Without an answer the row stays pending, as a failed upload does.
                    if (hasUpdateSth && Connecter.getInstance().PostJSONObject("interviews/" + srt.real_id + "/update", jsonObject) == null) {
                        srt.needUpdate = true;
                        StaffRecordDao.getInstance(getApplicationContext()).update(srt);
                    }
                    // Specs and attachments go out only when the bundle flags ask for them, while
                    // updateComment runs on every UPDATE.
                    if (b.getBoolean("IS_SPEC_UPDATE",false))
                        updateSpec(srt.real_id, srt.fake_id);
                    if (b.getBoolean("IS_ATTACHMENT_UPDATE",false))
                        updateAttachment("interviews",srt);
                    updateComment("interviews",srt.real_id,srt.fake_id);
                    break;
                case "DELETE":
                    // Each id is placed in the URL and the body is just the token; responses are
                    // not checked.
                    ArrayList<Integer> id_list = b.getIntegerArrayList("Delete_ID_List");
                    if (id_list!=null && id_list.size()>0){
                        for (int id:id_list){
                            Log.v("GTService","Delete ID:"+id);
                            Connecter.getInstance().
                                    PostJSONObject("interviews/" + id + "/delete",tokenObject);
                        }
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("GTService","Pack JSON Error.");
        }
    }

    /**
     * Mirrors doRecord for repair rows, using repair_fields and the "repairs" endpoints. It sends
     * no specs, has no special rule for the last field, and on ADD saves the new real_id with
     * insertOrUpdate.
     */
    private void doRepair(StaffRepairTable srt, Bundle b) {
        String operate = b.getString("OPERATE");
        if (srt != null) {
            Log.v("GTService", operate +
                    " Repair (fake_id=" + srt.fake_id + ", real_id=" + srt.real_id + ") Start.");
        }
        else Log.v("GTService", operate +" Start.");

        JSONObject jsonObject;
        jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);
            jsonObject.put("user_id", Integer.parseInt(user_id));
            switch (operate){
                case "ADD":
                    Log.e("ADD","226");
                    // As in doRecord, this split drops trailing empty fields, and the length check
                    // then sends them as "".
                    String[] newData = srt.AllText.split("&");
                    for (int n = 0; n < repair_fields.length; n++) {
                        if (!(repair_fields[n].substring(0, 1).equals("*"))) {
                            if (repair_fields[n].substring(0, 1).equals("&")) {
                                jsonObject.put(repair_fields[n].substring(1), newData[n] + " _ " +
                                        newData[n + 1] + " _ " + newData[n + 2]);
                                n += 2;
                            } else {
                                if (n==0) jsonObject.put(repair_fields[n], StatusSetter.getUploadENUM(newData[n]));
                                else if (n >= newData.length) jsonObject.put(repair_fields[n], "");
                                else jsonObject.put(repair_fields[n], newData[n]);
                            }
                        }
                    }
                    // A null response, or a reply without an integer "id", returns before any
                    // attachment or comment is sent.
                    String responseAdd = Connecter.getInstance().PostJSONObject("repairs/store", jsonObject);
                    if (responseAdd == null) return;
                    try {
                        JSONObject rspJSONObject = new JSONObject(responseAdd);
                        srt.real_id = rspJSONObject.getInt("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    // Saved before updateAttachment, whose failure path reloads the row by fake_id
                    // and writes it back.
                    StaffRepairDao.getInstance(getApplicationContext()).insertOrUpdate(srt);
                    Log.v("GTService", "Repair Get ID :" + srt.real_id);
                    updateAttachment("repairs", srt);
                    updateComment("repairs",srt.real_id,srt.fake_id);
                    break;
                case "UPDATE":
                    Log.e("UPDATE","260");
                    newData = srt.AllText.split("&", -1);
                    String oldAllText = b.getString("OLDAllTEXT", null);
                    String[] oldData = null;
                    if (oldAllText != null)
                        oldData = oldAllText.split("&", -1);
                    boolean hasUpdateSth = false;
                    // As for records, every field counts as changed without OLDAllTEXT, and the
                    // joined one when any of its parts changed. An old text shorter than the new
                    // one marks the rest changed.
                    for (int n=0;n<newData.length;n++){
                        // Example: with old "s&p&c" and new "s&p&c&x", positions 0 to 2 match and
                        // are skipped, and position 3, contact, is sent because the old text has
                        // no position 3.
                        if (oldData != null && n < oldData.length && oldData[n].equals(newData[n]) && (!repair_fields[n].startsWith("&")
                                || n + 2 < oldData.length && oldData[n + 1].equals(newData[n + 1]) && oldData[n + 2].equals(newData[n + 2]))){//no update
                            continue;
                        }
                        if (!(repair_fields[n].substring(0, 1).equals("*"))) {
                            if (repair_fields[n].substring(0, 1).equals("&")) {
                                hasUpdateSth = true;
                                jsonObject.put(repair_fields[n].substring(1), newData[n] + " _ " +
                                        newData[n + 1] + " _ " + newData[n + 2]);
                                n += 2;
                            } else {
                                hasUpdateSth = true;
                                if (n==0) jsonObject.put(repair_fields[n], StatusSetter.getUploadENUM(newData[n]));
                                else if (n >= newData.length) jsonObject.put(repair_fields[n], "");
                                else jsonObject.put(repair_fields[n], newData[n]);
                            }
                        }
                    }
                    // Same rule as for records: the post happens only when something changed, and
                    // a null response sets needUpdate on the stored row.
                    if (hasUpdateSth && Connecter.getInstance().PostJSONObject("repairs/" + srt.real_id + "/update", jsonObject) == null) {
                        srt.needUpdate = true;
                        StaffRepairDao.getInstance(getApplicationContext()).update(srt);
                    }
                    // Repairs have no specs, so only the attachment flag is checked; comments are
                    // sent on every UPDATE.
                    if (b.getBoolean("IS_ATTACHMENT_UPDATE",false))
                        updateAttachment("repairs",srt);
                    updateComment("repairs",srt.real_id,srt.fake_id);
                    break;
                case "DELETE":
                    Log.e("DELETE","292");
                    ArrayList<Integer> id_list = b.getIntegerArrayList("Delete_ID_List");
                    if (id_list!=null && id_list.size()>0){
                        for (int id:id_list){
                            Connecter.getInstance().
                                    PostJSONObject("repairs/" + id + "/delete",tokenObject);
                        }
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("GTService","Pack JSON Error.");
        }
    }

    /**
     * Zips every file referenced by the "&"-separated local attachment ids and uploads the zip
     * under real_id. When the upload fails, the stored row's isAttachmentUpdated and needUpdate
     * are set to true, so the attachments are sent again with the next upload of pending records.
     */
    private void updateAttachment(String which, BusinessTable businessTable) {
        AttachmentDao dao = AttachmentDao.getInstance(getApplicationContext());
        FileDao fileDao = FileDao.getInstance(getApplicationContext());
        Log.v("AttachmentIDS",businessTable.Attachment_IDs);
        // Splitting "" gives one empty string, which the next check treats as no attachments;
        // empty entries inside the list, as in "&3", are skipped by the loop.
        String[] str_ids = businessTable.Attachment_IDs.split("&");
        //no need to update
        if (str_ids.length <= 1 && (str_ids.length != 1 || str_ids[0].equals(""))) {
            Log.v("GTService", "No Attachments need to upload");

        }
        else {
            List<String> filePathList = new ArrayList<>();
            for (String str_id:str_ids){
                if (!str_id.equals("")) {
                    //get real file path for Zipping
                    Attachment at = dao.getByFakeId(Integer.parseInt(str_id));
                    if (at == null) continue;
                    String attachmentPath;
                    // A file_id of -1 marks a file without a server id, so it is found by
                    // file_fake_id; otherwise it is found by file_id.
                    if (at.file_id == -1)
                        attachmentPath = fileDao.getByFake_Id(at.file_fake_id).filepath;
                    else
                        attachmentPath = fileDao.getById(at.file_id).filepath;
                    filePathList.add(attachmentPath);
                }
            }
            String[] files = new String[filePathList.size()];
            // The zip is labelled "record" with the row's fake_id for both tables. A null zip ends
            // the method with no upload and no flag set on the row.
            File zip = mFileLoader.ZipFiles(getApplicationContext(), "record", businessTable.fake_id, filePathList.toArray(files));
            if (zip != null) {
                //update to server failed,set update failed
                if (!Connecter.getInstance().uploadAttachment(which + "/"+businessTable.real_id+"/attachment/upload", token, zip)) {
                    // Only "interviews" and "repairs" are handled; any other table name sets no
                    // flag after a failed upload.
                    switch (which) {
                        case "interviews":
                            StaffRecordDao recordDao = StaffRecordDao.getInstance(getApplicationContext());
                            // The stored row is looked up by fake_id, its key.
                            StaffRecordTable srt = recordDao.getById(businessTable.fake_id);
                            if (srt != null) {
                                srt.isAttachmentUpdated = true;
                                srt.needUpdate = true;
                                recordDao.update(srt);
                            }
                            break;
                        case "repairs":
                            StaffRepairDao repairDao = StaffRepairDao.getInstance(getApplicationContext());
                            StaffRepairTable srt2 = repairDao.getById(businessTable.fake_id);
                            if (srt2 != null) {
                                srt2.isAttachmentUpdated = true;
                                srt2.needUpdate = true;
                                repairDao.update(srt2);
                            }
                            break;
                    }
                }

            }else {
                Log.e("GTService", "Zip Attachments Failed, stop upload Attachment");
            }

        }
    }

    /**
     * Sends all selected specs of a record in one request, each as {id, text}. A null response
     * sets the record's isSpecUpdated and needUpdate to true.
     */
    private void updateSpec(int table_id,int fake_id){
        MachineSpecSelectedDao dao = MachineSpecSelectedDao.getInstance(getApplicationContext());
        // Specs are selected by the record's fake_id; an empty list sends nothing and leaves the
        // flags untouched.
        List<MachineSpecSelected> specList = dao.getByRecordID(fake_id);
        JSONObject jsonObject, subJsonObject;
        if (specList.size() > 0) {
            try {
                jsonObject = new JSONObject();
                jsonObject.put("token", token);
                subJsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                // A fresh subJsonObject is created after every put, so each spec gets its own
                // object; otherwise every array entry would be the same object holding the last
                // spec. Two specs give {"token":...,
                // "specifications":[{"id":a,"text":...},{"id":b,"text":...}]}.
                for (MachineSpecSelected mss : specList){
                    subJsonObject.put("id", mss.selected_id);
                    subJsonObject.put("text",mss.Content);
                    jsonArray.put(subJsonObject);
                    subJsonObject = new JSONObject();
                }
                jsonObject.put("specifications", jsonArray);
                // Always posted to an interviews URL, since only doRecord calls this method.
                String rsp = Connecter.getInstance().PostJSONObject("interviews/" + table_id + "/specifications/save", jsonObject);
                if (rsp == null) {
                    StaffRecordDao recordDao = StaffRecordDao.getInstance(getApplicationContext());
                    StaffRecordTable srt = recordDao.getById(fake_id);
                    if (srt != null) {
                        srt.isSpecUpdated = true;
                        srt.needUpdate = true;
                        recordDao.update(srt);
                    }
                }
            } catch (JSONException e) {
                // A JSONException while packing skips the post and sets no flag.
                e.printStackTrace();
            }
        }
        else {
            Log.v("GTService", "No Specification need to upload");
        }

    }

    /**
     * Posts each comment returned by getUnUpdateCommentByRecordID for this table and fake_id, one
     * request apiece, under the server id table_id. A reply marks the comment isUpdate, stores its
     * server id, puts created_at into date, and saves it; a null reply leaves that comment as it
     * was.
     */
    private void updateComment(String tableName, int table_id,int fake_id){
        CommentDao dao = CommentDao.getInstance(getApplicationContext());
        List<Comment> commentList = dao.getUnUpdateCommentByRecordID(tableName,fake_id);
        JSONObject jsonObject, subJsonObject;
        if (commentList.size() > 0) {
            try {
                for (Comment comment : commentList) {
                    jsonObject = new JSONObject();
                    jsonObject.put("token", token);
                    subJsonObject = new JSONObject();
                    // user_id is sent here as the stored string, not parsed to an int as in
                    // doRecord and doRepair.
                    subJsonObject.put("user_id", user_id);
                    subJsonObject.put("body", comment.content);
                    jsonObject.put("comment", subJsonObject);
                    String rsp = Connecter.getInstance().PostJSONObject(tableName + "/" + table_id + "/comment/add", jsonObject);
                    if (rsp != null) {
                        // A reply that is not JSON, or that lacks "id" or "created_at", throws
                        // JSONException, which ends the loop, so the remaining comments are not
                        // sent in this call.
                        JSONObject rspObject = new JSONObject(rsp);
                        int comment_id = rspObject.getInt("id");
                        comment.isUpdate = true;
                        comment.real_id = comment_id;
                        comment.date = rspObject.getString("created_at");
                        dao.insertOrUpdate(comment);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            Log.v("GTService", "No Comment need to upload");
        }
    }

}
