/*
 * Downloads a book cover off the UI thread and hands it to a CoverDownloadable. The constructor
 * copies the URL, author string and DRM flag from either a HistoryBook or a BookBean.
 * doInBackground tries cover2.jpg first, then cover.jpg, and saves whichever arrives into the
 * cache directory with the given key. onPostExecute passes the bitmap to setCover with the
 * original views, index and group id.
 */
package com.dalvivo.actibookmain.service.asynctask;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalvivo.actibook.client.BitmapClient;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibookmain.entity.BookBean;
import com.dalvivo.actibookmain.service.CoverDownloadable;

public class CoverDownloadTask extends AsyncTask<String, Integer, Bitmap> {
	
	// 変数
	private CoverDownloadable mCoverDownloadable;
	private ImageView mImageView;
	private ProgressBar mProgressBar;
	private int mHistoryBookIdx;
	private String mCacheDir;
	private String mKey;
	private int mGroupId;
	private String mBookUrl;
	private String mAuthor;
	private boolean mIsDrm;

	// コンストラクタ
	public CoverDownloadTask(CoverDownloadable coverDownloadable, ImageView imageView, ProgressBar progressBar, int historyBookIdx, String cacheDir, String key, int groupId, Object book) {
		mCoverDownloadable = coverDownloadable;
		mImageView = imageView;
		mProgressBar = progressBar;
		mHistoryBookIdx = historyBookIdx;
		mCacheDir = cacheDir;
		mKey = key;
		mGroupId = groupId;
		// 閲覧履歴の場合
		if(book instanceof HistoryBook){
			HistoryBook historyBook = (HistoryBook) book;
			mBookUrl = historyBook.getBookUrl();
			mAuthor = historyBook.getAuthorString();
			mIsDrm = historyBook.isDrm();
		//お気に入りの場合
		}else if(book instanceof BookBean){
			BookBean bookBean = (BookBean) book;
			mBookUrl = bookBean.getBookUrl();
			mAuthor = bookBean.getAuthorString();
			mIsDrm = bookBean.isDrm();
		}
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bitmap = null;
		String cover2 = mCacheDir + "/cover2.jpg";
		String cover = mCacheDir + "/cover.jpg";

		// The request address is plain concatenation: book URL, then file name, then author
		// string.
		bitmap = BitmapClient.getBitmapFromServer(mBookUrl + "cover2.jpg" + mAuthor);
		if (bitmap != null) {
			// ダウンロードした画像をキャッシュする
			JPEGFileCache.saveImage(cover2, bitmap, mKey, mIsDrm);
		} else {
			// cover.jpg is tried only when cover2.jpg could not be fetched, and it is cached under
			// its own file name.
			bitmap = BitmapClient.getBitmapFromServer(mBookUrl + "cover.jpg" + mAuthor);
			if (bitmap != null) {
				// ダウンロードした画像をキャッシュする
				JPEGFileCache.saveImage(cover, bitmap, mKey, mIsDrm);
			}
		}

		// If both downloads fail, null is returned, and setCover still receives it.
		return bitmap;
	}
	
	@Override
    protected void onPostExecute(Bitmap value) {
		mCoverDownloadable.setCover(mImageView, mProgressBar, mHistoryBookIdx, mGroupId, value);
    }

}
