/*
 * Syncs the local tables for a queue of product series with the server, then downloads any files
 * those tables reference that are not yet on the device. For each series, run() first fetches the
 * documents, cuttings, displays and panoramic JSON, plus the specification, condition and machine
 * JSON of its process line. It stops with an error message if any response is null or reports
 * status 401. Only then does it rewrite the local rows through the DAOs. Attachment and file rows
 * are reference-counted in their relation field: saving a row adds one, and checkAttachment and
 * the display code subtract one for references that were dropped. Every file id still to fetch
 * goes into DownloadList, and startDownload processes that set after the last series. All results
 * reach the UI as Handler messages keyed by "Task". Callers add series and call setBelongTo before
 * start().
 */
package com.daldenix.vtecsalemaster.Widget.BackendData;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CuttingDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.DisplayDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.DocumentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.IntroductionDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MarkDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.PanoramicDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessLineDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessSpecConditionDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessSpecContentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Cutting_Table;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Display;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Document_Table;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Introductions;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Marks;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Panoramic;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessLine;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessSpecContent;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Series;
import com.daldenix.vtecsalemaster.Widget.SpecAnalysis;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Progress and outcome are reported only through the handler. A full successful pass ends by
 * clearing the download set and setting context to null, so an instance is meant for a single run.
 */
public class SeriesDownloadThread extends Thread {

    /**
     * Values placed under the "Task" key of message bundles. A setDownloadSize message also
     * carries the summed fileSize of the queued files under "size".
     */
    static public final int setDownloadSize = 8;
    /**
     * A DownloadComplete message carries belongTo. A DownloadError message carries belongTo and a
     * needLogout flag.
     */
    static public final int DownloadComplete = 10;
    static public final int DownloadError = 9;


    /**
     * Receives every status message and is also handed to Connecter.getFile for each file
     * download.
     */
    private Handler handler;
    private Context context;
    private AttachmentDao attachmentDao;
    private FileDao fileDao;
    /**
     * A set, so a file id reached by several paths is queued once. For example, a file attached to
     * both a document and a cutting is queued a single time.
     */
    private Set<Integer> DownloadList;//存放File_id
    /**
     * Read once in the constructor and appended to every request URL. A token changed in
     * preferences later is not seen by this instance.
     */
    private String token;
    private ArrayList<Series> serieses;
    /**
     * Starts at zero and is summed only in startDownload, over queued files not yet downloaded.
     */
    private int downloadsize;
    /**
     * Starts true. It is checked between the large steps of run() and before each file download,
     * so clearing it never interrupts a call already in progress.
     */
    private boolean isDownloading;
    /**
     * Not read by this class, only echoed back in error and completion messages.
     */
    private int[] belongTo;

    public void setBelongTo(int[] belongTo) {
        this.belongTo = belongTo;
    }

    /**
     * Passing false stops work at the next checkpoint. During file downloads, files already
     * fetched in this pass are then marked not downloaded again.
     */
    public void setDownloading(boolean downloading) {
        isDownloading = downloading;
    }

    /**
     * Null is ignored. Series are processed in the order they were added.
     */
    public void addSeries(Series s) {
        if (s != null) {
            serieses.add(s);
        }

    }

    public SeriesDownloadThread(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        attachmentDao = AttachmentDao.getInstance(context);
        fileDao = FileDao.getInstance(context);
        DownloadList = new HashSet<>();
        downloadsize = 0;
        isDownloading = true;
        // The token comes from the private "VTEC_Account" preferences file under the key "Token".
        SharedPreferences s = context.getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE);
        token = s.getString("Token", null);
        serieses = new ArrayList<>();
    }

    /**
     * Only text that starts with '{' is parsed. Null, empty and JSON array responses return false.
     * A parse error is printed and also returns false. For example, {"status_code":401} gives
     * true, while {"status_code":500} gives false.
     */
    protected boolean checkToken(String JSON_Src) {
        boolean needLogout = false;
        try {
            if (JSON_Src != null && JSON_Src.length() > 0 && JSON_Src.charAt(0) == '{') {
                JSONObject json = new JSONObject(JSON_Src);
                if (json.has("status_code")) {
                    int code = json.getInt("status_code");
                    if (code == 401) {
                        needLogout = true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return needLogout;

    }


    @Override
    public void run() {
        int i = 0;
        // i advances only after every step for the current series succeeds. Any failure or cancel
        // returns from run() before startDownload, so no files are fetched, not even for series
        // already synced.
        while (i < serieses.size() && isDownloading) {
            Series series = serieses.get(i);

            // All network responses for a series are fetched and checked before any local table is
            // touched, so a failed request leaves this series' rows unchanged.
            String JSON_Doc_Src = Connecter.getInstance().getJSONContent("series/" + series.slug + "/documents?token=" + token);
            boolean needLogout = checkToken(JSON_Doc_Src);
            if (JSON_Doc_Src == null || needLogout == true) {
                sendErrorMessage(needLogout);
                return;
            }

            String JSON_Cut_Src = Connecter.getInstance().getJSONContent("series/" + series.slug + "/cuttings?token=" + token);
            needLogout = checkToken(JSON_Cut_Src);
            if (JSON_Cut_Src == null || needLogout == true) {
                sendErrorMessage(needLogout);
                return;
            }


            ProcessLineDao processLineDao = ProcessLineDao.getInstance(context);
            // The process line is read from the local table, not the server. Its slug and id drive
            // the specification requests and the rows reset below.
            ProcessLine p = processLineDao.getById(series.processline_id);
            ProcessSpecContentDao processSpecContentDao = ProcessSpecContentDao.getInstance(context);
            ProcessSpecConditionDao processSpecConditionDao = ProcessSpecConditionDao.getInstance(context);
            IntroductionDao introductionDao = IntroductionDao.getInstance(context);
            //Specification and Condition
            String specification = Connecter.getInstance().getJSONContent("specifications/process/" + p.slug + "/flat?token=" + token);
            String condition = Connecter.getInstance().getJSONContent("specifications/process/" + p.slug + "/conditions?token=" + token);
            String machines = Connecter.getInstance().getJSONContent("specifications/process/" + p.slug + "/machines?token=" + token);
            // needLogout is always false at this point, because the cuttings check above already
            // passed. A null response here is therefore reported as a plain error.
            if (specification == null || condition == null || machines == null) {
                sendErrorMessage(needLogout);
                return;
            }
            // The non-short-circuit | makes all three responses get checked. A 401 in any one of
            // them sets needLogout.
            needLogout = checkToken(specification);
            needLogout = needLogout | checkToken(condition);
            needLogout = needLogout | checkToken(machines);
            if (needLogout == true) {
                sendErrorMessage(needLogout);
                return;
            }


            //Display
            String JSON_Display_Src = Connecter.getInstance().getJSONContent("series/" + series.slug + "/displays?token=" + token);
            needLogout = checkToken(JSON_Display_Src);
            if (JSON_Display_Src == null || needLogout == true) {
                sendErrorMessage(needLogout);
                return;
            }

            //Panoramic

            String panoramicJSON = Connecter.getInstance().getJSONContent("series/" + series.slug + "/panoramic?token=" + token);
            needLogout = checkToken(panoramicJSON);
            if (panoramicJSON == null || needLogout == true) {
                sendErrorMessage(needLogout);
                return;
            }

            if (!isDownloading) {
                return;
            }
            // Documents, cuttings, process data, displays and panoramic are written in this order,
            // with cancel checks between them. A cancel can leave a series partly written, and i
            // is not advanced.
            peerDocument(series.id, JSON_Doc_Src);   //Document

            if (!isDownloading) {
                return;
            }
            peerCutting(series.id, JSON_Cut_Src);//Cutting


            if (!isDownloading) {
                return;
            }
            // Spec content and condition rows of this process line are reset before SpecAnalysis
            // writes them again.
            processSpecContentDao.reset(p.id);
            processSpecConditionDao.reset(p.id);
            CheckSpecificationAndCondition(p.id, specification, condition, machines);

            // This must run after the specification analysis, because it reads the spec content
            // rows just written. clean() follows the reset and insert done inside
            // peerIntroduction.
            peerIntroduction(p.id);
            introductionDao.clean();

            if (!isDownloading) {
                return;
            }
            peerDisplay(series.id, JSON_Display_Src);//Display

            if (!isDownloading) {
                return;
            }
            peerPanoramic(series.id, panoramicJSON);
            i++;
        }
        // Reached only when every series was synced without error or cancel.
        startDownload();
    }

    /**
     * A new Message and Bundle are built for each call. needLogout lets the receiver tell a
     * rejected token apart from other failures.
     */
    private void sendErrorMessage(boolean needLogout) {
        Message message = new Message();
        Bundle b = new Bundle();
        b.putInt("Task", DownloadError);
        b.putIntArray("belongTo", belongTo);
        b.putBoolean("needLogout", needLogout);
        message.setData(b);
        handler.sendMessage(message);
    }

    /**
     * Builds the download list from DownloadList. It skips ids with no file row (logged) and files
     * already marked downloaded, and sums fileSize. For example, with the set {3, 5, 8}, where 5
     * is downloaded and 8 has no row, the list is [3] and the total is file 3's size.
     */
    private void startDownload() {
        List<FileTable> fileTableList = new ArrayList<FileTable>();
        for (int id : DownloadList) {
            FileTable f = fileDao.getById(id);
            if (f == null) {
                Log.v("null file id:", "" + id);
                continue;
            }
            if (f.isDownload) {
                continue;
            }
            fileTableList.add(f);
            downloadsize += f.fileSize;
        }
        // A cancel during list building ends the pass before the size message is sent.
        if (!isDownloading) {
            return;
        }
        //Download序列建立完成，通知UI需下載的總大小

        Log.v("file counts", "" + fileTableList.size());
        Message message = new Message();
        Bundle b = new Bundle();
        b.putInt("Task", setDownloadSize);
        b.putInt("size", downloadsize);
        message.setData(b);
        handler.sendMessage(message);

        //開始下載未載入檔案
        for (int i = 0; i < fileTableList.size(); i++) {
            // On cancel, entries 0 to i-1 are fetched in this pass, and they are set back to
            // isDownload false. For example, a cancel at i = 2 resets the first two files, so the
            // next pass queues them again.
            if (!isDownloading) {
                for (int j = 0; j < i; j++) {
                    fileTableList.get(j).isDownload = false;
                    fileDao.update(fileTableList.get(j));
                }
                return;
            }
            Log.v("File Download", "File ID:" + fileTableList.get(i).file_id + " Download Start.");
            String filePath = Connecter.getInstance().getFile(context, fileTableList.get(i).fileUrl, fileTableList.get(i).filepath, handler);//file download
            // A null path ends the pass with an error. Files finished earlier in this loop keep
            // their downloaded state.
            if (filePath == null) {
                Log.v("File Download", "File ID:" + fileTableList.get(i).file_id + " Download Error.");
                sendErrorMessage(false);
                return;
            }
            // The returned path replaces the local name computed from localFileName.
            fileTableList.get(i).filepath = filePath;
            fileTableList.get(i).isDownload = true;
            fileDao.update(fileTableList.get(i));
            Log.v("File Download", "File ID:" + fileTableList.get(i).file_id + " Download Complete.");

        }
        if (!isDownloading) {
            return;
        }
        Message endmsg = new Message();
        Bundle endb = new Bundle();
        endb.putInt("Task", DownloadComplete);
        endb.putIntArray("belongTo", belongTo);
        endmsg.setData(endb);
        handler.sendMessage(endmsg);
        // The set is emptied only after a completed pass. Error and cancel paths keep their ids.
        DownloadList.removeAll(DownloadList);
        context = null;
    }

    /**
     * The panoramic response is a single object. Its attachment ids become the images array, saved
     * with thumbnails handled only for video attachments.
     */
    private void peerPanoramic(int seriesID, String JSONContent) {
        Log.v("peer", "peerPanoramic");
        try {
            JSONObject json = new JSONObject(JSONContent);
            PanoramicDao panoramicDao = PanoramicDao.getInstance(context);
            panoramicDao.reset(seriesID);
            Panoramic panoramic = new Panoramic();
            int panoramicID = json.getInt("id");
            panoramic.id = panoramicID;
            panoramic.series_id = seriesID;
            panoramic.images = saveAttachment(json.getJSONArray("attachments"), true, false);

            panoramic.isAlive = true;


            Panoramic origin_panoramic;
            origin_panoramic = panoramicDao.getById(panoramicID);
            if (origin_panoramic != null) {
                // The clones are passed because checkAttachment overwrites entries with -1. Old
                // images missing from the new list have their reference count lowered before the
                // row is replaced.
                checkAttachment(origin_panoramic.images.clone(), panoramic.images.clone());
                panoramicDao.update(panoramic);
            } else {
                panoramicDao.insert(panoramic);
            }
            // Ends the reset, write, clean sequence for this series. The new row is written with
            // isAlive true between the two calls.
            panoramicDao.clean();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Each display uses only the first attachment of its "attachments" array as its image. That
     * attachment and its file are saved inline, with the same reference counting as saveAttachment
     * but with no thumbnail handling.
     */
    private void peerDisplay(int series_id, String JSONContent) {
        Log.v("peer", "peerDisplay");
        try {
            MarkDao markDao = MarkDao.getInstance(context);
            DisplayDao displayDao = DisplayDao.getInstance(context);
            // Unlike documents and cuttings, the display rows are reset before the JSON is parsed.
            displayDao.reset(series_id);
            JSONArray jsonArray = new JSONArray(JSONContent);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject temp = jsonArray.getJSONObject(i);
                JSONArray tempArray = temp.getJSONArray("attachments");
                JSONObject tempFile = tempArray.getJSONObject(0);
                JSONObject file = tempFile.getJSONObject("file");
                int image_id;
                image_id = tempFile.getInt("id");
                Attachment attachment = new Attachment();
                attachment.attachment_id = image_id;
                attachment.file_id = file.getInt("id");
                attachment.type = tempFile.getString("attachment_type");
                attachment.lang = tempFile.getString("lang");

                attachment.relation = 1;
                // A new attachment gets a new or updated file row. A newly inserted file is always
                // queued. An existing file is queued only while it is not downloaded, since
                // saveFileTableAction copies the stored flag when the URL is unchanged.
                if (saveAttachmentAction(attachment) == 1) {
                    FileTable f = new FileTable();
                    f.file_id = attachment.file_id;
                    f.mime_type = file.getString("mime_type");
                    f.filepath = localFileName(attachment.type, attachment.file_id, file.getString("real_name"));
                    f.fileUrl = file.getString("public_url");
                    f.fileName = file.getString("original_name");
                    f.fileSize = file.optInt("size");
                    f.relation = 1;
                    if (saveFileTableAction(f) == 1) {
                        DownloadList.add(attachment.file_id);
                    } else {
                        if (!f.isDownload) {
                            DownloadList.add(attachment.file_id);
                        }
                    }
                } else {
                    // The attachment already existed, so its file row is looked up and queued if
                    // it is not downloaded yet.
                    FileTable f = fileDao.getById(attachment.file_id);
                    if (!f.isDownload) {
                        DownloadList.add(f.file_id);
                    }
                }

                Display d = new Display();
                int display_id = temp.getInt("id");
                d.id = display_id;
                d.series_id = series_id;
                d.image_id = image_id;
                d.update_at = temp.getString("updated_at");
                d.isAlive = true;

                Display origin_d;
                origin_d = displayDao.getById(d.id);
                if (origin_d != null) {
                    if (origin_d.image_id != d.image_id) {
                        // the previous image is no longer referenced by this display
                        Attachment a = attachmentDao.getById(origin_d.image_id);
                        if (a != null) {
                            a.relation -= 1;
                            attachmentDao.update(a);
                        }
                    }

                    // Every attachment of the stored marks loses one reference here.
                    // saveAttachment below adds one back for each attachment the new marks still
                    // use. For example, attachment 7 at relation 2 drops to 1 and returns to 2 if
                    // it is kept.
                    List<Marks> originlist = markDao.getByDisplayID(d.id);
                    for (Marks m : originlist) {
                        for (int mark_attachment_id : m.attachment_ids) {
                            Attachment a = attachmentDao.getById(mark_attachment_id);
                            a.relation -= 1;
                            attachmentDao.update(a);
                        }
                    }
                    displayDao.update(d);
                } else {
                    displayDao.insert(d);
                }

                JSONArray marksArray = temp.getJSONArray("marks");
                // The marks of this display follow their own reset, InsertOrUpdate and clean
                // sequence, keyed by display id.
                markDao.reset(d.id);
                for (int j = 0; j < marksArray.length(); j++) {
                    JSONObject markTemp = marksArray.getJSONObject(j);
                    int marks_id = markTemp.getInt("id");
                    Marks m = new Marks();
                    m.id = marks_id;
                    m.display_id = d.id;
                    m.x = markTemp.getDouble("x");
                    m.y = markTemp.getDouble("y");
                    m.num = markTemp.getInt("order");
                    m.type = markTemp.getString("type");
                    JSONArray a = markTemp.getJSONArray("attachments");
                    m.alive = true;
                    // Mark attachments are queued for download, and thumbnails are handled only
                    // when the attachment is a video.
                    m.attachment_ids = saveAttachment(a, true, false);
                    markDao.InsertOrUpdate(m);

                }
                markDao.clean(d.id);
                // Runs once the new marks are saved, so attachments they keep have their new
                // reference and only those no longer used are removed.
                if (origin_d != null)
                    attachmentDao.clean(context);
            }
            // Runs once after the loop, closing the reset at the top for this series' displays.
            displayDao.clean();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The three parses run in order. A JSONException in an earlier one skips the later ones, and
     * it is printed rather than passed up to run().
     */
    private void CheckSpecificationAndCondition(int process_id, String specification, String condition, String machines) {
        try {

            Log.v("peer", "ProcessLine ID:" + process_id + "PeerSpec");
            SpecAnalysis.analysisContent(context, process_id, specification);
            SpecAnalysis.analysisCondition(context, process_id, condition);
            SpecAnalysis.analysisMachines(context, process_id, machines);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one introduction row for each spec content whose display_type is not the text "null".
     * It queues the files of that content's attachments that are not downloaded yet, and skips
     * attachment or file ids that have no local row.
     */
    private void peerIntroduction(int processLineID) {
        Log.v("peer", "saveIntroduction");
        IntroductionDao introductionDao = IntroductionDao.getInstance(context);
        introductionDao.reset(processLineID);
        List<ProcessSpecContent> contents = ProcessSpecContentDao.getInstance(context).getByProcessID(processLineID);
        for (ProcessSpecContent c : contents) {
            if (!c.display_type.equals("null")) {
                Introductions i = new Introductions();
                i.process_id = processLineID;
                i.specification_id = c.id;
                i.type = c.display_type;
                i.isDownload = false;
                i.isAlive = true;
                introductionDao.insert(i);

                for (int id : c.attachment_ids) {
                    Attachment a = attachmentDao.getById(id);
                    if (a != null) {
                        FileTable f = fileDao.getById(a.file_id);
                        if (f != null && !f.isDownload) {
                            DownloadList.add(f.file_id);
                        }
                    }

                }
            }

        }

    }

    /**
     * The array is parsed before reset, so a malformed response leaves the stored cuttings as they
     * were.
     */
    private void peerCutting(int series_id, String JSONContent) {
        Log.v("peer", "peerCutting");
        CuttingDao cuttingDao = CuttingDao.getInstance(context);
        try {
            JSONArray jsonArray = new JSONArray(JSONContent);
            cuttingDao.reset(series_id);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject temp = jsonArray.getJSONObject(i);
                Cutting_Table c = new Cutting_Table();
                c.id = temp.getInt("id");
                // series_id is taken from the JSON item, while reset and clean are applied for the
                // series id passed in.
                c.series_id = temp.getInt("series_id");
                c.title = temp.getString("title");

                c.english_title = temp.getString("english_title");
                // Cutting attachments are queued for download, with thumbnails processed only for
                // video attachments.
                c.attachment_ids = saveAttachment(temp.getJSONArray("attachments"), true, false);
                c.update_at = temp.getString("updated_at");
                c.isAlive = true;


                Cutting_Table origin_cutting = null;
                origin_cutting = cuttingDao.getById(c.id);
                if (origin_cutting == null) {
                    cuttingDao.insert(c);
                } else {
                    // For an existing cutting, attachments it no longer lists lose one reference
                    // before the row is replaced.
                    checkAttachment(origin_cutting.attachment_ids.clone(), c.attachment_ids.clone());
                    cuttingDao.update(c);
                }

            }
            cuttingDao.clean();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns before reset for null or very short text. For example, "[]" has 2 characters, so an
     * empty list leaves the stored documents untouched rather than clearing them.
     */
    private void peerDocument(int series_id, String JSONContent) {
        Log.v("peer", "peerDocument");
        if (JSONContent == null || JSONContent.length() < 3) {
            return;
        }
        DocumentDao documentDao = DocumentDao.getInstance(context);
        try {
            JSONArray jsonArray = new JSONArray(JSONContent);
            documentDao.reset(series_id);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject temp = jsonArray.getJSONObject(i);
                Document_Table d = new Document_Table();
                d.id = temp.getInt("id");
                d.series_id = temp.getInt("series_id");
                d.title = temp.getString("title");
                d.english_title = temp.getString("english_title");
                // The two-argument overload handles thumbnails for every attachment type, not only
                // videos.
                d.attachment_ids = saveAttachment(temp.getJSONArray("attachments"), true);
                d.update_at = temp.getString("updated_at");
                d.isAlive = true;
                Document_Table origin_doc = null;
                origin_doc = documentDao.getById(d.id);
                if (origin_doc == null) {
                    documentDao.insert(d);
                } else {
                    checkAttachment(origin_doc.attachment_ids.clone(), d.attachment_ids.clone());
                    documentDao.update(d);
                }
            }
            documentDao.clean();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each new id clears the first matching origin entry to -1. Every origin entry left over loses
     * one reference. For example, origin [4, 5, 6] and new [5, 9] give [4, -1, 6], so attachments
     * 4 and 6 are decremented. Both arrays may be modified, so callers pass clones, and -1 must
     * never be a real attachment id.
     */
    private void checkAttachment(int[] origin_attachments, int[] new_attachments) {
        for (int i : new_attachments) {
            for (int j = 0; j < origin_attachments.length; j++) {
                if (i == origin_attachments[j]) {
                    origin_attachments[j] = -1;
                    break;
                }
            }
        }
        AttachmentDao attachmentDao = AttachmentDao.getInstance(context);
        for (int k : origin_attachments) {
            if (k != -1) {
                Attachment a = attachmentDao.getById(k);
                a.relation -= 1;
                attachmentDao.update(a);
            }

        }
    }

    /**
     * Same as the three-argument form with setThumbnail true.
     */
    private synchronized int[] saveAttachment(JSONArray jsonArray, boolean setdownload) throws JSONException {
        return saveAttachment(jsonArray, setdownload, true);
    }

    /**
     * Returns the attachment ids in JSON order, and each attachment gains one reference.
     * setdownload decides whether files are queued. setThumbnail asks for thumbnail attachments of
     * newly seen files to be saved even when the attachment is not a video.
     */
    private synchronized int[] saveAttachment(JSONArray jsonArray, boolean setdownload, boolean setThumbnail) throws JSONException {
        int[] attachment_id_list = new int[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject tempA = jsonArray.getJSONObject(i);
            JSONObject file = tempA.getJSONObject("file");
            int attachment_id, file_id;
            String type, lang;
            attachment_id_list[i] = attachment_id = tempA.getInt("id");
            file_id = file.getInt("id");
            type = tempA.getString("attachment_type");
            lang = tempA.getString("lang");
            Attachment attachment = new Attachment();
            attachment.attachment_id = attachment_id;
            attachment.type = type;
            attachment.file_id = file_id;
            attachment.lang = lang;
            attachment.name = tempA.getString("name");
            attachment.relation = 1;

            // Existing attachment: its file row is expected to exist. When setdownload is set, the
            // file and the file of its stored thumbnail attachment are queued if either is not
            // downloaded.
            if (saveAttachmentAction(attachment) == 0) {
                if (setdownload) {
                    FileTable f = fileDao.getById(attachment.file_id);
                    if (!f.isDownload) {
                        DownloadList.add(f.file_id);
                        Log.v("File Download", "File ID:" + attachment.file_id + " put into set1");
                    }
                    Attachment thumA = attachmentDao.getById(f.thumbnail_attachment_id);
                    FileTable thumFile = null;
                    if (thumA != null) {
                        thumFile = fileDao.getById(thumA.file_id);
                    }
                    if (thumFile != null && !thumFile.isDownload) {
                        DownloadList.add(thumFile.file_id);
                        Log.v("File Download", "File ID:" + thumA.file_id + " put into set2");
                    }
                }
            } else {
                String mime_type, filepath, size_text, fileName, file_url;
                mime_type = file.getString("mime_type");
                filepath = localFileName(tempA.getString("attachment_type"), file.getInt("id"), file.getString("real_name"));
                size_text = file.getString("size");
                fileName = file.getString("original_name");
                file_url = file.getString("public_url");
                FileTable fileTable = new FileTable();
                fileTable.file_id = file.getInt("id");
                fileTable.mime_type = mime_type;
                fileTable.fileUrl = file_url;
                fileTable.filepath = filepath;
                fileTable.fileName = fileName;
                // The literal text "null" in size becomes 0. Any other value is parsed as an int.
                fileTable.fileSize = (size_text.equals("null")) ? 0 : Integer.parseInt(size_text);
                fileTable.relation = 1;
                // Thumbnails are processed only when the file row is new, and only for videos or
                // when setThumbnail is true. Non-thumbnail entries of the file's "attachments"
                // array are skipped.
                if (saveFileTableAction(fileTable) == 1) {
                    if (type.equals("video") || setThumbnail) {
                        JSONArray t = file.getJSONArray("attachments");
                        if (t.length() > 0) {

                            for (int j = 0; j < t.length(); j++) {
                                JSONObject thumbnail = t.getJSONObject(j);
                                if (!thumbnail.getString("attachment_type").equals("thumbnail")) {
                                    continue;
                                }
                                int thumbnail_attachment_id = thumbnail.getInt("id");
                                Attachment thumbnail_attachment = new Attachment();
                                thumbnail_attachment.attachment_id = thumbnail_attachment_id;
                                thumbnail_attachment.file_id = thumbnail.getInt("file_id");
                                thumbnail_attachment.type = "thumbnail";
                                thumbnail_attachment.lang = "";
                                thumbnail_attachment.name = "";
                                thumbnail_attachment.relation = 1;
                                // A thumbnail attachment seen for the first time gets its own file
                                // row and is counted like any other file. One already stored only
                                // has its file queued if it is not downloaded.
                                if (saveAttachmentAction(thumbnail_attachment) == 1) {
                                    JSONObject thumbnail_File = thumbnail.getJSONObject("file");
                                    FileTable thumbnailFT = new FileTable();
                                    thumbnailFT.file_id = thumbnail_File.getInt("id");
                                    thumbnailFT.mime_type = thumbnail_File.getString("mime_type");
                                    thumbnailFT.fileUrl = thumbnail_File.getString("public_url");
                                    thumbnailFT.filepath = localFileName("thumbnail", thumbnailFT.file_id, thumbnail_File.getString("real_name"));
                                    thumbnailFT.fileName = thumbnail_File.getString("original_name");
                                    thumbnailFT.fileSize = thumbnail_File.optInt("size");
                                    thumbnailFT.relation = 1;
                                    if (saveFileTableAction(thumbnailFT) == 1) {
                                        if (setdownload) {
                                            DownloadList.add(thumbnailFT.file_id);
                                        }
                                    } else {
                                        FileTable f = fileDao.getById(thumbnailFT.file_id);
                                        if (!f.isDownload && setdownload) {
                                            DownloadList.add(thumbnailFT.file_id);
                                            Log.v("File Download", "File ID:" + thumbnailFT.file_id + " put into set3");
                                        }
                                    }
                                } else {
                                    if (setdownload) {
                                        FileTable f = fileDao.getById(thumbnail_attachment.file_id);
                                        if (!f.isDownload) {
                                            DownloadList.add(f.file_id);
                                            Log.v("File Download", "File ID:" + f.file_id + " put into set4");
                                        }
                                    }
                                }
                                // Updated for each thumbnail found, so with several thumbnails the
                                // last one in the array is the one the file row keeps.
                                fileTable.thumbnail_attachment_id = thumbnail_attachment_id;
                                fileDao.update(fileTable);
                            }
                        }
                    }
                    // A newly inserted file is queued whenever setdownload is set. An existing
                    // file row (the else branch) is queued only if not downloaded yet.
                    if (setdownload) {
                        DownloadList.add(file_id);
                    }
                    Log.v("File Download", "File ID:" + file_id + " put into set5");
                } else {
                    FileTable f = fileDao.getById(file_id);
                    if (!f.isDownload && setdownload) {
                        DownloadList.add(file_id);
                        Log.v("File Download", "File ID:" + file_id + " put into set6");
                    }
                }

            }
        }
        return attachment_id_list;
    }

    /**
     * getName keeps only the last path segment of both parts. For example, type "video", id 12 and
     * real name "a/b.mp4" give "video_id_12_b.mp4".
     */
    private static String localFileName(String type, int fileId, String realName) {
        return new File(type).getName() + "_id_" + fileId + "_" + new File(realName).getName();
    }

    /**
     * Returns 1 after inserting a new row with the relation the caller set, which is always 1
     * here. It returns 0 after updating an existing row, whose relation becomes the stored count
     * plus one and which keeps the stored fake id. For example, stored relation 2 becomes 3.
     */
    private synchronized int saveAttachmentAction(Attachment attachment) {
        AttachmentDao attachmentDao = AttachmentDao.getInstance(context);
        Attachment origin_A = attachmentDao.getById(attachment.attachment_id);
        if (origin_A == null) {

            attachmentDao.insert(attachment);
            return 1;
        } else {
            attachment.relation = origin_A.relation + 1;
            attachment.setFake_id(origin_A.getFake_id());
            attachmentDao.update(attachment);
            return 0;
        }
    }

    /**
     * Uses the same counting as saveAttachmentAction: 1 for an insert, 0 for an update that adds
     * one reference. With an unchanged URL, the stored download flag and, if downloaded, the
     * stored path are kept. With a changed URL, the incoming row's flag and path are used. The
     * stored thumbnail attachment id is always carried over.
     */
    private synchronized int saveFileTableAction(FileTable f) {
        FileDao fileDao = FileDao.getInstance(context);
        FileTable origin_f = fileDao.getById(f.file_id);
        if (origin_f == null) {
            fileDao.insert(f);
            return 1;
        } else {
            f.relation = origin_f.relation + 1;
            f.setFake_id(origin_f.getFake_id());
            if (f.fileUrl.equals(origin_f.fileUrl)) {
                f.isDownload = origin_f.isDownload;
                if (f.isDownload) {
                    f.filepath = origin_f.filepath;
                }
            }
            f.thumbnail_attachment_id = origin_f.thumbnail_attachment_id;
            fileDao.update(f);
            return 0;
        }
    }
}
