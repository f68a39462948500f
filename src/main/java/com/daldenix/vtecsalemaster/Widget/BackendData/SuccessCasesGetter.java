/*
 * Applies a downloaded success-case list to the local table and its attachments. run parses the
 * JSON array given to the constructor and writes each case's id, titles and update time through
 * SuccessCaseDao. When insertOrUpdate returns a value other than 1, it saves the attachments with
 * saveAttachment and updates the row with the resulting ids. It then passes every id seen to clean
 * and posts one Task 2 message with Error text and needLogout to the shared handler.
 */
package com.daldenix.vtecsalemaster.Widget.BackendData;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.daldenix.vtecsalemaster.Widget.ORM.Dao.SuccessCaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.SuccessCase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuccessCasesGetter extends DataGetter implements Runnable {
    private String jsonString = "";

    public SuccessCasesGetter(Context context, Handler handler, String successCasesJSONString) {
        super(context, handler);
        jsonString = successCasesJSONString;
    }

    @Override
    public void run() {
        // A null body is reported at once as an error with needLogout false; no row is read or
        // written.
        if (jsonString == null) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("Task", 2);
            bundle.putString("Error", "Success case get error.");
            bundle.putBoolean("needLogout", false);
            message.setData(bundle);
            instance.getHandler().sendMessage(message);
            return;
        }

        // The token check runs before parsing, so a 401 object sets needLogout even though
        // JSONArray parsing then fails and fills Error.
        boolean needLogout = checkToken(jsonString);
        String error = "";
        try {
            JSONArray successArray = new JSONArray(jsonString);
            SuccessCaseDao successCaseDao = SuccessCaseDao.getInstance(instance.getContext());
            // The array is sized to the response length and filled in order, so it holds exactly
            // the ids the server returned.
            int[] ids = new int[successArray.length()];
            for (int i = 0; i < successArray.length(); i++) { //建立一个success case object和其资源的保存
                SuccessCase successCase;
                JSONObject successObj = successArray.getJSONObject(i);
                ids[i] = successObj.getInt("id");
                successCase = new SuccessCase();
                successCase.id = successObj.getInt("id");
                successCase.title = successObj.getString("title");
                successCase.title_en = successObj.getString("english_title");
                successCase.update_time = successObj.getString("updated_at");
                if (successCaseDao.insertOrUpdate(successCase) != 1) {  //保存附件并更新条目
                    // The previous attachment ids are read from the stored row and passed to
                    // saveAttachment together with the new attachments array.
                    int[] lastAttach = successCaseDao.getById(successCase.id).attachment_ids;
                    JSONArray attachArray = successObj.getJSONArray("attachments");
                    int[] attach = saveAttachment(instance.getContext(), attachArray, lastAttach);
                    successCase.update_time = successObj.getString("updated_at");
                    successCase.attachment_ids = attach;
                    successCaseDao.update(successCase);
                }
            }
            // These calls run only after every case has been written; a JSONException part way
            // through skips both.
            successCaseDao.clean(ids);
            successCaseDao.clean();
        } catch (JSONException e) {
            e.printStackTrace();
            error = "Success case get error.";
        } finally {
            // Running in finally means one Task 2 message goes out whether parsing succeeded or
            // threw JSONException.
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
