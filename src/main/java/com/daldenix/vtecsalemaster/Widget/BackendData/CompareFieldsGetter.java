/*
 * Turns a JSON array of comparison fields, possibly nested through each entry's "children" array,
 * into rows saved by CompareFieldsDao. run() is meant to execute on a worker thread and always
 * reports back to the handler held by the DataGetter base with a Task 2 message. That message
 * carries an "Error" text, empty on success, and a "needLogout" flag taken from checkToken.
 * peerFields walks the tree depth first, so a parent is saved before its children.
 */
package com.daldenix.vtecsalemaster.Widget.BackendData;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CompareFieldsDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.CompareFields;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompareFieldsGetter extends DataGetter implements Runnable {
    private String jsonString = "";

    public CompareFieldsGetter(Context context, Handler handler, String jsonString) {
        super(context, handler);
        this.jsonString = jsonString;
    }

    @Override
    public void run() {

        // A null response skips checkToken and the parse and reports the error at once, with
        // needLogout false.
        if (jsonString == null) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("Task", 2);
            bundle.putString("Error", "Compare fields get error.");
            bundle.putBoolean("needLogout", false);
            msg.setData(bundle);
            instance.getHandler().sendMessage(msg);
            return;
        }
        // 檢查 Token
        boolean needLogout = checkToken(jsonString);

        String error = "";
        try {
            JSONArray data = new JSONArray(jsonString);
            CompareFieldsDao compareFieldsDao = CompareFieldsDao.getInstance(instance.getContext());
            peerFields(data, compareFieldsDao);
        } catch (JSONException e) {
            e.printStackTrace();
            error = "Compare fields get error.";
        } finally {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("Task", 2);
            bundle.putBoolean("needLogout", needLogout);
            bundle.putString("Error", error);
            msg.setData(bundle);
            instance.getHandler().sendMessage(msg);
        }
    }

    private void peerFields(JSONArray data, CompareFieldsDao compareFieldsDao) throws JSONException {

        // One object per recursion level is refilled for every sibling before InsertOrUpdate, and
        // each nested call makes its own.
        CompareFields compareFields = new CompareFields();
        for (int i = 0; i < data.length(); i++) {
            JSONObject compareField = data.getJSONObject(i);
            String parentId = compareField.getString("parent_id");

            // A JSON null read through getString arrives as the text "null" and is stored as -1.
            // For example "12" gives 12.
            if (parentId.equals("null")) {
                compareFields.parent_id = -1;
            } else {
                compareFields.parent_id = Integer.parseInt(parentId);
            }

            compareFields.id = Integer.parseInt(compareField.getString("id"));
            // The order is the index within the entry's own sibling array, so every children list
            // starts again at 0.
            compareFields.order = i;
            compareFields.name = compareField.getString("name");
            compareFields.english_name = compareField.getString("english_name");
            compareFieldsDao.InsertOrUpdate(compareFields);
            // getJSONArray throws if "children" is missing, which aborts the whole import with the
            // error message.
            JSONArray subArray = compareField.getJSONArray("children");
            if (subArray != null && subArray.length() > 0) {
                peerFields(subArray, compareFieldsDao);
            }
        }
    }
}
