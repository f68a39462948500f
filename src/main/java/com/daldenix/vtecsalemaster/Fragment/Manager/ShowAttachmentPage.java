/*
 * Downloads a zip archive from the URL in the fragment arguments, unpacks it into the app's
 * private "attachments" folder and shows each extracted file as a tappable row with a thumbnail in
 * a dialog. The work passes between threads through one Handler. A download thread fills buffer
 * and posts DownloadComplete; the handler then starts an unzip thread that builds fileContentList
 * and posts setThumbnail, and the handler answers that by calling displayFiles. Messages tagged
 * Connecter.DOWNLOAD_PROCESS reach the same handler and add to a byte count shown against
 * fileSize. isOpeningFile records whether a file was handed to another screen since the last
 * onResume.
 */
package com.daldenix.vtecsalemaster.Fragment.Manager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.daldenix.vtecsalemaster.Fragment.MediaPreview;
import com.daldenix.vtecsalemaster.Fragment.PdfContent;
import com.daldenix.vtecsalemaster.Interface.MediaFullScreenClcikListener;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.BackendData.Connecter;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;
import com.daldenix.vtecsalemaster.Widget.mFileLoader;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Every preview dialog opened from a row gets this page as its full-screen listener, so a zoom
 * inside a preview sets isOpeningFile here.
 */
public class ShowAttachmentPage extends DialogFragment implements MediaFullScreenClcikListener {

     /**
      * Task codes read from the "Task" key of handler messages. They share one switch with
      * Connecter.DOWNLOAD_PROCESS, so the three values must all differ or the switch will not
      * compile.
      */
     public final static int setThumbnail = 6;
     public final static int DownloadComplete = 10;
    private String zipUrl;
    /**
     * Expected archive size in bytes, used as the progress bar maximum and as the divisor for the
     * percentage. It is -1 when the argument is absent.
     */
    private int fileSize;

    /**
     * Running total of the byte counts carried by progress messages. It is reset to 0 before each
     * download starts.
     */
    private int hasDownloadSize;
    private ProgressBar progressBar;
    private TextView statusView;
    private LinearLayout container;
    /**
     * The whole archive held in memory. The download thread writes it, the unzip thread reads it,
     * and the unzip thread's finally block sets it back to null.
     */
    private byte[] buffer;
    private ProgressBar circle;

    /**
     * Stays null until unzipping starts. It lives on the fragment instance, so it outlasts a
     * destroyed view.
     */
    private List<FileContent> fileContentList;

    /**
     * Set in onResume to one sixth of the screen size. On a 1080x1920 screen they are 180 and 320.
     */
    private int THUMBNAIL_WIDTH;
    private int THUMBNAIL_HEIGHT;

    // 為了防止參照中內容被刪除，利用此項判斷是否正在開檔
    private boolean isOpeningFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);

        Bundle bundle = getArguments();
        // A missing or empty URL sends onViewCreated to the "no content" branch.
        zipUrl = bundle.getString("zipUrl", "");
        fileSize = bundle.getInt("fileSize", -1);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manager_attachment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        statusView = view.findViewById(R.id.Attachment_txt_status);
        container = view.findViewById(R.id.Attachment_fileContainer);
        circle = view.findViewById(R.id.Attachment_progress_circle);

        // A view recreated on the same instance is rebuilt from files already extracted, with no
        // second download.
        if (fileContentList != null) {
            // 利用已下載完成的檔案資訊來重建介面
            view.findViewById(R.id.Attachment_progress).setVisibility(View.GONE);
            displayFiles();
        }
        else if (zipUrl != null && !zipUrl.equals("")) {
            // 下載該zip檔
            progressBar = view.findViewById(R.id.Attachment_progress);
            // Progress is counted in bytes, so the bar's maximum is the archive size rather than
            // 100.
            progressBar.setMax(fileSize);

            hasDownloadSize = 0;
            progressBar.setProgress(0);
            buffer = null;
            // The handler is passed to getZipFile, and download progress reaches it under
            // DOWNLOAD_PROCESS. DownloadComplete is posted after getZipFile returns, even when
            // buffer came back null.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    buffer = Connecter.getInstance().getZipFile(zipUrl, handler);
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("Task", DownloadComplete);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }).start();
        }
        else {
            // With no URL, the progress bar is left as the layout declares it.
            statusView.setText(getText(R.string.txt_pdf_noContent));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 設定尺寸
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Window window = getDialog().getWindow();
        // Makes the dialog 80% of the screen width and the full screen height.
        window.setLayout((int) (metrics.widthPixels * 0.8), metrics.heightPixels);

        THUMBNAIL_WIDTH = metrics.widthPixels/6;
        THUMBNAIL_HEIGHT = metrics.heightPixels/6;

        // Coming back to this page means any outside viewer has been left, so opened files are
        // taken as no longer in use.
        isOpeningFile = false;
        Log.v("isOpeningFile", "false");
    }

    public boolean isOpeningFile() {
        return isOpeningFile;
    }

    // A zoom button opens the file in MediaActivity, which reads it as an outside viewer does.
    @Override
    public void onFullScreenClick() {
        // Stays true until the next onResume clears it.
        isOpeningFile = true;
    }

    /**
     * Removes only the extracted files. The attachments folder, any subfolders made for entries
     * and the list itself stay. Does nothing before unzipping has started.
     */
    public void deleteFile() {
        if (fileContentList == null) return;

        // 將已下載的檔案刪除
        for (FileContent file : fileContentList) {
            new File(file.fileTable.filepath).delete();
        }

        Log.v("deleteFile", "attachment files delete complete!");
    }

    /**
     * Messages are handled on the thread that created the fragment, and every case touches views.
     * Task codes arrive under the "Task" key: DownloadComplete, setThumbnail, or
     * Connecter.DOWNLOAD_PROCESS for download progress.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // A message without a "Task" key reads as -1 and falls through to default.
            switch (bundle.getInt("Task", -1)) {
                case DownloadComplete: {
                    // A null buffer starts no unzip, so the page keeps its download state.
                    if (buffer != null) {
                        statusView.setText("Unzipping Files...");
                        // 解壓縮檔案
                        circle.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the archive straight from memory. Nothing of the zip
                                // itself is written to storage.
                                ZipInputStream is = new ZipInputStream(new ByteArrayInputStream(buffer));
                                // The list is created before any entry is read and is filled as
                                // entries are extracted.
                                fileContentList = new ArrayList<>();
                                try {
                                    ZipEntry entry;
                                    String filename;
                                    byte[] buf;
                                    int count;
                                    File attachmentPath, attachmentFile;
                                    BufferedOutputStream dest;
                                    FileContent fileContent;
                                    while ((entry = is.getNextEntry()) != null ) {//下一個壓縮檔案
                                        filename = entry.getName();
                                        // 判斷是否已經有attachments資料夾，若無則增設
                                        // The view's context stays when the page is closed while
                                        // this runs.
                                        attachmentPath = new File(container.getContext().getFilesDir(), "attachments");
                                        if (!attachmentPath.exists()) {
                                            attachmentPath.mkdir();
                                        }
                                        // 建立存放至手機的路徑
                                        attachmentFile = new File(attachmentPath, "Manager_Attachment_" + filename);
                                        // Skips any entry whose resolved path leaves the
                                        // attachments folder. "a/../../x" becomes
                                        // "attachments/Manager_Attachment_a/../../x", which
                                        // resolves to the files folder itself, so it is dropped.
                                        // "docs/b.pdf" stays inside.
                                        if (!attachmentFile.getCanonicalPath().startsWith(attachmentPath.getCanonicalPath() + File.separator)) {
                                            is.closeEntry();
                                            continue;
                                        }
                                        // A file inside a folder is written into that folder; a
                                        // folder's own entry only makes the folder.
                                        attachmentFile.getParentFile().mkdirs();
                                        if (entry.isDirectory()) {
                                            is.closeEntry();
                                            continue;
                                        }
                                        // 建立輸出串流
                                        dest = new BufferedOutputStream(new FileOutputStream(attachmentFile));
                                        buf = new byte[1024];
                                        // 開始寫檔案
                                        while ((count =  is.read(buf)) != -1) {
                                            dest.write(buf, 0, count);
                                        }
                                        // 關閉輸出串流
                                        dest.flush();
                                        dest.close();

                                        // 建立fileContent
                                        fileContent = new FileContent();
                                        fileContent.filename = filename;
                                        // Uses the text after the last dot, so "docs/b.pdf" gives
                                        // "pdf" and then "application/pdf". A name with no dot
                                        // yields lastIndexOf -1, so the whole name is looked up.
                                        // An unmapped extension leaves mimetype null.
                                        fileContent.mimetype = MimeTypeMap.getSingleton()
                                                .getMimeTypeFromExtension(filename.substring(filename.lastIndexOf(".") + 1));

                                        fileContent.fileTable = new FileTable();
                                        // Marked as downloaded with an empty URL, so the record
                                        // points only at the local copy.
                                        fileContent.fileTable.filepath = attachmentFile.getAbsolutePath();
                                        fileContent.fileTable.fileUrl = "";
                                        fileContent.fileTable.isDownload = true;

                                        // 將fileContent加入fileContentList
                                        fileContentList.add(fileContent);
                                        // 關閉目前的壓縮項目
                                        is.closeEntry();
                                    }
                                    // An IOException skips the rest of the archive. Entries
                                    // extracted before it stay in the list and are still shown.
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    // Runs on both success and failure, so setThumbnail is always
                                    // posted once the unzip ends.
                                    buffer = null;
                                    Message msg = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("Task", setThumbnail);
                                    msg.setData(bundle);
                                    handler.sendMessage(msg);
                                }
                            }
                        }).start();
                    }
                    break;
                }
                case setThumbnail : {
                    // 更新介面，將縮圖顯示在畫面上
                    displayFiles();
                    circle.setVisibility(View.GONE);
                    break;
                }
                case Connecter.DOWNLOAD_PROCESS : {
                    // 下載進度更新
                    int addedBytes = bundle.getInt("progress", -1);
                    // -1 marks a failed download. The bar is filled and an error text shown, and
                    // the byte count is not changed.
                    if (addedBytes == -1) {
                        progressBar.setProgress(fileSize);
                        statusView.setText("Download Error.");
                    }
                    else {
                        hasDownloadSize += addedBytes;
                        progressBar.setProgress(hasDownloadSize);
                        // "Download Complete!" shows only when the sum hits fileSize exactly. A
                        // total that overshoots stays on the percentage text.
                        if (hasDownloadSize == fileSize) {
                            statusView.setText("Download Complete!");
                        }
                        else {
                            // Integer percentage, truncated. For example, 512 of 2048 bytes gives
                            // 0.25 * 100 = 25 %.
                            statusView.setText(String.valueOf((int)(((double)hasDownloadSize/fileSize) * 100))+" %");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    private View.OnClickListener onViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The FileContent attached to the row in displayFiles.
            FileContent fileContent = (FileContent)v.getTag();
            if (fileContent == null) return;
            // Only one preview is shown at a time. Any earlier child dialog tagged "dialog" is
            // removed in the same transaction that shows the new one.
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            Fragment prev = getChildFragmentManager().findFragmentByTag("dialog");
            if(prev != null){
                ft.remove(prev);
            }
            Log.e("147","147");
            // A file of unknown type has no MIME type and goes to the external viewer.
            switch (fileContent.mimetype == null ? "" : fileContent.mimetype){
                case "application/pdf":
                {
                    PdfContent fragment = new PdfContent();
                    // The third argument, "path", tells PdfContent to read the local file path.
                    fragment.setPDF(fileContent.fileTable.filepath,null,"path");
                    fragment.setMediaFullScreenClcikListener(ShowAttachmentPage.this);
                    fragment.show(ft,"dialog");
                    break;

                }
                case "image/jpeg":

                case "image/png": {

                    MediaPreview fragment = new MediaPreview();
                    Bundle bundle = new Bundle();

                    bundle.putInt("type",MediaPreview.TYPE_PHOTO);
                    // No attachment object is passed. The preview gets the file through the
                    // FileTable made during unzipping.
                    bundle.putSerializable("attachment", null);
                    bundle.putSerializable("fileTable",fileContent.fileTable);
                    fragment.setArguments(bundle);
                    fragment.setMediaFullScreenClcikListener(ShowAttachmentPage.this);

                    fragment.show(ft,"dialog");
                    break;
                }
                case "video/mp4":
                case "video/3gpp":
                case "video/x-ms-wmv":
                case "video/x-msvideo":
                {

                    MediaPreview fragment = new MediaPreview();
                    Bundle bundle = new Bundle();

                    bundle.putInt("type",MediaPreview.TYPE_VIDEO);
                    bundle.putSerializable("attachment", null);
                    bundle.putSerializable("fileTable",fileContent.fileTable);
                    fragment.setArguments(bundle);
                    fragment.setMediaFullScreenClcikListener(ShowAttachmentPage.this);
                    fragment.show(ft,"dialog");
                }
                    break;
                default: {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    File file = new File(fileContent.fileTable.filepath);
                    // The FileProvider URI plus the read grant let the outside app open a file
                    // kept in private storage. The authority string has to match the provider the
                    // app declares.
                    intent.setDataAndType(FileProvider.getUriForFile(getContext(), "com.daldenix.vtecsalemaster", file), fileContent.mimetype);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The file now belongs to another app until this page resumes.
                    isOpeningFile = true;
                    Log.v("isOpeningFile", "true");
                    startActivity(intent);
                    break;
                }
            }
        }
    };

    private void displayFiles() {

        // The status is overwritten on every call, including a rebuild after the view is
        // recreated.
        statusView.setText("Complete!");

        // The container's context also serves a page closed while its files were unpacked.
        LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());
        // 讀取各個檔案封包的檔名，來判別檔案類型
        for (FileContent fileContent : fileContentList) {
            // 建立圖片顯示區域
            Bitmap thumbnail = null;
            // Inflating with a null root drops the layout parameters set on the item's root;
            // container.addView then applies its own defaults.
            View view = layoutInflater.inflate(R.layout.item_manage_attachment, null);
            ImageView imageView = view.findViewById(R.id.ManagerAttach_display_list_thumbnail);

            // 依檔案類型產生縮圖
            if (fileContent.mimetype != null) {
                // Office, PDF and unknown types get a fixed icon. Images are decoded and scaled to
                // the thumbnail size, and videos get a frame scaled to it.
                switch (fileContent.mimetype) {

                    case "application/vnd.ms-excel": // .xls
                    case "application/vnd.ms-excel.sheet.macroEnabled.12": // .xlsm
                    case "application/vnd.ms-excel.sheet.binary.macroEnabled.12": // .xlsb
                    case "application/vnd.openxmlformats-officedocument.spreadsheetml.template": // .xltx
                    case "application/vnd.ms-excel.template.macroEnabled.12"://.xltm
                    case "application/vnd.ms-excel.addin.macroEnabled.12"://.xlam
                    case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                        thumbnail = mFileLoader.decodeSampledBitmapFromResource(container.getResources(), R.drawable.file_excel, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
                        break;
                    case "application/pdf":
                        thumbnail = mFileLoader.decodeSampledBitmapFromResource(container.getResources(), R.drawable.file_pdf, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
                        break;
                    case "application/msword":
                    case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": //.docx
                    case "application/vnd.ms-word.document.macroEnabled.12": // .docm
                    case "application/vnd.openxmlformats-officedocument.wordprocessingml.template": // .dotx
                    case "application/vnd.ms-word.template.macroEnabled.12": // .dotm
                        thumbnail = mFileLoader.decodeSampledBitmapFromResource(container.getResources(), R.drawable.file_word, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
                        break;
                    case "application/vnd.ms-powerpoint": // .ppt
                    case "application/vnd.openxmlformats-officedocument.presentationml.presentation": // .pptx
                    case "application/vnd.ms-powerpoint.presentation.macroEnabled.12": // .pptm
                    case "application/vnd.openxmlformats-officedocument.presentationml.template": // .potx
                    case "application/vnd.ms-powerpoint.slideshow.macroEnabled.12": // .ppsm
                    case "application/vnd.openxmlformats-officedocument.presentationml.slideshow": // .ppsx
                    case "application/vnd.ms-powerpoint.template.macroEnabled.12": // .potm
                    case "application/vnd.ms-powerpoint.addin.macroEnabled.12": // .ppam
                        thumbnail = mFileLoader.decodeSampledBitmapFromResource(container.getResources(), R.drawable.file_ppt, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
                        break;
                    case "image/jpeg":
                    case "image/png":
                        thumbnail = mFileLoader.getBitmapByAbsolutePath(fileContent.fileTable.filepath);
                        thumbnail = mFileLoader.makeThumbnail(thumbnail, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
                        break;
                    case "video/x-msvideo":
                    case "video/3gpp":
                    case "video/mp4":
                    case "video/x-ms-wmv"://wmv
                        thumbnail = mFileLoader.createVideoThumbnailByVideoPath(fileContent.fileTable.filepath, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
                        break;
                    default:
                        thumbnail = mFileLoader.decodeSampledBitmapFromResource(container.getResources(), R.drawable.icon_file, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
                        break;
                }
            }

            // Covers a null mimetype, which skips the switch, and any loader that returns no
            // bitmap.
            if (thumbnail == null)
                imageView.setImageResource(R.drawable.icon_file);
            else
                imageView.setImageBitmap(thumbnail);

            TextView textView = view.findViewById(R.id.ManagerAttach_display_list_title);
            // Shows the entry name as stored in the archive, including any folder part such as
            // "docs/b.pdf".
            textView.setText(fileContent.filename);
            // The tag is how onViewClick finds which file a tapped row stands for.
            view.setTag(fileContent);
            view.setOnClickListener(onViewClick);
            container.addView(view);
        }
    }

    /**
     * One extracted entry: its name inside the archive, the MIME type guessed from its extension,
     * and a FileTable pointing at the extracted copy.
     */
    private class FileContent{
        public FileTable fileTable;
        public String filename;
        public String mimetype;
    }
}
