/*
 * Parses a JSON array of business file records off the UI thread, reconciles it with the local
 * business-file and file tables, and reports the outcome through the handler reached via
 * `instance` as a Bundle with Task 2. `run` first marks every stored business-file row not alive.
 * It then inserts unseen records or re-marks existing ones alive, and finally deletes the rows no
 * record mentioned. For each record with a file it creates the file row or raises its relation
 * count, storing the thumbnail id that `getThumbnail` returns. `getThumbnail` does the same
 * attachment and file bookkeeping for a thumbnail, and both paths queue files that are not yet
 * downloaded with `instance.addDownloadFileID`. The `checkToken` result is forwarded as
 * `needLogout` in the success and parse-error messages.
 */
package com.daldenix.vtecsalemaster.Widget.BackendData;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.BusinessFilesDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.BusinessFilesTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessFilesGetter extends DataGetter implements Runnable
{
    /**
     * Raw response body; `run` treats null as a failed fetch and reports an error without parsing.
     */
    private String jsonString = "";

    /**
     * Used by `getThumbnail`; `run` fetches its own local `FileDao`, which shadows this field.
     */
    private FileDao fileDao;
    private AttachmentDao attachmentDao;

    public BusinessFilesGetter(Context context, Handler handler, String jsonString)
    {
        super(context, handler);

        this.jsonString = jsonString;
        attachmentDao = AttachmentDao.getInstance(context);
        fileDao = FileDao.getInstance(context);
    }

    /**
     * Returns the server id of the first attachment typed "thumbnail", or -1 for a null or empty
     * array or when none matches. When an attachment row is first seen, it also stores the
     * attachment and its file, counting references in `relation`.
     */
    private int getThumbnail(JSONArray datas) throws JSONException
    {
        if (datas == null || datas.length() <= 0)
            return -1;

        // Example: types ["image","thumbnail"] stop at i=1 and return that element's id;
        // ["image","manual"] leave `obj` on the last element and fall through to -1.
        int i = 0;
        JSONObject obj = datas.getJSONObject(i);

        // find the first attachment of type "thumbnail", or stop at the last one
        do
        {
            String attachment_type = obj.getString("attachment_type");
            if (attachment_type.equals("thumbnail"))
                break;
            i++;
            if (i < datas.length())
                obj = datas.getJSONObject(i);
        } while (i < datas.length());

        // The type is read again because the loop ends the same way on a match and on running off
        // the end, where `obj` still holds the last element.
        String attachment_type = obj.getString("attachment_type");

        if (attachment_type.equals("thumbnail"))
        {
            int attachmentID = obj.getInt("id");
            Attachment attachment = attachmentDao.getById(attachmentID);

            // A new attachment starts with relation 1; its file may already exist because other
            // attachments share it.
            if (attachment == null)
            {
                // Attachment
                attachment = new Attachment();
                attachment.attachment_id = attachmentID;
                attachment.file_id = obj.getInt("file_id");
                attachment.type = "thumbnail";
                attachment.lang = "";
                attachment.name = "";
                attachment.relation = 1;
                attachmentDao.insert(attachment);

                // file
                JSONObject fileObj = obj.getJSONObject("file");
                // The file is looked up by the attachment's `file_id`, but a new row takes its id
                // from the nested file object's "id".
                FileTable file = fileDao.getById(attachment.file_id);
                if (file == null)
                {
                    file = new FileTable();
                    file.file_id = fileObj.getInt("id");
                    file.mime_type = fileObj.getString("mime_type");
                    file.fileUrl = fileObj.getString("public_url");

                    // Local path is built from the id and the server name, e.g. id 12 and
                    // real_name "a.png" give "thumbnail_id_12_a.png".
                    file.filepath = "thumbnail_id_" + file.file_id + "_" + fileObj.getString("real_name");
                    file.fileName = fileObj.getString("original_name");
                    file.fileSize = fileObj.optInt("size");
                    file.relation = 1;
                    fileDao.insert(file);

                    // A newly created file row is always queued for download.
                    instance.addDownloadFileID(file.file_id);
                }
                else
                {
                    if (!file.isDownload)     // file record exists but is not saved yet
                        instance.addDownloadFileID(file.file_id);

                    // An existing file referenced by one more new attachment has its relation
                    // count raised.
                    file.relation++;
                    fileDao.update(file);
                }
            }
            else
            {
                // An attachment seen again raises only its own count; the file's count was raised
                // when the attachment was first stored.
                attachment.relation++;
                attachmentDao.update(attachment);

                // The file is queued again if an earlier download has not completed.
                FileTable file = fileDao.getById(attachment.file_id);
                if (file != null)
                {
                    if (!file.isDownload)     // file record exists but is not saved yet
                        instance.addDownloadFileID(file.file_id);
                }
            }

            return attachmentID;
        }
        else
            return -1;
    }

    @Override
    public void run()
    {
        // Missing response: an error is sent with `needLogout` false, and nothing is parsed or
        // changed in the database.
        if (jsonString == null)
        {
            Message msg = new Message();
            Bundle b = new Bundle();

            b.putInt("Task", 2);
            b.putString("Error", "Business Files get error.");
            b.putBoolean("needLogout", false);

            msg.setData(b);

            instance.getHandler().sendMessage(msg);

            return;
        }

        boolean needLogout = checkToken(jsonString);
        boolean parseFailed = false;

        try
        {
            // The body must be a top-level array; any other shape throws `JSONException` and takes
            // the error path.
            JSONArray datasets = new JSONArray(jsonString);

            FileDao fileDao = FileDao.getInstance(instance.getContext());
            BusinessFilesDao businessFilesDao = BusinessFilesDao.getInstance(instance.getContext());

            // Sweep start: every stored row is flagged dead, rows present in the response are
            // flagged alive again below, and whatever stays dead is deleted after the loop.
            List<BusinessFilesTable> unaliveBusinessFiles = businessFilesDao.getAll();
            for (BusinessFilesTable files : unaliveBusinessFiles)
            {
                files.isAlive = false;
                businessFilesDao.update(files);
            }

            businessFilesDao.reset();

            for (int i = 0; i < datasets.length(); i++)
            {
                // BusinessFiles
                JSONObject business_files_record = datasets.getJSONObject(i);

                // Records are matched by server "id"; an existing match skips creation and only
                // refreshes the alive flag and file name.
                BusinessFilesTable check_business_files = businessFilesDao.getById(business_files_record.getInt("id"));

                // if cannot find this records, then insert.(NEW)
                if (check_business_files == null)
                {
                    BusinessFilesTable business_files = new BusinessFilesTable();
                    business_files.id = business_files_record.getInt("id");
                    String file_id = business_files_record.getString("file_id");
                    // "file_id" is read as text, so a JSON null arrives as "null" and is stored as
                    // -1, meaning no file; later steps test for -1.
                    business_files.file_id = file_id.equals("null") ? -1 : Integer.parseInt(file_id);
                    business_files.name = business_files_record.getString("name");
                    business_files.path = business_files_record.getString("path");
                    business_files.parent_path = business_files_record.getString("parent_path");
                    business_files.type = business_files_record.getString("type");
                    business_files.isAlive = true;
                    businessFilesDao.insert(business_files);

                    if (business_files.file_id != -1)
                    {
                        FileTable file = fileDao.getById(business_files.file_id);
                        // file
                        JSONObject fileObj = business_files_record.getJSONObject("file");

                        if (file == null)
                        {
                            file = new FileTable();
                            file.file_id = business_files.file_id;
                            file.mime_type = fileObj.getString("mime_type");
                            file.fileUrl = fileObj.getString("public_url");

                            // Same naming as thumbnails with a different prefix, e.g. file 40 and
                            // "b.pdf" give "businessFiles_id_40_b.pdf".
                            file.filepath = "businessFiles_id_" + file.file_id + "_" + fileObj.getString("real_name");
                            file.fileName = fileObj.getString("original_name");

                            file.fileSize = fileObj.optInt("size");
                            file.relation = 1;
                            // The thumbnail is resolved before insert so the row is written once
                            // with its attachment id, or -1 when the file has no thumbnail.
                            file.thumbnail_attachment_id = getThumbnail(fileObj.getJSONArray("attachments"));
                            fileDao.insert(file);
                        }
                        else    // file record already exists, increase its relation count and refresh the name
                        {
                            // `relation` counts how many business-file records point at this file
                            // row.
                            file.relation += 1;
                            file.fileName = fileObj.getString("original_name");
                            fileDao.update(file);
                        }
                    }
                }
                else    // check_business_files != null - meaning record exist
                {
                    // if file is exist, update it immediately
                    check_business_files.isAlive = true;
                    // For a known record, only the linked file's display name is refreshed; the
                    // business-file row's own fields are not rewritten from the response.
                    if (check_business_files.file_id != -1)
                    {
                        JSONObject fileObj = business_files_record.getJSONObject("file");
                        FileTable file = fileDao.getById(check_business_files.file_id);
                        if (file != null)
                        {
                            file.fileName = fileObj.getString("original_name");
                            fileDao.update(file);
                        }
                    }
                    businessFilesDao.update(check_business_files);
                }
            }

            // Rows the response did not mention are still not alive once every record is handled.
            List<BusinessFilesTable> deadFiles = businessFilesDao.getNotalive();
            // Deletion goes by id for each row still flagged dead after the loop.
            for (BusinessFilesTable deadfile : deadFiles)
                businessFilesDao.deleteById(deadfile.id);
        } catch (JSONException e)
        {
            e.printStackTrace();
            // `finally` runs even after the `return` below; this flag keeps it from sending a
            // second, success message.
            parseFailed = true;

            Message msg = new Message();
            Bundle b = new Bundle();

            b.putInt("Task", 2);
            b.putString("Error", "Business Files get error.");
            b.putBoolean("needLogout", needLogout);

            msg.setData(b);

            instance.getHandler().sendMessage(msg);
            return;
        } finally
        {
            // Success message: an empty "Error" string signals that parsing finished.
            if (!parseFailed)
            {
                Message msg = new Message();
                Bundle b = new Bundle();

                b.putInt("Task", 2);
                b.putString("Error", "");
                b.putBoolean("needLogout", needLogout);

                msg.setData(b);

                instance.getHandler().sendMessage(msg);
            }
        }
    }
}
