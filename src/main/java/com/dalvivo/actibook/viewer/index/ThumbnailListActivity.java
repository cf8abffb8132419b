/*
 * Shows a book's pages as a grid of thumbnails and returns the tapped page to the calling
 * activity. Each grid cell queues a download task on one shared manager, and the adapter's
 * callback swaps the cell's progress bar for the bitmap. For right-bound books, the cell count is
 * padded to whole rows, and each position is mirrored within its row before it is treated as a
 * page. The intent extras fix the page count, the sizes and the binding, and are re-read whenever
 * the layout is rebuilt. Background music pauses when the screen is left, except when it closes by
 * page choice, the index button or the back key.
 */
package com.dalvivo.actibook.viewer.index;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.entity.BgmInfo;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.service.asynctask.ThumbnailPageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.ThumbnailDownloadable;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.ViewUtil;

public class ThumbnailListActivity extends ActiBookBaseActivity {

	private final static String	TAG	= "ThumbnailListActivity";

	String						mBookUrl;
	String						mBookId;
	String						mAuthorString;
	int							mTotal;
	int							mPageCount;
	GridView					imagegrid;
	private BgmInfo				bookMusicInfo;
	private BgmInfo				pageMusicInfo;
	/**
	 * One manager serves every layout this activity builds, so its tasks must be cleared before
	 * the views they fill are thrown away.
	 */
	HttpDownloadManager			mDownloadManager				= new HttpDownloadManager();

	/**
	 * Kept at 4 only if the orientation is neither landscape nor portrait; otherwise it is
	 * replaced from the configured strings before the adapter is created.
	 */
	int							columns				= 4;

	boolean						mIsToRight			= false;
	private ImageButton			mThumbnailButton;
	private ImageView			mThumbnailSelected;
	private ImageButton			mIndexButton;
	private ImageView			mIndexSelected;
	boolean						mIsIndexExists		= false;
	private String				mBookPath;
	private boolean				mIsDrm;

	private float				bookW				= 1;
	private float				bookH				= 1;
	private float				phoneW				= 768;	//各デバイスの縦方向の幅(デフォルト：768)
	private float				phoneH				= 1024;	// 各デバイスの横方向の幅(デフォルト：1024)

	private Storage				mStorage;

	private String				mKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppInfo.getLayoutIdentifier("thumbnail"));

		// The book path roots the Storage whose cache paths each thumbnail task writes to.
		mBookPath = getIntent().getStringExtra("book_path");
		mStorage = new Storage(mBookPath);

		mKey = AppApplication.deviceKey;
		// Must run before setMenu, which uses the index button and the index flag that this call
		// sets up.
		init_phone_image_grid();

		setMenu();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Queued tasks still point at the old layout's views, so they are dropped before that
		// layout is cleaned up and replaced.
		mDownloadManager.deleteTasks();

		ViewUtil.cleanupView(findViewById(AppInfo.getIdIdentifier("layout_main")));
		System.gc();

		setContentView(AppInfo.getLayoutIdentifier("thumbnail"));

		mStorage = new Storage(mBookPath);

		mKey = AppApplication.deviceKey;
		
		init_phone_image_grid();
		setMenu();
	}

	private void getIntentExtra() {
		Intent intent = getIntent();
		mBookUrl = intent.getStringExtra("book_url");
		mBookId = intent.getStringExtra("book_id");
		mAuthorString = intent.getStringExtra("author_string");
		mTotal = intent.getIntExtra("total", 0);
		bookMusicInfo = intent.getParcelableExtra("book_music");
		pageMusicInfo = intent.getParcelableExtra("page_music");
		mIsToRight = intent.getBooleanExtra("is_to_right", false);
		mIsIndexExists = intent.getBooleanExtra("isIndexExists", false);
		mIsDrm = intent.getBooleanExtra("is_drm", false);
		// The book size is only used as a height-to-width ratio for cell height, so any consistent
		// units work.
		bookW = (float) intent.getFloatExtra("book_w", Integer.parseInt(AppInfo.getString("book_thumbnail_img_width")));
		bookH = (float) intent.getFloatExtra("book_h", Integer.parseInt(AppInfo.getString("book_thumbnail_img_hight")));
		phoneW = (float) intent.getFloatExtra("phoneW", (float) 1024);
		phoneH = (float) intent.getFloatExtra("phoneH", (float) 768);
	}

	private void init_phone_image_grid() {

		mThumbnailSelected = (ImageView) findViewById(AppInfo.getIdIdentifier("thumb_selected"));
		mThumbnailButton = (ImageButton) findViewById(AppInfo.getIdIdentifier("ThumbnailButton"));
		mIndexSelected = (ImageView) findViewById(AppInfo.getIdIdentifier("index_selected"));
		mIndexButton = (ImageButton) findViewById(AppInfo.getIdIdentifier("IndexButton"));
		mThumbnailButton.setVisibility(View.INVISIBLE);
		mThumbnailSelected.setVisibility(View.VISIBLE);

		getIntentExtra();

		imagegrid = (GridView) findViewById(AppInfo.getIdIdentifier("PhoneImageGrid"));

		if (getResources().getConfiguration().orientation == 2) {//横画面
			columns = Integer.parseInt(AppInfo.getString("book_thumbnail_colmus_landscape"));

		} else if (getResources().getConfiguration().orientation == 1) {//縦画面
			columns = Integer.parseInt(AppInfo.getString("book_thumbnail_colmus_portrait"));
		}

		imagegrid.setNumColumns(columns);

		// Pads the count to a whole number of rows so mirroring each row stays inside the grid.
		// Example: 10 pages and 4 columns give 10 % 4 = 2, so 2 blank cells are added, for 12 in
		// all.
		if (mIsToRight) {//右綴じの時
			int insertCount = 0;
			if (mTotal % columns > 0) {
				insertCount = columns - mTotal % columns;
			}
			imagegrid.setAdapter(new ImageAdapter(getApplicationContext(), mTotal + insertCount, mBookUrl));
		} else {
			imagegrid.setAdapter(new ImageAdapter(getApplicationContext(), mTotal, mBookUrl));
		}

		imagegrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {

				if (mIsToRight) {//右綴じの時
					index = toRightPosition(index);
				}

				// Padding cells map to positions at or past the page count and are ignored.
				if (index >= mTotal) {
					return;
				}

				// Keeps the music playing into the screen that receives this result.
				isPauseBgmOnPause = false;
				Intent intent = new Intent();
				intent.putExtra("index", index);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

	}
	
	/**
	 * 右左綴じの場合に、0の位置合わせをおこなう
	 */
	public int  toRightPosition(int index) {

		// Integer division already yields the zero-based row, so i is the one-based row.
		int i = (int) (Math.ceil(index / columns) + 1);
		int j = (i > 1 ? (i - 1) * columns + 1 : i) + i * columns;
		
		// Gives (2i-1)*columns - 1 - index, which reverses the order within a row. With 4 columns,
		// indexes 0..3 give 3..0 and indexes 4..7 give 7..4. In a padded last row of 10 pages,
		// indexes 8..11 give 11..8, so the blanks sit at the left end.
		j = j - (index + 1) - 1;
		return  j;

	}

	private boolean isPauseBgmOnPause;

	@Override
	public void onResume() {
		super.onResume();
		// Reset on every resume so leaving by any other route pauses the music unless a handler
		// clears it first.
		isPauseBgmOnPause = true;
		AppApplication app = (AppApplication) getApplication();
		MediaState mediaState = app.getMediaState();
		int mediaType = mediaState.getMediaType();
		int state = mediaState.getState();
		if ((mediaType == 4 || mediaType == 3) && state == 2) {
			BgmUtil.resume(this);
		} else {
			BgmUtil.playBookOrPageMusic(this, bookMusicInfo, pageMusicInfo);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isPauseBgmOnPause) {
			BgmUtil.pause(this);
		}
	}

	// OnBackKey押した時
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		DebugUtil.i(TAG, "onBackPressed");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DebugUtil.i(TAG, "onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Leaving by back ends pending downloads and keeps the music playing, while any other
			// key restores pausing.
			mDownloadManager.deleteTasks();
			isPauseBgmOnPause = false;
		} else {
			isPauseBgmOnPause = true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public class ImageAdapter extends BaseAdapter implements ThumbnailDownloadable {
		private int		mCount;
		private Context	mContext;
		private String	mBookUrl;

		public ImageAdapter(Context c, int count, String bookUrl) {
			mContext = c;
			mCount = count;
			mBookUrl = bookUrl;
		}

		/**
		 * Includes any right-binding padding cells, so it can exceed the page count.
		 */
		public int getCount() {
			return mCount;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Every call builds a new cell and queues a new task; convertView is not reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			int w = 200;
			int h = 200;

			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{//横画面
				// In landscape the larger screen side is split across the columns, and in portrait
				// the smaller one. Example: 1024 by 768 in landscape with 4 columns gives w = 256
				// - 20 = 236. A 600 by 800 book then gives h = (int)(236 * 1.333 - 20) = 294.
				if(phoneW > phoneH) {
					w = (int) ((phoneW / (float)columns) - 20);
					h = (int) ((float) w * (bookH / (float) bookW) - 20);
				}else {
					w = (int) ((float) phoneH / (float) columns - 20);
					h = (int) ((float) w * (bookH / (float) bookW) - 20);
				}
			}
			else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{//縦画面
				if(phoneW < phoneH) {
					w = (int) ((float) phoneW / (float) columns - 20);
					h = (int) ((float) w * (bookH / (float) bookW) - 20);
				}else {
					w = (int) ((float) phoneH / (float) columns - 20);
					h = (int) ((float) w * (bookH / (float) bookW) - 20);
				}

			}

			LinearLayout layout = new LinearLayout(mContext.getApplicationContext());
			layout.setLayoutParams(new AbsListView.LayoutParams(w, h));
			layout.setGravity(Gravity.CENTER);

			ProgressBar pb = new ProgressBar(mContext.getApplicationContext());
			pb.setId(AppInfo.getIdentifier("ProgressBar", "view"));

			ImageView imageView = new ImageView(mContext.getApplicationContext());
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, which halves thumbnail
			// memory; these options are handed to the task for decoding.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			imageView.setId(AppInfo.getIdentifier("imageview", "ImageView"));
			imageView.setVisibility(View.GONE);

			if (mIsToRight) {//右綴じの時
				position = toRightPosition(position);
			}
			// Pages are 1-based in both the download URI and the cache path, hence position + 1.
			if (position < mTotal) {
				String uri = mBookUrl + AppInfo.getString("book_thumbnail_img") + (position + 1) + ".jpg"
						+ mAuthorString;
				String tempPath = mStorage.getCacheThumbnailPath(position+1);
				ThumbnailPageBitmapDownloadTask task = new ThumbnailPageBitmapDownloadTask(this, imageView, options,
						tempPath, pb, mKey, mIsDrm);
				task.setUri(uri);
				// Re-applied on every cell, so at most 10 tasks are handled as the manager
				// defines.
				mDownloadManager.setMaxTaskNumber(10);
				mDownloadManager.addTask(task);

			}else {

				// A padding cell shows an empty image instead of a spinner.
				pb.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);

			}

			layout.addView(pb);
			layout.addView(imageView, createParam(w, h));

			return layout;
		}

		private LinearLayout.LayoutParams createParam(int w, int h) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
			return lp;
		}

		@Override
		public void thumbnailDownloaded(ImageView image, Bitmap bm, ProgressBar p) {

			// A failed download leaves the progress bar spinning and the image hidden.
			if (bm == null) {
				return;
			}
			p.setVisibility(View.GONE);
			image.setImageBitmap(bm);
			image.setVisibility(View.VISIBLE);
		}

	}

	public void setMenu() {
		mIndexButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mIndexButton.setVisibility(View.GONE);
				mIndexSelected.setVisibility(View.VISIBLE);
				mThumbnailButton.setVisibility(View.VISIBLE);
				mThumbnailSelected.setVisibility(View.GONE);
				isPauseBgmOnPause = false;
				// Result code 1001 tells the caller to open the index view instead of a page, and
				// no intent is attached.
				setResult(1001);
				finish();
			}
		});

		// Hides the index tab entirely when the book has no index, so the button above cannot be
		// reached.
		if (!mIsIndexExists) {
			findViewById(AppInfo.getIdIdentifier("index_layout")).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Tasks are deleted before the manager is destroyed, and views are cleaned up after, so no
		// callback fills a released view.
		mDownloadManager.deleteTasks();
		mDownloadManager.destroy();

		ViewUtil.cleanupView(findViewById(AppInfo.getIdIdentifier("layout_main")));

	}
}
