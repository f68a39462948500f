/*
 * Keeps one shared DataGetter that collects two pending sets, file ids to download and process
 * spec keys to refresh, and then works through both in startDownload. saveAttachment and
 * addDownloadAttachment store attachment and file rows, keep their relation counts in step and put
 * undownloaded file ids into the file set. addUpdatedProcessSpecJSON fills the spec set.
 * startDownload merges both sets with the copies saved in SharedPreferences, fetches and stores
 * the spec JSON, then downloads the files and reports progress to the handler. Each entry that
 * finishes is removed from the saved copy, so entries that fail are loaded again on the next run.
 */
package com.daldenix.vtecsalemaster.Widget.BackendData;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessLineDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessSpecContentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.SpecUpdateTimeDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessLine;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessSpecContent;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.SpecUpdataTime;
import com.daldenix.vtecsalemaster.Widget.SpecAnalysis;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个类的主要功能是保存去服务器爬取的数据，然后保存在数据库中，其手段主要为下载
 * （包括文件、Json）以及后期的处理分析数据存储（SQLite）
 * 所有的数据获取都为继承类，这是因为其保存手段都具有公有性
 * 所有文件下载都在该类中进行
 */
public class DataGetter {
    /**
     * Receives every progress and error Message; it is set only when the singleton is first built.
     */
    private Handler handler;
    private Context context;

    //单例模式，下面部分是单例模式代码
    protected static DataGetter instance;
    /**
     * This is the only constructor that creates the two pending sets and turns attachment
     * downloading on, so the shared state exists only on the object that getInstance builds.
     */
    private DataGetter()
    {
        DownloadList = new HashSet<Integer>();
        processSpecUpdateList = new HashSet<String>();
        attachmentNeedDownload = true;
    }
    /**
     * Subclass constructors come here, which only makes sure the singleton exists. The subclass
     * object's own context, handler and sets are never assigned, so shared state is always reached
     * through instance.
     */
    protected DataGetter(Context context, Handler handler)
    {
        if (instance == null)
        {
            instance = getInstance(context, handler);
        }
    }
    /**
     * Uses double-checked locking, so only one DataGetter gets created. The context and handler
     * are taken from the first call only; later arguments are ignored.
     */
    public static DataGetter getInstance(Context context, Handler handler) {
        if (instance == null)
        {
            synchronized (DataGetter.class) {
                if (instance == null)
                {
                    instance = new DataGetter();
                    instance.setContext(context);
                    instance.setHandler(handler);
                }
            }
        }
        return instance;
    }
    private void setHandler(Handler handler)
    {
        this.handler = handler;
    }
    private void setContext(Context context)
    {
        this.context = context;
    }

    /**
     * Returns true only for a JSON object body whose status_code is 401. Array bodies, other
     * codes, null, empty and unparsable bodies all give false.
     */
    protected boolean checkToken(String s)
    {
        boolean isTokenError = false;
        if (s != null)
            if (s.length() > 0 && s.charAt(0) == '{')
            {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.has("status_code"))
                    {
                        int statusCode = jsonObject.getInt("status_code");
                        if (statusCode == 401)
                            isTokenError = true;
                    }
                } catch (JSONException e) {
                    // A body that starts with '{' but does not parse is logged and still gives
                    // false.
                    e.printStackTrace();
                }
            }
        return isTokenError;
    }

    /**
     * 该方法用于收集所有被更新的制程。
     */
    void addUpdatedProcessSpecJSON(String s)
    {
        // Entries use the key form parsed in startDownload: a process id, then up to three update
        // times joined by '&'. Goes through instance, as addDownloadFileID does.
        instance.processSpecUpdateList.add(s);
    }


    protected Context getContext()
    {
        return this.context;
    }
    protected Handler getHandler()
    {
        return handler;
    }


    /**
     * When false, an attachment row that already exists skips every file check in saveAttachment.
     * It starts true and startDownload sets it back to true after the spec phase.
     */
    private boolean attachmentNeedDownload;
    /**
     * Holds file_id values waiting for download. Because it is a Set, an id queued from several
     * attachments is downloaded once.
     */
    private Set<Integer> DownloadList;
    /**
     * Holds spec keys waiting for startDownload. It is emptied after each spec phase.
     */
    private Set<String> processSpecUpdateList;
    void addDownloadFileID(int ID)
    {
        instance.DownloadList.add(ID);
    }
    /**
     * Stores one owner's attachment list and keeps reference counts (relation) in step.
     * lastAttachmentIds holds the ids this owner referenced last time, or null for none. Ids in both
     * lists keep their count, new ids bump an existing row, and ids only in the old list are
     * decremented at the end. Example: last [5,7] and JSON [7,9] leave 7 unchanged, increment 9 if
     * it is stored, decrement 5, and return [7,9]. Returned ids follow JSON order.
     */
    synchronized int[] saveAttachment(Context context, JSONArray jsonArray , int[] lastAttachmentIds) throws JSONException {
        int[] unmatchedIds;
        if (lastAttachmentIds == null)
        {
            unmatchedIds = null;
        }
        else
        {
            // The copy is worked on so that matched entries can be overwritten with -1 without
            // changing the caller's array.
            unmatchedIds = lastAttachmentIds.clone();
        }
        AttachmentDao attachmentDao = AttachmentDao.getInstance(context);
        FileDao fileDao = FileDao.getInstance(context);
        int[] attachment_ids = new int[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject attachment = jsonArray.getJSONObject(i);
            JSONObject file = attachment.getJSONObject("file");
            int id = attachment.getInt("id");
            // A value of -1 means this id was not in the previous list.
            attachment_ids[i] = -1;
            // A matched old entry is cleared, so each old id matches at most once. Whatever is
            // left at the end is the set of ids this owner no longer references.
            if (unmatchedIds != null)
                for (int j = 0; j < unmatchedIds.length; j++)
                {
                    if (id == unmatchedIds[j])
                    {
                        attachment_ids[i] = unmatchedIds[j];
                        unmatchedIds[j] = -1;
                        break;
                    }
                }
            boolean attachment_changable = false;
            // An id that is new to this owner must raise the stored row's relation count. An id
            // that was already referenced keeps its count.
            if (attachment_ids[i] == -1)
            {
                attachment_ids[i] = id;
                attachment_changable = true;
            }
            // For an attachment row that already exists, the code continues early only when the
            // file row is found and its thumbnail is either resolved or absent. Every other case
            // falls through and rebuilds the rows from the JSON.
            Attachment attachment_input = attachmentDao.getById(attachment_ids[i]);
            if (attachment_input != null)
            {
                if (attachment_changable)
                {
                    attachment_input.relation++;
                    attachmentDao.update(attachment_input);
                }
                if (instance.attachmentNeedDownload == false)
                    continue;
                FileTable fileTable = fileDao.getById(attachment_input.file_id);
                if (fileTable != null)
                {
                    if (!fileTable.isDownload)
                    {
                        instance.DownloadList.add(fileTable.file_id);
                    }
                    Attachment thumbnailAttachment = attachmentDao.getById(fileTable.thumbnail_attachment_id);
                    if (thumbnailAttachment != null)
                    {
                        FileTable thumbnailFile = fileDao.getById(thumbnailAttachment.file_id);
                        if (thumbnailFile != null)
                        {
                            if (!thumbnailFile.isDownload)
                            {
                                instance.DownloadList.add(thumbnailFile.file_id);
                            }
                            // This continue is reached only when both the thumbnail attachment row
                            // and its file row exist.
                            continue;
                        }
                    }
                    // A file without a thumbnail (-1) is complete as well.
                    if (fileTable.thumbnail_attachment_id == -1)
                        continue;
                }
            }
            // Reached when the attachment row is new, or when its file or thumbnail rows could not
            // be resolved.
            int file_id = file.getInt("id");
            String type = attachment.getString("attachment_type");
            String mime_type = file.getString("mime_type");
            // Builds the local file name from the type, the file id and the real name. For
            // example, type "pdf", id 12 and real_name "a.pdf" give "pdf_id_12_a.pdf".
            String filepath = type + "_id_" + file_id + "_" + file.getString("real_name");
            String fileSize = file.getString("size");
            String fileName = file.getString("original_name");
            // Any type not listed keeps -1 and, like "video", is not queued below.
            int typeNum = -1;
            switch (type)
            {
                case "pdf":
                    typeNum = 0;
                    break;
                case "thumbnail":
                    typeNum = 1;
                    break;
                case "image":
                    typeNum = 2;
                    break;
                case "video":
                    typeNum = 3;
                    break;
            }
            // pdf, thumbnail and image files are queued here whether or not they were downloaded
            // before. Video files are queued only through addDownloadAttachment.
            switch (typeNum)
            {
                case 0:
                case 1:
                case 2:
                    if (instance.attachmentNeedDownload)
                    {
                        instance.DownloadList.add(file_id);
                        Log.v("File Download", "File ID:" + String.valueOf(file_id) + " put into set");
                    }
                    break;
                case 3:
                    break;
            }
            String fileUrl = file.getString("public_url");

            // A new file row starts with relation 1 and is built from the JSON. An existing row
            // gets relation++ instead, with its stored fields left as they are.
            FileTable fileTable = fileDao.getById(file_id);
            if (fileTable == null)
            {
                fileTable = new FileTable();
                fileTable.file_id = file_id;
                fileTable.mime_type = mime_type;
                fileTable.fileUrl = fileUrl;
                fileTable.filepath = filepath;
                fileTable.fileName = fileName;
                // The size comes as a string; the text "null" becomes 0.
                fileTable.fileSize = (fileSize.equals("null")) ? 0 : Integer.parseInt(fileSize);
                fileTable.relation = 1;

                // Only entries whose attachment_type is "thumbnail" are used. If there are
                // several, the last one sets thumbnail_attachment_id.
                JSONArray attachments = file.getJSONArray("attachments");
                if (attachments.length() > 0)
                {
                    for (int j = 0; j < attachments.length(); j++) {
                        JSONObject thumbnailObj = attachments.getJSONObject(j);
                        if (!thumbnailObj.getString("attachment_type").equals("thumbnail"))
                            continue;
                        int thumbnailId = thumbnailObj.getInt("id");
                        Attachment thumbnailAttachment = attachmentDao.getById(thumbnailId);
                        // A thumbnail attachment that is new gets its own attachment row and, if
                        // needed, its file row, each with relation 1.
                        if (thumbnailAttachment == null)
                        {
                            thumbnailAttachment = new Attachment();
                            thumbnailAttachment.attachment_id = thumbnailId;
                            thumbnailAttachment.file_id = thumbnailObj.getInt("file_id");
                            thumbnailAttachment.type = "thumbnail";
                            thumbnailAttachment.lang = "";
                            thumbnailAttachment.name = "";
                            thumbnailAttachment.relation = 1;
                            attachmentDao.insert(thumbnailAttachment);
                            JSONObject thumbnailFileObj = thumbnailObj.getJSONObject("file");
                            FileTable thumbnailFile = fileDao.getById(thumbnailAttachment.file_id);
                            if (thumbnailFile == null)
                            {
                                thumbnailFile = new FileTable();
                                thumbnailFile.file_id = thumbnailFileObj.getInt("id");
                                thumbnailFile.mime_type = thumbnailFileObj.getString("mime_type");
                                thumbnailFile.fileUrl = thumbnailFileObj.getString("public_url");
                                thumbnailFile.filepath = "thumbnail_id_" + thumbnailFile.file_id + "_" + thumbnailFileObj.getString("real_name");
                                thumbnailFile.fileName = thumbnailFileObj.getString("original_name");
                                // optInt gives 0 when size is missing or not numeric.
                                thumbnailFile.fileSize = thumbnailFileObj.optInt("size");
                                thumbnailFile.relation = 1;

                                {
                                    fileDao.insert(thumbnailFile);
                                    // A newly inserted thumbnail file is queued even when
                                    // attachmentNeedDownload is false.
                                    instance.DownloadList.add(thumbnailFile.file_id);
                                }
                            }
                            else {
                                if (instance.attachmentNeedDownload)
                                {
                                    if (!thumbnailFile.isDownload)
                                    {
                                        instance.DownloadList.add(thumbnailFile.file_id);
                                    }
                                }
                                thumbnailFile.relation++;
                                fileDao.update(thumbnailFile);
                            }
                        }
                        else
                        {
                            // The thumbnail attachment is already stored, so only its reference
                            // count goes up. Its file row count is left unchanged on this path.
                            thumbnailAttachment.relation ++;
                            attachmentDao.update(thumbnailAttachment);
                            FileTable thumbnailFile = fileDao.getById(thumbnailAttachment.file_id);
                            if (instance.attachmentNeedDownload)
                                if (thumbnailFile != null)
                                    if (!thumbnailFile.isDownload)
                                    {
                                        instance.DownloadList.add(thumbnailFile.file_id);
                                    }
                        }
                        // Set before the insert below, so the new file row is stored together with
                        // its thumbnail link.
                        fileTable.thumbnail_attachment_id = thumbnailId;

                        //thumbnail的存储
                    }
                }
                fileDao.insert(fileTable);
            }
            else {
                // For an existing file, only its thumbnail is checked here. The main file was
                // already queued by the type switch above.
                if (instance.attachmentNeedDownload)
                {
                    Attachment thumbnailAttachment = attachmentDao.getById(fileTable.thumbnail_attachment_id);
                    if (thumbnailAttachment != null)
                    {
                        FileTable thumbnailFile = fileDao.getById(thumbnailAttachment.file_id);
                        if (thumbnailFile != null)
                        {
                            if (!thumbnailFile.isDownload)
                            {
                                instance.DownloadList.add(thumbnailFile.file_id);
                            }
                        }
                    }
                }
                fileTable.relation++;
                fileDao.update(fileTable);
            }
            // Reached for each attachment that did not continue earlier; the attachment row is
            // always written with relation 1.
            String lang = attachment.getString("lang");
            Attachment newAttachment = new Attachment();
            newAttachment.attachment_id = id;
            newAttachment.type = type;
            newAttachment.file_id = file_id;
            newAttachment.relation = 1;
            newAttachment.lang = lang;
            attachmentDao.insert(newAttachment);
        }
        // Ids referenced last time but missing from the JSON lose one reference each.
        if (unmatchedIds != null)
        {
            for (int i : unmatchedIds)
            {
                if (i == -1)
                    continue;
                Attachment droppedAttachment = attachmentDao.getById(i);
                droppedAttachment.relation--;
                attachmentDao.update(droppedAttachment);
            }
        }
        return attachment_ids;
    }
    /**
     * Queues the stored files of the given attachment ids that are not downloaded yet. Ids with no
     * attachment or file row are skipped.
     */
    synchronized void addDownloadAttachment(Context context, int[] attachmentIds) {
        AttachmentDao attachmentDao = AttachmentDao.getInstance(context);
        FileDao fileDao = FileDao.getInstance(context);
        for (int id : attachmentIds) {
            Attachment attachment = attachmentDao.getById(id);
            if (attachment != null) {
                FileTable fileTable = fileDao.getById(attachment.file_id);
                if (fileTable != null) {
                    if (!fileTable.isDownload) {
                        instance.DownloadList.add(fileTable.file_id);
                    }
                    // For a video, the video file and its thumbnail file are both queued when they
                    // are not downloaded.
                    if (attachment.type.equals("video")) {
                        // A value of -1 means the file has no thumbnail.
                        if (fileTable.thumbnail_attachment_id != -1) {
                            Attachment thumbnailAttachment = attachmentDao.getById(fileTable.thumbnail_attachment_id);
                            fileTable = fileDao.getById(thumbnailAttachment.file_id);
                            if (fileTable != null)
                                if (!fileTable.isDownload) {
                                    instance.DownloadList.add(fileTable.file_id);
                                }
                        }
                    }
                }
            }
        }
    }



    /**
     * 用于所有后台自动下载
     */
    public void startDownload()
    {
        Context context = instance.getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE);
        // These are the pending sets saved by earlier runs, which still hold every entry that has
        // not finished.
        Set<String> files = sharedPreferences.getStringSet("UnDownloadFileID", new HashSet<String>());
        Set<String> specs = sharedPreferences.getStringSet("UnDownloadSpecID", new HashSet<String>());

        for (String Str : files)
        {
            DownloadList.add(Integer.valueOf(Str));
        }
        // A saved spec key is added only when it is not already pending.
        for (String Str : specs)
        {
            boolean check = false;
            for (String tmpStr : processSpecUpdateList)
            {
                check = tmpStr.equals(Str);
                if (check)
                    break;
            }
            if (!check)
            {
                processSpecUpdateList.add(Str);
            }
        }



        // The merged sets are copied into new sets and saved before any work starts. If the run
        // stops partway, all pending work stays saved, and each success later removes its own
        // entry.
        Set<String> files2 = new HashSet<String>();
        for (Integer Num : DownloadList)
        {
            files2.add(String.valueOf(Num.intValue()));
        }

        Set<String> specs2 = new HashSet<String>();
        for (String str : processSpecUpdateList)
        {
            specs2.add(str);
        }


        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet("UnDownloadFileID", files2);
        editor.putStringSet("UnDownloadSpecID", specs2);
        editor.apply();





        // This total is the progress denominator. It can grow after spec analysis queues more
        // files.
        int totalNumber = DownloadList.size() + processSpecUpdateList.size();
        Log.v("File Download", "File Size: " + DownloadList.size() + ", Spec Size: " + processSpecUpdateList.size());

        FileDao fileDao = FileDao.getInstance(this.context);
        // Sends the first progress message: 0 of totalNumber.
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("Task", 3);
        bundle.putInt("FilesNum", totalNumber);
        bundle.putInt("CompleteNum", 0);
        msg.setData(bundle);
        instance.handler.sendMessage(msg);




        int nowComplete = 0;

        if (processSpecUpdateList.size() > 0)
        {


            SpecUpdateTimeDao specUpdateTimeDao = SpecUpdateTimeDao.getInstance(instance.getContext());
            String TOKEN = sharedPreferences.getString("Token", null);
            // Without a saved token, no spec is requested and an error with logout is sent. The
            // specs stay in the saved set, and the file phase below still runs.
            if (TOKEN != null)
            {
                ProcessLineDao processLineDao = ProcessLineDao.getInstance(instance.getContext());
                for (String Str : processSpecUpdateList)
                {
                    // A key such as "42&a&b&c" gives process id 42, spec time "a", condition time
                    // "b" and machine time "c". Missing parts become "". A key with five or more
                    // parts matches no case, and its three times are left unset.
                    String[] times = Str.split("&");
                    Log.v("Process Spec", "Process ID:" + times[0] + " Request start.");
                    SpecUpdataTime specUpdataTime = new SpecUpdataTime();
                    specUpdataTime.process_id = Integer.parseInt(times[0]);
                    switch (times.length) {
                        case 1:
                            specUpdataTime.spec_updated_at = "";
                            specUpdataTime.cond_updated_at = "";
                            specUpdataTime.machine_spec_updated_at = "";
                            break;
                        case 2:
                            specUpdataTime.spec_updated_at = times[1];
                            specUpdataTime.cond_updated_at = "";
                            specUpdataTime.machine_spec_updated_at = "";
                            break;
                        case 3:
                            specUpdataTime.spec_updated_at = times[1];
                            specUpdataTime.cond_updated_at = times[2];
                            specUpdataTime.machine_spec_updated_at = "";
                            break;
                        case 4:
                            specUpdataTime.spec_updated_at = times[1];
                            specUpdataTime.cond_updated_at = times[2];
                            specUpdataTime.machine_spec_updated_at = times[3];
                            break;
                    }
                    specUpdataTime.isAttachmentUpdate = false;

                    ProcessLine processLine = processLineDao.getById(specUpdataTime.process_id);
                    //找不到制程时直接视为完成，并移出未下载集合
                    if (processLine == null) {
                        Log.v("ProcessLine Spec", "ProcessLine ID:" + times[0] + " Request save.");
                        specs2.remove(Str);
                        editor.putStringSet("UnDownloadSpecID", specs2);
                        editor.commit();
                        nowComplete++;
                        sendCompleteMessage(totalNumber, nowComplete);
                        continue;
                    }
                    // Fetches the flat content, conditions and machines for the process slug with
                    // the saved token.
                    String specContent = Connecter.getInstance().getJSONContent("specifications/process/"
                            + processLine.slug + "/flat?token=" + TOKEN);
                    String specCondition = Connecter.getInstance().getJSONContent("specifications/process/"
                            + processLine.slug + "/conditions?token=" + TOKEN);
                    String specMachines = Connecter.getInstance().getJSONContent("specifications/process/"
                            + processLine.slug + "/machines?token=" + TOKEN);
                    boolean errorCheck = checkToken(specContent) || checkToken(specCondition) || checkToken(specMachines);
                    // Any 401 sends an error with logout and ends the spec loop. Specs not yet
                    // handled stay in the saved set.
                    if (errorCheck)
                    {
                        sendErrorMessage(true);
                        break;
                    }
                    // If any body is null, the key stays saved for the next run, but it still
                    // counts toward the progress below.
                    if (specContent == null ||
                            specCondition == null ||
                            specMachines == null) {
                        Log.v("ProcessLine Spec", "ProcessLine ID:" + times[0] + " Request save error and has put into UnDownload Set. " + specs2.size());
                        //不更新IDUnDownloadSpecID集合
                    }
                    else
                    {
                        boolean specSaveCheck = false;
                        // For a process that is not peered, the raw JSON goes into preferences
                        // under keys such as "42specContent". It is written by the commit() below.
                        if (!processLine.isSpecPeered)
                        {
                            // Bodies shorter than two characters are not stored; "[]" has length 2
                            // and is stored.
                            if (specContent.length() >= 2)
                            {
                                editor.putString(processLine.id + "specContent", specContent);
                            }
                            if (specCondition.length() >= 2)
                            {
                                editor.putString(processLine.id + "specCondition", specCondition);
                            }
                            if (specMachines.length() >= 2)
                            {
                                editor.putString(processLine.id + "specMachines", specMachines);
                            }
                            specSaveCheck = true;
                        }
                        else
                        {
                            // For a peered process, the JSON is parsed into the database, and then
                            // the attachments of every stored spec content for this process are
                            // queued.
                            try {
                                if (specContent.length() >= 2)
                                {
                                    SpecAnalysis.analysisContent(instance.getContext(), processLine.id, specContent);
                                }
                                if (specCondition.length() >= 2)
                                {
                                    SpecAnalysis.analysisCondition(instance.getContext(), processLine.id, specCondition);
                                }
                                if (specMachines.length() >= 2)
                                {
                                    SpecAnalysis.analysisMachines(instance.getContext(), processLine.id, specMachines);
                                }
                                specSaveCheck = true;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            ProcessSpecContentDao processSpecContentDao = ProcessSpecContentDao.getInstance(instance.getContext());
                            for (ProcessSpecContent processSpecContent : processSpecContentDao.getByProcessID(processLine.id))
                            {
                                addDownloadAttachment(instance.getContext(), processSpecContent.attachment_ids);
                            }
                            totalNumber = DownloadList.size() + processSpecUpdateList.size();
                            Log.v("File Download", "Size maybe change, File Size: " + DownloadList.size() + ", Spec Size: " + processSpecUpdateList.size());
                        }
                        // The update times are stored only after a successful save, and only then
                        // does the key leave the saved set.
                        if (specSaveCheck) {
                            specUpdateTimeDao.InsertOrUpdate(specUpdataTime);
                            Log.v("ProcessLine Spec", "ProcessLine ID:" + times[0] + " Request save.");
                            specs2.remove(Str);
                            editor.putStringSet("UnDownloadSpecID", specs2);
                            editor.commit();
                            Log.v("ProcessLine Spec", "ProcessLine ID:" + processLine.id + " Remove From UnDownloadSpecID.");
                        }
                        else
                        {
                            //不更新IDUnDownloadSpecID集合
                            Log.v("ProcessLine Spec", "ProcessLine ID:" + times[0] + " Request save error and has put into UnDownload Set. " + specs2.size());
                        }
                    }
                    nowComplete++;
                    sendCompleteMessage(totalNumber, nowComplete);
                }
            }
            else
            {
                sendErrorMessage(true);
            }



            // The in-memory list is cleared even for failed specs, which live on only in the saved
            // set.
            processSpecUpdateList.removeAll(processSpecUpdateList);
            instance.attachmentNeedDownload = true;
        }
        for (int id : DownloadList)
        {
            Log.v("File Download", "File ID:" + String.valueOf(id) + " Download Start.");
            FileTable fileTable = fileDao.getById(id);
            // An id with no stored file row has nothing to download; like a missing process line
            // above, it counts as done and leaves the pending set.
            if (fileTable == null) {
                files2.remove(String.valueOf(id));
                editor.putStringSet("UnDownloadFileID", files2);
                editor.commit();
                nowComplete++;
                sendCompleteMessage(totalNumber, nowComplete);
                continue;
            }
            // getFile returns the stored path, or null when the download fails.
            String filepath = Connecter.getInstance().getFile(this.context, fileTable.fileUrl, fileTable.filepath, null);
            if (filepath != null)
            {
                fileTable.filepath = filepath;
                fileTable.isDownload = true;
                fileDao.update(fileTable);
                Log.v("File Download", "File ID:" + String.valueOf(id) + " Download Complete.");
                files2.remove(String.valueOf(id));
                editor.putStringSet("UnDownloadFileID", files2);
                editor.commit();
                Log.v("File Download", "File ID:" + String.valueOf(id) + " Remove From UnDownloadSet.");
            }
            else
            {
                // A failed file stays in the saved set and still moves the progress count forward.
                Log.v("File Download", "File ID:" + String.valueOf(id) + " Download Error.");
            }
            nowComplete++;
            sendCompleteMessage(totalNumber, nowComplete);
        }
        // Sends a Task 27 message when any file or spec is still pending after the run.
        if (files2.size() > 0 || specs2.size() > 0) {
            Message msgx = instance.getHandler().obtainMessage();
            Bundle b = new Bundle();
            b.putInt("Task", 27);
            msgx.setData(b);
            msgx.sendToTarget();
        }
        // The file set is always emptied; files that were not downloaded are loaded from
        // preferences again next time.
        DownloadList.removeAll(DownloadList);
    }



    /**
     * Sends -1 for both FilesNum and CompleteNum, along with the logout flag.
     */
    private void sendErrorMessage(boolean logout)
    {
        Message msgx = new Message();
        Bundle bundleX = new Bundle();
        bundleX.putInt("Task", 3);
        bundleX.putInt("FilesNum", -1);
        bundleX.putInt("CompleteNum", -1);
        bundleX.putBoolean("needLogout", logout);
        msgx.setData(bundleX);
        instance.handler.sendMessage(msgx);
    }
    /**
     * Sends a Task 3 progress message with the current total and completed count.
     */
    private void sendCompleteMessage(int filesNum, int completeNum)
    {
        Message msgx = new Message();
        Bundle bundleX = new Bundle();
        bundleX.putInt("Task", 3);
        bundleX.putInt("FilesNum", filesNum);
        bundleX.putInt("CompleteNum", completeNum);
        msgx.setData(bundleX);
        instance.handler.sendMessage(msgx);
    }
}
