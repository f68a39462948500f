/*
 * A Runnable that parses a company history JSON array into CompanyHistory rows and stores each
 * row's attachments through saveAttachment. It reports the result to the shared handler as a Task
 * 2 message, with an error text and a logout flag.
 */
package com.daldenix.vtecsalemaster.Widget.BackendData;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CompanyHistoryDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.CompanyHistory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析公司历史的 JSON 内容并存入数据库
 */
public class HistoryGetter extends DataGetter implements Runnable {

    private String jsonString = "";
    public HistoryGetter(Context context, Handler handler, String str)
    {
        super(context, handler);
        this.jsonString = str;
    }

    @Override
    public void run() {
        // A null body reports an error without asking for logout.
        if (jsonString == null)
        {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("Task", 2);
            bundle.putString("Error", "Company history get error.");
            bundle.putBoolean("needLogout", false);
            msg.setData(bundle);
            instance.getHandler().sendMessage(msg);
            return;
        }
        // The token is checked before parsing. A 401 body is a JSON object, so the array parse
        // fails, and the catch reports needLogout true.
        boolean needLogout = checkToken(jsonString);
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            CompanyHistoryDao companyHistoryDao = CompanyHistoryDao.getInstance(instance.getContext());
            // Every row written between reset() and clean() is marked isAlive.
            companyHistoryDao.reset();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                CompanyHistory companyHistory = new CompanyHistory();
                companyHistory.id = jsonObject.getInt("id");
                companyHistory.content = jsonObject.getString("content");
                companyHistory.title = jsonObject.getString("title");
                companyHistory.english_title = jsonObject.getString("english_title");

                // Passing null as the old list counts every attachment as a new reference; only
                // the first id is kept on the row.
                int[] tmp = saveAttachment(instance.getContext(), jsonObject.getJSONArray("attachments"), null);
                if (tmp != null)
                {
                    if (tmp.length > 0)
                    {
                        companyHistory.attachment_id = tmp[0];
                    }
                }

                companyHistory.isAlive = true;
                companyHistoryDao.InsertOrUpdate(companyHistory);
            }
            companyHistoryDao.clean();
        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("Task", 2);
            bundle.putString("Error", "Company history get error.");
            bundle.putBoolean("needLogout", needLogout);
            msg.setData(bundle);
            instance.getHandler().sendMessage(msg);
            return;
        } catch (Throwable e) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("Task", 2);
            bundle.putString("Error", "");
            bundle.putBoolean("needLogout", needLogout);
            msg.setData(bundle);
            instance.getHandler().sendMessage(msg);
            throw e;
        }
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("Task", 2);
        bundle.putString("Error", "");
        bundle.putBoolean("needLogout", needLogout);
        msg.setData(bundle);
        instance.getHandler().sendMessage(msg);
    }
}
