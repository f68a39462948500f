/*
 * Queries machines placed on an x/y grid within a series. Most reads keep only rows whose alive is
 * true, and getMachineXs and getMachineYsByX reduce rows to distinct coordinate values in the
 * order they are first seen. deleteBySeriesID removes a series' machines one by one through the
 * base class. clean deletes nothing; it finds machines whose alive is false and sets isUpdate on
 * their series. Failures are printed and yield empty lists or null.
 */
package com.daldenix.vtecsalemaster.Widget.ORM.Dao;

import android.content.Context;

import com.daldenix.vtecsalemaster.Widget.ORM.BaseTableDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Machine;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Series;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MachineDao extends BaseTableDao<Machine,Integer>{
    private static MachineDao instance;
    private MachineDao(Context context) {
        super(context, Machine.class);
    }

    public static MachineDao getInstance(Context context) {
        if (instance == null) {
            synchronized (MachineDao.class) {
                if (instance == null) {
                    instance = new MachineDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public List<Machine> getBySeriesID(int series_id){
        try {
            // Only machines with alive set to true are returned.
            return getDao()
                    .queryBuilder()
                    .where()
                    .eq("series_id",series_id)
                    .and()
                    .eq("alive",true)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    public List<Machine> getBySeriesIDAndXY(int series_id,int x,int y){
            try {
                return getDao()
                        .queryBuilder()
                        .where()
                        .eq("series_id",series_id)
                        .and()
                        .eq("x",x)
                        .and()
                        .eq("y",y)
                        .and()
                        .eq("alive",true)
                        .query();
            } catch (SQLException e) {
                e.printStackTrace();
                return Collections.emptyList();
            }
        }

    public void deleteBySeriesID(int series_id){
        try {
            // queryForEq ignores the alive flag, so both dead and live machines of the series are
            // deleted.
            List<Machine> list =  getDao().queryForEq("series_id",series_id);
            for (Machine machine : list)
                super.deleteById(machine.id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Integer> getMachineXs(int series_id){
        // Built on getBySeriesID, so only live machines supply x values.
        List<Machine> machines = getBySeriesID(series_id);
        ArrayList<Integer> xd = new ArrayList<>();
        for (Machine machine : machines){
            // contains drops repeats while keeping first-seen order: x values 2, 1, 2 give [2, 1].
            // Boxed Integers are compared with equals, so values outside the small cached range
            // still match.
            if (!xd.contains(machine.x))
                xd.add(machine.x);
        }
        return xd;
    }

    public ArrayList<Integer> getMachineYsByX(int series_id,int x){
       try {

           // This query has no alive condition, so y values of dead machines in column x are
           // included.
           List<Machine> list =  getDao()
                   .queryBuilder()
                   .where()
                   .eq("series_id",series_id)
                   .and()
                   .eq("x",x)
                   .query();

           ArrayList<Integer> yd = new ArrayList<>();
           for (Machine machine : list){
               if (!yd.contains(machine.y))
                   yd.add(machine.y);
           }
           return yd;
       } catch (SQLException e) {
           e.printStackTrace();
           // Returns a new empty ArrayList on failure, matching the declared return type.
           return new ArrayList<>();
       }
    }

    public Machine getByXY(int series_id,int x,int y){
        try {
            // Returns the first machine at the position whatever its alive flag, or null if there
            // is none or the query fails.
            return getDao()
                    .queryBuilder()
                    .where()
                    .eq("series_id",series_id)
                    .and()
                    .eq("x",x)
                    .and()
                    .eq("y",y)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void clean(Context context){
        SeriesDao seriesDao = SeriesDao.getInstance(context);
        List<Machine> machines = super.getAll();
        for (Machine machine:machines){
            if (!machine.alive){
                // The series is looked up once per dead machine, so a series with three dead
                // machines is fetched and updated three times.
                Series series = seriesDao.getById(machine.series_id);
                // A machine whose series row is missing is skipped.
                if (series != null)
                {
                    series.isUpdate = true;
                    seriesDao.update(series);
                }
            }
        }
    }
}
