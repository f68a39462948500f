/*
 * Manages series rows, each tied to a process line and ordered by a number column. insertOrUpdate
 * keeps the locally held isDownload flag when a series is written again. The two list readers
 * return a line's series sorted by number in opposite directions. Deleting series is handed to a
 * CleanSeriesContentThread, which is given the list and told to delete the series. cleanByID and
 * clean return right after calling start() on it.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.daldenix.vtecsalemaster.Widget.CleanSeriesContentThread;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseTableDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessLine;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Series;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Description: 显示 数据库 Dao
 */

public class SeriesDao extends BaseTableDao<Series, Integer> {

    private static SeriesDao instance = null;

    public static SeriesDao getInstance(final Context context) {
        if (instance == null) {
            synchronized (SeriesDao.class) {
                if (instance == null) {
                    instance = new SeriesDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private SeriesDao(Context context) {
        super(context, Series.class);
    }

    /**
     * A new row starts with isDownload and isUpdate false, whatever the incoming object says. For
     * an existing row, the stored isDownload is copied onto the incoming object before the update,
     * so that flag survives. isUpdate on update comes from the incoming object.
     */
    @Override
    public int insertOrUpdate(final Series obj) {
        Series temp = getById(obj.id);
        if (temp == null) {
            obj.isDownload = false;
            obj.isUpdate = false;
            return insert(obj);
        }
        obj.isDownload = temp.isDownload;
        return update(obj);
    }

    //通过 工程行 ID 获取 显示 List
    public List<Series> getByProessLineId(int processline_id) {
        List<Series> result = null;
        try {
            // Sorted ascending by number, so numbers 3, 1, 2 come back as 1, 2, 3. A failure gives
            // an empty immutable list.
            QueryBuilder<Series, Integer> queryBuilder = getDao().queryBuilder();

            Where<Series, Integer> where = queryBuilder.where();
            where.eq("processline_id", processline_id);

            queryBuilder.orderBy("number", true);

            result = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            result = Collections.emptyList();
        }
        return result;
    }

    //通过 工程行 ID 获取 显示 List
    public List<Series> getByProessLineIdAscending(int processline_id) {
        List<Series> result = null;
        try {
            QueryBuilder<Series, Integer> queryBuilder = getDao().queryBuilder();

            Where<Series, Integer> where = queryBuilder.where();
            where.eq("processline_id", processline_id);

            // Passing false sorts by number descending, so numbers 3, 1, 2 come back as 3, 2, 1.
            queryBuilder.orderBy("number", false);

            result = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            result = Collections.emptyList();
        }
        return result;
    }

    public void cleanByID(Context context, int proess_line) {
        // Every series of the line, alive or not, is passed to the thread for deletion.
        List<Series> temp = getByProessLineId(proess_line);

        CleanSeriesContentThread thread = new CleanSeriesContentThread(context);
        thread.setSeriesList(temp);
        thread.setNeedDeleteSeries(true);
        thread.start();
    }

    //清理 无效的 显示
    public void clean(Context context) {
        //收集未存活且所属工程行已不存在的 显示
        ProcessLineDao processLineDao = ProcessLineDao.getInstance(context);
        // A series is collected only when it is not alive and its process line row no longer
        // exists. A dead series whose line still exists is kept. If ProcessLineDao.clean ran
        // first, series of the lines it removed can then qualify.
        List<Series> temp = super.getAll();
        List<Series> delete_series_list = new ArrayList<>();
        for (Series series : temp) {
            if (!series.alive) {
                ProcessLine processLine = processLineDao.getById(series.processline_id);
                if (processLine == null) {
                    delete_series_list.add(series);
                }
            }
        }

        // The thread is started even when nothing was collected.
        CleanSeriesContentThread thread = new CleanSeriesContentThread(context);
        thread.setSeriesList(delete_series_list);
        thread.setNeedDeleteSeries(true);
        thread.start();
    }

}
