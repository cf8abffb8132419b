/*
 * Loads one detail-page image for an adapter, from the local JPEG cache or else from the server.
 * The caller sets the uri with setUri and a manager with setDownloadManager, then starts the task
 * with executeAction. downloadImage runs on a worker thread, and onPostExecute passes the bitmap,
 * which may be null, to the adapter on the main thread. The manager is told when the work starts
 * and when it ends.
 */
package com.dalvivo.actibook.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.dalvivo.actibook.client.BitmapClient;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.DetailPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.HttpDownloader;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;

import java.util.concurrent.Executors;

public class DetailPageBitmapDownloadTask extends
		AsyncTask<String, Integer, Bitmap> implements HttpDownloader {

	private DetailPageBitmapDownloadable mAdapter;
	public ProgressBar mProgressBar;
	private String mUri;
	public int mPosition;
	private int mViewType;
	private int positionX, positionY;
	private String mCacheFilePath;
	public int mPageNum;
	private String mKey;
	private boolean mIsDrm;
	private HttpDownloadManager httpDownloadManager;

	/**
	 * Position constructor: positionX and positionY stay 0, so onPostExecute uses the callback
	 * that takes a position.
	 */
	public DetailPageBitmapDownloadTask(DetailPageBitmapDownloadable imageAdapter,
										BitmapFactory.Options options, String cacheFilePath,
										int pageNum, int position, int viewType, String key, boolean isDrm) {
		mAdapter = imageAdapter;
		mCacheFilePath = cacheFilePath;
		mPageNum = pageNum;
		mPosition = position;
		mViewType = viewType;
		mKey = key;
		mIsDrm = isDrm;
	}
	
	/**
	 * Coordinate constructor: mPosition stays 0, and the x,y callback is chosen only when both
	 * coordinates are non-zero.
	 */
	public DetailPageBitmapDownloadTask(DetailPageBitmapDownloadable imageAdapter,
			BitmapFactory.Options options, String cacheFilePath, int pageNum, int x, int y, int viewType, String key, boolean isDrm) {
		mAdapter = imageAdapter;
		mCacheFilePath = cacheFilePath;
		mPageNum = pageNum;
		mViewType = viewType;
		mKey = key;
		mIsDrm = isDrm;
		positionX = x;
		positionY = y;
	}
	
	public Bitmap downloadImage(){
		// httpDownloadManager is used without a null check, so setDownloadManager must be called
		// before the task runs.
		httpDownloadManager.downloadStarted();
		Bitmap bitmap = JPEGFileCache.getImage(mCacheFilePath, mKey, mIsDrm);
		
		// A recycled cached bitmap counts as a miss, so the image is fetched from the server and
		// the cache is written again.
		if(bitmap == null || bitmap.isRecycled()){
			bitmap = BitmapClient.decodeFromServer(mUri, null);
			if(bitmap != null){
				JPEGFileCache.saveImage(mCacheFilePath, bitmap, mKey, mIsDrm);
			}
		}
		return bitmap;
	}

	public void setUri(String uri) {
		mUri = uri;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		return downloadImage();
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		httpDownloadManager.downloadCompleted();
		// For example, x=0 and y=40 fail this test and use the position callback, which gets
		// mPosition, and mPosition is 0 for a task built with coordinates.
		if(positionX != 0 && positionY != 0){
			mAdapter.detailBitmapDownloaded(result, mPageNum, positionX, positionY, mViewType);
		}else{
			mAdapter.detailBitmapDownloaded(result, mPageNum, mPosition, mViewType);
		}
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
		// Runs on a new cached thread pool, not on AsyncTask's default serial executor, so several
		// page tasks can run at the same time.
		executeOnExecutor(Executors.newCachedThreadPool());
	}
}
