/*
 * Parses JSON arrays of a process's spec content, spec conditions and per-machine hidden spec
 * items into local DAO tables, then removes the matching saved entry from the "VTEC_Account"
 * preferences. For content and conditions, the DAO's reset is called before the rows are written
 * and its clean after them, and every row written in between is flagged isAlive; machines are
 * upserted without reset or clean. Content attachments pass through saveAttachment, which keeps
 * reference counts (relation) on attachment and file rows, creating rows when they are first seen
 * and decrementing those an item no longer lists. Each method skips input that is null or two
 * characters or fewer, such as "[]".
 */
package com.daldenix.vtecsalemaster.Widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MachineSpecHideItemsDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessLineDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessSpecConditionDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessSpecContentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.MachineSpecHideItems;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessLine;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessSpecCondition;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessSpecContent;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecAnalysis {

    /**
     * Upserts content rows by id. A known row is refreshed only when its updated_at text differs,
     * and then only name, english_name and attachments change, while parent_id, depth, type and
     * display_type keep their stored values. After the loop the process line is marked
     * isSpecPeered.
     */
    public static void analysisContent(Context context, int process_id, String data) throws JSONException {
        // A length above 2 skips null, "" and an empty array "[]" before any table is touched.
        if (data != null && data.length() > 2) {
            ProcessSpecContentDao dao = ProcessSpecContentDao.getInstance(context);
            JSONArray specContentArray = new JSONArray(data);
            // Reset runs only after the JSON has parsed, so malformed data throws before the table
            // is reset.
            dao.reset(process_id);
            for (int i = 0; i < specContentArray.length(); i++) {
                JSONObject specContentObj = specContentArray.getJSONObject(i);
                int id = specContentObj.getInt("id");
                ProcessSpecContent processSpecContent = dao.getById(id);
                if (processSpecContent == null) {
                    processSpecContent = new ProcessSpecContent();
                    processSpecContent.id = id;
                    processSpecContent.process_id = process_id;
                    String parentId = specContentObj.getString("parent_id");
                    // org.json returns a JSON null as the text "null", which is stored as -1; "17"
                    // becomes 17, and other non-numeric text throws NumberFormatException.
                    processSpecContent.parent_id = parentId.equals("null") ? -1 : Integer.parseInt(parentId);
                    processSpecContent.depth = specContentObj.getInt("depth");
                    processSpecContent.name = specContentObj.getString("name");
                    processSpecContent.english_name = specContentObj.getString("english_name");
                    processSpecContent.type = specContentObj.getString("type");
                    processSpecContent.display_type = specContentObj.getString("display_type");
                    processSpecContent.update_at = specContentObj.getString("updated_at");

                    //Attachments
                    JSONArray attachmentArray = specContentObj.getJSONArray("attachments");
                    // No previous ids are passed, so every listed attachment counts as a new
                    // reference.
                    processSpecContent.attachment_ids = saveAttachment(context, attachmentArray, null);

                    processSpecContent.isAlive = true;
                } else {
                    // The timestamps are compared as plain strings, so any difference in the text
                    // triggers a refresh.
                    if (!processSpecContent.update_at.equals(specContentObj.getString("updated_at"))) {
                        //update content
                        processSpecContent.name = specContentObj.getString("name");
                        processSpecContent.english_name = specContentObj.getString("english_name");

                        //Attachment
                        int[] attachmentIds = processSpecContent.attachment_ids;
                        JSONArray attachmentArray = specContentObj.getJSONArray("attachments");
                        // Passing the stored ids lets saveAttachment add references only for added
                        // attachments and drop them for removed ones.
                        int[] updateAttachmentIds = saveAttachment(context, attachmentArray, attachmentIds);
                        Arrays.sort(attachmentIds);
                        Arrays.sort(updateAttachmentIds);
                        processSpecContent.attachment_ids = updateAttachmentIds;
                    }
                }
                // Set for new, changed and unchanged rows alike, so every id present in the data
                // is flagged before clean runs.
                processSpecContent.isAlive = true;
                dao.InsertOrUpdate(processSpecContent);
                // The key is the process id joined to "specContent", e.g. process 12 gives
                // "12specContent"; it is removed on each pass of the loop.
                SharedPreferences sharedPreferences = context.getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove(process_id + "specContent");
                editor.apply();
            }
            dao.clean(process_id);
            ProcessLineDao lineDao = ProcessLineDao.getInstance(context);
            ProcessLine line = lineDao.getById(process_id);
            // Writes only when the flag changes, so repeated imports skip the update.
            if (!line.isSpecPeered) {
                line.isSpecPeered = true;
                lineDao.update(line);
            }
        }
    }

    /**
     * Conditions have no id lookup: each entry is built fresh and inserted between reset and
     * clean.
     */
    public static void analysisCondition(Context context, int process_id, String data) throws JSONException {
        if (data != null && data.length() > 2) {
            ProcessSpecConditionDao dao = ProcessSpecConditionDao.getInstance(context);
            // Unlike analysisContent, reset runs before parsing, so malformed data throws after
            // the reset has already happened.
            dao.reset(process_id);
            JSONArray conditionArray = new JSONArray(data);
            for (int i = 0; i < conditionArray.length(); i++) {
                JSONObject conditionObj = conditionArray.getJSONObject(i);
                ProcessSpecCondition processSpecCondition = new ProcessSpecCondition();
                processSpecCondition.process_id = process_id;
                processSpecCondition.trigger_id = conditionObj.getInt("trigger_id");
                processSpecCondition.target_id = conditionObj.getInt("target_id");
                processSpecCondition.condition = conditionObj.getString("condition");
                processSpecCondition.isAlive = true;
                dao.insert(processSpecCondition);
            }
            dao.clean(process_id);
            // Same key pattern as the content import, e.g. process 12 removes "12specCondition".
            SharedPreferences sharedPreferences = context.getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(process_id + "specCondition");
            editor.apply();
        }
    }

    /**
     * Upserts one row per machine_id and replaces its hide_spec_id list wholesale; machines absent
     * from the data are not touched here.
     */
    public static void analysisMachines(Context context, int process_id, String data) throws JSONException {
        if (data != null && data.length() > 2) {
            MachineSpecHideItemsDao dao = MachineSpecHideItemsDao.getInstance(context);
            JSONArray machineArray = new JSONArray(data);
            for (int i = 0; i < machineArray.length(); i++) {
                JSONObject machineObject = machineArray.getJSONObject(i);
                int machine_id = machineObject.getInt("machine_id");
                // The lookup uses machine_id alone, so a machine stored under another process is
                // reassigned to this process_id in the else branch.
                MachineSpecHideItems model = dao.getById(machine_id);
                if (model == null) {
                    model = new MachineSpecHideItems();
                    model.machine_id = machine_id;
                    model.process_id = process_id;
                    JSONArray hide_specs = machineObject.getJSONArray("hide_spec_id");
                    model.hide_spec_id = new Integer[hide_specs.length()];
                    for (int j = 0; j < hide_specs.length(); j++) {
                        // optInt stores 0 for an entry that is not a number, e.g. [4,"x"] becomes
                        // {4,0}.
                        model.hide_spec_id[j] = hide_specs.optInt(j);
                    }
                    dao.insert(model);
                } else {
                    model.process_id = process_id;
                    JSONArray hide_specs = machineObject.getJSONArray("hide_spec_id");
                    model.hide_spec_id = new Integer[hide_specs.length()];
                    for (int k = 0; k < hide_specs.length(); k++) {
                        model.hide_spec_id[k] = hide_specs.optInt(k);
                    }
                    dao.update(model);
                }
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(process_id + "specMachines");
            editor.apply();
        }
    }

    /**
     * Resolves the attachments listed for one content item into an id array and adjusts reference
     * counts against the previous ids. Ids that match an old id keep their count, new ids gain one
     * or create attachment and file rows, and old ids no longer listed lose one.
     */
    private static int[] saveAttachment(Context context, JSONArray attachmentArray, int[] attachmentIds) throws JSONException {
        int[] cloneAttachmentIds = null;
        if (attachmentIds != null) {
            // Cloned because matched slots are overwritten with -1 below, which leaves the
            // caller's array intact.
            cloneAttachmentIds = attachmentIds.clone();
        }
        AttachmentDao attachmentDao = AttachmentDao.getInstance(context);
        FileDao fileDao = FileDao.getInstance(context);
        int[] specAttachment = new int[attachmentArray.length()];
        for (int j = 0; j < attachmentArray.length(); j++) {
            JSONObject attachmentObj = attachmentArray.getJSONObject(j);
            JSONObject file = attachmentObj.getJSONObject("file");
            int id = attachmentObj.getInt("id");
            // Each slot starts at -1. A matching old id is consumed in the clone, so a duplicate
            // id in the data counts as new the second time it appears.
            specAttachment[j] = -1;
            boolean addInRelation = false;
            if (cloneAttachmentIds != null) {
                for (int k = 0; k < cloneAttachmentIds.length; k++) {
                    if (id == cloneAttachmentIds[k]) {
                        specAttachment[j] = id;
                        cloneAttachmentIds[k] = -1;
                        break;
                    }
                }
            }
            // An unmatched id is a new reference. Example: old [3,5] and new [5,8] keep 5, mark 8
            // as new and leave the clone as [3,-1].
            if (specAttachment[j] == -1) {
                addInRelation = true;
                specAttachment[j] = id;
            }
            // An existing row gains a reference only when the id is new; a matched id with no
            // stored row falls through to creation.
            Attachment attachment = attachmentDao.getById(specAttachment[j]);
            if (attachment != null) {
                if (addInRelation) {
                    attachment.relation = attachment.relation + 1;
                    attachmentDao.update(attachment);
                }
            } else {
                // No attachment row exists yet, so the file and attachment rows are built from the
                // nested file object.
                int file_id = file.getInt("id");
                String attach_type = attachmentObj.getString("attachment_type");
                String mime_type = file.getString("mime_type");
                // The path joins type, file id and stored name, e.g. type image, id 7 and
                // real_name a.png give "image_id_7_a.png".
                String filepath = attach_type + "_id_" + file_id + "_" + file.getString("real_name");
                String size = file.getString("size");
                String originalName = file.getString("original_name");
                String publicURL = file.getString("public_url");
                FileTable fileTable = fileDao.getById(file_id);
                if (fileTable == null) {
                    fileTable = new FileTable();
                    fileTable.file_id = file_id;
                    fileTable.mime_type = mime_type;
                    fileTable.fileUrl = publicURL;
                    fileTable.filepath = filepath;
                    fileTable.fileName = originalName;
                    // The text "null" (a JSON null) becomes 0; "2048" becomes 2048.
                    fileTable.fileSize = size.equals("null") ? 0 : Integer.parseInt(size);
                    fileTable.relation = 1;
                    //判斷是否有縮圖
                    JSONArray subAttachment = file.getJSONArray("attachments");
                    if (subAttachment.length() > 0) {
                        for (int k = 0; k < subAttachment.length(); k++) {
                            JSONObject subAttachmentObj = subAttachment.getJSONObject(k);
                            // Only sub-attachments typed "thumbnail" are used; if several appear,
                            // the last one's id ends up in thumbnail_attachment_id.
                            if (subAttachmentObj.getString("attachment_type").equals("thumbnail")) {
                                int thu_id = subAttachmentObj.getInt("id");
                                Attachment thu_attachment = attachmentDao.getById(thu_id);
                                if (thu_attachment == null) {
                                    thu_attachment = new Attachment();
                                    thu_attachment.attachment_id = thu_id;
                                    thu_attachment.file_id = subAttachmentObj.getInt("file_id");
                                    thu_attachment.type = "thumbnail";
                                    thu_attachment.lang = "";
                                    thu_attachment.name = "";
                                    thu_attachment.relation = 1;
                                    // A new thumbnail attachment also creates or references its
                                    // file, while an existing one only gains a reference and
                                    // leaves its file's count unchanged.
                                    attachmentDao.insert(thu_attachment);

                                    //檔案
                                    JSONObject thu_file = subAttachmentObj.getJSONObject("file");
                                    FileTable thu = fileDao.getById(thu_attachment.file_id);
                                    if (thu == null) {
                                        thu = new FileTable();
                                        thu.file_id = thu_file.getInt("id");
                                        thu.mime_type = thu_file.getString("mime_type");
                                        thu.fileUrl = thu_file.getString("public_url");
                                        thu.filepath = "thumbnail" + "_id_" + thu.file_id + "_" + thu_file.getString("real_name");
                                        thu.fileName = thu_file.getString("original_name");
                                        thu.fileSize = thu_file.optInt("size");
                                        thu.relation = 1;
                                        fileDao.insert(thu);
                                    } else {
                                        thu.relation += 1;
                                        fileDao.update(thu);
                                    }
                                } else {
                                    thu_attachment.relation += 1;
                                    attachmentDao.update(thu_attachment);
                                }
                                fileTable.thumbnail_attachment_id = thu_id;
                            }
                        }
                    }
                    // Inserted after the thumbnail loop so that thumbnail_attachment_id is already
                    // set.
                    fileDao.insert(fileTable);
                } else {
                    // The file row already exists, so only its count rises and its thumbnails are
                    // not read again.
                    fileTable.relation += 1;
                    fileDao.update(fileTable);
                }
                String lang = attachmentObj.getString("lang");
                attachment = new Attachment();
                attachment.attachment_id = id;
                attachment.type = attach_type;
                attachment.file_id = file_id;
                attachment.relation = 1;
                attachment.lang = lang;
                attachmentDao.insert(attachment);
            }
        }
        // Ids still left in the clone were dropped from the data and lose one reference; with old
        // [3,5] and new [5,8], attachment 3 goes down by one.
        if (cloneAttachmentIds != null) {
            for (int cloneAttachmentId : cloneAttachmentIds) {
                if (cloneAttachmentId != -1) {
                    Attachment attachment = attachmentDao.getById(cloneAttachmentId);
                    attachment.relation -= 1;
                    attachmentDao.update(attachment);
                }
            }
        }
        // Returned in the data's order, with one id for each listed attachment.
        return specAttachment;
    }
}
