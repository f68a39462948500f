/*
 * Reads and prunes process-line rows, filtering them by data in two other tables: Series rows
 * through SeriesDao, and category links through PivotDao. getAllWithRelation keeps a line only if
 * it has at least one alive series and at least one category link. getByIdList keeps the caller's
 * id order and skips ids with no row, and clean deletes lines whose alive flag is false.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.daldenix.vtecsalemaster.Widget.ORM.BaseTableDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessLine;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Series;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Description: 工程行 数据库 Dao
 */

public class ProcessLineDao extends BaseTableDao<ProcessLine, Integer> {


    private static ProcessLineDao instance = null;

    public static ProcessLineDao getInstance(final Context context) {
        if (instance == null) {
            synchronized (ProcessLineDao.class) {
                if (instance == null) {
                    instance = new ProcessLineDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private ProcessLineDao(Context context) {
        super(context, ProcessLine.class);
    }

    //获取有存活显示且被大类关联的工程行
    public List<ProcessLine> getAllWithRelation(Context context) {
        SeriesDao seriesDao = SeriesDao.getInstance(context);

        // Two passes run over the lines. The first drops lines with no alive series, and the
        // second drops lines that no category links to. For example, line A (one alive series),
        // line B (no alive series) and line C (alive series but no pivot rows) give [A].
        List<ProcessLine> tempResult = super.getAll();
        List<ProcessLine> result = new ArrayList<>(tempResult.size());
        //去除子项都为空的工程行
        for (ProcessLine processLine : tempResult) {
            List<Series> tempList = seriesDao.getByProessLineId(processLine.id);

            // The count is only tested against zero, so one alive series is enough to keep the
            // line.
            int count = 0;
            for (Series item : tempList) {
                if (item.alive) {
                    count++;
                }
            }

            if (count != 0) {
                result.add(processLine);
            }
        }

        tempResult = result;
        result = new ArrayList<>(tempResult.size());

        //去除未被使用的工程行
        PivotDao pDao = PivotDao.getInstance(context);
        for (ProcessLine item : tempResult) {
            if (pDao.isPrpcessLineRelation(item.id)) {
                result.add(item);
            }
        }

        return result;
    }

    //根据工程行 ID 集合 查询 工程行
    public List<ProcessLine> getByIdList(List<Integer> list_id) {
        // Ids with no row are skipped, so the result can be shorter than the input. An empty input
        // gives an empty list, and a null list throws on the loop.
        List<ProcessLine> result = new ArrayList<>();
        for (Integer item : list_id) {
            ProcessLine temp = getById(item);
            if (temp != null) {
                result.add(temp);
            }
        }

        // With more than one line found, the list is copied through an array into a new ArrayList
        // that holds the same elements in the same order.
        if (result.size() > 1) {
            ProcessLine[] tempList = new ProcessLine[result.size()];
            tempList = result.toArray(tempList);
            result = new ArrayList<>(Arrays.asList(tempList));
        }

        return result;
    }

    //清理 未存活 的工程行
    public void clean() {
        // Each line whose alive flag is false is deleted by its id, one delete call per line.
        List<ProcessLine> temp = super.getAll();
        for (ProcessLine item : temp) {
            if (!item.alive) {
                super.deleteById(item.id);
            }
        }
    }


}
