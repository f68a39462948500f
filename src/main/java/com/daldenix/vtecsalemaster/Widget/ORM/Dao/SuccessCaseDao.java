/*
 * Keeps local success-case rows, compares their update_time against incoming cases, and trims them
 * either to a fixed count or to the ids the server lists.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.SuccessCase;

import java.util.List;

/**
 * Description: 成功案例 数据库 Dao
 */

public class SuccessCaseDao extends BaseDao<SuccessCase, Integer> {

    private static SuccessCaseDao instance = null;

    public static SuccessCaseDao getInstance(final Context context) {
        if (instance == null) {
            synchronized (SuccessCaseDao.class) {
                if (instance == null) {
                    instance = new SuccessCaseDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private SuccessCaseDao(Context context) {
        super(context, SuccessCase.class);
    }

    //返回值：0 新插入，1 更新时间未变，-1 更新时间不同
    public int insertOrUpdate(final SuccessCase sc) {
        // A new row is stored with update_time blanked, so the next call for that id carrying a
        // non-empty time returns -1. An existing row is never written here; only the comparison
        // result is returned.
        SuccessCase temp = getById(sc.id);
        if (temp == null) {
            sc.update_time = "";
            super.insert(sc);
            return 0;
        } else {
            if (temp.update_time.equals(sc.update_time)) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    public void clean() {
        //只保留前 30 条数据
        List<SuccessCase> temp = super.getAll();
        // Which 30 rows stay depends on the order getAll returns. With 35 rows, indices 30 through
        // 34 are deleted.
        if (temp.size() > 30) {
            for (int i = 30; i < temp.size(); i++) {
                super.deleteById(temp.get(i).id);
            }
        }
    }

    //删除不在服务器 ID 列表中的本地数据
    public void clean(int[] server_id) {
        // Each local row scans the whole id array, so the cost is local rows times server ids. An
        // empty array deletes every local row.
        List<SuccessCase> local = super.getAll();
        for (SuccessCase sc : local) {
            boolean is_delete = true;
            for (int id : server_id) {
                if (sc.id == id) {
                    is_delete = false;
                    break;
                }
            }
            if (is_delete)
                super.deleteById(sc.id);
        }
    }

}
