/*
 * Shows one of three bookshelves (group IDs 0 to 2) as a list of saved history books, with
 * controls to switch shelves by a horizontal fling, search within the shelf, move to other
 * screens, and open a book. The group ID, the show range and the search word decide what
 * initBookList loads, and initBookList runs again on every resume, search and shelf change.
 * Tapping a row leads to onBookImageClicked, which checks the server URL and makes sure ibook.xml
 * is cached. It then fetches the remaining XML files on a worker thread and posts dialogs and the
 * viewer launch back through mHandler. The book being opened is kept in
 * mHistoryBookForReloadConfirmed and in mStorage, so the later callbacks (BookReloadConfirmed,
 * noCache, downloadModeSelected) can finish the opening.
 */
package com.dalvivo.actibookmain.activity;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvivo.actibook.activity.ActiBookListBaseActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.client.BookClient;
import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.service.DownloadHelper;
import com.dalvivo.actibook.service.asynctask.SystemFileDownloadTask;
import com.dalvivo.actibook.service.interfaces.SystemFileDownloadable;
import com.dalvivo.actibook.util.BookReloadConfirmable;
import com.dalvivo.actibook.util.BookReloadResult;
import com.dalvivo.actibook.util.BookUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.FileUtil;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StorageUtil;
import com.dalvivo.actibook.util.TimeUtil;
import com.dalvivo.actibook.util.UrlUtil;
import com.dalvivo.actibook.util.WindowUtil;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.actibook.util.xmlparser.LinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PageLinkXMLParser;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;
import com.dalvivo.actibookmain.entity.BookBean;
import com.dalvivo.actibookmain.model.BookGroupModel;
import com.dalvivo.actibookmain.view.BookListAdapter;
import com.dalvivo.actibookmain.view.DraggableListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class BookListActivity extends ActiBookListBaseActivity  implements
SystemFileDownloadable,
BookReloadConfirmable{
	/**
	 * Fling angle limit in degrees; only flings within 30 degrees of horizontal switch the shelf.
	 */
	private static final int BOOK_SHELF_FLING_ANGLE = 30;
	/**
	 * Sent to BookShelfActivity as the IS_SHOW_ALERT_FLAG extra when the home button is pressed.
	 */
	private static final boolean SHOW_ALERT_FLAG = true;
    /**
     * Device type code passed to BookClient.checkContentsResult with each content check.
     */
    private static final String ANDROID_DEVICE = "1";
    /**
     * Static, so one handler is shared by all instances; the worker thread in onBookImageClicked
     * reaches the UI only through posts to it.
     */
    private static Handler mHandler = new Handler();
    /**
     * Bound to one book's ID and csid; rebuilt in onBookImageClicked, so every cache path getter
     * below resolves against the most recently clicked book.
     */
    private Storage mStorage;
    private BookListAdapter mAdapter;
    /**
     * Static view references; mListView is set in initBookList and cleared in onDestroy only while
     * it still points at this instance's list.
     */
    public static ScrollView mScrollView = null;
    public static DraggableListView mListView = null;
    private AppApplication appApplication;
    /**
     * Current shelf, kept within 0 to 2 by turnRightBookShelf and turnLeftBookShelf.
     */
    private int mBookGroupId;
    private SharedPreferences mSharedPreferences;
    /** リロード確認対象のHistoryBook */
    private HistoryBook mHistoryBookForReloadConfirmed;
    private HistoryBookModel mHistoryBookModel;
    private BookmarkModel mBookmarkModel;
    /**
     * List last loaded by initBookList or a search; ClickEvent searches it to turn an adapter row
     * back into its HistoryBook.
     */
    private ArrayList<HistoryBook> mHistoryBooks;
    /** キー */
    private String mKey;
    /** スレッドが動いているかを示す */
    private static volatile boolean mIsThreadRunning = false;
    
	/**
	 * Shelf IDs 0, 1 and 2; MAX_BOOKGROUP_NUMBER is the exclusive upper bound that showMoveMarker
	 * uses for the right arrow.
	 */
	private int ID_BOOKGROUP1 = 0;
	private int ID_BOOKGROUP2 = 1;
	private int ID_BOOKGROUP3 = 2;
    private int MAX_BOOKGROUP_NUMBER = 3;	

    /** スタンバイ画像を表示中か否か */
    protected boolean mIsShowStandByImage = false;
    
    /** リッチか否か */
    boolean mIsRich = true;

	/**
	 * Picks the query in initBookList: All lists the whole shelf, SearchResult filters it by
	 * mSearchWordInBookShelf.
	 */
	private ShowRange mShowRange;
	/**
	 * Never null after onCreate; an empty string means no search word.
	 */
	private String mSearchWordInBookShelf;
    
	private enum ShowRange {
        /** 本棚の冊子をすべて表示 */
        All,
        /** 本棚から本を検索した場合に利用 */
        SearchResult;
	    private ShowRange() {
	    }
	}  

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
		// Launches that come from the register or config screens are passed on unchanged to
		// BookShelfActivity, and this activity finishes before any layout is set.
		super.onCreate(savedInstanceState);
		this.appApplication = (AppApplication)getApplication();

	     mShowRange = ShowRange.All;
	     mSearchWordInBookShelf = "";
		Intent savedIntent = this.getIntent();

		String mNext = savedIntent.getStringExtra("CalledClass");
		if  ((mNext != null) && (mNext.equals("BookRegisterTopActivity") || mNext.equals("ConfigActivity"))) {
			savedIntent.setClass(this, BookShelfActivity.class);
			startActivity(savedIntent);
			BookListActivity.this.finish();
			return;
		}
		// Views exist only from here on, so every findViewById below depends on this call.
		setContentView(R.layout.booklist_port);
		
        mKey = AppApplication.deviceKey;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // インテントから本のグループID
        savedIntent = this.getIntent();
        // Missing extras default to shelf 0 and to showing the whole shelf.
        this.mBookGroupId = savedIntent.getIntExtra("book_group_id", this.ID_BOOKGROUP1);
        if (savedIntent.getBooleanExtra("is_show_all", true)) {
        	this.mShowRange = ShowRange.All;
        }
        else {
        	this.mShowRange = ShowRange.SearchResult;
        }
        // A missing search word becomes the empty string so later trim() and setText() calls never
        // see null.
        this.mSearchWordInBookShelf = savedIntent.getStringExtra("searchWordInBookShelf");
        if (this.mSearchWordInBookShelf == null) {
        	this.mSearchWordInBookShelf = "";
        }
	    new DisplayInfo(this, 0.0F);
 	}

    
    // 起動時の処理
    public void onStart() {
	    super.onStart();
        // Restarts the arrow fade each time the screen becomes visible.
        showMoveMarker();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The list is rebuilt on every resume, so edits made on other screens show up here.
    	initBookList();
        
        //スタンバイ画像を非表示にする。
        if (mIsShowStandByImage) {
            hideStandByImage();
        }
        // Keeps the search field from popping up the keyboard on resume.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

	/**
	 * Swaps the edit button to its selected image, then opens BookShelfActivity in edit mode for
	 * the current shelf and finishes with no transition animation.
	 */
	private void setEditModeButtonClickEvent() {
		final ImageView mTargetButton = (ImageView)findViewById(R.id.editmode);
		final ImageView mSelectedButton = (ImageView)findViewById(R.id.editmode_selected);
		// クリック時の処理
		mTargetButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// ボタン画像変更
						mSelectedButton.setVisibility(View.VISIBLE);
						mTargetButton.setVisibility(View.INVISIBLE);

						// 画面起動
						Intent bookShelfActivityIntent = new Intent(getApplicationContext(), BookShelfActivity.class);
						// グループID
						bookShelfActivityIntent.putExtra("book_group_id", mBookGroupId);

						bookShelfActivityIntent.putExtra("isEditMode", true);
						// 戻るときの処理
						bookShelfActivityIntent.putExtra("CalledClass", "BookListActivity");
						startActivity(bookShelfActivityIntent);
				    	BookListActivity.this.finish();
				    	overridePendingTransition(0,0);
					}
				}
		);
	}
    

	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}  

    /**
     * 書籍リストの初期化
     */
    public void initBookList() {
        
        this.mHistoryBookModel = HistoryBookModel.getInstance(this);
        BookGroupModel.getInstance(this);
        this.mBookmarkModel = BookmarkModel.getInstance(this);
        // 編集モードボタン
        final ImageView mTargetButton = (ImageView)findViewById(R.id.editmode);
        final ImageView mSelectedButton = (ImageView)findViewById(R.id.editmode_selected);

        // 通常用のボタン配置
        if (mShowRange == ShowRange.All) {
        	 mTargetButton.setVisibility(View.VISIBLE);
        	 mSelectedButton.setVisibility(View.INVISIBLE);
        	 this.mHistoryBooks = this.mHistoryBookModel.getHistoryBooksInBookShelf(this.mBookGroupId);
        }
        else if (mShowRange == ShowRange.SearchResult) {
        	// In search mode with a blank word the edit button stays in its normal state; a real
        	// word shows the selected image instead.
        	if (this.mSearchWordInBookShelf.trim().length() == 0) {
	        	 mTargetButton.setVisibility(View.VISIBLE);
	        	 mSelectedButton.setVisibility(View.INVISIBLE);
        	}
        	else {
	        	 mSelectedButton.setVisibility(View.VISIBLE);
	        	 mTargetButton.setVisibility(View.INVISIBLE);
            }
        	this.mHistoryBooks = this.mHistoryBookModel.getSearchResultInBookShelf(this.mBookGroupId, this.mSearchWordInBookShelf);
        }
        this.mHistoryBookModel.repairSortNo(this.mBookGroupId);
        
        // ブックシェルヴ名の導入
        TextView tvBookshelfName = (TextView) findViewById(R.id.textView1);
        // A group ID outside 0 to 2 leaves the label text as it was.
        if (this.mBookGroupId == this.ID_BOOKGROUP1) {
        	tvBookshelfName.setText(R.string.util_outer_label_bookshelfname1);
        }
        else if (this.mBookGroupId == this.ID_BOOKGROUP2) {
        	tvBookshelfName.setText(R.string.util_outer_label_bookshelfname2);
        }
        else if (this.mBookGroupId == this.ID_BOOKGROUP3) {
        	tvBookshelfName.setText(R.string.util_outer_label_bookshelfname3);
        }
        List<BookBean> bookbeans = new ArrayList<BookBean>();
        // Only the fields the adapter needs are copied into each BookBean; ClickEvent later
        // matches a row back to its HistoryBook by ID and csid.
        for(int i = 0; i < this.mHistoryBooks.size(); i++) {
        	BookBean bookbean = new BookBean();
        	bookbean.setTitle(this.mHistoryBooks.get(i).getTitle());
        	bookbean.setId(this.mHistoryBooks.get(i).getId());
        	bookbean.setBookUrl(this.mHistoryBooks.get(i).getBookUrl());
        	bookbean.setAuthorString(this.mHistoryBooks.get(i).getAuthorString());
        	bookbean.setIsDrm(this.mHistoryBooks.get(i).isDrm());
        	bookbean.setName(this.mHistoryBooks.get(i).getName());
        	bookbean.setCsid(this.mHistoryBooks.get(i).getCsid());
        	
        	bookbeans.add(bookbean);
		}
		mAdapter = new BookListAdapter(this, this.mHistoryBookModel, this.mBookmarkModel, this.mBookGroupId );
		mAdapter.setList(bookbeans);

		// The static list reference and the list view's own model and group fields are reassigned
		// on each rebuild, so the list works on the shelf now shown.
		mListView = (DraggableListView)getListView();
		mListView.mHistoryBookModel = this.mHistoryBookModel;
		mListView.mBookGroupId = this.mBookGroupId;
		
		// 対象のListViewを設定する。
		mListView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			// On any focus change, mHistoryBooks is reloaded with the full shelf, even in search
			// mode, and the rows are redrawn; the adapter keeps its own list.
			public void onFocusChange(View arg0, boolean arg1) {
				mHistoryBooks = mHistoryBookModel.getHistoryBooksInBookShelf(mBookGroupId);
				mListView.invalidateViews();

			}});
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new ClickEvent());
		mListView.setCacheColorHint(Color.TRANSPARENT) ;
		// The adapter itself handles long clicks on rows.
		mListView.setOnItemLongClickListener(mAdapter);


		// 横フリックで本棚を切り替える
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener(){
			public boolean onDown(MotionEvent arg0) {
				return false;
			}

			// The angle is atan(|dy|/|dx|) in degrees. For example, dx=200 and dy=50 give about 14
			// degrees, which is under 30, so a positive dx calls turnRightBookShelf (group minus
			// one). dx=-100 and dy=100 give 45 degrees, so nothing happens. The method returns
			// false, so the fling is not consumed.
			public boolean onFling(MotionEvent arg0, MotionEvent arg1,
					float arg2, float arg3) {
				// The first event can be null, so the gesture is ignored in that case.
				if( arg0 == null) return false;
				
				float x = arg1.getX() - arg0.getX();
				float y = arg1.getY() - arg0.getY();
				float ax = Math.abs(x);
				float ay = Math.abs(y);
				double angle = Math.toDegrees(Math.atan(ay / ax));
				
				if (angle < BookListActivity.BOOK_SHELF_FLING_ANGLE) {
					if (x > 0) {
						turnRightBookShelf();
						showMoveMarker();
					} else if (x < 0) {
						turnLeftBookShelf();
						showMoveMarker();
					}
				}
				return false;
			}

			public void onLongPress(MotionEvent arg0) {

			}

			public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
					float arg2, float arg3) {
				return false;
			}

			public void onShowPress(MotionEvent arg0) {

			}

			public boolean onSingleTapUp(MotionEvent arg0) {

				return false;
			}});
		// Each touch goes to the gesture detector, and a press restarts the arrow fade; returning
		// false leaves normal list scrolling and item clicks working.
		mListView.setOnTouchListener(new View.OnTouchListener(){

			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					showMoveMarker();
				}
				gestureDetector.onTouchEvent(arg1);
				return false;
			}});
        
        this.setTranslationToBookShelfButtonClickEvent();

		// 最近案内解説の注册ボタン
        this.setTranslationToLatestBookListButtonClickEvent();
        
        // その他功能のボタン
        this.setTranslationToOtherOptionListButtonClickEvent();
        
        // IDパス入力による注册ボタン
        this.setTranslationToIdPassAddBookButtonClickEvent();
        
        // 表示設定
        this.setDisplayConfigButtonClickEvent();
        
	        setEditModeButtonClickEvent();
    	// The home icon shows as selected because this list is the current home view.
    	this.findViewById(R.id.home_button).setVisibility(View.INVISIBLE);
    	this.findViewById(R.id.home_selected).setVisibility(View.VISIBLE);
    	/* 本棚からの検索 */
    	EditText searchInBookShelf = (EditText) this.findViewById(R.id.search_in_bookshelf);
    	// Restores the search word carried in from the intent or the last search.
    	searchInBookShelf.setText(this.mSearchWordInBookShelf);
    	searchInBookShelf.setOnEditorActionListener(
    			new EditText.OnEditorActionListener() {
    				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    					boolean result = false;
    					// Only the keyboard's search action runs a search; other editor actions go
    					// to the default handling.
    					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
    						searchBooksInBookShelf(searchInBookShelf.getText().toString());
    						result = true;
    					}
    					return result;
    				}
    			}
    	);
    	searchInBookShelf.setOnTouchListener(
    			new View.OnTouchListener() {
					
					public boolean onTouch(View v, MotionEvent event) {
						// On release, a tap within 16 pixels of the field's left edge, where the
						// search icon sits, runs the search, closes the keyboard and moves focus
						// to the list wrapper.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							int edit_x = (int)event.getX();
							// 左端の検索アイコン付近をタップした場合
							if (edit_x < 16) {
								// 検索ボタンを押すと同じ動作
								searchBooksInBookShelf(searchInBookShelf.getText().toString());
								
								// キーボードを閉じる
								InputMethodManager input = ((InputMethodManager)getSystemService(
			                            Service.INPUT_METHOD_SERVICE));
			                    input.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			                    // フォーカス解除
			                    LinearLayout ll_list = (LinearLayout) findViewById(R.id.WrapperList);
			                    ll_list.requestFocus();
							}
						}
						// Returning false lets the EditText still handle the touch, for example to
						// place the cursor.
						return false;
					}
				});

    }
    

	/**
	 * Queries once to decide whether to show the no-results alert, then switches to search mode
	 * and calls initBookList, which queries again. An empty result still switches the mode, so the
	 * list shows empty behind the alert.
	 */
	private void searchBooksInBookShelf(String searchWord) {

		this.mSearchWordInBookShelf = searchWord;
		
		// キーボードを閉じる
		InputMethodManager input = ((InputMethodManager)getSystemService(
                Service.INPUT_METHOD_SERVICE));
        // The flag 0 closes the keyboard whatever way it was opened.
        input.hideSoftInputFromWindow(((EditText) findViewById(R.id.search_in_bookshelf)).getWindowToken(),
        		0);

		this.mHistoryBooks = this.mHistoryBookModel.getSearchResultInBookShelf(this.mBookGroupId, searchWord);
		if (this.mHistoryBooks.size() <= 0) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);   
			ad.setMessage(R.string.util_outer_alert_no_books_fit_search_condition);
	        ad.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton){
	        		
	        	}
	        });
	        AlertDialog alertDialog = ad.create();
	        alertDialog.show();					
		}
		this.mShowRange = ShowRange.SearchResult;

		initBookList();
	}
	
	/**
	 * Each arrow fades from opaque to transparent over 3 seconds and stays transparent afterwards.
	 * The left arrow shows only when a lower group exists and the right arrow only when a higher
	 * one does. On shelf 0, for example, the left arrow is hidden and only the right arrow fades.
	 */
	private void showMoveMarker() {
		ImageView arrayLeft = (ImageView)findViewById(R.id.array_left);
		ImageView arrayRight = (ImageView)findViewById(R.id.array_right);
		arrayLeft.invalidate();
		arrayRight.invalidate();
		AlphaAnimation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(3000);
		animation.setInterpolator(new LinearInterpolator());
		animation.setFillAfter(true);
		animation.setFillBefore(true);
		
		if (this.mBookGroupId - 1 >= 0) {
			arrayLeft.setVisibility(View.VISIBLE);
			arrayLeft.setAnimation(animation);
		} else {
			arrayLeft.setAnimation(null);
			arrayLeft.setVisibility(View.INVISIBLE);
		}
		
		if (this.mBookGroupId + 1 < this.MAX_BOOKGROUP_NUMBER) {
			arrayRight.setVisibility(View.VISIBLE);
			arrayRight.setAnimation(animation);
		} else {
			arrayRight.setAnimation(null);
			arrayRight.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Moves to the next lower group ID and stops at group 0; a fling with a positive horizontal
	 * distance leads here.
	 */
	public void turnRightBookShelf() {
		// 右のブックシェルフへ
		if (this.mBookGroupId == this.ID_BOOKGROUP1) {
			return;
		}
		// ブックグループIDを動かす。
		this.mBookGroupId--;
		
		// 画面構成を変える。
		InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
		EditText mSearchInBookShelfView = (EditText)findViewById(R.id.search_in_bookshelf);
		// An empty search field drops back to showing the whole shelf; otherwise the current range
		// and stored word carry over to the new shelf.
		if (mSearchInBookShelfView.getText().toString().equalsIgnoreCase(""))
		{
		    this.mSearchWordInBookShelf = mSearchInBookShelfView.getText().toString();
            mShowRange = ShowRange.All;
		}
		inputManager.hideSoftInputFromWindow(mSearchInBookShelfView.getWindowToken(),
		 InputMethodManager.HIDE_NOT_ALWAYS);
		
		this.initBookList();

		Animation in  = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_right_in);
	    Animation out = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_right_out);

	    // Only the slide-in animation is played on the rebuilt list.
	    mListView.startAnimation(in);
	}
	
	/**
	 * Moves to the next higher group ID and stops at group 2; a fling with a negative horizontal
	 * distance leads here.
	 */
	public void turnLeftBookShelf() {
		// 左のブックシェルブへ
		if (this.mBookGroupId == this.ID_BOOKGROUP3) {
			return;
		}
		// ブックグループIDを動かす。
		this.mBookGroupId++;
		
		// 画面を変える。
		InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
		EditText mSearchInBookShelfView = (EditText)findViewById(R.id.search_in_bookshelf);
		// Same rule as when turning the other way: an empty field resets to the whole shelf, and a
		// non-empty field keeps the current range and word.
		if (mSearchInBookShelfView.getText().toString().equalsIgnoreCase(""))
		{
            this.mSearchWordInBookShelf = mSearchInBookShelfView.getText().toString();
            mShowRange = ShowRange.All;		    
		}
		inputManager.hideSoftInputFromWindow(mSearchInBookShelfView.getWindowToken(),
			 InputMethodManager.HIDE_NOT_ALWAYS);
		
		this.initBookList();

		Animation in  = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_left_in);
		Animation out = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_left_out);

	    mListView.startAnimation(in);
	}
	
	/**
	 * 最近案内解説
	 */
	private void setTranslationToLatestBookListButtonClickEvent() {
		ImageButton mTargetButton = (ImageButton)findViewById(R.id.latestbook);
		mTargetButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// 画面起動
						Intent webInfoActivityIntent = new Intent(getApplicationContext() , NewBookRegisterActivity.class);
						//URLを渡す
						webInfoActivityIntent.putExtra("url", UrlUtil.getCurrentLanguageUrl("latestbook_regist_url", UrlUtil.getCurrentLanguageForUrl(mSharedPreferences)));
						webInfoActivityIntent.putExtra("CalledClass", "BookListActivity");
						startActivityForResult(webInfoActivityIntent, 0);
					}
				}
		);
	}
	

    /**
     * その他の功能
     */
    private void setTranslationToOtherOptionListButtonClickEvent() {
        ImageButton mTargetButton = (ImageButton)findViewById(R.id.otheroption);
        mTargetButton.setOnClickListener(
        		new View.OnClickListener() {
        			public void onClick(View v) {
        	    		// 画面起動
        	    		Intent ConfigActivityIntent = new Intent(getApplicationContext() , OtherOptionActivity.class);
        	    		// 戻るときの処理
        	    		ConfigActivityIntent.putExtra("CalledClass", "BookListActivity");
        	    		startActivityForResult(ConfigActivityIntent,0);
        			}
        		}
        );
    }
	

	// IDパス入力による注册ボタン
    private void setTranslationToIdPassAddBookButtonClickEvent() {
    	ImageButton mTargetButton = (ImageButton)findViewById(R.id.idpass);
    	mTargetButton.setOnClickListener(
    			new View.OnClickListener() {
    				public void onClick(View v) {
    					// 画面起動
    					Intent webInfoActivityIntent = new Intent(getApplicationContext() , BookRegisterTopActivity.class);
    					//URLを渡す
    					webInfoActivityIntent.putExtra("url", UrlUtil.getCurrentLanguageUrl("idpass_regist_url", UrlUtil.getCurrentLanguageForUrl(mSharedPreferences)));
    					webInfoActivityIntent.putExtra("title", getResources().getString(R.string.util_outer_label_idpass_regist_title));
    					webInfoActivityIntent.putExtra("CalledClass", "BookListActivity");
    					startActivityForResult(webInfoActivityIntent, 0);
    				}
    			}
    	);
    }
    
    /**
     * Hands the shelf, search word and range to BookShelfActivity so it opens in the same state,
     * then finishes this list.
     */
    private void setTranslationToBookShelfButtonClickEvent () {
        ImageView mTargetButton = (ImageView)findViewById(R.id.home_button);
        mTargetButton.setOnClickListener(
        		new View.OnClickListener() {
        			public void onClick(View v) {
	        			// 画面起動
	        			Intent webInfoActivityIntent = new Intent(getApplicationContext() , BookShelfActivity.class);
    	        		webInfoActivityIntent.putExtra("IS_SHOW_ALERT_FLAG", SHOW_ALERT_FLAG);
    	        		webInfoActivityIntent.putExtra("book_group_id", mBookGroupId);
    	        		webInfoActivityIntent.putExtra("searchWordInBookShelf", mSearchWordInBookShelf);
    	        		webInfoActivityIntent.putExtra("is_show_all", (mShowRange == ShowRange.All));
        	    		startActivity(webInfoActivityIntent);
        	    		BookListActivity.this.finish();
        			}
        		}
        );
    }
	
    /**
     * 表示設定
     */
    private void setDisplayConfigButtonClickEvent() {
        ImageButton mTargetButton = (ImageButton)findViewById(R.id.displayconfig_button);
        mTargetButton.setOnClickListener(
        		new View.OnClickListener() {
        			public void onClick(View v) {
        				BookListActivity.this.showdisplayConfigDialog();
          			}
        		}
        		
        );
    }	
    
    /**
	 * リトライ時のキャッシュフォルダにある書籍ファイルのパス
	 *
	 * @param id
	 * @param csid
	 * @return
	 */  
    private final String getBookFilePathRetry(String id, int csid){
        return this.mStorage.getCachePathRetry(id, csid, "ibook.xml");
    }    
    
    /**
	 * キャッシュフォルダにある書籍ファイルのパス
	 *
	 * @return
	 */   
    private final String getBookFilePath(){
        return this.mStorage.getCachePath("ibook.xml");
    }
    
    /**
     * Target of the HD ibook.xml that downloadXMLFile saves when the book has a zoom folder.
     */
    private final String getHDBookFilePath(){
        return this.mStorage.getCachePath("ibook_hd.xml");
    }   
    
    private final String getLinkFilePath(String id){
        return this.mStorage.getCachePath("link.xml");
    }  
    
    private final String getPageLinkFilePath(String id){
        return this.mStorage.getCachePath("pagelink.xml");
    }   
    
    private final String getContentFilePath(String id){
        return this.mStorage.getCachePath("icontent.xml");
    }   
    
    private final String getPagesFilePath(String id){
        return this.mStorage.getCachePath("pages.xml");
    }    
    
    private final String getFileListLinkFilePath(String id){
        return this.mStorage.getCachePath("filelist.xml");
    }    

    /**
     * 本のクリックイベント
     * @param historyBook
     */
    public void onBookImageClicked(final HistoryBook historyBook){
        String serverUrl = "";

        //特定のIDで始まる書籍はURL認証を行わない
        if (!historyBook.getId().startsWith("startiasoft.com000")){
        	// 本のコンテンツの有無を取得
        	int bookCsid = historyBook.getCsid();
        	// Default endpoint; csid 2, 3 and 4 pick regional endpoints, and any other csid keeps
        	// this one.
        	String authorString = "https://www.ebook-service.example/api/authentication";
        	// csid でendpointを変える。
            switch (bookCsid) {
	            case 2:
	            	authorString = "https://tw.ebook-service.example/api/authentication";
	            	break;
	            case 3:
	            	authorString = "https://en.ebook-service.example/api/authentication";
	            	break;
	            case 4:
	            	authorString = "https://cn.ebook-service.example/api/authentication";
	            	break;
	            
            }
            
            // 転送を行う。
    		try {
				// The check runs on the calling thread. An IOException sets serverUrl to null,
				// which skips both checks below, and opening goes on with the stored URL.
				serverUrl = BookClient.checkContentsResult(historyBook.getId(), historyBook.getPassword(), ANDROID_DEVICE, authorString);
			} catch (IOException e) {
				e.printStackTrace();
				serverUrl = null;
			}
			// A reply of "0" means the server does not have the book; the dialog offers to open
			// the local copy.
			if (!TextUtils.isEmpty(serverUrl) && serverUrl.equals("0")){
				showServerContentsNotFoundDialog(historyBook);
				return;
			}
	    	//サーバーURLが取得でき、既存と異なる場合は履歴情報を差し替え
	    	if (!TextUtils.isEmpty(serverUrl) && !historyBook.getBookUrl().equals(serverUrl)){
	    		//ファイルの存在チェック
	    		if (!FileCache.isUrlUseful(serverUrl+"ibook.xml")){
	    			showFileNotFoundDialog();
	    			return;
	    		}
				historyBook.setBookUrl(serverUrl);
				this.mHistoryBookModel.updateHistoryBook(historyBook);
				
				if(historyBook.isHavingNoCache()){
					this.mStorage = new Storage(this, historyBook.getId(),historyBook.getCsid());
					File cache = new File(this.mStorage.getSDCardCacheDir(historyBook.getId(),historyBook.getCsid()));
					File resource = new File(this.mStorage.getBodyCacheDir(historyBook.getId(),historyBook.getCsid()));
					String[] cover = {"cover.jpg","cover2.jpg"};
					FileUtil.deleteFileDistinctSpecifiedFilesForNoCache(cache,cover);
					FileUtil.deleteFileDistinctSpecifiedFilesForNoCache(resource,cover);
					
				}
	    		}
    		}
		
    	//ダウンロード機能がONのときはオフラインでも閲覧可とする
    	if(!historyBook.isHavingDownloadMode() && !NetworkUtil.isConnected(this.getApplicationContext())){
    		this.showAfterOnclickOfflineDialog();
    		return;
    	}
		
        //書籍ファイルの取得
        this.mStorage = new Storage(this, historyBook.getId(),historyBook.getCsid());
        // If ibook.xml is missing where it is expected but present in the retry location, the
        // is_sd_card preference is flipped and mStorage rebuilt, so all later paths point there.
        // Only when neither location has it is ibook.xml downloaded.
        if (!FileCache.isExists(this.getBookFilePath())) {
        	if (FileCache.isExists(this.getBookFilePathRetry(historyBook.getId(), historyBook.getCsid()))) {
        		
                // リトライ用の保存先にファイルがある場合は保存先の設定を切り替える
        		this.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        		Boolean isSdCard =  this.mSharedPreferences.getBoolean("is_sd_card", false);
        		this.mSharedPreferences.edit().putBoolean("is_sd_card", !isSdCard).commit();
        		this.mStorage = new Storage(this, historyBook.getId(),historyBook.getCsid()); 
        	}
        	else {
	            try { 
	                // A false return and an exception both end the click with the download error
	                // dialog; the stand-by image is not shown yet, so nothing needs hiding.
	                if(!FileCache.saveXMLFile(this.getBookFilePath() , historyBook.getBookUrl()+"ibook.xml"+historyBook.getAuthorString(), mKey , historyBook.isDrm()  )) {
	                	//書籍ダウンロードが適切でないとき
	                	BookUtil.showDownloadFileNotFoundDialog(this,null);
	        	        return;
	                }
	        	} catch (Exception e) {
	        		e.printStackTrace();
	                //書籍ダウンロードエラーの旨を表示
	            	BookUtil.showDownloadFileNotFoundDialog(this,null);
	    	        return;
	        	}
        	}
        }
        
        //リッチ右から左の切り替え
        mIsRich =  mSharedPreferences.getBoolean("is_rich", mIsRich);

        // 本の実体を作成する
        mIsThreadRunning = true;
        final BookListActivity context = this;
        //スタンバイ画像表示
        showStandByImage();
        // The network reads and file saves below run on this new thread. Dialogs, the download
        // task and the viewer are posted back to mHandler.
        new Thread(new Runnable() {
            
            public void run() {
            	
            	// This inner Runnable is run directly through run(), so all of its body executes
            	// on the worker thread; its bookReloadResult field carries the reload result into
            	// the final posted step.
            	new Runnable(){
            		BookReloadResult bookReloadResult;
					public void run() {

				        try {
				        	final String bookId = historyBook.getId();
				        	final int csid = historyBook.getCsid();
					        // A book that was read before is reload-checked and has ibook.xml
					        // saved again; a book never read goes to the branch below.
					        if (historyBook.isReaded()) {
								if (NetworkUtil.isConnected(context)){
							        //リロード確認
							        bookReloadResult =  BookUtil.reloadBook(context, mStorage, historyBook.getBookUrl(),bookId,historyBook.getCsid(), historyBook.getAuthorString(),getBookFilePath(), mKey);
					        	    //書籍ファイルを保存
					        	    if(!FileCache.saveXMLFile(getBookFilePath() , historyBook.getBookUrl()+"ibook.xml"+historyBook.getAuthorString(), mKey , historyBook.isDrm()  )) {
					        	    	//書籍ダウンロードが適切でないとき
					        	    	hideStandByImage();
					        	    	mHandler.post(new Runnable(){ public void run() { showFileNotFoundDialog(); }});
					        	        return;
					        	    }
					        	    else{
						        	    // The application's book-list map must already hold this
						        	    // ID; the first Book stands for the book, and an empty
						        	    // total is taken as a malformed download.
						        	    ArrayList<Book> books;
						        	    AppApplication app = (AppApplication)context.getApplication();
						        	    books = app.getBookListMap().get(bookId);
					        		    Book book = books.get(0);
					        		    //ダウンロードファイルのフォーマットが適切でないとき
					        		    if(TextUtils.isEmpty(book.getTotal())){
					        		    	hideStandByImage();
					        		    	mHandler.post(new Runnable(){ public void run() { showFileNotFoundDialog(); }});
					        		    	return;
					        		    }
					        		    
						        	    //ダウンロードモード情報を取得
						        	    historyBook.setHavingDownloadMode(book.getIsHavingDownloadMode());
						        	    //キャッシュ不可フラグ設定
						        	    historyBook.setHavingNoCache(book.getIsHavingNoCache());
					        		    //履歴DB更新
										mHistoryBookModel.updateHistoryBook(historyBook);
										//XMLファイルを取得
										downloadXMLFile(books, historyBook);
										//ダウンロード
										mHandler.post(new Runnable(){ public void run() {
										// The system file download task is started on the UI
										// thread through the handler, and this activity receives
										// its systemFileDownloaded callback.
										SystemFileDownloadable systemFileDownloadable = (SystemFileDownloadable)context;
										new SystemFileDownloadTask(systemFileDownloadable, 
												getLinkFilePath(bookId), 
												getPageLinkFilePath(bookId), 
												getPagesFilePath(bookId),
												getFileListLinkFilePath(bookId),
												historyBook.getBookUrl(), 
												bookId, 
												csid, 
												mStorage, 
												historyBook.getAuthorString(), 
												mKey, 
												false,
												historyBook.isDrm()).executeOnExecutor(Executors.newCachedThreadPool());
										}});
					        	    }
								}
					        	//ネットワーク接続不可時
								else {
									// The dialog posts itself to the handler, so calling it from
									// the worker thread is fine.
									showServerContentsNotFoundDialog(historyBook);
									return;
								}
					        }
					        //未読時
					        else {
					        	if (NetworkUtil.isConnected(context)){
					        		// Stored so the mode selection that follows can find the book.
					        		mHistoryBookForReloadConfirmed = historyBook;
									//ダウンロードモード選択
									ArrayList<Book> list = appApplication.getBookListMap().get(bookId);
									if(list == null){
										//XMLファイルを取得
										String bookXml = historyBook.getBookUrl() + "ibook.xml" + historyBook.getAuthorString();
										BookXMLParser bookXMLParser = new BookXMLParser(bookXml);
										//xmlのパースを行う。
										list = bookXMLParser.parse(getBookFilePath(), mKey, historyBook.isDrm());
									}
								    //bookXMLList取得用XMLファイルを予めBodyFileに追加して保存する
									downloadXMLFile(list, historyBook);
						        	mHandler.post(new Runnable(){ public void run() { showReadingModeSelectDialog(null); }});
					        	}
					        	else{
					        		mHandler.post(new Runnable(){ public void run() { showOfflineAlert(); }});
					        	}
					        	// The unread branch always returns here, so the final posted step
					        	// below only runs for a read book whose reload succeeded, which is
					        	// when bookReloadResult is set.
					        	return;
					        }
				        } catch (Exception e) {
				            e.printStackTrace();
							//履歴情報があり、サーバー上に見つからないとき。ファイルは存在するので開くかどうかダイアログ表示
							if(FileCache.isExists(getBookFilePath())){
								showServerContentsNotFoundDialog(historyBook);
							}else{
					        	hideStandByImage();
					        	mHandler.post(new Runnable(){ public void run() { showServerRequestFailureDialog(); }});
							}
							return;
				        }

				        mHandler.post(new Runnable(){ public void run() {
				        // If onStop ran while the worker was busy, the only thing done is hiding
				        // the stand-by image.
				        if (mIsThreadRunning == false) {
				            //スタンバイ画像を非表示にする。
				        	hideStandByImage();
				            return;
				        }
	        		    
				        // When content changed on the server, the reload dialog is shown with this
				        // activity as its callback target and the downloaded file count is reset
				        // to "0". Confirming it reaches BookReloadConfirmed through
				        // mHistoryBookForReloadConfirmed.
				        if(bookReloadResult.isContentsReloaded()){
				            //リロードダイアログ表示(履歴情報のDL数はここでクリア)
							BookUtil.showReloadConfirmDialog(context, context);
							historyBook.setDownloadedFileCount("0");
							mHistoryBookModel.updateHistoryBook(historyBook);
					        //表示確認ダイアログでOKがおされたあと、モード選択ダイアログ表示させたいので使用
							mHistoryBookForReloadConfirmed = historyBook;
				        }
				        else{
							// Unchanged content only stamps the read time in yyyyMMddHHmmss form
							// before opening, online with a confirm dialog or directly in download
							// mode.
							historyBook.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
							mHistoryBookModel.updateHistoryBook(historyBook);
					        if(!historyBook.isHavingDownloadMode()){
					        	//ダイアログを表示し、OKを押すと閲覧画面に遷移する
					        	showAfterOnclickOnlineDialog(historyBook);
					        }
					        else{
					        	transitionToViewer(historyBook);
					        }
				        }
				        }});

					}
            	}.run();
            }
        }).start();
    }
    
    //ファイルダウンロード（シーケンシャル）
    private void downloadXMLFile(ArrayList<Book> list , HistoryBook historyBook) throws Exception {
        String bookId = historyBook.getId();
        String url = historyBook.getBookUrl();
        String auth = historyBook.getAuthorString();
        boolean drm = historyBook.isDrm();
        int bookCsid = historyBook.getCsid();
        
        //ZOOM有無の判定
        if (!list.get(0).getZoomsdFolder().equals("")) {
        	String hdBookPath = url + "ipad/ibook.xml" + auth;
            FileCache.saveXMLFile(getHDBookFilePath() ,hdBookPath, mKey, drm);
        }
        
        //リンクURL処理用XMLファイル取得
        String linkFile = historyBook.getBookUrl() + "link.xml" + historyBook.getAuthorString();
        FileCache.saveXMLFile(getLinkFilePath(bookId), linkFile, mKey, historyBook.isDrm());
        //ページリンク処理用XMLファイル
        String pagelinkXML = url  + "pagelink.xml" + auth;
        FileCache.saveXMLFile(getPageLinkFilePath(bookId) , pagelinkXML, mKey,drm);
        //コンテンツ(ウィンドウ処理用XML)
        String contentXML =  url + "icontent.xml" + auth;
        FileCache.saveXMLFile(getContentFilePath(bookId), contentXML, mKey,drm);
        //ページ情報取得用XMLファイル
        String pagesXML =  url + "pages.xml" + auth;
        FileCache.saveXMLFile(getPagesFilePath(bookId), pagesXML, mKey,drm);
        //背面ファイルリスト取得用XMLファイル
        String fileListXML =  url + "filelist.xml" + auth;
        FileCache.saveXMLFile(getFileListLinkFilePath(bookId), fileListXML, mKey,drm);    
        // リンク対応 XML値取得
        linkFile = historyBook.getBookUrl() + "link.xml" + historyBook.getAuthorString();
        // The saved link and page link files are parsed from the cache and stored in the
        // application maps under the book ID.
        LinkXMLParser linkXMLParser = new LinkXMLParser(linkFile);
        ArrayList linkList = linkXMLParser.parse(StorageUtil.getCachePath(bookId, bookCsid, "link.xml", this), mKey, drm);
        this.appApplication.getLinkListMap().put(bookId, linkList);
        //PageLink対応 XML値取得
        pagelinkXML = url + "pagelink.xml" + auth;
        PageLinkXMLParser pageLinkXMLParser = new PageLinkXMLParser(pagelinkXML);
        linkList = pageLinkXMLParser.parse(StorageUtil.getCachePath(bookId, bookCsid, "pagelink.xml", this), mKey, drm);
        this.appApplication.getPageLinkListMap().put(bookId, linkList);
    }

	/**
	 * All text comes from AppInfo string keys; OK only closes the dialog.
	 */
	private void showServerRequestFailureDialog()
    {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);     
        ad.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
        ad.setMessage(AppInfo.getString("util_outer_alert_recheck_network_connection"));
        ad.setPositiveButton(AppInfo.getString("util_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton){
        
            }
        });
        ad.setCancelable(true);
        AlertDialog alertDialog  = ad.create();
        alertDialog.show();
    }

    
    /**
     * 表示設定
     */
    private void showdisplayConfigDialog(){
	    //表示設定の選択肢
	    String[] str_array = {
	            getString(R.string.util_outer_alert_displayconfig_bookshelf_item),
	            getString(R.string.util_outer_alert_displayconfig_booklist_item),
        		getString(R.string.util_outer_alert_displayconfig_historybook_item)
	    };
	    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	    alertDialog.setTitle(AppInfo.getString("util_outer_label_displayconfig_dialogtitle"));
	    alertDialog.setItems(str_array, new DialogInterface.OnClickListener() {	      
	        //リストが選択された時
	        public void onClick(DialogInterface dialog, int which) {
	        	AppApplication.BookType = which ; 
	        	if (which == 0)
	        	{
	        		// 本棚へ遷移
	        		Intent bookShelfActivityIntent = new Intent(getApplicationContext(), BookShelfActivity.class);
	        		// グループID
	        		bookShelfActivityIntent.putExtra("book_group_id", mBookGroupId);
	            	bookShelfActivityIntent.putExtra("searchWordInBookShelf", mSearchWordInBookShelf);
	            	bookShelfActivityIntent.putExtra("CalledClass", "BookListActivity");
	            	bookShelfActivityIntent.putExtra("is_show_all", (mShowRange == ShowRange.All));
	        		startActivity(bookShelfActivityIntent);
	        		BookListActivity.this.finish();
	        		BookListActivity.this.overridePendingTransition(0, 0);
	        	}
	        	else if (which == 1)
	        	{
	        		// 現在の画面のため何もしない
	        	}
	        	else if (which == 2)
	        	{
					// 読んだ本一覧へ遷移
					Intent bookListActivityIntent = new Intent(getApplicationContext(), HistoryBookListActivity.class);
					bookListActivityIntent.putExtra("CalledClass", "BookListActivity");
					bookListActivityIntent.putExtra("book_group_id", mBookGroupId);
	        		startActivity(bookListActivityIntent);
	        		BookListActivity.this.finish();
	        		BookListActivity.this.overridePendingTransition(0, 0);
	        	}
	        }
	    });
	    alertDialog.setNegativeButton(getString(R.string.util_cancel), new DialogInterface.OnClickListener() {
	        
	        public void onClick(DialogInterface dialog, int which) {
	
	        }
	    }).create().show();
    }
	
    /**
     * The keyboard is closed straight away, while the layout swap is posted to mHandler; the flag
     * is set only when the posted swap runs.
     */
    public void showStandByImage() {
        if (getCurrentFocus() != null) {
            InputMethodManager input = ((InputMethodManager)getSystemService(
                    Service.INPUT_METHOD_SERVICE));
            input.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);        
        }
        
        mHandler.post(new Runnable() {
            
            public void run() {
                mIsShowStandByImage = true;
                ((RelativeLayout)findViewById(R.id.layout_main)).setVisibility(View.GONE);
                ((RelativeLayout)findViewById(R.id.stand_by_layout)).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The work is posted to mHandler, so the worker thread can call this directly; the flag clears
     * when the swap runs.
     */
    public void hideStandByImage() {
        
        mHandler.post(new Runnable() {
            
            public void run() {
                mIsShowStandByImage = false;
                ((RelativeLayout)findViewById(R.id.layout_main)).setVisibility(View.VISIBLE);
                ((RelativeLayout)findViewById(R.id.stand_by_layout)).setVisibility(View.GONE);
            }
        });
        
    }

	/**
	 * Builds and shows an AlertDialog directly, so it must run on the UI thread; the worker thread
	 * reaches it through mHandler.post.
	 */
	private void showFileNotFoundDialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);     
        ad.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
        ad.setMessage(AppInfo.getString("util_book_request_fail_dialog_message"));
        ad.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton){
        
            }
        });
        ad.setCancelable(true);
        AlertDialog alertDialog  = ad.create();
        alertDialog.show();
    }
	

    /**
     * 書籍がサーバー上に存在しないとき、端末に履歴ファイルが存在する場合に表示
     * histBook 履歴の情報
     */
    private void showServerContentsNotFoundDialog(final HistoryBook histBook){
    	
	    mHandler.post(new Runnable() {
            
            public void run() {
        		BookListActivity act = BookListActivity.this;
        		
        	        AlertDialog.Builder ad = new AlertDialog.Builder(act);
        	        ad.setMessage(R.string.util_outer_alert_view_at_offline);
			        ad.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener(){
			    	//書籍がサーバーに見つからない場合
			        	public void onClick(DialogInterface dialog, int which) {
							// ダイアログを表示し、OKを押すと閲覧画面に遷移する
			        		histBook.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
			        		histBook.setReaded(true);
			        		mHistoryBookModel.updateHistoryBook(histBook);
					        if(!histBook.isHavingDownloadMode()){
					        	showAfterOnclickOnlineDialog(histBook);
					        }else{
					        	transitionToViewer(histBook);
					        }
			        	}
			        });
			        ad.setCancelable(true);
			        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			            
			            
			            public void onCancel(DialogInterface dialog) {
			            	hideStandByImage();
			            }
			        });
			        AlertDialog alertDialog  = ad.create();
			        alertDialog.show();
            }
    	});
    }
    
    /**
     * 端末がオフライン状態である場合のアラート表示
     */
    public void showOfflineAlert(){
        
    	AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage(R.string.util_outer_alert_addbook_at_offline);
        ad.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton){
            	dialog.dismiss();
            	BookListActivity.this.setResult(1013);
            	hideStandByImage();
            }
        });
        AlertDialog alertDialog = ad.create();
	    alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
 
    /**
     * 書籍をオンライン環境で閲覧する前に表示するダイアログ
     */
    public void showAfterOnclickOnlineDialog(final HistoryBook historyBook){
    	if(!NetworkUtil.isConnected(this.getApplicationContext())){
    		return;
    	}
        final Context act = this;
        
	  AlertDialog.Builder ad = new AlertDialog.Builder(act);
	  ad.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_online"));
	  ad.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton){
        	  transitionToViewer(historyBook);
          }
	  });
      AlertDialog alertDialog = ad.create();
      alertDialog.setCanceledOnTouchOutside(false);
      alertDialog.show();
    }
    
    /**
     * 書籍をオフライン環境で閲覧する前に表示するダイアログ
     */
    public void showAfterOnclickOfflineDialog(){
        AlertDialog.Builder ad = new AlertDialog.Builder(this);        
        
        ad.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_offline"));
        ad.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton){
            	dialog.dismiss();
            }
        });
        
        AlertDialog alertDialog = ad.create();
        alertDialog.show();
    }

    // ビューアへ遷移
    private void transitionToViewer(final HistoryBook historyBook) {
    	if(!historyBook.isInHistoryList()){
    		historyBook.setIsInHistoryList(true);
    		this.mHistoryBookModel.updateHistoryBook(historyBook);
    	}
        Viewer livebook = new Viewer(this);
        if(mIsRich) livebook.setTurnStyle(1);
        else livebook.setTurnStyle(2);
        // ブックのURLを設定
        livebook.setBookUrl(historyBook.getBookUrl());
        // ブックのUserIDを設定
        livebook.setUserID(historyBook.getUserID());
        // ブックのUserGroupIDを設定
        livebook.setUserGroupID(historyBook.getUserGroupID());
        // ブックのIDを設定
        livebook.setBookId(historyBook.getId());
        // ブックのcsidを設定
        livebook.setBookCsid(historyBook.getCsid());
        livebook.setAuthorString(historyBook.getAuthorString());
        livebook.setIsDrm(historyBook.isDrm());
        livebook.setDownloadCompleted(historyBook.getIsDownloadCompleted());

        // Builds storage for this book only when none exists yet; otherwise the instance from the
        // last click is used.
        if (this.mStorage == null) {
        	this.mStorage = new Storage(this, historyBook.getId(), historyBook.getCsid());
        }
        livebook.setBookPath(this.mStorage.getCacheDir());
        
        // 裏ダウンロードの状態表示設定
        if (historyBook.isHavingDownloadMode()) {
        	// 裏ダウンロードを行う場合
            livebook.setViewMode(3);
        }
        else {
        	// 裏ダウンロードを行わない場合
            livebook.setViewMode(5);
            
        }

		livebook.setDownloadProcessListener(DownloadHelper.class.getName());
        livebook.setIsSpread(historyBook.isSpread());
        AppInfo.setStatusBarHeight(WindowUtil.getStatusBarHeight(this.getWindow()));
        // A Viewer_Exception is logged and reported, and the cache deletion below is skipped.
        try {
			livebook.start();
		} catch (Viewer_Exception e) {
			e.printStackTrace();
			hideStandByImage();
			showFileNotFoundDialog();
			return;
		}
		
        //表示実施後にキャッシュを削除する
		Boolean isSdCard =  this.mSharedPreferences.getBoolean("is_sd_card", false);
		//オンライン状態での閲覧のみキャッシュを削除する
		if(NetworkUtil.isConnected(this.getApplicationContext())){
			if (isSdCard){
				// sdカードの場合 
				new Thread() {
					@Override
					public void run() {
						BookUtil.deleteCacheFileOfBook(BookListActivity.this, BookListActivity.this.mStorage, historyBook.getId(), historyBook.getCsid(), 1);
					}
				}.start();
			}else{
				new Thread() {
					@Override
					public void run() {
						BookUtil.deleteCacheFileOfBook(BookListActivity.this, BookListActivity.this.mStorage, historyBook.getId(), historyBook.getCsid(), 0);
					}
				}.start();
			}
		}
    }

    @Override
    public void onStop() {
        super.onStop();
        // Tells the pending final step of a book-opening worker that the screen went away.
        mIsThreadRunning = false;
    }

    @Override
    public void onDestroy() {
        // Another instance may already have set the static list; it is cleared only if it still
        // points at this activity's list.
        if (mListView == getListView()) {
            mListView = null;
        }
        super.onDestroy();
    }

public class ClickEvent implements AdapterView.OnItemClickListener{
	/**
	 * Maps the tapped row to the first HistoryBook in mHistoryBooks with the same ID and csid;
	 * with no match, nothing happens.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		BookBean bookbean = (BookBean)mAdapter.getItem(position);
		if (bookbean == null) {
			return;
		}
		
		
		for (HistoryBook historyBook :  mHistoryBooks) {
			if (historyBook.getId().equals(bookbean.getId()) && historyBook.getCsid() == bookbean.getBookCsid()) {
				onBookImageClicked(historyBook);
				break;
			}
		}
	}
}
/**
 * Results from the screens started for a result are not used; onResume rebuilds the list anyway.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
}

/**
 * Callback from the SystemFileDownloadTask started in onBookImageClicked; it takes no action here.
 */
public void systemFileDownloaded(Boolean completed) {
}
	
	/**
	 * Deletes both cache folders of the given book through the current mStorage, so mStorage must
	 * not be null.
	 */
	protected void deleteCacheFileOfBook(String book_id , int csid){
		File csCacheFolder = new File(this.mStorage.getSDCardCacheDir(book_id,csid));
		File csUseLessFolder = new File(this.mStorage.getBodyCacheDir(book_id,csid));
		FileUtil.deleteFile(csCacheFolder);
		FileUtil.deleteFile(csUseLessFolder);
	}
	
	/**
	 * キャッシュ不可設定の場合、ダウンロードモード選択ダイアログに行かない
	 * @param book
	 */
	public void noCache(Book book){
        //キャッシュなしの場合、DLするファイルはないので履歴情報更新、表示実行
    	mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
    	mHistoryBookForReloadConfirmed.setReaded(true);
    	this.mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book,false,true);
    	this.mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
        if(!mHistoryBookForReloadConfirmed.isHavingDownloadMode()){
        	//ダイアログを表示し、OKを押すと閲覧画面に遷移する
        	showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
        }else{
        	transitionToViewer(mHistoryBookForReloadConfirmed);
        }	
	}
	/**
	 * ダウンロードモードが選択された場合
	 * @param book
	 */
	public void downloadModeSelected(Book book){

    	mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
    	mHistoryBookForReloadConfirmed.setReaded(true);
    	this.mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book,true,true);
    	this.mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
        if(!mHistoryBookForReloadConfirmed.isHavingDownloadMode()){
        	//ダイアログを表示し、OKを押すと閲覧画面に遷移する
        	showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
        }else{
        	transitionToViewer(mHistoryBookForReloadConfirmed);
        }

	}

	/**
	 * Called back after the reload confirm dialog; it resumes opening the stored book.
	 */
	public void BookReloadConfirmed(){
		showReadingModeSelectDialog(null);
	}
	
	/**
	 * 表示モードの選択
	 */
    private void showReadingModeSelectDialog(BookReloadResult bookReloadResult) {
        String bookXml = mHistoryBookForReloadConfirmed.getBookUrl() + "ibook.xml" + mHistoryBookForReloadConfirmed.getAuthorString();
        BookXMLParser bookXMLParser = new BookXMLParser(bookXml);
		//contents処理用XMLファイルからパース
        ArrayList<Book> books = bookXMLParser.parse(getBookFilePath(), mKey,mHistoryBookForReloadConfirmed.isDrm());
        Book book = books.get(0);
        //キャッシュなしの場合、ダウンロードモード選択しない。
        if(book.getIsHavingNoCache()){
        	noCache(book);
        	return;
        }

        downloadModeSelected(book);
    }
  
}
