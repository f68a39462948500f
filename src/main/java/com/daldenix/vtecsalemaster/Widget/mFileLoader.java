/*
 * Maps attachment records to local files and turns them into images, and prepares files picked by
 * the user for upload. A lookup goes from the Attachment, through FileDao, to its FileTable row,
 * and then to a File resolved against the attachments folder. From there it yields a path, a
 * bitmap or a thumbnail. Video frames come from ThumbnailUtils and are then scaled or cropped.
 * Resources are decoded with power-of-two sampling, uploads are bundled into a zip in the cache
 * directory, and picked uris are resolved to a readable path and a MIME type.
 */
package com.daldenix.vtecsalemaster.Widget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Local files: bitmaps and thumbnails of downloaded files, zips for upload, and picked uris.
 * Downloaded files live under getFilesDir()/attachments; FileTable.filepath holds the absolute
 * path once a file is downloaded and the bare file name before.
 */
public class mFileLoader {

    /**
     * The local file of an attachment: its FileTable is found by file_id, or by file_fake_id when
     * file_id is -1 (a file with no server id yet). Null when there is no such row.
     */
    private static FileTable getFileTable(Context context, Attachment attachment) {
        if (attachment == null)
            return null;
        FileDao fileDao = FileDao.getInstance(context);
        // -1 marks a file that has no server id yet, so its fake id is the only key that can find
        // the row.
        if (attachment.file_id == -1)
            return fileDao.getByFake_Id(attachment.file_fake_id);
        return fileDao.getById(attachment.file_id);
    }

    /**
     * An absolute filepath is used as is; a bare name is looked up under files/attachments.
     */
    private static File getLocalFile(Context context, FileTable fileTable) {
        if (fileTable == null || fileTable.filepath == null)
            return null;
        File file = new File(fileTable.filepath);
        // A bare name such as "a.pdf" becomes getFilesDir()/attachments/a.pdf.
        if (file.isAbsolute())
            return file;
        return new File(new File(context.getFilesDir(), "attachments"), fileTable.filepath);
    }

    /**
     * What Glide should load for an attachment's image: the local file when it is there, else the
     * file's URL. Null when the attachment has no file row.
     */
    public static String getThumbnailPath(Context context, Attachment attachment) {
        FileTable fileTable = getFileTable(context, attachment);
        File file = getLocalFile(context, fileTable);
        if (file == null)
            return null;
        if (file.exists())
            return file.getAbsolutePath();
        // The file is not downloaded yet, so the remote URL is returned and the image can still be
        // fetched.
        return fileTable.fileUrl;
    }

    /**
     * Decodes the local file of an attachment. Null when the attachment is null, its file is not
     * downloaded or is not an image.
     */
    public static Bitmap getBitmapByAttachment(Context context, Attachment attachment) {
        File file = getLocalFile(context, getFileTable(context, attachment));
        if (file == null || !file.exists())
            return null;
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Decodes an image file; null when the path is null or the file can't be decoded.
     */
    public static Bitmap getBitmapByAbsolutePath(String path) {
        if (path == null)
            return null;
        return BitmapFactory.decodeFile(path);
    }

    /**
     * A frame of a local video, scaled to the given width with its aspect ratio kept; a width of
     * 0 or less keeps the frame's own size.
     */
    public static Bitmap createVideoThumbnailByVideoPath(String path, int width) {
        Bitmap frame = getVideoFrame(path);
        // A null frame is returned as it is, and a width of zero or less returns the frame at its
        // own size.
        if (frame == null || width <= 0)
            return frame;
        // The height follows the frame's ratio using integer division, e.g. a 320x240 frame at
        // width 160 gives 240*160/320 = 120. Math.max keeps the height at least 1 for very wide
        // frames.
        int height = Math.max(1, frame.getHeight() * width / frame.getWidth());
        return Bitmap.createScaledBitmap(frame, width, height, true);
    }

    /**
     * A frame of a local video, cropped and scaled to width x height.
     */
    public static Bitmap createVideoThumbnailByVideoPath(String path, int width, int height) {
        return makeThumbnail(getVideoFrame(path), width, height);
    }

    private static Bitmap getVideoFrame(String path) {
        // Missing files are rejected up front, so ThumbnailUtils is only given paths that exist.
        if (path == null || !new File(path).exists())
            return null;
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * The centre of the bitmap, scaled to width x height; null for a null bitmap.
     */
    public static Bitmap makeThumbnail(Bitmap source, int width, int height) {
        // A null source or a non-positive size returns the source itself, not a cropped copy.
        if (source == null || width <= 0 || height <= 0)
            return source;
        return ThumbnailUtils.extractThumbnail(source, width, height);
    }

    /**
     * Decodes a drawable resource at the largest power-of-two reduction that still covers
     * reqWidth x reqHeight, so big icons don't take full-size memory.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        int inSampleSize = 1;
        // Without a positive target size, the image is decoded at full size.
        if (reqWidth > 0 && reqHeight > 0) {
            // The factor doubles while the next halving still covers both target sizes. Example: a
            // 1000x800 image asked for 200x200 goes to 2 (500x400), then to 4 (250x200). It stops
            // there because 1000/8 = 125 is below 200, so the result is 4.
            while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Zips the given files, each under its own file name, into
     * getCacheDir()/prefix_fakeId.zip. Missing files and repeated names are left out. Returns
     * the zip, or null when it can't be written.
     */
    public static File ZipFiles(Context context, String prefix, int fakeId, String[] paths) {
        // The name is prefix_fakeId.zip, e.g. prefix "record" with fakeId 7 gives record_7.zip.
        // FileOutputStream overwrites an earlier zip of the same name.
        File zip = new File(context.getCacheDir(), prefix + "_" + fakeId + ".zip");
        Set<String> names = new HashSet<>();
        try {
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
            byte[] buffer = new byte[1024];
            for (String path : paths) {
                if (path == null)
                    continue;
                File file = new File(path);
                // isFile is false for directories and missing paths. names.add returns false for a
                // name already taken, so only the first file of each name goes in, because all
                // entries sit at the zip's top level.
                if (!file.isFile() || !names.add(file.getName()))
                    continue;
                out.putNextEntry(new ZipEntry(file.getName()));
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
                out.closeEntry();
            }
            out.close();
            return zip;
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written zip is removed, so a truncated archive is not left in the cache.
            zip.delete();
            return null;
        }
    }

    /**
     * The path of a picked file when it can be read in place: a file uri, or a content uri whose
     * provider names a readable file. "" otherwise, and then the caller copies the content.
     */
    public static String getAbsolutePathFromUri(Context context, Uri uri) {
        String path = null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // A file uri already carries the path.
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // Only the DATA column is requested; a provider that fills it names a file on disk.
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // -1 means the cursor has no such column, so the path stays null.
                    if (index != -1)
                        path = cursor.getString(index);
                }
            } catch (RuntimeException e) {
                // Providers that don't know the column refuse the query; the content is copied.
                e.printStackTrace();
            }
        }
        // A path that exists but can't be read counts as none, so the caller copies the content
        // instead.
        if (path == null || !new File(path).canRead())
            return "";
        return path;
    }

    /**
     * The MIME type of a picked file: the provider's answer, else the one of its extension, else
     * "application/octet-stream".
     */
    public static String getFileTypeFromUri(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        if (type == null) {
            // Used when the provider reports no type, e.g. for file uris. The extension is
            // lowercased before the lookup, so "PDF" and "pdf" both find the same type.
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (extension != null)
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        if (type == null)
            type = "application/octet-stream";
        return type;
    }
}
