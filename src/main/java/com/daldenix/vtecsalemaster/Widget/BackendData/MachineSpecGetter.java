/*
 * Checks a machine-specification update list against the locally stored update times and queues
 * each process whose specification data is new or changed. run parses the JSON array passed to the
 * constructor. For every process it compares three timestamps with the SpecUpdataTime row read by
 * process id. It hands mismatches to the shared instance as "&"-joined strings, then reports the
 * outcome as a Task 2 message carrying an Error text and a needLogout flag.
 */
package com.daldenix.vtecsalemaster.Widget.BackendData;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.daldenix.vtecsalemaster.Widget.ORM.Dao.SpecUpdateTimeDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.SpecUpdataTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MachineSpecGetter extends DataGetter implements Runnable {
    private String jsonString = "";
    public MachineSpecGetter(Context context, Handler handler, String machineSpecUpdateString) {
        super(context, handler);
        jsonString = machineSpecUpdateString;
    }

    @Override
    public void run() {
        // A null body means the download failed; it is reported with the error text and needLogout
        // false, and nothing is parsed.
        if (jsonString == null) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("Task", 2);
            bundle.putString("Error", "Machines' Specification get error.");
            bundle.putBoolean("needLogout", false);
            message.setData(bundle);
            instance.getHandler().sendMessage(message);
            return;
        }

        // The token check runs before parsing, so a 401 object is reported as needLogout while the
        // parse failure fills Error.
        boolean needLogout = checkToken(jsonString);
        String error = "";
        try {
            JSONArray machineSpecArray = new JSONArray(jsonString);
            SpecUpdateTimeDao specUpdateTimeDao = SpecUpdateTimeDao.getInstance(instance.getContext());
            for (int i = 0; i < machineSpecArray.length(); i++) {
                JSONObject processObject = machineSpecArray.getJSONObject(i);
                int process_id = processObject.getInt("process_id");
                String spec_updated_at = processObject.getString("spec_updated_at");
                String cond_updated_at = processObject.getString("cond_updated_at");
                String machine_spec_updated_at = processObject.getString("machine_spec_updated_at");
                // A missing row means the process was never stored, so it is always queued.
                SpecUpdataTime specTime = specUpdateTimeDao.getById(process_id);
                if (specTime == null) {
                    // Queued strings have the form id&spec&cond&machine; for example, process 7
                    // with times t1, t2 and t3 becomes "7&t1&t2&t3".
                    instance.addUpdatedProcessSpecJSON(process_id + "&" + spec_updated_at + "&" + cond_updated_at + "&" + machine_spec_updated_at);
                } else {
                    // A difference in any one of the three timestamps is enough to queue the
                    // process.
                    if (specTime != null && (!specTime.spec_updated_at.equals(spec_updated_at) || !specTime.cond_updated_at.equals(cond_updated_at) || !specTime.machine_spec_updated_at.equals(machine_spec_updated_at)))
                        instance.addUpdatedProcessSpecJSON(process_id + "&" + spec_updated_at + "&" + cond_updated_at + "&" + machine_spec_updated_at);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            error = "Machines' Specification get error.";
        } finally {
            // Running in finally means exactly one Task 2 message follows a parse, with an empty
            // Error text on success.
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("Task", 2);
            bundle.putString("Error", error);
            bundle.putBoolean("needLogout", needLogout);
            message.setData(bundle);
            instance.getHandler().sendMessage(message);
        }
    }
}
