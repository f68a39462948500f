/*
 * Makes one attachment's thumbnail on its own thread. run looks up the attachment's file row by
 * its fake id and checks that the file still exists, and makeThumbnail then chooses by MIME type
 * between decodeImage, a video frame and drawIcon. A message goes to the handler whatever the
 * outcome, so the receiver can match it to its row by record_id and attachment_id.
 * setTHUMBNAIL_SIZE must be called before start for the new size to take effect.
 */
package com.daldenix.vtecsalemaster.Widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;

import java.io.File;

/**
 * Builds the thumbnail of one record attachment on a worker thread and posts it to the handler
 * as {"TASK": "Record_Attachment", "Thumbnail", "record_id", "attachment_id" (the attachment's
 * fake id)}. Images are scaled down, videos show a frame, and other files show the icon of their
 * type. The Thumbnail is null only when the file row or the file on disk is gone.
 */
public class BusinessAttachmentLoader extends Thread {

    private static final int DEFAULT_THUMBNAIL_SIZE = 200;

    private Context context;
    private Handler handler;
    private int record_id;
    private Attachment attachment;
    /**
     * The width and height of every bitmap made here, 200 px square unless changed.
     */
    private int THUMBNAIL_WIDTH = DEFAULT_THUMBNAIL_SIZE;
    private int THUMBNAIL_HEIGHT = DEFAULT_THUMBNAIL_SIZE;

    public BusinessAttachmentLoader(Context context, Handler handler, int record_id, Attachment attachment) {
        // Only the application context is kept, so the running thread holds no reference to an
        // activity.
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.record_id = record_id;
        this.attachment = attachment;
    }

    public void setTHUMBNAIL_SIZE(int width, int height) {
        THUMBNAIL_WIDTH = width;
        THUMBNAIL_HEIGHT = height;
    }

    @Override
    public void run() {
        Bitmap thumbnail = null;
        FileTable fileTable = FileDao.getInstance(context).getByFake_Id(attachment.file_fake_id);
        if (fileTable != null && fileTable.filepath != null && new File(fileTable.filepath).exists()) {
            thumbnail = makeThumbnail(fileTable);
        }

        // Sent even with a null thumbnail, so the receiver always hears back.
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("TASK", "Record_Attachment");
        bundle.putParcelable("Thumbnail", thumbnail);
        bundle.putInt("record_id", record_id);
        bundle.putInt("attachment_id", attachment.getFake_id());
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Never null: a picture or video that cannot be decoded gets the plain file icon.
     */
    private Bitmap makeThumbnail(FileTable fileTable) {
        // A missing MIME type becomes empty and falls through to the plain file icon.
        String mime = fileTable.mime_type == null ? "" : fileTable.mime_type;
        Bitmap bitmap = null;
        int icon = R.drawable.icon_file;
        if (mime.startsWith("image/")) {
            bitmap = decodeImage(fileTable.filepath);
        } else if (mime.startsWith("video/")) {
            // MINI_KIND asks for a small frame; extractThumbnail then crops it to the thumbnail
            // size and recycles the frame.
            Bitmap frame = ThumbnailUtils.createVideoThumbnail(fileTable.filepath, MediaStore.Images.Thumbnails.MINI_KIND);
            if (frame != null) {
                bitmap = ThumbnailUtils.extractThumbnail(frame, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
        } else if (mime.equals("application/pdf")) {
            icon = R.drawable.file_pdf;
        } else if (mime.contains("word")) {
            icon = R.drawable.file_word;
        } else if (mime.contains("excel") || mime.contains("spreadsheetml")) {
            icon = R.drawable.file_excel;
        } else if (mime.contains("powerpoint") || mime.contains("presentationml")) {
            icon = R.drawable.file_ppt;
        }
        if (bitmap == null) {
            bitmap = drawIcon(icon);
        }
        return bitmap;
    }

    /**
     * Decodes with the largest power-of-two subsampling that still covers the thumbnail size,
     * then crops the centre to that size.
     */
    private Bitmap decodeImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Example for a 1600 by 1200 image and 200 by 200: halving gives 800 by 600 (sample 2),
        // then 400 by 300 (sample 4), then the height 150 falls short, so sample stays 4 and a 400
        // by 300 decode is cropped to 200 by 200. Bounds that cannot be read stay below the target
        // and leave sample at 1.
        while (options.outWidth / (sample * 2) >= THUMBNAIL_WIDTH && options.outHeight / (sample * 2) >= THUMBNAIL_HEIGHT) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        return ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    private Bitmap drawIcon(int resId) {
        // The new bitmap starts transparent; a drawable that cannot be loaded leaves it blank, yet
        // it is still returned, which keeps makeThumbnail from returning null.
        Bitmap bitmap = Bitmap.createBitmap(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, Bitmap.Config.ARGB_8888);
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable != null) {
            drawable.setBounds(0, 0, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
            drawable.draw(new Canvas(bitmap));
        }
        return bitmap;
    }
}
