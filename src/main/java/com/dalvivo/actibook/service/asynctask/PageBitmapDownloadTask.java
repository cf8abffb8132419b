/*
 * Loads a full page bitmap for a viewer, from the JPEG cache or else from the server, and reports
 * it with its page number and view type. Unlike the detail and HD tasks, it passes its
 * BitmapFactory.Options to the server decode, and it treats the download manager as optional.
 */
package com.dalvivo.actibook.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dalvivo.actibook.client.BitmapClient;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.HttpDownloader;
import com.dalvivo.actibook.service.interfaces.PageBitmapDownloadable;
import com.dalvivo.actibook.util.JPEGFileCache;

import java.util.concurrent.Executors;

public class PageBitmapDownloadTask extends
		AsyncTask<String, Integer, Bitmap> implements HttpDownloader {

	private PageBitmapDownloadable mViewer;
	private int mPageNo, mViewType;
	private String mCacheFilePath, mKey;
	private boolean mIsDrm;
	private String mUri;
	private BitmapFactory.Options mOptions;
	private HttpDownloadManager httpDownloadManager;

	public PageBitmapDownloadTask(PageBitmapDownloadable viewer,
								  BitmapFactory.Options options, String cacheFilePath, int pageNo, int viewType, String key, boolean isDrm) {
		mViewer = viewer;
		mOptions = options;
		mCacheFilePath = cacheFilePath;
		mPageNo = pageNo;
		mViewType = viewType;
		mKey = key;
		mIsDrm = isDrm;
	}
	
	public Bitmap downloadImage(){
		Bitmap bitmap;
		// The manager may be absent, and then both the start and the completion notices are
		// skipped.
		if(httpDownloadManager != null){
			httpDownloadManager.downloadStarted();
		}
		bitmap = JPEGFileCache.getImage(mCacheFilePath, mKey, mIsDrm);
		
		// A null or recycled cached bitmap is a miss. Only a non-null decoded result is saved
		// back, so a failed fetch returns null and leaves the cache unchanged.
		if(bitmap == null || bitmap.isRecycled()){
			bitmap = BitmapClient.decodeFromServer(mUri, mOptions);
			if(bitmap != null){
				JPEGFileCache.saveImage(mCacheFilePath, bitmap, mKey, mIsDrm);
			}
		}
		return bitmap;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		return downloadImage();
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		if(httpDownloadManager != null) {
			httpDownloadManager.downloadCompleted();
		}
		// The viewer always gets this callback, even when the bitmap is null.
		mViewer.bitmapDownloaded(result, mPageNo, mViewType);
	}

	public void setUri(String uri) {
		mUri = uri;
	}

	@Override
	public void setDownloadManager(HttpDownloadManager manager) {
		httpDownloadManager = manager;
	}

	@Override
	public HttpDownloadManager getDownloadManager() {
		return httpDownloadManager;
	}

	@Override
	public void executeAction() {
		// Each call builds a new cached thread pool, so page tasks run in parallel and not on
		// AsyncTask's serial executor.
		executeOnExecutor(Executors.newCachedThreadPool());
	}

}
