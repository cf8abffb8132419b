/*
 * Shows the bookmarks saved for one book, lets the user add one for the current page or delete
 * any, and returns a chosen page to the caller. Book and page details arrive as intent extras in
 * onCreate. Each add, delete and onResume rereads the list from BookmarkModel through
 * loadBookmarks, which builds a new adapter. Picking a row sets RESULT_OK with an "index" extra
 * equal to the bookmark's page number minus one, then finishes. isPauseBgmOnPause, set in onResume
 * and cleared on Back or a pick, decides whether onPause pauses background music.
 */
package com.dalvivo.actibook.viewer.bookmark;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.entity.Bookmark;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.model.BookmarkModel;

import java.util.ArrayList;

public class BookmarkListActivity extends ActiBookBaseActivity {
	
	/**
	 * True while leaving this screen should pause the music; cleared before Back or a bookmark
	 * pick, so that onPause leaves it running.
	 */
	private boolean isPauseBgmOnPause;

	
	/** Display information */
	private DisplayInfo mDisplayInfo;
	
	private BookmarkModel bookmarkModel;
	private String mBookId;
	/**
	 * Defaults to 1 when the intent has no book_csid extra; paired with mBookId as the key for
	 * every bookmark query.
	 */
	private int mBoookCsid;
	private String mBookUrl;
	/**
	 * Page the caller was on, stored in new bookmarks; -1 when the intent passed none.
	 */
	private int mPageNum;
	private String mPageName;
	/**
	 * Total page count shown after the slash in each row; 0 when absent.
	 */
	private int mPageCount;
	/**
	 * Assigned by the CustomAdapter constructor and used by its getView, so it is null until the
	 * first adapter is built.
	 */
	private LayoutInflater mInflater;
	/**
	 * Result of the last query in loadBookmarks; ClickEvent indexes it by row position, so it must
	 * be the list behind the current adapter.
	 */
	private ArrayList<Bookmark> bookmarks;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(AppInfo.getLayoutIdentifier("bookmark"));
		
		mDisplayInfo = new DisplayInfo(this, 0.0F);
		
		Intent intent = this.getIntent();
		mBookUrl = intent.getStringExtra("book_url");
		mBookId = intent.getStringExtra("book_id");
		mBoookCsid = intent.getIntExtra("book_csid", 1);
		mPageNum = intent.getIntExtra("page_num", -1);
		mPageName = intent.getStringExtra("page_name");
		mPageCount = intent.getIntExtra("page_count", 0);
		
		this.bookmarkModel = BookmarkModel.getInstance(this);

		// Load bookmarks.
		loadBookmarks(mBookId, mBoookCsid);
		
		//add bookmark
		ImageView addbookmarkButton = (ImageView) findViewById(AppInfo.getIdIdentifier("TransitionToAddBookmarkButton"));
		addbookmarkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Builds a bookmark for the caller's current page, then reloads so the new row
				// shows.
				Bookmark bookmark = new Bookmark();
				bookmark.setBookId(mBookId);
				bookmark.setBookCsid(mBoookCsid);
				bookmark.setBookUrl(mBookUrl);
				bookmark.setPageNum(mPageNum);
				bookmark.setPageName(mPageName);
				bookmarkModel.addBookmark(bookmark);
				loadBookmarks(mBookId, mBoookCsid);
			}
		});
		
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reset on each resume so that a later pause through Home or another screen pauses the
		// music again.
		isPauseBgmOnPause = true;
		//Start reproduction music.
        AppApplication app = (AppApplication) getApplication();
		MediaState mediaState = app.getMediaState();
		int mediaType = mediaState.getMediaType();
		int state = mediaState.getState();
		// For media types 3 and 4, music resumes only in state 2; for any other type it always
		// resumes.
		if(mediaType == 4 || mediaType == 3){
			if(state == 2){
				//Restart BGM.
				BgmUtil.resume(this);
			}
		} else {
			//Restart BGM.
			BgmUtil.resume(this);
		}
		
		// Rereads bookmarks on every resume, which on first start repeats the load already done in
		// onCreate.
		loadBookmarks(mBookId, mBoookCsid);
	}
	
	/**
	 * Finds the list, reattaches the item listener and sets a new adapter over a fresh query;
	 * callers use it after each add or delete because no adapter is updated in place.
	 */
	public void loadBookmarks(String bookId, int bookCsid){
		ListView lv = (ListView) findViewById(AppInfo.getIdIdentifier("ListView"));
		lv.setOnItemClickListener(new ClickEvent());
		lv.setScrollingCacheEnabled(false);
		
		bookmarks = bookmarkModel.getBookmarks(bookId, bookCsid);
		CustomAdapter adapter = new CustomAdapter(this, AppInfo.getLayoutIdentifier("bookmark_cell"), bookmarks);
		lv.setAdapter(adapter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		//Stop reproduction of sound
		if(isPauseBgmOnPause){
			BgmUtil.pause(this);
		}
	}
	

	//Process when Back key is pushed
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves without pausing music; any other key turns the pause back on.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			isPauseBgmOnPause = false;
		} else {
			isPauseBgmOnPause = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public class CustomAdapter extends ArrayAdapter<Bookmark> {
		/**
		 * Besides setting up the rows, stores the inflater in the outer activity's mInflater for
		 * getView.
		 */
		public CustomAdapter(Context context, int textview, ArrayList<Bookmark> bookmarks) {
			super(context, textview, bookmarks);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Bookmark bookmark = this.getItem(position);
			// Inflates a fresh bookmark_cell row on every call; convertView is not reused.
			convertView = BookmarkListActivity.this.mInflater.inflate(AppInfo.getLayoutIdentifier("bookmark_cell"), null);

			// Set title layout
			TextView bookmarkPageName = (TextView)convertView.findViewById(AppInfo.getIdIdentifier("bookmark_page_name_txt"));
	        // The title takes 80% of the screen width, e.g. 576 px on a 720 px wide display.
	        bookmarkPageName.setLayoutParams(new LinearLayout.LayoutParams((int)(mDisplayInfo.getWidthPixels() * 0.8), LinearLayout.LayoutParams.WRAP_CONTENT));
	        bookmarkPageName.setText(bookmark.getPageName());
	        bookmarkPageName.setTextColor(Color.rgb(50, 50, 50));
	        
	        // set description layout
	        TextView pageNumber = (TextView)convertView.findViewById(AppInfo.getIdIdentifier("bookmark_page_num_txt"));
	        // Shows the label followed by page and total, e.g. label text then "12 / 40".
	        pageNumber.setText(AppInfo.getString("viewer_textview_bookmarked_pagenumber") + bookmark.getPageNum() + " / " + String.valueOf(mPageCount));

			// bookmark onclick listener
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//Back UI
					isPauseBgmOnPause = false;
					Intent intent = new Intent();
					// Page numbers start at 1 while the result index starts at 0, so page 12
					// returns index 11.
					intent.putExtra("index", bookmark.getPageNum() - 1);
					BookmarkListActivity.this.setResult(RESULT_OK, intent);
					finish();
				}
			});
			
			//Delete button on click
			Button deleteButton = (Button)convertView.findViewById(AppInfo.getIdIdentifier("bookmark_delete_button"));
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletes, then reloads the whole list, which replaces this adapter.
					bookmarkModel.deleteBookmark(bookmark);
					loadBookmarks(BookmarkListActivity.this.mBookId, BookmarkListActivity.this.mBoookCsid);

				}
			});
			return convertView;
		}
	}

	/**
	 * Item-click path giving the same result as the row's own click listener.
	 */
	public class ClickEvent implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent();
			// Position maps straight into bookmarks, the list behind the current adapter.
			Bookmark bookmark = bookmarks.get(position);
			isPauseBgmOnPause = false;
			intent.putExtra("index", bookmark.getPageNum() - 1);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
