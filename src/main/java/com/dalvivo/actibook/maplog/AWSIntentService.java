/*
 * Runs as an IntentService that writes analytics records to an Amazon Kinesis stream using
 * temporary session credentials. Each intent runs read, initIntentService and initKinesisRecorder
 * in that order. Stored credentials are loaded from the heatmap_sp preferences, and a new token is
 * fetched over HTTP only when the stored one is missing or close to expiry. A KinesisRecorder is
 * then built from whatever credentials the fields hold. The intent's type extra chooses whether
 * one MapLogBean is queued locally as JSON (101) or all queued records are uploaded (102).
 */
package com.dalvivo.actibook.maplog;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dalvivo.actibook.R;
import com.dalvivo.actibook.application.AppApplication;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AWSIntentService extends IntentService {

    private KinesisRecorder mKinesisRecorder;

    /**
     * The channel created in onHandleIntent and the foreground notification both use this id, so
     * the two must stay equal.
     */
    public static final String CHANNEL_ID_STRING = "nyd001";

    /**
     * Filled by read from preferences and overwritten by requestToken; expiration starts empty,
     * which isOverdue treats as having no token.
     */
    private String accessKey;
    private String secretKey;
    private String sessionToKen;
    private String expiration = "";


    public AWSIntentService() {
        super("AWSIntentService");
        // Installs on the constructing thread a StrictMode policy whose only setting permits
        // network calls.
        if ( Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    // A token is requested when none is stored or it expires within ten minutes
    private boolean isOverdue() {
        // An empty value, which read produces when nothing was saved, forces a token request.
        if (expiration.equals("")) return true;
        String now = getCurrentTime();
        // Turns a trailing Z into " UTC" so the zone follows a space, as the getInterval pattern
        // expects. The result is stored back, and a later call leaves it unchanged because " UTC"
        // contains no Z.
        expiration = formatTime(expiration);
        long diff = getInterval(now, expiration);
        // 10 * 60 * 1000 is 600000 ms. A token ending in 9 minutes gives about 540000 and is
        // renewed, and a parse failure gives 0 and is also renewed.
        if (diff < 10 * 60 * 1000)
            return true;
        else
            return false;
    }

    private String getCurrentTime() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.getDefault());
        Date now = new Date();
        f.format(now);
        // The returned string is formatted in GMT, so its zone field reads +0000 on the same
        // layout that getInterval parses.
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        String result = f.format(now);
        return result;
    }

    /**
     * Returns dst minus src in milliseconds, positive when dst is later. If either string fails to
     * parse, the stack trace is printed and 0 is returned.
     */
    private long getInterval(String src, String dst) {
        long diff = 0L;
        SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z");
        try {
            Date d1 = f1.parse(src);
            Date d2 = f1.parse(dst);
            diff = d2.getTime() - d1.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return diff;
    }

    private String formatTime(String in) {
        in = in.replace("Z", " UTC");
        return in;
    }

    private void initIntentService() {
        // Skips the network entirely while the current token has ten or more minutes left.
        if (!isOverdue()) return;
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("id", "YOUR_TOKEN_ID"));
        nvps.add(new BasicNameValuePair("pass", "YOUR_TOKEN_PASSWORD"));

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost("https://token.service.example/api/token.php");

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Tries at most three times: getCount reaches 3 after the third attempt and breaks, and a
        // successful attempt ends the loop earlier.
        int getCount = 0;
        boolean ret = false;
        // I/O, protocol and JSON syntax errors are caught and counted as a failed attempt.
        do {
            try {
                ret = requestToken(httpClient, httpPost);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            getCount++;
            if (getCount >= 3) break;
        } while (!ret);
        // Runs after the loop whether or not a token was obtained, releasing the client's
        // connections.
        httpClient.getConnectionManager().shutdown();
    }

    private boolean requestToken(HttpClient httpClient, HttpPost httpPost)
            throws IOException, ClientProtocolException {
        boolean ret = false;
        // Executes the prepared form POST; the same HttpPost object is reused on every retry.
        HttpResponse response = httpClient.execute(httpPost);
        if (response.getStatusLine().getStatusCode() == 200) {
            String result = EntityUtils.toString(response.getEntity());
            Gson gson = new Gson();
            // A null bean or a missing result counts as failure and returns before any field or
            // preference is changed.
            JsonBean bean = gson.fromJson(result, new TypeToken<JsonBean>() {
            }.getType());
            if (bean == null || bean.result == null) return false;

            // Updates the in-memory token as well as persisting it, so initKinesisRecorder, which
            // runs next, sees the new credentials.
            accessKey = bean.result.AccessKeyId;
            secretKey = bean.result.SecretAccessKey;
            sessionToKen = bean.result.SessionToken;
            expiration = bean.result.Expiration;

            save(bean);

            ret = true;
        } else {
            String errorMessage = "Error Response: " + response.getStatusLine().toString();
            // Consuming the body of a non-200 response releases the connection so the next retry
            // can reuse the client.
            if (response.getEntity() != null) response.getEntity().consumeContent();
        }

        return ret;
    }

    private void save(JsonBean bean) {
        // Mode 0 is Context.MODE_PRIVATE. AWSKinesisSender reads the same heatmap_sp file and
        // keys, so a token saved here is reused there.
        SharedPreferences sp = this.getSharedPreferences("heatmap_sp", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("accessKey", bean.result.AccessKeyId);
        editor.putString("secretKey", bean.result.SecretAccessKey);
        editor.putString("sessionToKen", bean.result.SessionToken);
        editor.putString("expiration", bean.result.Expiration);
        // commit writes synchronously, so the token is on disk before this worker continues.
        editor.commit();
    }

    private void read() {
        SharedPreferences sp = this.getSharedPreferences("heatmap_sp", 0);
        // Missing keys default to empty strings, which leaves expiration empty and makes isOverdue
        // request a token.
        String accessKey = sp.getString("accessKey", "");
        String secretKey = sp.getString("secretKey", "");
        String sessionToKen = sp.getString("sessionToKen", "");
        String expiration = sp.getString("expiration", "");

        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.sessionToKen = sessionToKen;
        this.expiration = expiration;

    }


    private void initKinesisRecorder() {
        BasicSessionCredentials credentials = null;
        try {
            // Any exception here is printed and mKinesisRecorder keeps its previous value. On a
            // fresh instance that value is null, so onHandleIntent returns without logging.
            credentials = new BasicSessionCredentials(
                    accessKey, secretKey, sessionToKen);
            MyBasicCredentialsProvider provider = new MyBasicCredentialsProvider(credentials);
            // Records are buffered on disk in the KinesisTemp directory and sent to the
            // ap-northeast-1 region.
            mKinesisRecorder = new KinesisRecorder(createFile(), Regions.AP_NORTHEAST_1, provider);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private File createFile() {
        File dir = null;
        // Returns null when external storage is not mounted. Otherwise it uses the app-specific
        // external files directory on Android 10 (Q) and above, the shared external storage root
        // below that, and creates KinesisTemp if it is absent.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String fileDir;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                fileDir = AppApplication.getInstance().getExternalFilesDir(null).getAbsoluteFile().getPath();
            } else {
                fileDir = Environment.getExternalStorageDirectory().getPath();
            }
            String recorderName = "KinesisTemp";
            dir = new File(fileDir + File.separator + recorderName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return dir;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // On API 26 and above, a minimum-importance channel is registered and the service is
        // promoted to the foreground under notification id 1.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_STRING,
                    getString(R.string.ga_appName), NotificationManager.IMPORTANCE_MIN);

            if (manager != null) {
                manager.createNotificationChannel(channel);
            }

            Notification notification =
                    new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING).build();

            startForeground(1, notification);
        }


        // Order matters: read loads the expiration that initIntentService checks, and
        // initKinesisRecorder must follow any refresh to pick up the new credentials.
        read();
        initIntentService();
        initKinesisRecorder();

        if (mKinesisRecorder == null) return;

        try {
            Bundle bundle = new Bundle();
            // Extras carry an int type and a serializable MapLogBean under data; a type other than
            // 101 or 102 does nothing.
            bundle = intent.getExtras();
            int type = bundle.getInt("type");
            MapLogBean log = (MapLogBean) bundle.getSerializable("data");


            switch (type) {
                case 101:
                    // Nulls are serialized, so a Params built without a value sends value as null
                    // instead of omitting the key.
                    Gson gson = new GsonBuilder()
                            .disableHtmlEscaping()
                            .serializeNulls()
                            .create();
                    String json = gson.toJson(log);
                    // Only queues the JSON bytes in the local directory for the stream
                    // prod-log-kinesis; nothing is uploaded until a 102 intent calls
                    // submitAllRecords.
                    mKinesisRecorder.saveRecord(json.getBytes(), "prod-log-kinesis");
                    System.out.print("AWSIntentService Log 101:" + json);
                    break;
                case 102:
                    try {
                        // Uploads the queued records; any exception is printed and the intent
                        // still finishes normally.
                        mKinesisRecorder.submitAllRecords();
                        System.out.print("AWSIntentService Log: 102");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

            // Pauses the worker for one second before IntentService handles its next queued
            // intent; an interrupt is only printed.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Snapshots the three credential values once. getCredentials returns a new copy on each call
     * and refresh does nothing, so new credentials arrive only through the provider that
     * initKinesisRecorder rebuilds on every intent.
     */
    private class MyBasicCredentialsProvider extends BasicCredentialsProvider implements AWSCredentialsProvider {
        private String accessKey;
        private String secretKey;
        private String sessionToKen;

        public MyBasicCredentialsProvider(final BasicSessionCredentials credentials) {
            this.accessKey = credentials.getAWSAccessKeyId();
            this.secretKey = credentials.getAWSSecretKey();
            this.sessionToKen = credentials.getSessionToken();
        }

        @Override
        public BasicSessionCredentials getCredentials() {
            return new BasicSessionCredentials(accessKey, secretKey, sessionToKen);
        }

        @Override
        public void refresh() {

        }
    }
}
