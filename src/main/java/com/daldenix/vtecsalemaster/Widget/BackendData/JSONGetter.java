/*
 * Checks the backend for content updates and downloads the changed data sets on a background
 * thread, handing the results to a Handler rather than storing them. run first fetches the
 * update/newest summary. It then either diffs the summary's twelve entries against the copy saved
 * under ApiUpdateJSON in the VTEC_JSON preferences, or downloads all twelve endpoints when no copy
 * is saved or this is not a login. Each downloaded body is queued in two parallel lists, keyed by
 * a function-name resource id, with the summary itself at index 0 under key -1. checkToken runs
 * after every request and sets needLogout, which stops the work and is reported in the message
 * sent at the end of the run.
 */
package com.daldenix.vtecsalemaster.Widget.BackendData;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.ORM.DBHelper;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONGetter implements Runnable {
    private Context context;
    private final String[] Preferences_DB_NAME = {"CategoriesJSON", "PivotsJSON", "ProcessJSON", "SeriesJSON", "MachinesJSON", "newsJSON", "aboutJSON", "successCasesJSON",
            "compareFieldsJSON", "compareValuesJSON", "businessFileJSON", "machinesSpecificationJSON"};

    /**
     * Relative endpoints, index-aligned with Function_ID and with the entries of the summary
     * array, so entry i of the summary describes API_SUBURL[i].
     */
    private final String[] API_SUBURL = {"categories", "categories/pivot", "process", "series", "machines", "news", "introductions", "cases"
            , "compare/fields", "machines/compare/flat", "business/file", "all/process/update"};

    /**
     * String resource ids used as keys in updateItems, so the receiver can tell which endpoint
     * each queued body came from.
     */
    private final int[] Function_ID = {R.string.function_name_categories, R.string.function_name_pivots, R.string.function_name_process, R.string.function_name_series,
            R.string.function_name_machines, R.string.function_name_news, R.string.function_name_about, R.string.function_name_success, R.string.function_name_compareFields,
            R.string.function_name_compareValues, R.string.function_name_businessFiles, R.string.function_name_machineSpecifications};
    private String token;
    private boolean isLogin;
    private boolean needUpdate;
    private boolean needLogout;
    private Handler handler;
    /**
     * Parallel to updateItemJSONs: the key at position n describes the JSON at position n, and -1
     * marks the summary JSON.
     */
    private ArrayList<Integer> updateItems;
    private ArrayList<String> updateItemJSONs;

    public JSONGetter(Context context, Handler handler, String token, boolean isLogin, boolean needUpdate) {
        super();
        this.context = context;
        this.handler = handler;
        this.token = token;
        this.isLogin = isLogin;
        this.needUpdate = needUpdate;
    }

    @Override
    public void run() {
        Connecter connecter = Connecter.getInstance();
        // The lists are recreated on each run, so a reused instance never resends bodies from an
        // earlier run.
        updateItems = new ArrayList<>();
        updateItemJSONs = new ArrayList<>();
        String response = connecter.getJSONContent("update/newest?token=" + token);

        // checkToken is called before the null and length checks, so a 401 body sets needLogout
        // even though it is not an array.
        checkToken(response);
        // Logout takes precedence over everything else; a summary of two characters or fewer, such
        // as "[]", is also treated as a failure and sends no update lists.
        if (needLogout)
            pushError();
        else if (response == null || response.length() <= 2)
            pushError();
        else {
            SharedPreferences sharedPreferences = context.getSharedPreferences("VTEC_JSON", 0);
            String lastResponse = sharedPreferences.getString("ApiUpdateJSON", "");
            // The diff path needs both a login and a saved summary; any other combination falls
            // through to a full download.
            if (isLogin && !lastResponse.equals("")) { //非第一次登录
                boolean error = false;
                try {
                    JSONArray rootArray = new JSONArray(response);
                    JSONArray lastArray = new JSONArray(lastResponse);
                    JSONArray updateArray = new JSONArray();
                    boolean isChanged = false;
                    // Both arrays must hold at least twelve entries; a shorter one makes
                    // getJSONObject throw JSONException, which is caught and reported as an error.
                    for (int i = 0; i < 12; i++) {
                        String updatedAt;
                        int count;
                        if (lastArray.getJSONObject(i) != null) {
                            updatedAt = lastArray.getJSONObject(i).getString("updated_at");
                            count = lastArray.getJSONObject(i).getInt("count");
                        } else {
                            updatedAt = "";
                            count = -1;
                        }
                        // An entry counts as unchanged only when both updated_at and count match,
                        // so a deleted row with an unchanged timestamp is still detected by the
                        // count. Unchanged entries keep the saved copy.
                        if (rootArray.getJSONObject(i).getString("updated_at").equals(updatedAt) && rootArray.getJSONObject(i).getInt("count") == count) {
                            updateArray.put(lastArray.getJSONObject(i));
                        } else if (needUpdate) {
                            String jsonString = connecter.getJSONContent(API_SUBURL[i] + "?token=" + token);
                            checkToken(jsonString);
                            // A failed or 401 download stops the loop; the bodies queued so far
                            // are still sent, with error set.
                            if (jsonString == null || needLogout) {//某一条json下载失败
                                error = true;
                                break;
                            }
                            updateArray.put(rootArray.getJSONObject(i));
                            isChanged = true;
                            putJSON(jsonString, Function_ID[i]);
                        } else {
                            // Without needUpdate, the new summary entry is recorded and isChanged
                            // is set, but the endpoint is not downloaded.
                            updateArray.put(rootArray.getJSONObject(i));
                            isChanged = true;
                        }
                    }
                    if (updateItems.size() > 0 || isChanged) {
                        // The summary goes to index 0 ahead of any queued bodies, and only when at
                        // least one entry differed.
                        updateItems.add(0, -1);
                        updateItemJSONs.add(0, updateArray.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = true;
                } finally {
                    // Running in finally guarantees that the handler gets a message even after a
                    // JSONException, with firstLogin left unset.
                    pushReturn(false, error, 0);
                }
            } else {//是第一次登录
                // On a login with no saved summary, every file recorded in FileDao is deleted and
                // all tables are cleared before the fresh download.
                if (isLogin) {
                    for (FileTable table : FileDao.getInstance(context).getAll()) {
                        File file = new File(table.filepath);
                        file.delete();
                    }
                    DBHelper.getInstance(context.getApplicationContext()).ClearAllTable();
                }

                boolean error = false;
                // Unlike the diff path, the summary is queued unconditionally here.
                updateItems.add(-1);
                updateItemJSONs.add(response);
                for (int i = 0; i < 12; i++) {
                    String jsonString = connecter.getJSONContent(API_SUBURL[i] + "?token=" + token);
                    checkToken(jsonString);
                    if (jsonString == null || needLogout) {//某一条json下载失败
                        error = true;
                        break;
                    }
                    putJSON(jsonString, Function_ID[i]);
                }
                // firstLogin is reported as true for every run of this branch, including runs
                // where isLogin is false.
                pushReturn(true, error, 0);
            }
        }
    }

    private void putJSON(String jsonString, int id) {
        updateItems.add(id);
        updateItemJSONs.add(jsonString);
    }

    /**
     * The firstLogin key is written only when true, so a receiver must read it with a default of
     * false.
     */
    private void pushReturn(boolean firstLogin, boolean error, int task) {
        Bundle data = new Bundle();
        if (firstLogin)
            data.putBoolean("firstLogin", true);
        data.putBoolean("error", error);
        data.putBoolean("needLogout", needLogout);
        data.putInt("Task", task);
        data.putIntegerArrayList("updateItems", updateItems);
        data.putStringArrayList("updateItemJSONs", updateItemJSONs);
        Message message = new Message();
        message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * Unlike pushReturn, this sends no updateItems or updateItemJSONs keys.
     */
    private void pushError() {
        Bundle data = new Bundle();
        data.putBoolean("error", true);
        data.putBoolean("needLogout", needLogout);
        data.putInt("Task", 0);
        Message message = new Message();
        message.setData(data);
        handler.sendMessage(message);
    }

    private void checkToken(String jsonString) {
        // Resetting first means the flag reflects only the most recent body checked, not any
        // earlier one.
        needLogout = false;
        // Only bodies starting with '{' are inspected, so array and empty payloads never trigger
        // logout. A malformed object leaves needLogout false.
        if (jsonString != null && jsonString.length() > 0 && jsonString.charAt(0) == '{') {   //检查Token
            try {
                JSONObject obj = new JSONObject(jsonString);
                if(obj.has("status_code")&&obj.getInt("status_code") == 401)
                    needLogout = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
