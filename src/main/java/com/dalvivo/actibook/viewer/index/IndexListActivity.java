/*
 * Lists a book's table-of-contents labels and sends the chosen entry's page back to the caller as
 * a zero-based index. onCreate reads parallel label and page arrays, the total page count and book
 * and page music from intent extras. ClickEvent looks up the row's page in indexPages, ignores
 * pages below 0 or above the total, and returns RESULT_OK with index equal to page minus one. The
 * thumbnail button instead returns result code 1002. isPauseBgmOnPause, set in onResume and
 * cleared before returning to the caller, decides whether onPause pauses the music.
 */
package com.dalvivo.actibook.viewer.index;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.activity.viewer.SlideViewerActivity;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.entity.BgmInfo;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.media.entity.MediaState;

public class IndexListActivity extends ActiBookBaseActivity {

	protected AppApplication application;

	private boolean isPauseBgmOnPause;
	/**
	 * Book and page music from the caller, passed to BgmUtil.playBookOrPageMusic when no paused
	 * media is resumed.
	 */
	private BgmInfo bookMusicInfo;
	private BgmInfo pageMusicInfo;
	
    /** Button (image)  for thumb list screen (not active) */
    private ImageButton mThumbnailButton;
    private ImageButton mIndexButton;
    private ImageView mThumbnailSelected;
    private ImageView mIndexSelected;
    /**
     * -1 when the intent has no total, in which case ClickEvent rejects every entry because each
     * page is either negative or above -1.
     */
    private int mPageCount = 0;
    /**
     * Page numbers parallel to the labels: indexes[i] is the page for label i.
     */
    private int[] indexes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(AppInfo.getLayoutIdentifier("index"));

		application = (AppApplication) getApplication();
		
		Intent intent = this.getIntent();
		String[] indexLabels = intent.getStringArrayExtra("indexLabels");
		indexes = intent.getIntArrayExtra("indexPages");
		mPageCount = intent.getIntExtra("total", -1);
		bookMusicInfo =(BgmInfo)intent.getParcelableExtra("book_music");
		pageMusicInfo =(BgmInfo)intent.getParcelableExtra("page_music");
		
		mThumbnailSelected = (ImageView) findViewById(AppInfo.getIdIdentifier("thumb_selected"));
		mThumbnailButton = (ImageButton) findViewById(AppInfo.getIdIdentifier("ThumbnailButton"));
		mIndexSelected = (ImageView) findViewById(AppInfo.getIdIdentifier("index_selected"));
		mIndexButton = (ImageButton) findViewById(AppInfo.getIdIdentifier("IndexButton"));
		// The index tab starts selected: its button is hidden and its selected image is visible.
		mIndexButton.setVisibility(View.INVISIBLE);
		mIndexSelected.setVisibility(View.VISIBLE);
		
		ListView lv = (ListView) findViewById(AppInfo.getIdIdentifier("ListView"));
		lv.setOnItemClickListener(new ClickEvent());
		lv.setScrollingCacheEnabled(false);
		
		// The indexPages extra must be present because its length is read here; with no pages the
		// list is hidden and the empty text shown, though the adapter is still set.
		if (indexes.length == 0) {
			TextView tv = (TextView) findViewById(AppInfo.getIdIdentifier("empty"));
			lv.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
		}
		
		ArrayAdapter<String> adapter = new CustomAdapter(this, android.R.layout.simple_list_item_1, indexLabels);
		lv.setAdapter(adapter);

		setMenuClickEvent();
	}

	@Override
	public void onResume() {
		super.onResume();
		isPauseBgmOnPause = true;
		MediaState mediaState = this.application.getMediaState();
		int mediaType = mediaState.getMediaType();
		int state = mediaState.getState();
		// Resumes only when media type 3 or 4 is in state 2; any other case starts book or page
		// music from the passed infos.
		if((mediaType == 4 || mediaType == 3) && state == 2){
			//再開する
			BgmUtil.resume(this);
		} else {
			//再生する
			BgmUtil.playBookOrPageMusic(this, bookMusicInfo, pageMusicInfo);
		}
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
		// Back returns without pausing music; any other key turns the pause back on.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			isPauseBgmOnPause = false;
		} else {
			isPauseBgmOnPause = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public class CustomAdapter extends ArrayAdapter<String> {
		public CustomAdapter(Context context, int textviewid, String[] items) {
			super(context, textviewid, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the base row view and makes it a single dark-grey line ellipsized at the end.
			View view = super.getView(position, convertView, parent);
			TextView tv = (TextView) view;
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setSingleLine(true);
			tv.setTextColor(Color.rgb(50, 50, 50));
			return view;
		}
	}
	
	public class ClickEvent implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Entries below zero or beyond the page count do nothing; e.g. in a 40-page book, page
			// 45 is ignored and page 40 returns index 39.
			if (IndexListActivity.this.indexes[position] < 0) {
				return;
			}
			if (IndexListActivity.this.indexes[position] > IndexListActivity.this.mPageCount) {
				return;
			}
			isPauseBgmOnPause = false;
			// Names SlideViewerActivity but serves only as result data; it is never started from
			// here.
			Intent intent = new Intent(getApplicationContext(), SlideViewerActivity.class);
			intent.putExtra("index", indexes[position] - 1);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

    /*
     * Call to set up the menu click events
     */
    public void setMenuClickEvent() {
    	mThumbnailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Swaps the tab images to the thumbnail state, then finishes with result code 1002
            	// and no data.
            	mThumbnailButton.setVisibility(View.GONE);
            	mThumbnailSelected.setVisibility(View.VISIBLE);
            	mIndexButton.setVisibility(View.VISIBLE);
            	mIndexSelected.setVisibility(View.GONE);

				//Back UI
				isPauseBgmOnPause = false;
				setResult(1002);
				finish();
            }
        });
    }
}
