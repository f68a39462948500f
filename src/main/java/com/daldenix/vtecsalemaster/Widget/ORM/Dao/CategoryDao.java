/*
 * Shared DAO for categories, built on the table base class, that returns them sorted by their
 * number column and deletes those no longer marked alive. release drops the cached instance, so
 * the next getInstance call builds a fresh one.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.daldenix.vtecsalemaster.Widget.ORM.BaseTableDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Category;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class CategoryDao extends BaseTableDao<Category, Integer> {
    private static CategoryDao instance;

    public static CategoryDao getInstance(Context context) {
        if (instance == null) {
            synchronized (CategoryDao.class) {
                if (instance == null)
                    instance = new CategoryDao(context.getApplicationContext());
            }
        }
        return instance;
    }

    private CategoryDao(Context context) {
        super(context, Category.class);
    }

    @Override
    public List<Category> getAll() {
        try {
            //根据分类的编号，升序排列
            return getDao().queryBuilder().orderBy("number", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    @Override
    public List<Category> getAllAscending() {
        try {
            //根据分类的编号，降序排列
            return getDao().queryBuilder().orderBy("number", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    public void clean() {
        // Uses the base-class getAll rather than the number-ordered override, then deletes each
        // row whose alive flag is false, one id at a time.
        List<Category> allDatas = super.getAll();
        for (Category data : allDatas) {
            if (!data.alive) {
                super.deleteById(data.id);
            }
        }
    }

    public void release() {
        // Clears only the cached singleton; callers still holding the old reference keep using it.
        instance = null;
    }

}
