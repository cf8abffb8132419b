/*
 * Downloads one embedded video file for a book page off the UI thread, saves it through FileCache,
 * then reports the outcome. downloadVideo builds the request URL from the book URL and file name.
 * On a 200 reply it records the page's video state in PageModel unless the kind is 9, then streams
 * the body into the cache. The manager must be set before the task runs, as HttpDownloadManager
 * does when queuing it; downloadVideo itself calls both downloadStarted and downloadCompleted.
 * onPostExecute notifies either the caller, with the result and page number, or the listener for
 * kind 9.
 */
package com.dalvivo.actibook.service.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.HttpDownloader;
import com.dalvivo.actibook.service.interfaces.PageEmbedVideoViewListener;
import com.dalvivo.actibook.service.interfaces.VideoDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Description:A task of downloading  video file
 */
public class VideoDownloadTask extends AsyncTask<String, Integer, Boolean> implements HttpDownloader {

    private HttpDownloadManager httpDownloadManager;
    private String mBookId;
    private String mBookUrl;
    private String mAuthorString;
    private String mKey;
    private boolean mIsDrm;
    private VideoDownloadable mCaller;
    private String mVideoFilePath;
    private int mPageNo;
    private String mVideoFileName;
    private int mKind;
    private PageEmbedVideoViewListener mListener;

    public VideoDownloadTask(VideoDownloadable caller, String videoFileName,
                             String videoFilePath, String bookId, String bookUrl,
                             String authorString, String key, int pageNo,
                             boolean isDrm, int kind, PageEmbedVideoViewListener listener) {
        this.mCaller = caller;
        this.mVideoFileName = videoFileName;
        this.mVideoFilePath = videoFilePath;
        this.mBookId = bookId;
        this.mBookUrl = bookUrl;
        this.mAuthorString = authorString;
        this.mKey = key;
        this.mPageNo = pageNo;
        this.mIsDrm = isDrm;
        this.mKind = kind;
        this.mListener = listener;
    }

    /**
     * Returns true only when the server answered 200, after its body is saved. Returns false for
     * any other status, an empty file name or a caught exception.
     */
    public Boolean downloadVideo() {
        // Every path below ends with one downloadCompleted, either in the finally block or in the
        // else branch, so the manager's active count is already back down before onPostExecute
        // runs.
        httpDownloadManager.downloadStarted();
        Boolean result = false;

        if (!StringUtil.isEmpty(mVideoFileName)) {

            HttpClient httpClient = new DefaultHttpClient();
            InputStream is = null;
            try {
                // The URL is a plain concatenation: bookUrl "B/", name "v.dat" and authorString
                // "?a" give "B/system/v.dat?a", so bookUrl needs its trailing slash.
                HttpGet httpGet = new HttpGet(
                        mBookUrl + "system/" + mVideoFileName + mAuthorString);

                HttpResponse response = httpClient.execute(httpGet);
                if (response.getStatusLine().getStatusCode() == 200) {
                    // kind 9 is reported through the listener instead of the page record
                    if (mKind != 9) {
                        Page page = new Page();
                        PageModel pageModel = PageModel
                                .getInstance((Context) mCaller);
                        page.setPageNo(mPageNo);
                        page.setBookID(mBookId);
                        page.setDownloadVideo(true);
                        // The length is stored as text; HttpEntity reports a negative value such
                        // as -1 when the length is unknown, and that value is stored as is.
                        page.setMovieSize(response.getEntity().getContentLength() + "");
                        pageModel.insertOrUpdatePage(page);
                        pageModel.close();
                    }

                    is = response.getEntity().getContent();
                    // The result becomes true only after the body has been saved; an IOException
                    // thrown while saving leaves it false.
                    FileCache.saveInputStream(mVideoFilePath, is, mKey, mIsDrm);
                    result = true;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The connection manager is shut down first and the stream is closed afterwards; a
                // failure to close the stream is only logged.
                httpClient.getConnectionManager().shutdown();
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                httpDownloadManager.downloadCompleted();
            }
        } else {
            httpDownloadManager.downloadCompleted();
        }
        return result;
    }


    @Override
    protected Boolean doInBackground(String... params) {
        return downloadVideo();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Kind 9 gets only a completion signal through the listener, without the download result.
        if (mKind != 9) {
            mCaller.videoDownloaded(result, mPageNo);
        } else {
            mListener.onLoadingComplete();
        }

    }

    @Override
    public void setDownloadManager(HttpDownloadManager manager) {
        this.httpDownloadManager = manager;
    }

    @Override
    public HttpDownloadManager getDownloadManager() {
        return httpDownloadManager;
    }

    @Override
    public void executeAction() {
        this.executeOnExecutor(Executors.newCachedThreadPool());
    }
}
