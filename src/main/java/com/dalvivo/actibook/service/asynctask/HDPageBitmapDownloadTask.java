/*
 * Loads one HD page image for an adapter, from the local JPEG cache or else from the server. The
 * caller sets the uri and a download manager, then calls executeAction. The worker thread runs
 * downloadImage, and onPostExecute on the main thread reports the bitmap, which may be null,
 * through one of two hdBitmapDownloaded overloads. The manager is notified at the start and at the
 * end.
 */
package com.dalvivo.actibook.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.dalvivo.actibook.client.BitmapClient;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.HDPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.HttpDownloader;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;

import java.util.concurrent.Executors;

public class HDPageBitmapDownloadTask extends
		AsyncTask<String, Integer, Bitmap> implements HttpDownloader {

	private HDPageBitmapDownloadable mAdapter;
	public ProgressBar mProgressBar;
	public int mPageNum, mPosition;
	private int mViewType;
	private int positionX, positionY;
	private String mUri, mKey;
	private boolean mIsDrm;
	private String mCacheFilePath;
	private HttpDownloadManager httpDownloadManager;

	/**
	 * positionX and positionY stay 0 here, so the position overload of hdBitmapDownloaded is used.
	 */
	public HDPageBitmapDownloadTask(HDPageBitmapDownloadable imageAdapter,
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
	 * mPosition stays 0, and the x,y overload is used only when both x and y are non-zero.
	 */
	public HDPageBitmapDownloadTask(HDPageBitmapDownloadable imageAdapter,
			BitmapFactory.Options options, String cacheFilePath, int pageNum, int x, int y, int viewType, String key, boolean isDrm) {
		mAdapter = imageAdapter;
		mCacheFilePath = cacheFilePath;
		mPageNum = pageNum;
		positionX = x;
		positionY = y;
		mViewType = viewType;
		mKey = key;
		mIsDrm = isDrm;
	}
	
	public Bitmap downloadImage(){
		// No null check here: setDownloadManager must be called before execution.
		httpDownloadManager.downloadStarted();
		Bitmap bitmap = JPEGFileCache.getImage(mCacheFilePath, mKey, mIsDrm);
		
		// A null or recycled cached bitmap counts as a miss. Only a non-null server result is
		// written back, so a failed fetch returns null and leaves the cache as it was.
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
		// For example, a task built with x=25 and y=0 fails this test and reports position 0.
		if(positionX != 0 && positionY != 0){
			mAdapter.hdBitmapDownloaded(result, mPageNum, positionX, positionY, mViewType);
		}else{
			mAdapter.hdBitmapDownloaded(result, mPageNum, mPosition, mViewType);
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
		// Uses a new cached thread pool, so HD loads run in parallel and not on AsyncTask's serial
		// executor.
		executeOnExecutor(Executors.newCachedThreadPool());
	}
}
