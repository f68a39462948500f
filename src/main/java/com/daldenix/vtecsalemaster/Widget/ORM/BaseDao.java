/*
 * Wraps one ORMLite Dao, fetched for a given entity class from the shared DBHelper singleton. Each
 * method catches SQLException, prints its stack trace and returns a fallback instead: -1 for
 * writes, null for single-row reads and an empty list for list reads. Subclasses use getDao for
 * queries this class does not offer.
 */
package com.daldenix.vtecsalemaster.Widget.ORM;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class BaseDao<T, ID> {

    /**
     * Set once by the constructor, and left null if DBHelper could not supply a Dao.
     */
    private Dao<T, ID> dao;

    protected BaseDao(Context context, Class<T> clazz) {
        try {
            dao = DBHelper.getInstance(context).getDao(clazz);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    protected Dao<T, ID> getDao() {
        return dao;
    }

    /**
     * Returns the row count ORMLite reports for the create, or -1 on failure. It is synchronized,
     * like update, so writes through one instance do not interleave.
     */
    public synchronized int insert(T t) {
        int index = -1;
        try {
            index = dao.create(t);
        } catch (SQLException e) {

            e.printStackTrace();
        }
        return index;
    }

    public int deleteById(ID id) {
        int result = -1;
        try {
            result = dao.deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public synchronized int update(T t) {
        int result = -1;
        try {
            result = dao.update(t);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public T getById(ID id) {
        T t = null;
        try {
            t = dao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return t;
    }

    /**
     * Sorts by the id column in descending order. BusinessDao overrides this method because its
     * rows are keyed by fake_id.
     */
    public List<T> getAll() {
        List<T> ret = null;
        try {
            ret = dao.queryBuilder().orderBy("id", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
            ret = Collections.emptyList();
        }
        return ret;
    }

    public List<T> getAllAscending() {
        List<T> ret = null;
        try {
            ret = dao.queryBuilder().orderBy("id", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
            ret = Collections.emptyList();
        }
        return ret;
    }

    /**
     * No ORDER BY is set, so the database decides which row comes first. Returns null when the
     * table is empty.
     */
    public T getFirstElement() {
        T t = null;
        try {
            t = dao.queryBuilder().queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return t;
    }

}
