/*
 * Replaces the stored comparison values with those in a JSON array. Each entry becomes a
 * CompareValue marked isAlive and is written through CompareValueDao. The writes are bracketed by
 * reset() before the first row and clean() after the last. Like the field getter, it reports a
 * single Task 2 message with "Error" and "needLogout" to the DataGetter's handler.
 */
package com.daldenix.vtecsalemaster.Widget.BackendData;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CompareValueDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.CompareValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompareValuesGetter extends DataGetter implements Runnable {
    private String jsonString = "";

    public CompareValuesGetter(Context context, Handler handler, String jsonString) {
        super(context, handler);
        this.jsonString = jsonString;
    }

    @Override
    public void run() {
        // A null response skips the token check and the parse and reports failure with needLogout
        // false.
        if (jsonString == null) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("Task", 2);
            bundle.putString("Error", "Compare values get error.");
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
            CompareValueDao compareValueDao = CompareValueDao.getInstance(instance.getContext());
            // Called before any row is written, so every entry in this response is stored after
            // the reset.
            compareValueDao.reset();
            for (int i = 0; i < data.length(); i++) {
                JSONObject compareValue = data.getJSONObject(i);

                CompareValue compareValues = new CompareValue();
                compareValues.id = compareValue.getInt("id");
                compareValues.field_id = compareValue.getInt("field_id");
                compareValues.machine_id = compareValue.getInt("machine_id");
                compareValues.value = compareValue.getString("value");
                compareValues.english_value = compareValue.getString("english_value");
                // Every row written in this pass is marked alive.
                compareValues.isAlive = true;
                compareValueDao.InsertOrUpdate(compareValues);
            }
            // Only reached when every entry parsed. A JSONException partway through leaves the
            // rows written so far and skips clean().
            compareValueDao.clean();
        } catch (JSONException e) {
            e.printStackTrace();
            error = "Compare values get error.";
        } finally {
            // Sends one Task 2 message on both paths. An empty Error text means success.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("Task", 2);
            bundle.putString("Error", error);
            bundle.putBoolean("needLogout", needLogout);
            msg.setData(bundle);
            instance.getHandler().sendMessage(msg);
        }
    }
}
