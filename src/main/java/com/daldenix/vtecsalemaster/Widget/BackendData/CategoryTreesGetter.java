/*
 * Rebuilds the local catalogue tables from five JSON response bodies and then sends a Task 2
 * message through the handler reached via `instance`. The bodies are categories, pivots, process
 * lines, series and machines, held in a `SparseArray` keyed by string resource ids. `run` checks
 * each body with `checkToken` and stops at the first one that requires logout. It aborts with an
 * error if any body read is an empty string, then aborts with `needLogout` true if logout was
 * required. Otherwise each present body is parsed in a fixed order: pivots, categories, process
 * lines, series, machines. Most tables are wrapped in their DAO's `reset` and `clean` calls.
 * Series and machine changes set `isUpdate` on already-downloaded series so they are fetched
 * again.
 */
package com.daldenix.vtecsalemaster.Widget.BackendData;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.ORM.BaseTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CategoryDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MachineDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.PivotDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessLineDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.SeriesDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Category;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Machine;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Pivot;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessLine;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Series;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryTreesGetter extends DataGetter implements Runnable
{
    /**
     * A key absent from the array yields null, and that table is then left untouched by `run`.
     */
    private SparseArray<String> jsonString = null;
    /**
     * Position matters: the switch in `run` maps index 0 to categories through index 4 to
     * machines, so reordering this array would put bodies into the wrong tables.
     */
    private final int[] KEYS = new int[]{R.string.function_name_categories, R.string.function_name_pivots, R.string.function_name_process, R.string.function_name_series, R.string.function_name_machines};

    public CategoryTreesGetter(Context context, Handler handler, SparseArray<String> jsonString)
    {
        super(context, handler);
        this.jsonString = jsonString;
    }

    @Override
    public void run()
    {
        String categoriesStr = null;
        String pivotsStr = null;
        String processLineStr = null;
        String seriesStr = null;
        String machinesStr = null;

        boolean needLogout = false;
        // `needLogout` is overwritten on each pass, but the break keeps a true value; bodies after
        // the key that required logout stay null.
        for (int i = 0; i < KEYS.length; i++)
        {
            needLogout = checkToken(jsonString.get(KEYS[i]));
            switch (i)
            {
                case 0:
                    categoriesStr = jsonString.get(KEYS[i]);
                    break;
                case 1:
                    pivotsStr = jsonString.get(KEYS[i]);
                    break;
                case 2:
                    processLineStr = jsonString.get(KEYS[i]);
                    break;
                case 3:
                    seriesStr = jsonString.get(KEYS[i]);
                    break;
                case 4:
                    machinesStr = jsonString.get(KEYS[i]);
                    break;
            }

            if (needLogout)
                break;
        }

        // An empty string counts as a failed fetch and is reported before the logout check, so an
        // empty body read earlier wins over a later logout signal.
        if ((categoriesStr != null && categoriesStr.equals("")) || (pivotsStr != null && pivotsStr.equals("")) || (processLineStr != null && processLineStr.equals("")) || (seriesStr != null && seriesStr.equals("")) || (machinesStr != null && machinesStr.equals("")))
        {
            Message msg = new Message();
            Bundle b = new Bundle();

            b.putInt("Task", 2);
            b.putString("Error", "Directory items get error.");
            b.putBoolean("needLogout", false);

            msg.setData(b);

            instance.getHandler().sendMessage(msg);

            return;
        }

        if (needLogout)
        {
            Message msg = new Message();
            Bundle b = new Bundle();

            b.putInt("Task", 2);
            b.putString("Error", "");
            b.putBoolean("needLogout", true);

            msg.setData(b);

            instance.getHandler().sendMessage(msg);

            return;
        }

        boolean parseFailed = false;

        try
        {
            // Pivots are cleaned first and then added with plain inserts, with no `reset` step and
            // no per-row update.
            if (pivotsStr != null)
            {
                PivotDao pivotDao = PivotDao.getInstance(instance.getContext());
                pivotDao.clean();
                JSONArray pivot_list = new JSONArray(pivotsStr);

                storagePivots(pivot_list, pivotDao);
            }

            if (categoriesStr != null)
            {
                CategoryDao categoryDao = CategoryDao.getInstance(instance.getContext());
                // `storageBasicInfo` sets `alive` on every row written between `reset` and
                // `clean`, so `clean` sees all rows from this response marked alive.
                categoryDao.reset();
                JSONArray category_list = new JSONArray(categoriesStr);

                storageCategories(category_list, categoryDao);
                categoryDao.clean();
            }

            if (processLineStr != null)
            {
                ProcessLineDao processLineDao = ProcessLineDao.getInstance(instance.getContext());
                processLineDao.reset();
                JSONArray processline_list = new JSONArray(processLineStr);

                storageProcessLines(processline_list, processLineDao);
                processLineDao.clean();
            }

            if (seriesStr != null)
            {
                SeriesDao seriesDao = SeriesDao.getInstance(instance.getContext());
                seriesDao.reset();
                JSONArray series_list = new JSONArray(seriesStr);

                storageSeries(series_list, seriesDao);
                seriesDao.clean(instance.getContext());
            }

            // Machines run after series on purpose: `storageSeries` recomputes `isUpdate` for each
            // series, so it would overwrite flags set by `storageMachines` if the order were
            // reversed.
            if (machinesStr != null)
            {
                MachineDao machineDao = MachineDao.getInstance(instance.getContext());
                machineDao.reset();
                JSONArray machine_list = new JSONArray(machinesStr);

                storageMachines(machine_list, machineDao);
                machineDao.clean(instance.getContext());
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
            // The flag stops `finally` from also sending the success message after this `return`.
            parseFailed = true;

            Message msg = new Message();
            Bundle b = new Bundle();

            b.putInt("Task", 2);
            b.putString("Error", "Directory items get error.");

            msg.setData(b);

            instance.getHandler().sendMessage(msg);

            return;
        } finally
        {
            if (!parseFailed)
            {
                Message msg = new Message();
                Bundle b = new Bundle();

                b.putInt("Task", 2);
                b.putString("Error", "");

                msg.setData(b);

                instance.getHandler().sendMessage(msg);
            }
        }
    }

    /**
     * Stores each machine and flags its series for re-download when the machine is new, or when
     * its "updated_at" differs from the stored row. The series is flagged only if it exists and is
     * already downloaded.
     */
    private void storageMachines(JSONArray machine_list, MachineDao machineDao) throws JSONException
    {
        for (int i = 0; i < machine_list.length(); i++)
        {
            JSONObject obj = machine_list.getJSONObject(i);
            Machine machine = new Machine();
            storageBasicInfo(machine, obj, i);

            machine.series_id = obj.getInt("series_id");
            machine.x = obj.getInt("x");
            machine.y = obj.getInt("y");

            // Example: stored update_date "A" and incoming "B" flags the series, while equal
            // strings leave it alone; the row is written in both cases.
            Machine old = machineDao.getById(machine.id);
            if (old == null)
            {
                SeriesDao seriesDao = SeriesDao.getInstance(instance.getContext());
                Series series = seriesDao.getById(machine.series_id);

                if (series != null && series.isDownload)
                {
                    series.isUpdate = true;
                    seriesDao.update(series);
                }
                machineDao.insert(machine);
            }
            else
            {
                if (!machine.update_date.equals(old.update_date))
                {
                    SeriesDao seriesDao = SeriesDao.getInstance(instance.getContext());
                    Series series = seriesDao.getById(machine.series_id);

                    if (series != null && series.isDownload)
                    {
                        series.isUpdate = true;
                        seriesDao.update(series);
                    }
                }
                machineDao.update(machine);
            }
        }
    }

    /**
     * Stores each series with its thumbnail, carrying over the downloaded state of an existing row
     * and setting `isUpdate` only for downloaded series whose "updated_at" changed.
     */
    private void storageSeries(JSONArray series_list, SeriesDao seriesDao) throws JSONException
    {
        for (int i = 0; i < series_list.length(); i++)
        {
            JSONObject obj = series_list.getJSONObject(i);
            Series series = new Series();
            storageBasicInfo(series, obj, i);

            Series check_series = seriesDao.getById(series.id);

            // For an existing series the stored thumbnail id is passed to `saveAttachment`; for a
            // new one null is passed.
            int[] thumbnailIDs = null;

            if (check_series != null)
                thumbnailIDs = new int[]{check_series.thumbnail_attachment_id};

            // The first id returned becomes the thumbnail; a null or empty result stores -1.
            int[] returnIDs = instance.saveAttachment(instance.getContext(), obj.getJSONArray("attachments"), thumbnailIDs);
            if (returnIDs != null && returnIDs.length > 0)
                series.thumbnail_attachment_id = returnIDs[0];
            else
                series.thumbnail_attachment_id = -1;

            series.processline_id = obj.getInt("process_id");

            if (check_series != null)
            {
                series.isDownload = check_series.isDownload;    // 用原先Series假如已經下載好了的

                // A series that is not downloaded never carries `isUpdate`, whatever its
                // timestamps.
                series.isUpdate = false;
                if (check_series.isDownload)
                    series.isUpdate = !series.update_date.equals(check_series.update_date); // 網頁端上次更新的時間，與最後存到SQL時的數值必須不同才需要下載
                seriesDao.update(series);   // 把最新資料更新到DB
            }
            else
                seriesDao.insert(series);
        }
    }

    /**
     * Stores each process line with English description and thumbnail, following the same
     * thumbnail rule as series: the first returned id, or -1.
     */
    private void storageProcessLines(JSONArray processline_list, ProcessLineDao processLineDao) throws JSONException
    {
        for (int i = 0; i < processline_list.length(); i++)
        {
            JSONObject obj = processline_list.getJSONObject(i);
            ProcessLine process = new ProcessLine();
            storageBasicInfo(process, obj, i);

            process.english_description = obj.getString("english_description");

            ProcessLine check_process = processLineDao.getById(process.id);

            int[] thumbnailIDs = null;

            if (check_process != null)
                thumbnailIDs = new int[]{check_process.thumbnail_id};

            int[] returnIDs = saveAttachment(instance.getContext(), obj.getJSONArray("attachments"), thumbnailIDs);
            if (returnIDs != null && returnIDs.length > 0)
                process.thumbnail_id = returnIDs[0];
            else
                process.thumbnail_id = -1;

            processLineDao.insertOrUpdate(process);
        }
    }

    /**
     * Categories carry only the shared base fields and are written with insert-or-update.
     */
    private void storageCategories(JSONArray category_list, CategoryDao categoryDao) throws JSONException
    {
        for (int i = 0; i < category_list.length(); i++)
        {
            JSONObject obj = category_list.getJSONObject(i);
            Category category = new Category();

            storageBasicInfo(category, obj, i);

            categoryDao.insertOrUpdate(category);
        }
    }

    /**
     * Pivot rows link a category id to a process line id; only the three ids are read from each
     * element.
     */
    private void storagePivots(JSONArray pivot_list, PivotDao pivotDao) throws JSONException
    {
        for (int i = 0; i < pivot_list.length(); i++)
        {
            JSONObject obj = pivot_list.getJSONObject(i);
            Pivot pivot = new Pivot();

            pivot.id = obj.getInt("id");
            pivot.category_id = obj.getInt("category_id");
            pivot.processline_id = obj.getInt("process_id");

            pivotDao.insert(pivot);
        }
    }

    /**
     * Fills the fields common to every catalogue table and marks the row alive. `number` is the
     * element's index, so the third element gets 2, and it keeps the server's ordering.
     */
    private void storageBasicInfo(BaseTable dbItem, JSONObject obj, int serializeNum) throws JSONException
    {
        dbItem.id = obj.getInt("id");
        dbItem.number = serializeNum;
        dbItem.name = obj.getString("name");
        dbItem.english_name = obj.getString("english_name");
        dbItem.slug = obj.getString("slug");
        dbItem.update_date = obj.getString("updated_at");
        dbItem.description = obj.getString("description");
        dbItem.alive = true;
    }
}
