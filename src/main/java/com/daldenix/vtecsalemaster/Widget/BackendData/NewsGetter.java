/*
 * Applies a downloaded news list to the local news table and its attachments. run parses the JSON
 * array given to the constructor and writes each item's id, titles and update time through
 * NewsDao. Attachments are saved only when insertOrUpdate returns a value other than 1. The ids
 * seen are then passed to clean, and the outcome goes to the shared handler as a Task 2 message
 * with Error text and needLogout.
 */
package com.daldenix.vtecsalemaster.Widget.BackendData;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.daldenix.vtecsalemaster.Widget.ORM.Dao.NewsDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.NewsTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsGetter extends DataGetter implements Runnable {
    private String jsonString = "";

    public NewsGetter(Context context, Handler handler, String newsJSONString) {
        super(context, handler);
        jsonString = newsJSONString;
    }

    @Override
    public void run() {
        // A null body means the download failed; it is reported with needLogout false and no table
        // is touched.
        if (jsonString == null) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("Task", 2);
            bundle.putString("Error", "News get error.");
            bundle.putBoolean("needLogout", false);
            message.setData(bundle);
            instance.getHandler().sendMessage(message);
            return;
        }

        // The token check comes before parsing, so a 401 object is reported through needLogout as
        // well as through the parse error.
        boolean needLogout = checkToken(jsonString);
        String error = "";
        try {
            JSONArray newsArray = new JSONArray(jsonString);
            NewsDao newsDao = NewsDao.getInstance(instance.getContext());
            // The ids are collected from every item in the response for the clean calls after the
            // loop.
            int[] ids = new int[newsArray.length()];
            for (int i = 0; i < newsArray.length(); i++) { //建立一个news object和其资源的保存
                NewsTable news;
                JSONObject newsObj = newsArray.getJSONObject(i);
                ids[i] = newsObj.getInt("id");
                news = new NewsTable();
                news.id = newsObj.getInt("id");
                news.title = newsObj.getString("title");
                news.title_en = newsObj.getString("english_title");
                news.update_time = newsObj.getString("updated_at");
                if (newsDao.insertOrUpdate(news) != 1) {  //保存附件并更新条目
                    // The stored attachment ids are read before saveAttachment so that it receives
                    // both the previous ids and the new attachment array.
                    int[] lastAttach = newsDao.getById(news.id).attachment_ids;
                    JSONArray attachArray = newsObj.getJSONArray("attachments");
                    int[] attach = saveAttachment(instance.getContext(), attachArray, lastAttach);
                    news.update_time = newsObj.getString("updated_at");
                    news.attachment_ids = attach;
                    newsDao.update(news);
                }
            }
            // If any item fails to parse, the loop leaves early and neither clean call runs.
            newsDao.clean(ids);
            newsDao.clean();
        } catch (JSONException e) {
            e.printStackTrace();
            error = "News get error.";
        } finally {
            // Running in finally means a message is sent after both success and JSONException,
            // with Error empty on success.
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
