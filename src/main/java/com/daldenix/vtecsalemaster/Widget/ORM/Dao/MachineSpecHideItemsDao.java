/*
 * Provides the single shared accessor for hidden spec items; all queries and writes come from
 * BaseDao, and this class only adds the lazily built instance.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.daldenix.vtecsalemaster.Widget.ORM.BaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.MachineSpecHideItems;

public class MachineSpecHideItemsDao extends BaseDao<MachineSpecHideItems,Integer> {

    private static MachineSpecHideItemsDao instance;
    private MachineSpecHideItemsDao(Context context) {
        super(context, MachineSpecHideItems.class);
    }

    public static MachineSpecHideItemsDao getInstance(Context context) {
        if (instance == null) {
            // Locking on the class makes concurrent first calls still create a single instance.
            synchronized (MachineSpecHideItemsDao.class) {
                if (instance == null) {
                    instance = new MachineSpecHideItemsDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }
}
