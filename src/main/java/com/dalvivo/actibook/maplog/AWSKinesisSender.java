/*
 * Performs the same token refresh and Kinesis recording as AWSIntentService, but as a plain object
 * whose sendBundleLog runs on the calling thread. Preferences come from the AppApplication
 * instance and use the same heatmap_sp file as the service, so both share one stored token.
 * sendBundleLog runs read, initIntentService and initKinesisRecorder in that order. It then queues
 * (type 101) or uploads (type 102) records and logs the outcome to Logcat under the Actibook tag.
 */
package com.dalvivo.actibook.maplog;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AWSKinesisSender {

    private KinesisRecorder mKinesisRecorder;

    public static final String CHANNEL_ID_STRING = "nyd001";

    private String accessKey;
    private String secretKey;
    private String sessionToKen;
    private String expiration = "";


    public AWSKinesisSender() {
        // Replaces the constructing thread's StrictMode policy with one that permits network
        // access; sendBundleLog makes its HTTP request on whichever thread calls it.
        if ( Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    // A token is requested when none is stored or it expires within ten minutes
    private boolean isOverdue() {
        // No stored expiration means no usable token, so a request is forced.
        if (expiration.equals("")) return true;
        String now = getCurrentTime();
        // A trailing Z becomes " UTC" to fit the space-separated zone field parsed by getInterval.
        // The field is updated in place, and a repeat call does nothing because " UTC" has no Z.
        expiration = formatTime(expiration);
        long diff = getInterval(now, expiration);
        // The threshold is 600000 ms. For example, 5 minutes left gives about 300000 and renews
        // the token, and an unparseable time gives 0 and renews too.
        if (diff < 10 * 60 * 1000)
            return true;
        else
            return false;
    }

    private String getCurrentTime() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.getDefault());
        Date now = new Date();
        f.format(now);
        // Formats in GMT so the zone reads +0000, matching the pattern used in getInterval.
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        String result = f.format(now);
        return result;
    }

    /**
     * The result is dst minus src in milliseconds, or 0 when either string cannot be parsed.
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
        // Returns without any network call while the token has at least ten minutes left.
        if (!isOverdue()) return;
        List<org.apache.http.NameValuePair> nvps = new ArrayList<org.apache.http.NameValuePair>();
        nvps.add(new BasicNameValuePair("id", "YOUR_TOKEN_ID"));
        nvps.add(new BasicNameValuePair("pass", "YOUR_TOKEN_PASSWORD"));

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost("https://token.service.example/api/token.php");

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Stops on the first success or after the third attempt, since getCount is checked after
        // each try; protocol, I/O and JSON syntax errors each count as a failed attempt.
        int getCount = 0;
        boolean ret = false;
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
        // Releases the client's connections after the loop, on success or failure alike.
        httpClient.getConnectionManager().shutdown();
    }

    private boolean requestToken(HttpClient httpClient, HttpPost httpPost)
            throws IOException, ClientProtocolException {
        boolean ret = false;
        HttpResponse response = httpClient.execute(httpPost);
        if (response.getStatusLine().getStatusCode() == 200) {
            String result = EntityUtils.toString(response.getEntity());
            Gson gson = new Gson();
            JsonBean bean = gson.fromJson(result, new TypeToken<JsonBean>() {
            }.getType());
            // An unparsed body or missing result returns false before fields or preferences
            // change.
            if (bean == null || bean.result == null) return false;

            // Sets the live credentials before saving, so initKinesisRecorder sees them
            // immediately.
            accessKey = bean.result.AccessKeyId;
            secretKey = bean.result.SecretAccessKey;
            sessionToKen = bean.result.SessionToken;
            expiration = bean.result.Expiration;

            save(bean);

            ret = true;
        } else {
            String errorMessage = "Error Response: " + response.getStatusLine().toString();
            // Draining the error body frees the connection for the next attempt in the retry loop.
            if (response.getEntity() != null) response.getEntity().consumeContent();
        }

        return ret;
    }

    private void save(JsonBean bean) {
        // Uses the application context and MODE_PRIVATE (0) to reach the same heatmap_sp file that
        // AWSIntentService writes.
        SharedPreferences sp = AppApplication.getInstance().getSharedPreferences("heatmap_sp", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("accessKey", bean.result.AccessKeyId);
        editor.putString("secretKey", bean.result.SecretAccessKey);
        editor.putString("sessionToKen", bean.result.SessionToken);
        editor.putString("expiration", bean.result.Expiration);
        editor.commit();
    }

    private void read() {
        SharedPreferences sp = AppApplication.getInstance().getSharedPreferences("heatmap_sp", 0);
        String accessKey = sp.getString("accessKey", "");
        String secretKey = sp.getString("secretKey", "");
        String sessionToKen = sp.getString("sessionToKen", "");
        // Empty defaults leave expiration blank, which makes isOverdue trigger a request.
        String expiration = sp.getString("expiration", "");

        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.sessionToKen = sessionToKen;
        this.expiration = expiration;

    }


    private void initKinesisRecorder() {
        BasicSessionCredentials credentials = null;
        try {
            // Any exception is printed and mKinesisRecorder keeps its old value; a new sender
            // keeps null, and sendBundleLog then returns early.
            credentials = new BasicSessionCredentials(
                    accessKey, secretKey, sessionToKen);
            MyBasicCredentialsProvider provider = new MyBasicCredentialsProvider(credentials);
            mKinesisRecorder = new KinesisRecorder(createFile(), Regions.AP_NORTHEAST_1, provider);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private File createFile() {
        File dir = null;
        // Yields null if external storage is not mounted. Otherwise it picks the app's external
        // files directory on Q and later, or the storage root before Q, and makes KinesisTemp when
        // missing.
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

    protected void sendBundleLog(Bundle bundle) {
        // read must come first so initIntentService checks the stored expiration, and the recorder
        // is built last so it uses any refreshed token.
        read();
        initIntentService();
        initKinesisRecorder();

        if (mKinesisRecorder == null) return;

        try {
            // The bundle must hold an int type and a MapLogBean under data; types other than 101
            // and 102 fall through without action.
            int type = bundle.getInt("type");
            MapLogBean log = (MapLogBean) bundle.getSerializable("data");


            switch (type) {
                case 101:
                    // Keeps null fields and leaves HTML characters unescaped in the JSON.
                    Gson gson = new GsonBuilder()
                            .disableHtmlEscaping()
                            .serializeNulls()
                            .create();
                    String json = gson.toJson(log);
                    try {
                        // Queues the bytes on disk for prod-log-kinesis; a save failure is printed
                        // and logged with its message instead of propagating.
                        mKinesisRecorder.saveRecord(json.getBytes(), "prod-log-kinesis");
                        Log.d("Actibook", "AWSIntentService Log 101:" + json);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("Actibook", "AWSIntentService Log 101:" + e.getLocalizedMessage());
                    }
                    break;
                case 102:
                    try {
                        // Sends every queued record; on an exception the message is logged and the
                        // call still returns normally.
                        mKinesisRecorder.submitAllRecords();
                        Log.d("Actibook", "AWSIntentService Log: 102");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("Actibook", "AWSIntentService Log: 102:" + e.getLocalizedMessage());

                    }
                    break;
            }

            // Blocks the calling thread for one second after each bundle; an interrupt is only
            // printed.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds a fixed copy of the credentials, returns a new BasicSessionCredentials on each
     * getCredentials call and ignores refresh, so fresh credentials need a new provider.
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
