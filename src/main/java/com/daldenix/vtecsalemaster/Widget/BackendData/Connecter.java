/*
 * Blocking HTTP access to the backend at BASEURL through OkHttp, shared as a single lazily created
 * instance. Every public method is synchronized on that instance, so calls from different threads
 * run one at a time. Each call builds its own OkHttpClient and runs the request with execute(), so
 * callers must be off the main thread. Text calls return the raw response body whatever the HTTP
 * status, or null when the request fails. The two download methods stream the body in 1024-byte
 * chunks and post DOWNLOAD_PROCESS progress messages to an optional Handler.
 */
package com.daldenix.vtecsalemaster.Widget.BackendData;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.daldenix.vtecsalemaster.GATools.AnalyticsApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Connecter {

    /**
     * Task value for the progress messages from getFile and getZipFile. Their "progress" entry
     * holds the bytes in one chunk, or -1 when the download failed.
     */
    public static final int DOWNLOAD_PROCESS = 7;

    private static Connecter mConnecter = null;

    // The backend's address; the system property "backend.url" points the app at another server.
    private static final String BASEURL = System.getProperty("backend.url", "http://app1.backend.example/api/");

    private Connecter() {
    }

    /**
     * Double-checked locking means the lock is taken only while the instance is still null, and
     * the inner check keeps two racing threads from both constructing it.
     */
    public static Connecter getInstance() {
        if (mConnecter == null) {
            synchronized (Connecter.class) {
                if (mConnecter == null) {
                    mConnecter = new Connecter();
                }
            }
        }
        return mConnecter;
    }

    // 登入系統拿到Token
    public synchronized String Login(String userId, String userPassword) {
        // Returns the response body text on any HTTP status, or null if building the JSON or the
        // call fails. An analytics event is sent on both outcomes.
        Tracker mTracker = AnalyticsApplication.getDefaultTracker();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("email", userId);
            jsonObject.put("password", userPassword);

            // The login body is a JSON object with the keys "email" and "password".
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(JSON, jsonObject.toString());
            Request request = new Request.Builder()
                    .url(BASEURL + "auth/login")
                    .post(body)
                    .build();

            try {
                Response response = client.newCall(request).execute();
                // string() reads the whole body before close(). The status code is not checked, so
                // server error replies reach the caller as text.
                String jsonString = response.body().string();
                Log.v("GTService", "Login Response Message :" + response.message());
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("登入-" + userId).build());
                response.close();
                return jsonString;
            } catch (IOException e) {
                e.printStackTrace();
                mTracker.send(new HitBuilders.ExceptionBuilder().setDescription("Login").setDescription("" + e).setFatal(false).build());
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("登入失敗").setLabel("" + e).build());
            }
        } catch (JSONException e) {
            Log.e("106", "106");
            e.printStackTrace();
            mTracker.send(new HitBuilders.ExceptionBuilder().setDescription("Login").setDescription("" + e).setFatal(false).build());
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("登入失敗").setLabel("" + e).build());
        }
        return null;
    }

    // 修改密碼
    public synchronized String changePassword(String token, String id, String password) {
        // Same contract as Login: posts token, user_id and password as JSON and returns the body
        // text or null, without analytics.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", token);
            jsonObject.put("user_id", id);
            jsonObject.put("password", password);

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(JSON, jsonObject.toString());
            Request request = new Request.Builder()
                    .url(BASEURL + "auth/modify/pwd")
                    .post(body)
                    .build();

            try {
                Response response = client.newCall(request).execute();
                String jsonString = response.body().string();
                Log.v("GTService", "Login Response Message :" + response.message());
                response.close();
                return jsonString;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 上傳壓縮檔，完成後刪除本地檔案
    public synchronized boolean uploadAttachment(String url, String token, final File zipFile) {

        // The file is sent as a multipart "attachment" part next to a "token" form field, posted
        // to BASEURL plus the given relative url.
        Log.e("GTService", "Zip Name :" + zipFile.getName());
        Log.e("GTService", "Zip Path :" + zipFile.getAbsolutePath());
        Log.e("GTService", "Zip Size :" + zipFile.length());

        try {
            MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("token", token)
                    .addFormDataPart("attachment", zipFile.getName(),
                            RequestBody.create(MediaType.parse("application/zip"), zipFile))
                    .build();
            Request request = new Request.Builder().url(BASEURL + url).post(body).build();

            OkHttpClient client = new OkHttpClient();

            // Sent on the caller's (worker) thread, so the result tells whether the server took it.
            Response response = client.newCall(request).execute();
            Log.v("GTService", "uploadAttachment Response Message :" + response.message());
            response.close();
            // True only for a 2xx status. Any exception, including a missing file, yields false.
            return response.isSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The zip is deleted on success, failure and exception alike, so a failed upload can't
            // be retried with the same file.
            zipFile.delete();
        }
        return false;
    }

    public synchronized String PostJSONObject(String url, JSONObject jsonObject) {
        Log.e("PostJSONObject", "PostJSONObject");
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        OkHttpClient client = new OkHttpClient();
        // A null object sends an empty body with the JSON media type.
        RequestBody body = RequestBody.create(JSON, jsonObject == null ? "" : jsonObject.toString());

        Request request = new Request.Builder()
                .url(BASEURL + url)
                .post(body)
                .build();

        try {
            Response response = client.newCall(request).execute();
            String jsonString = response.body().string();
            Log.v("GTService", "PostJSONObject Response Message :" + response.message());
            response.close();
            return jsonString;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized String PostJSONArray(String url, JSONArray jsonArray) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        OkHttpClient client = new OkHttpClient();
        // Mirrors PostJSONObject for arrays, and a null array also sends an empty body.
        RequestBody body = RequestBody.create(JSON, jsonArray == null ? "" : jsonArray.toString());

        Request request = new Request.Builder()
                .url(BASEURL + url)
                .post(body)
                .build();

        try {
            Response response = client.newCall(request).execute();
            String jsonString = response.body().string();
            Log.v("GTService", "PostJSONArray Response Message :" + response.message());
            response.close();
            return jsonString;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // get Json String from the server.
    public synchronized String getJSONContent(String url) {
        Log.e("getJSONContent", "getJSONContent");
        // The url is split on a regex-escaped "?" so only the path is logged. For example
        // "items?a=1" logs BASEURL + "items".
        Log.e("url", BASEURL + url.split("\\?")[0]);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(BASEURL + url)
                .build();

        try {
            Response response = client.newCall(request).execute();

            String jsonString = response.body().string();

            // Trims the query string for the log the same way, without a regex. When there is no
            // "?" the whole url is used.
            int queryStart = url.indexOf("?");
            Log.v("GTService", "getJSONContent Response Message :" + (queryStart >= 0 ? url.substring(0, queryStart) : url));
            Log.v("GTService", "getJSONContent Response Message :" + response.message());
            response.close();
            return jsonString;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // 下載檔案用
    public synchronized String getFile(Context context, String downloadURL, String Name, Handler handler) {
        // Returns the saved file's absolute path on success, the literal text "null" for a
        // malformed URL, and a null reference on I/O failure, so callers must check for both. The
        // read timeout is 30 seconds.
        Log.e("GetFile", "Download Url: " + downloadURL);
        // 設定讀取逾時
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .build();
        Request request;
        try {
            request = new Request.Builder()
                    .url(downloadURL)
                    .build();
        } catch (IllegalArgumentException exception) {
            // OkHttp rejects an unparsable URL here with IllegalArgumentException.
            return "null";
        }


        try {
            Response response = client.newCall(request).execute();
            BufferedInputStream inputStream = new BufferedInputStream(response.body().byteStream());
            File attachmentsPath;
            // A Name containing "files/attachments/" is treated as a full path. Otherwise, for
            // example, "a.pdf" is saved as <filesDir>/attachments/a.pdf, and the folder is created
            // first if missing.
            if (Name.contains("files/attachments/")) {
                attachmentsPath = new File(Name);
            } else {
                File attachments = new File(context.getFilesDir(), "attachments");
                if (!attachments.exists())
                    attachments.mkdir();
                attachmentsPath = new File(attachments, Name);
            }
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(attachmentsPath));
            // Each read returns up to 1024 bytes, and the count sent is for that chunk alone, so
            // receivers must add them up. A 2500-byte body could arrive as 1024, 1024 and 452.
            byte data[] = new byte[1024];
            int count;
            while ((count = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, count);
                if (handler != null) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("Task", Connecter.DOWNLOAD_PROCESS);
                    bundle.putInt("progress", count);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }

            // Flushing before close pushes the last buffered bytes into the file before the path
            // is returned.
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            Log.v("GTService", "getFile Response Message :" + response.message());
            response.close();
            return attachmentsPath.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // Progress -1 tells the handler the download stopped.
            if (handler != null) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("Task", Connecter.DOWNLOAD_PROCESS);
                bundle.putInt("progress", -1);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
            return null;
        }
    }

    /**
     * Holds the whole body in memory and returns its bytes. Unlike getFile, it returns null for
     * both a malformed URL and an I/O failure, and it uses the client's default timeouts.
     */
    public synchronized byte[] getZipFile(String downloadURL, Handler handler) {
        Log.e("GetZipFile", "Download Url: " + downloadURL);
        OkHttpClient client = new OkHttpClient();
        Request request;
        try {
            request = new Request.Builder()
                    .url(downloadURL)
                    .build();
        } catch (IllegalArgumentException exception) {
            return null;
        }

        try {
            Response response = client.newCall(request).execute();
            BufferedInputStream inputStream = new BufferedInputStream(response.body().byteStream());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            byte buf[] = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
                if (handler != null) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("Task", Connecter.DOWNLOAD_PROCESS);
                    bundle.putInt("progress", len);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }

            outputStream.flush();
            // The bytes are copied out before the streams and the response are closed.
            byte[] result = outputStream.toByteArray();
            outputStream.close();
            inputStream.close();
            Log.v("GTService", "getFile Response Message :" + response.message());
            response.close();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            // Sends the same -1 failure signal as getFile.
            if (handler != null) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("Task", Connecter.DOWNLOAD_PROCESS);
                bundle.putInt("progress", -1);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
            return null;
        }
    }
}
