/*
 * Caches news items, reports on insert whether an item is new or changed, and prunes the table
 * either by position or against a list of ids to keep.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.NewsTable;

import java.util.List;

public class NewsDao extends BaseDao<NewsTable,Integer> {


    private static NewsDao instance;
    private NewsDao(Context context) {
        super(context, NewsTable.class);
    }

    public static NewsDao getInstance(Context context) {
        if (instance == null) {
            synchronized (NewsDao.class) {
                if (instance == null) {
                    instance = new NewsDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Returns 0 when d was inserted, 1 when a row with d.id exists with the same update_time, and
     * -1 when the update_time differs.
     */
    public int insertOrUpdate(NewsTable d){
        NewsTable existed = super.getById(d.id);
        if (existed==null)
        {
            // update_time is overwritten on d itself before the insert, so the stored value is not
            // the one received, and the caller's object changes too.
            d.update_time = "";
            super.insert(d);
            return 0;
        }else {
            // existed.update_time must not be null, or equals throws.
            if (existed.update_time.equals(d.update_time))
                return 1;
            else
                return -1;
        }
    }


    public void clean(){
        List<NewsTable> list = super.getAll();
        // Keeps the first 30 rows in getAll order: with 35 rows, indices 30 to 34 are deleted and
        // 30 remain.
        if (list.size() > 30){
            for (int i = 30;i<list.size();i++){
                super.deleteById(list.get(i).id);
            }
        }
    }

    /**
     * Deletes every row whose id is not in ids; an empty array deletes all rows.
     */
    public void clean(int[] ids){
        List<NewsTable> all = super.getAll();
        for (NewsTable newsTable : all){
            boolean delete = true;
            for (int id : ids){
                if (newsTable.id == id)
                {
                    delete = false;
                    break;
                }
            }
            if (delete){
                super.deleteById(newsTable.id);
            }
        }


    }


}
