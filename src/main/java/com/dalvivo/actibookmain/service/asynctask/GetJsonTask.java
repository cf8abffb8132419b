/*
 * Fetches a notice JSON document in the background and stores its "notice" string in
 * AppApplication.notice. Afterwards, on the UI thread, it sets AppApplication.isTask and asks
 * BookShelfActivity to initialise its web view. The Boolean result says whether a non-empty
 * response parsed, but onPostExecute does the same steps either way.
 */
package com.dalvivo.actibookmain.service.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.util.JSONLoader;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * jsonの情報を読み込むタスク処理
 */
public class GetJsonTask extends AsyncTask<Void, Float, Boolean> {

    //項目名
    //notice
    private String url;
    private BookShelfActivity mBookShelfActivity;

    public GetJsonTask(BookShelfActivity mBookShelfActivity) {
        this.mBookShelfActivity = mBookShelfActivity;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        //jsonリンク
        url = "https://notice.example/notice.json";
        String jsonString = new JSONLoader().getJsonString(this, url);
        // A null or empty response returns false and leaves the notice unchanged.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject jsonAllObject = new JSONObject(jsonString);
                // optString gives an empty string when the key is absent, so the previous notice
                // is overwritten in that case.
                AppApplication.notice = jsonAllObject.optString("notice");
            } catch (JSONException e) {
                // Malformed JSON counts as a failed fetch, like an empty response.
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // Set on success and on failure alike.
        AppApplication.isTask = true;
        // With no activity, only the flag is set.
        if (mBookShelfActivity != null) {
            mBookShelfActivity.initWebView();
        }
    }
}
