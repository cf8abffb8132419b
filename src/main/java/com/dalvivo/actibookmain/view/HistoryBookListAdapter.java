/*
 * Backs a history list: each row shows a book's title, ID and a history time string parsed by
 * character position, plus a cover. The cover is loaded from the book's cache folder (cover2.jpg
 * first, then cover.jpg) or, if neither loads, fetched by a CoverDownloadTask that reports back
 * through setCover. Long-pressing a row finds the matching HistoryBook in HistoryBookModel and
 * opens a delete confirmation. Confirming removes the book from the model and the static item
 * list, deletes its cache files if it is not also on a shelf, and redraws the activity's list.
 */
package com.dalvivo.actibookmain.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.util.BookUtil;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.HistoryBookListActivity;
import com.dalvivo.actibookmain.entity.BookBean;
import com.dalvivo.actibookmain.service.CoverDownloadable;
import com.dalvivo.actibookmain.service.asynctask.CoverDownloadTask;

import java.util.List;
import java.util.concurrent.Executors;

public class HistoryBookListAdapter extends BaseAdapter implements CoverDownloadable, AdapterView.OnItemLongClickListener {

	private Activity mContext = null;
	/**
	 * Static, so every adapter instance and any code in the package reading it share one list. It
	 * must be set through setList before the adapter is used.
	 */
	static List<BookBean> mItems;
	private Storage mStorage;
	/**
	 * The device key is read once, when the adapter is created, and used to decode cached covers
	 * and to start downloads.
	 */
	private String mKey = AppApplication.deviceKey;
	private BitmapFactory.Options mOptions;
	private HistoryBookModel mHistoryBookModel;

	public HistoryBookListAdapter(Activity context, HistoryBookModel historyBookModel, BookmarkModel bookmarkModel) {
		mContext = context;
		mHistoryBookModel = historyBookModel;
	}

	public List<BookBean> getItems() {
		return mItems;
	}

	public void setList(List<BookBean> items) {
		mItems = items;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Inflates a new row on each call without reusing convertView, so the cover lookup and any
	 * download restart each time a row is bound.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		BookBean item = mItems.get(position);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.history_book_listitem, parent, false);
		TextView itemName = (TextView) view.findViewById(R.id.history_book_title);
		TextView itemId = (TextView) view.findViewById(R.id.history_book_id);
		TextView itemDate = (TextView) view.findViewById(R.id.history_date);
		TextView itemTime = (TextView) view.findViewById(R.id.history_time);
		// Text color
		itemName.setText(item.getName());
		itemName.setTextColor(Color.BLACK);
		// Null
		if(item.getId() == null || item.getId().startsWith("startiasoft.com000")) {
			itemId.setText("ID:");
		} else {
			itemId.setText("ID: " + item.getId());
		}
		itemId.setTextColor(Color.GRAY);
		itemId.setTextSize(14);
		if (item.getHistoryDate() != null) {
			// The history string must have at least 12 characters. Characters 0–7 are split 4/2/2
			// and joined with slashes; characters 8–11 are split 2/2 and joined with a colon.
			itemDate.setText(item.getHistoryDate().substring(0, 4) + "/" + item.getHistoryDate().substring(4, 6) + "/" + item.getHistoryDate().substring(6, 8));
			itemTime.setText(item.getHistoryDate().substring(8, 10) + ":" + item.getHistoryDate().substring(10, 12));
		}
		itemDate.setTextColor(Color.GRAY);
		itemDate.setTextSize(12);
		itemTime.setTextColor(Color.GRAY);
		itemTime.setTextSize(12);

		ImageView image = (ImageView) view.findViewById(R.id.history_bookcover_image);
		ProgressBar progressBar =  (ProgressBar)view.findViewById(R.id.history_book_progressbar);
		if(item.getAuthorString() == null)
			item.setAuthorString("");
		// Overwritten for every bound row, so mStorage always refers to the most recently bound
		// book. The delete handler passes this field on.
		mStorage = new Storage(mContext, item.getId(), item.getBookCsid());
		if(!getCover(mStorage.getCacheDir(), item.isDrm(), image, progressBar, 0, 0)){
			CoverDownloadTask task = new CoverDownloadTask(this,image, progressBar, 0, mStorage.getCacheDir(), mKey, 0,item);
			// Each download gets a fresh cached thread pool, so downloads for different rows run
			// concurrently.
			task.executeOnExecutor(Executors.newCachedThreadPool(), new String[]{});
		}
		mOptions = new BitmapFactory.Options();
		mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		mOptions.inPurgeable = true;
		
		// A placeholder row keeps its height but hides its cover and title. Any item with a null
		// title fails here with a NullPointerException.
		if(item.getTitle().equals("Empty entry")){
			image.setVisibility(View.INVISIBLE);
			itemName.setVisibility(View.INVISIBLE);
		}
		
		return view;
	}

	public void showAlertForDelete(final HistoryBook historyBook) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setTitle(String.format(AppInfo.getString("util_outer_alert_deletebook_in_booklist_dialogtitle"), historyBook.getName()));
		alertDialogBuilder.setMessage(R.string.util_outer_alert_confirm_delete);
		alertDialogBuilder.setPositiveButton(R.string.util_yes,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Order matters: first the database record is deleted, then the in-memory list
					// entry, then the cache files, and only then is the list redrawn, so the
					// redraw sees the shortened list.
					dialog.dismiss();
					String deleteBookId = historyBook.getId();
					int deleteBookCsid = historyBook.getCsid();
					mHistoryBookModel.deleteHistoryBookFromHistoryBookList(historyBook);//ダルベースを削除
					// 現在のほんだなにメモリを削除
					for (int i = 0; i < mItems.size(); i++) {
						// Both id and csid must match. Only the first such entry is removed.
						if (deleteBookId.equals(mItems.get(i).getId()) && deleteBookCsid == mItems.get(i).getBookCsid()) {
							mItems.remove(i);
							break;
						}
					}
					// Cache files are kept when the book is still on a shelf, so deleting history
					// does not remove content the shelf uses.
					if(!historyBook.isInBookShelf()){
						BookUtil.deleteCacheFileOfBook(mContext, mStorage, deleteBookId, deleteBookCsid, 2);
					}
					HistoryBookListActivity.mListView.invalidateViews();
				}
			});

		alertDialogBuilder.setNegativeButton(R.string.util_no,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		alertDialogBuilder.setCancelable(true);

		AlertDialog alertDialog = alertDialogBuilder.create();
		// The back key still cancels the dialog, but a touch outside it does not.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * Returns false only when the row has no item. Otherwise the long press is consumed, even if
	 * no stored history book matches the row's id and csid.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		BookBean item = (BookBean) getItem(position);
		if (item == null) {
			return false;
		}
		List<HistoryBook> historyBooks = mHistoryBookModel.getHistoryBooksInHistoryBookListDescendingHistoryDate();
		for (final HistoryBook historyBook : historyBooks) {
			if (historyBook.getId().equals(item.getId()) && historyBook.getCsid() == item.getBookCsid()) {
				showAlertForDelete(historyBook);
				break;
			}
		}
		return true;
	}

	@Override
	public void setCover(ImageView image, ProgressBar progressBar, int width, int height, Bitmap cover) {
		if (cover != null) {
			// The copy is mutable ARGB_8888 so the border can be drawn on it without changing the
			// cached source bitmap.
			cover = cover.copy(Bitmap.Config.ARGB_8888, true);
		}
		if (cover == null) {
			// NO IMAGE
			Resources r = mContext.getResources();
			// Fallback when the download or cache produced nothing: the bundled no-image cover,
			// also copied so it is mutable.
			cover = BitmapFactory.decodeResource(r, R.drawable.cover_no_image);
			cover = cover.copy(Bitmap.Config.ARGB_8888, true);
		}
		progressBar.setVisibility(View.GONE);
		// 表紙に枠線を描く
		Canvas canvas  =  new Canvas(cover);  
        // A 2px gray stroke around the whole bitmap. Half of the stroke falls outside the edges
        // and is clipped.
        Rect rect  =  new Rect(0,  0,  cover.getWidth(), cover.getHeight());  
        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawRect(rect, paint);
		
		image.setImageBitmap(cover);
		image.setBackgroundDrawable(null);
		image.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns true only when a non-null, non-recycled bitmap was decoded and shown. A false result
	 * makes getView start a download.
	 */
	@Override
	public boolean getCover(String cacheFolder, boolean isDrm, ImageView image, ProgressBar progressBar, int width, int height) {
		String coverFilePath2 = cacheFolder + "/cover2.jpg";
		String coverFilePath = cacheFolder + "/cover.jpg";
		boolean exist = false;
		// The cache decode uses the device key and the DRM flag. A recycled bitmap is treated the
		// same as a missing file.
		Bitmap coverImage2 = JPEGFileCache.getImage(coverFilePath2, mKey, isDrm);
		if (coverImage2 != null && !coverImage2.isRecycled()) {
			exist = true;
			setCover(image, progressBar, width, height, coverImage2);
		} else {
			Bitmap coverImage = JPEGFileCache.getImage(coverFilePath, mKey, isDrm);
			if (coverImage != null && !coverImage.isRecycled()) {
				exist = true;
				setCover(image, progressBar, width, height, coverImage);
			}
		}
		return exist;
	}

}
