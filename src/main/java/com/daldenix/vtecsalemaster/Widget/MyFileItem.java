/*
 * Builds and runs one file tile: an inflated item_file view with a thumbnail, a title, two
 * progress bars and an optional status icon. setAttachment or setFileTable loads a FileTable,
 * takes the title from the file name, marks the tile complete or shows the standby icon, then
 * starts makeThumbnail. makeThumbnail and Download do their slow work on worker threads and report
 * back through the shared handler. The handler applies the view updates on the thread that built
 * the object. fileTable is shared by the tile, the download thread and the handler.
 */
package com.daldenix.vtecsalemaster.Widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.BackendData.Connecter;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.BusinessFilesDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;

import java.io.Serializable;

public class MyFileItem implements Serializable {
	private View view;
	private ImageView thumbnail;
	private ProgressBar circle, line;
	private TextView textView;
	private ImageView statusImg;//下載按鈕或刪除狀態

	private float horizontalTextSize;//textview 在橫式顯示的大小。
	private float verticalTextSize;//textview 在直式顯示的大小。

	public int business_file_id;//業務檔案關聯 id
	private FileTable fileTable;
	private int width;
	private Context context;
	private Attachment attachment;
	/**
	 * file_size is the FileTable size and the progress bar maximum. down_size sums the progress
	 * increments, and is set equal to file_size for a file already on disk.
	 */
	private int file_size, down_size;
	private String path;
	private boolean isFileDelete;
	/**
	 * Task code carried under "Task" and read in the same switch as Connecter.DOWNLOAD_PROCESS, so
	 * the two codes must differ.
	 */
	public static final int setThumbnail = 6;//做事代碼用於passby
	private boolean isFolder;//是否為資料夾
	private boolean isHideDownloadIcon; //是否隱藏下載按鈕
	private boolean Deleteable = false;
	/**
	 * A Handler built with no Looper argument binds to the creating thread's Looper, so this
	 * object must be built on a thread that has one, normally the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int Task = bundle.getInt("Task", -1);
			switch (Task) {
				case MyFileItem.setThumbnail:
					Bitmap bitmap = bundle.getParcelable("Thumbnail");
					setThumbnail(bitmap);
					break;
				case Connecter.DOWNLOAD_PROCESS: // 下載進度
					int process = bundle.getInt("progress", -1);
					// The closing message from DownloadFiles carries no "progress" entry, so the
					// -1 default reads it as finished, whether or not the download succeeded.
					if (process == -1) {//下載完成
						//重置ＵＩ
						fileTable = FileDao.getInstance(context).getById(fileTable.file_id);
						thumbnail.setVisibility(View.VISIBLE);
						circle.setVisibility(View.GONE);
						line.setVisibility(View.GONE);
						if (fileTable.isDownload) {
							// Download already removed the old status icon from the container, so
							// dropping the reference lets addDownloadbutton or setFileDelete build
							// a fresh one.
							statusImg = null;
							makeThumbnail();
						} else {
							addDownloadbutton();
						}
					} else {
						// Progress values are summed: with file_size 1000, two updates of 300 put
						// the bar at 600 of 1000.
						down_size += process;
						line.setProgress(down_size);
					}
					break;
				default:
					break;
			}
		}
	};

	public MyFileItem(Context context) {
		this.context = context;
		view = LayoutInflater.from(context).inflate(R.layout.item_file, null);
		thumbnail = (ImageView) view.findViewById(R.id.File_thumbnail);
		circle = (ProgressBar) view.findViewById(R.id.File_progress_circle);
		line = (ProgressBar) view.findViewById(R.id.File_progress_downloading);
		textView = (TextView) view.findViewById(R.id.File_title);
		if (Ruler.isPad(context)) {
			view.setPadding(Ruler.getDP(context, 4), Ruler.getDP(context, 4), Ruler.getDP(context, 4), Ruler.getDP(context, 4));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Ruler.getDP(context, 80), Ruler.getDP(context, 80));
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			thumbnail.setLayoutParams(params);
			textView.setTextSize(16);
		} else {
			view.setPadding(Ruler.getDP(context, 2), Ruler.getDP(context, 2), Ruler.getDP(context, 2), Ruler.getDP(context, 2));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Ruler.getDP(context, 40), Ruler.getDP(context, 40));
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			thumbnail.setLayoutParams(params);
			textView.setTextSize(12);
		}

		width = 0;
		// Starts at 1 and is replaced by the real size once setAttachment or setFileTable runs.
		file_size = 1;
		down_size = 0;
		horizontalTextSize = 0;
		verticalTextSize = 0;
		isFolder = false;
		business_file_id = -1;
		isHideDownloadIcon = false;
	}

	public void setBusiness_file_id(int business_file_id) {
		this.business_file_id = business_file_id;
	}

	public void setOrientation(int oritentation) {
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.File_layout_container);
		layout.setOrientation(oritentation);
		TextView file_title = (TextView) view.findViewById(R.id.File_title);
		if (oritentation == LinearLayout.VERTICAL) {
			layout.setGravity(Gravity.CENTER);
			float ts = file_title.getTextSize();
			// Per orientation, the title size remembered only grows; a smaller current size is
			// replaced by the largest seen. getTextSize gives pixels, so they are put back as such.
			if (ts >= verticalTextSize) {
				verticalTextSize = ts;
			} else {
				file_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, verticalTextSize);
			}
		} else {
			layout.setGravity(Gravity.LEFT);
			float ts = file_title.getTextSize();
			if (ts >= horizontalTextSize) {
				horizontalTextSize = ts;
			} else {
				file_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, horizontalTextSize);
			}
		}
	}

	public void setFileDelete(boolean fileDelete) {
		this.isFileDelete = fileDelete;
		// Passing false only stores the flag, and any icon already shown stays in place.
		if (fileDelete) {
			if (statusImg == null) {
				// Unlike the 24 dp icon from addDownloadbutton, this one wraps its drawable's own
				// size; an existing icon, such as the standby one, is reused and only its image is
				// switched.
				statusImg = new ImageView(context);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				statusImg.setLayoutParams(params);
				statusImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			statusImg.setImageResource(R.drawable.button_status_deleted_click);
			// A view can have only one parent and addView throws if it already has one, so the
			// check makes repeated calls harmless.
			if (((RelativeLayout) view.findViewById(R.id.File_thumbnail_container)).indexOfChild(statusImg) == -1) {
				((RelativeLayout) view.findViewById(R.id.File_thumbnail_container)).addView(statusImg);
			}
		}
	}

	public void setWidth(int w) {
		this.width = w;
	}

	/**
	 * fileTable is used without a null check, so attachment.file_id must name an existing FileDao
	 * row.
	 */
	public void setAttachment(final Attachment attachment) {
		this.attachment = attachment;
		FileDao fileDao = FileDao.getInstance(context);
		fileTable = fileDao.getById(attachment.file_id);
		file_size = fileTable.fileSize;
		// Only the last extension is dropped: "report.v2.pdf" shows as "report.v2", while a name
		// with no dot is shown whole.
		if (fileTable.fileName.contains(".")) {
			setTitle(fileTable.fileName.substring(0, fileTable.fileName.lastIndexOf(".")));
		} else {
			setTitle(fileTable.fileName);
		}
		if (fileTable.isDownload) {//設置完成
			down_size = file_size;
		} else
			addDownloadbutton();// 等待下載ui
		makeThumbnail();//製作小圖
	}

	/**
	 * Same set-up as setAttachment for a FileTable already in hand, and attachment is left
	 * unchanged.
	 */
	public void setFileTable(FileTable fileTable) {
		this.fileTable = fileTable;
		file_size = fileTable.fileSize;
		if (fileTable.fileName.contains(".")) {
			setTitle(fileTable.fileName.substring(0, fileTable.fileName.lastIndexOf(".")));
		} else {
			setTitle(fileTable.fileName);
		}
		if (fileTable.isDownload) {//設置完成
			down_size = file_size;
		} else
			addDownloadbutton();// 等待下載ui
		makeThumbnail();
	}

	// 等待下載圖片
	private void addDownloadbutton() {
		// Once hideDownloadIcon has run, no status icon is created or re-added here.
		if (isHideDownloadIcon)
			return;
		if (statusImg == null) {
			statusImg = new ImageView(context);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Ruler.getDP(context, 24), Ruler.getDP(context, 24));
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			statusImg.setLayoutParams(params);
			statusImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The standby image is set only when the icon is first built, so an existing icon
			// keeps whatever image it has, such as the deleted one.
			statusImg.setImageResource(R.drawable.button_status_standby_click);
		}
		if (((RelativeLayout) view.findViewById(R.id.File_thumbnail_container)).indexOfChild(statusImg) == -1) {
			((RelativeLayout) view.findViewById(R.id.File_thumbnail_container)).addView(statusImg);
		}

	}
	/**
	 * The flag is set so that later addDownloadbutton calls stay silent. An existing icon is
	 * hidden whatever image it shows.
	 */
	public void hideDownloadIcon(){
		isHideDownloadIcon =true;
		if(this.statusImg != null){
			statusImg.setVisibility(View.GONE);
		}
	}

	public void scaleStatusImg(double ratio) {
		if (statusImg == null)
			return;
		final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		statusImg.measure(widthMeasureSpec, heightMeasureSpec);
		int height_px = statusImg.getMeasuredHeight();
		int tr = (int) (height_px * ratio) / 2;
		// The icon ends up with the same centred 24 dp square that addDownloadbutton gives it.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Ruler.getDP(context, 24), Ruler.getDP(context, 24));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusImg.setLayoutParams(params);
	}

	/**
	 * The worker reads the fields when it runs, so width (0 until setWidth) should be set before
	 * setAttachment or setFileTable.
	 */
	private void makeThumbnail() {
		new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				// A stored thumbnail attachment comes first. The file itself is used only when
				// that gives no bitmap and the file is on disk.
				if (fileTable.thumbnail_attachment_id != -1) {
					Attachment thumbnail_attachment = AttachmentDao.getInstance(context).getById(fileTable.thumbnail_attachment_id);
					if (thumbnail_attachment != null) {
						bitmap = mFileLoader.getBitmapByAttachment(context, thumbnail_attachment);// 製作小圖片
					}
				}
				// The type is the part of mime_type before the last slash: "video/mp4" gives
				// "video" and a frame sized by width, and "image/png" gives "image" and the file
				// decoded directly.
				if (bitmap == null && fileTable.isDownload && fileTable.mime_type.substring(0, fileTable.mime_type.lastIndexOf("/")).equals("video")) {
					bitmap = mFileLoader.createVideoThumbnailByVideoPath(fileTable.filepath, width);// 影片小圖示
				} else if (bitmap == null && fileTable.isDownload && fileTable.mime_type.substring(0, fileTable.mime_type.lastIndexOf("/")).equals("image")) {
					bitmap = mFileLoader.getBitmapByAbsolutePath(fileTable.filepath);
				}
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putInt("Task", setThumbnail);
				bundle.putParcelable("Thumbnail", bitmap);
				msg.setData(bundle);
				// Views may only be touched on the handler's thread, so the bitmap is posted
				// there; a null bitmap shows the default icon.
				handler.sendMessage(msg);
			}
		}).start();
	}

	private void setThumbnail(Bitmap bitmap) {
		if (bitmap == null)
			setNonThumbnail();
		else
			thumbnail.setImageBitmap(bitmap);
	}

	private void setNonThumbnail() {
		thumbnail.setImageResource(R.drawable.vticon_small);// 無小圖時顯示預設圖示
	}

	public void setTitle(String title) {
		((TextView) view.findViewById(R.id.File_title)).setText(title);
	}

	public void setTitleBackgroundColor(int color) {
		view.findViewById(R.id.File_title).setBackgroundColor(color);
	}

	public void setDeleteable(boolean b) {
		this.Deleteable = b;
	}

	public View getView() {
		return this.view;
	}

	public String getFolderPath() {
		return this.path;
	}

	public void setThumbnailLayoutParams(LinearLayout.LayoutParams params) {
		view.findViewById(R.id.File_thumbnail_container).setLayoutParams(params);
	}

	public Attachment getAttachment() {
		return attachment;
	}

	public FileTable getFileTable() {
		return fileTable;
	}

	/**
	 * Does nothing for a file that is already downloaded. The bar ranges from 0 to file_size,
	 * which matches the increments the handler adds up.
	 */
	public void Download() {
		if (!fileTable.isDownload) {
			thumbnail.setVisibility(View.GONE);
			if (statusImg != null)
				((RelativeLayout) view.findViewById(R.id.File_thumbnail_container)).removeView(statusImg);
			circle.setVisibility(View.VISIBLE);
			line.setVisibility(View.VISIBLE);
			line.setProgress(0);
			line.setMax(file_size);
			// The worker gets this.fileTable itself, so the changes it makes to the fields show on
			// this tile's object too.
			new DownloadFiles(context, fileTable, handler).start();
		}
	}

	public boolean isDeleteable() {
		return this.Deleteable;
	}

	public boolean isFileDownload() {
		return fileTable.isDownload;
	}

	public boolean isFileDelete() {
		return this.isFileDelete;
	}

	public boolean isFolder() {
		return this.isFolder;
	}
	/**
	 * Acts only after setBusiness_file_id has set a link. update runs before clean, so the stored
	 * row already carries the lowered relation count.
	 */
	public void deleteFile(){
		if(business_file_id != -1){
			//刪除與文件的聯繫
			BusinessFilesDao.getInstance(context).deleteById(business_file_id);
			//更新關聯數並清除實體檔案
			fileTable.relation --;
			FileDao fileDao = FileDao.getInstance(context);
			fileDao.update(fileTable);
			fileDao.clean(context);
		}
	}

	/**
	 * Worker that fetches fileUrl through Connecter.getFile, handing the handler to that call, and
	 * then always ends with one DOWNLOAD_PROCESS message.
	 */
	private class DownloadFiles extends Thread {

		private Context context;
		private Handler handler;
		private FileTable tmp_fileTable;

		public DownloadFiles(Context context, FileTable fileTable, Handler handler) {
			this.context = context;
			this.handler = handler;
			this.tmp_fileTable = fileTable;
		}

		public void run() {
			if (tmp_fileTable == null)
				return;
			Bundle bundle = new Bundle();
			String path = Connecter.getInstance().getFile(context, tmp_fileTable.fileUrl, tmp_fileTable.filepath, handler);
			// A null path counts as failure: the row is left as it was, and only an "Error" text
			// goes into the closing bundle.
			if (path == null) {
				bundle.putString("Error", "File ID:" + tmp_fileTable.file_id + " Download Error.");
			} else {// 下載成功
				// On success the new path and the downloaded flag are saved through FileDao before
				// the closing message, so the handler's reload sees them.
				tmp_fileTable.filepath = path;
				tmp_fileTable.isDownload = true;
				FileDao.getInstance(context).update(tmp_fileTable);
			}
			bundle.putInt("Task", Connecter.DOWNLOAD_PROCESS);
			bundle.putInt("process", -1); // 數值為-1代表最後節點
			Message msg = new Message();
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
}
