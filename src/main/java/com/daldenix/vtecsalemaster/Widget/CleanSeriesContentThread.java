/*
 * run takes a lock on the class, then for each queued series cleans documents, cuttings, displays
 * and the panoramic in that order, each step lowering attachment counts before deleting the rows
 * that list them. After the loop one AttachmentDao.clean sweep runs, and the handler is told once
 * the lock is released. The setters and AddSeries fill fields that run reads, so they must all be
 * called before start().
 */
package com.daldenix.vtecsalemaster.Widget;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CuttingDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.DisplayDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.DocumentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MachineDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MarkDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.PanoramicDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.SeriesDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Cutting_Table;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Display;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Document_Table;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Marks;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Panoramic;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Series;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes the downloaded content of the queued series: documents, cuttings, displays with their
 * marks, and the panoramic. Every attachment those rows list loses one reference, then
 * AttachmentDao.clean deletes the attachments left without one, and through FileDao.clean their
 * file rows and the files on disk. The series row is kept and marked not downloaded, or deleted
 * with its machines when setNeedDeleteSeries(true). The series thumbnail is left to the caller.
 * When done, a Message with what 0 goes to the handler, if one was set.
 */
public class CleanSeriesContentThread extends Thread {

    private Context context;
    private List<Series> seriesList;
    private boolean needDeleteSeries;
    private Handler handler;

    public CleanSeriesContentThread(Context context) {
        // The application context lets the thread outlive the screen that started it without
        // holding that Activity.
        this.context = context.getApplicationContext();
        seriesList = new ArrayList<>();
        needDeleteSeries = false;
    }

    /**
     * Nulls are skipped, so run can read series.id without a check.
     */
    public void AddSeries(Series series) {
        if (series != null) {
            seriesList.add(series);
        }
    }

    public void setSeriesList(List<Series> seriesList) {
        // Copied, so later changes to the caller's list leave run's list alone; series added
        // earlier with AddSeries are dropped.
        this.seriesList = new ArrayList<>(seriesList);
    }

    public void setNeedDeleteSeries(boolean needDeleteSeries) {
        this.needDeleteSeries = needDeleteSeries;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        // Cleaning threads run one at a time, so two passes never lower or delete the same
        // reference counts at once.
        synchronized (CleanSeriesContentThread.class) {
            SeriesDao seriesDao = SeriesDao.getInstance(context);
            MachineDao machineDao = MachineDao.getInstance(context);
            for (Series series : seriesList) {
                Log.v("CleanSeries", "Series ID:" + series.id);
                cleanDocument(series.id);
                cleanCutting(series.id);
                cleanDisplay(series.id);
                cleanPanoramic(series.id);

                // Machines are deleted before the series row they are looked up by.
                if (needDeleteSeries) {
                    machineDao.deleteBySeriesID(series.id);
                    seriesDao.deleteById(series.id);
                } else {
                    // The stored row is read again so fields changed since the caller's copy stay.
                    Series stored = seriesDao.getById(series.id);
                    if (stored != null) {
                        stored.isDownload = false;
                        stored.isUpdate = false;
                        seriesDao.update(stored);
                    }
                }
            }
            // Sweeping once after the loop means an attachment listed by several queued series has
            // lost every one of those references before clean looks at it.
            AttachmentDao.getInstance(context).clean(context);
        }

        // Sent after the lock is released, so the receiver sees every row change already made;
        // with no series queued the sweep still runs and the message is still sent.
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    private void cleanDocument(int series_id) {
        DocumentDao documentDao = DocumentDao.getInstance(context);
        for (Document_Table document : documentDao.getBySeries_id(series_id)) {
            // Counts are lowered before the row is deleted, because the row is where the ids are
            // read from.
            releaseAttachments(document.attachment_ids);
            documentDao.deleteById(document.id);
        }
    }

    private void cleanCutting(int series_id) {
        CuttingDao cuttingDao = CuttingDao.getInstance(context);
        for (Cutting_Table cutting : cuttingDao.getBySeries_id(series_id)) {
            releaseAttachments(cutting.attachment_ids);
            cuttingDao.deleteById(cutting.id);
        }
    }

    private void cleanDisplay(int series_id) {
        DisplayDao displayDao = DisplayDao.getInstance(context);
        MarkDao markDao = MarkDao.getInstance(context);
        for (Display display : displayDao.getBySeries_id(series_id)) {
            // The picture and every mark's attachments are released while the marks can still be
            // read by display id.
            releaseAttachment(display.image_id);
            for (Marks marks : markDao.getByDisplayID(display.id)) {
                releaseAttachments(marks.attachment_ids);
            }
            markDao.reset(display.id);
            markDao.clean(display.id);
            displayDao.deleteById(display.id);
        }
    }

    private void cleanPanoramic(int series_id) {
        PanoramicDao panoramicDao = PanoramicDao.getInstance(context);
        Panoramic panoramic = panoramicDao.getBySeries_id(series_id);
        // One panoramic is looked up per series; null means the series has none.
        if (panoramic != null) {
            releaseAttachments(panoramic.images);
            panoramicDao.deleteById(panoramic.id);
        }
    }

    private void releaseAttachments(int[] attachment_ids) {
        // A row with no id array has nothing to release.
        if (attachment_ids == null) {
            return;
        }
        for (int attachment_id : attachment_ids) {
            releaseAttachment(attachment_id);
        }
    }

    /**
     * Lowers the attachment's reference count by one; a missing attachment is skipped.
     */
    private void releaseAttachment(int attachment_id) {
        AttachmentDao attachmentDao = AttachmentDao.getInstance(context);
        Attachment attachment = attachmentDao.getById(attachment_id);
        if (attachment != null) {
            // Each listing counts once: an attachment listed by a document and by a cutting of the
            // series loses 2 here.
            attachment.relation -= 1;
            attachmentDao.update(attachment);
        }
    }
}
