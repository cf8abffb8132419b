/*
 * A book text search screen: the user enters a word, a background SearchTask is started with
 * mHandler, and the matches that come back are listed, and tapping one returns its page and
 * rectangle to the caller. Message 17 on mHandler carries a batch of matches, which is appended to
 * the adapter and to the static matchTexts. Message 18 shows the result count and clears
 * mIsSearching, which is the only thing that lets the next search start. The static
 * searchWordText, choiceText and matchTexts outlive the instance, so reopening the screen restores
 * the last word, results and scroll position. Background music resumes on resume and pauses on
 * pause, except when leaving by Back or by choosing a result.
 */
package com.dalvivo.actibook.viewer.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.entity.BgmInfo;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.entity.Text;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.maplog.MapLogManager;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.service.asynctask.SearchTask;
import com.dalvivo.actibook.util.Storage;

import java.util.ArrayList;
import java.util.concurrent.Executors;

/**
 * Both exits call setResult with code 1008. Only a tapped result adds the extra SearchListClicked
 * and the match position.
 */
public class TextSearchActivity
        extends ActiBookBaseActivity{
    protected static final String TAG = "TextSearchActivity";
    private CustomAdapter adapter;//アダプタ
    private String mBookUrl;
    /**
     * Passed unchanged to the map log events.
     */
    private String hl;
    private String mKey;
    /**
     * Parallel array to mIndexPages: mIndexLabels[i] is the label shown for page number
     * mIndexPages[i].
     */
    private String[] mIndexLabels;
    private int[] mIndexPages;
    private String mAuthorString;
    private boolean mIsDrm;
    /**
     * Total page count. It is given to SearchTask and shown as the denominator in each row's "n /
     * total".
     */
    private int mPageCount;
    private LayoutInflater mInflater;
    private Storage mStorage;
    /**
     * Map log events are sent only when this equals 117; the intent default of -1 turns logging
     * off.
     */
    private int logDestination;
    /**
     * 検索実行中の場合はtrue
     */
    private boolean mIsSearching = false;
    /**
     * 再生するBgmInfo
     */
    private BgmInfo bookMusicInfo;
    private BgmInfo pageMusicInfo;
    private String mGAId;
    private TextView mSearchInfoBar;
    /**
     * Static so the last search word is still in the field when the screen is opened again.
     */
    public static String searchWordText;
    /**
     * Position of the last tapped row, restored by setSelection in showPreviousResult; it starts
     * at 0.
     */
    public static int choiceText;
    private DisplayInfo mDisplayInfo;
    /**
     * Static copy of every match shown, kept so a later instance can rebuild the list without
     * searching again.
     */
    public static ArrayList<Text> matchTexts = new ArrayList<Text>();

    // マップログ作成クラス
    public MapLogManager mapLogManager;

    /**
     * onPauseでBGMを一時停止する場合はtrue
     */
    public boolean isPauseBgmOnPause;
    /**
     * 戻るボタンでテキスト検索が終了されたときに,true
     */
    public static boolean isBackPressed;

    private SearchTask searchTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppInfo.getLayoutIdentifier("textsearch"));
        mDisplayInfo = new DisplayInfo(this, 0f);
        this.mKey = AppApplication.deviceKey;
        isBackPressed = false;
        mapLogManager = new MapLogManager(this);
        Intent intent = getIntent();
        this.hl = intent.getStringExtra("hl");
        this.logDestination = intent.getIntExtra("logdestination", -1);
        this.mBookUrl = intent.getStringExtra("book_url");
        this.mAuthorString	= intent.getStringExtra("author_string");
        this.mIsDrm	= intent.getBooleanExtra("is_drm", false);
        this.mPageCount = intent.getIntExtra("total", 0);
        this.bookMusicInfo	= intent.getParcelableExtra("book_music");
        this.pageMusicInfo	= intent.getParcelableExtra("page_music");
        this.mIndexLabels	= intent.getStringArrayExtra("indexLabels");
        this.mIndexPages	= intent.getIntArrayExtra("indexPages");
        mGAId = intent.getStringExtra("ga_id");
        String bookpath = intent.getStringExtra("book_path");
        mStorage	= new Storage(bookpath);

        final EditText searchWord = (EditText) findViewById(AppInfo.getIdIdentifier("SearchWord"));
        // Puts the previous word back in the field; a later forced search reads it from here.
        searchWord.setText(searchWordText);
        ImageView searchButton = (ImageView) findViewById(AppInfo.getIdIdentifier("search"));
        mSearchInfoBar = (TextView) findViewById(AppInfo.getIdIdentifier("text_search_info"));
        // 検索ボタン処理
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 検索中の重複実行を防ぐ
                if (mIsSearching) {
                    return;
                }
                ListView view = (ListView) findViewById(AppInfo.getIdIdentifier("ListView"));
                // showResultCount hides the list when nothing is found, so a new search has to
                // show it again.
                if(view.getVisibility()==View.GONE){
                    view.setVisibility(View.VISIBLE);
                }
                mIsSearching = true;
                // ソフトキーボードを隠す
                InputMethodManager imManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imManager.hideSoftInputFromWindow(searchWord.getWindowToken(), 0);
                // Trimmed, so a word of only spaces counts as empty and takes the branch below.
                searchWordText = searchWord.getText().toString().trim();
                // Old results are dropped before the new search, so two searches never mix in one
                // list.
                adapter.clear();
                if(matchTexts !=null){
                    matchTexts.clear();
                }
                matchTexts = new ArrayList<Text>();
                // No task is started for an empty word. The flag is reset here because message 18
                // will never arrive.
                if (searchWordText.equals("")) {
                    mSearchInfoBar.setText(AppInfo.getStringIdentifier("viewer_textview_search_not_word_message"));
                    mSearchInfoBar.setVisibility(View.VISIBLE);
                    mIsSearching = false;
                    return;
                }
                searchStart(searchWordText);
            }
        });
        // クリアボタン処理
        ImageView clearButton = (ImageView) findViewById(AppInfo.getIdIdentifier("clear"));
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSearchInfoBar.getText().toString().equals("")) {
                    mSearchInfoBar.setText("");
                    mSearchInfoBar.setVisibility(View.GONE);
                }
                searchWordText = "";
                // Cancelling the task and removing queued messages keeps late batches from
                // refilling the list that was just cleared.
                if (searchTask != null) {
                    searchTask.cancel(true);
                }
                if (mHandler != null) {
                    mHandler.removeCallbacksAndMessages(null);
                }
                mIsSearching = false;
                searchWord.setText("");
                adapter.clear();
                if (matchTexts != null) {
                    matchTexts.clear();
                }
                matchTexts = new ArrayList<Text>();
                //ソフトキーボードを隠す
                InputMethodManager imManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imManager.hideSoftInputFromWindow(searchWord.getWindowToken(), 0);
            }
        });
        // This creates the adapter, so it must run before performClick; the click handler calls
        // adapter.clear().
        showPreviousResult();
        // force_searchフラグが指定されていれば即検索する
        if (intent.getBooleanExtra("force_search", false)) {
            // Searches at once for the word restored into the field.
            searchButton.performClick();
        }
    }

    /**
     * 検索開始
     * @param w
     */
    public void searchStart(String w) {
        if (logDestination == 117){
            mapLogManager.trackSearchEvent(mBookUrl, hl, w);
        }
        // 検索実行中バー表示する
        mSearchInfoBar.setText(AppInfo.getStringIdentifier("util_viewer_textview_in_search"));
        mSearchInfoBar.setVisibility(View.VISIBLE);
        // The task gets mHandler and sends its results back to it as messages 17 and 18.
        searchTask = new SearchTask(mHandler, mBookUrl, mAuthorString, mKey, w, mIsDrm, mPageCount, mStorage);
        // Each search runs on a new cached thread pool.
        searchTask.executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
    }

    /**
     * 以前の検索結果を表示する
     */
    public void showPreviousResult() {
        // A non-empty static matchTexts means an earlier instance already searched, so its count
        // is shown again.
        if(matchTexts.size() > 0) {
            String resultText = String.format(AppInfo.getString("util_viewer_textview_search_result"),matchTexts.size());
            mSearchInfoBar.setText("");
            mSearchInfoBar.setText(resultText);
            mSearchInfoBar.setVisibility(View.VISIBLE);
        }
        ListView view = (ListView)findViewById(AppInfo.getIdIdentifier("ListView"));
        // スクロール時のキャッシュを無効化
        view.setScrollingCacheEnabled(false);
        adapter = new CustomAdapter(this, AppInfo.getLayoutIdentifier("textsearch_cell"), matchTexts);
        view.setAdapter(adapter);
        view.setSelection(choiceText);
    }
    /**
     * The handler is created as a field while the activity is built on the UI thread, so views can
     * be changed here. dispatchMessage is overridden, so every message is handled directly, and
     * what values other than 17 and 18 are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 17:
                    // 検索結果を取り出して表示する
                    Bundle bundle = msg.getData();
                    ArrayList<Text> list = bundle.getParcelableArrayList("result");
                    showResult(list);
                    break;
                case 18:
                    // 結果件数を表示する
                    showResultCount();
                    break;
            }
        }
    };
    /**
     * 検索リスト表示
     */
    private void showResult(ArrayList<Text> list) {
        ListView view = (ListView)findViewById(AppInfo.getIdIdentifier("ListView"));
        // Each item goes both to the adapter (what is shown) and to matchTexts (what is restored
        // later). A batch of 3 therefore makes 3 adds to each.
        for (int i = 0, il = list.size(); i < il; i++) {
            adapter.add(list.get(i));
            view.invalidateViews();
            matchTexts.add(list.get(i));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 結果件数を表示する
     */
    private void showResultCount() {
        // 結果なしの場合
        if (adapter.getCount() == 0) {
            // The count comes from the adapter, so it covers every batch received in this search.
            // With 0 the list is hidden and the not-found message is shown.
            ListView view = (ListView)findViewById(AppInfo.getIdIdentifier("ListView"));
            mSearchInfoBar.setText(AppInfo.getStringIdentifier("viewer_textview_search_not_found_message"));
            mSearchInfoBar.setVisibility(View.VISIBLE);
            view.setVisibility(View.GONE);
        } else {	// 検索されている場合
            // The count is put into the resource format string; 5 matches gives that string with
            // 5.
            String resultText = String.format(AppInfo.getString("util_viewer_textview_search_result"),adapter.getCount());
            mSearchInfoBar.setText("");
            mSearchInfoBar.setText(resultText);
        }
        // The search is finished, so the search button works again.
        mIsSearching = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isPauseBgmOnPause = true;
        AppApplication app = (AppApplication)getApplication();
        MediaState mediaState = app.getMediaState();
        int mediaType = mediaState.getMediaType();
        int state = mediaState.getState();
        // && binds tighter than ||: type 4 resumes in any state, and type 3 resumes only in state
        // 2. Otherwise the book or page music is started from the extras.
        if ( mediaType == 4 || mediaType == 3 && state == 2) {
            BgmUtil.resume(this);
        }else{
            BgmUtil.playBookOrPageMusic(this, bookMusicInfo, pageMusicInfo);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // This is false when leaving by Back or by choosing a result, so the music keeps playing
        // into the next screen.
        if (isPauseBgmOnPause) {
            com.dalvivo.actibook.bgm.util.BgmUtil.pause(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The task is cancelled and pending messages removed before super, so no result reaches a
        // destroyed activity.
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancel(true);
        }
        mapLogManager.release();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null); // 全メッセージを消す.
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any other key sets both flags back to true, so only a Back press keeps the music playing
        // and marks the exit as Back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.isPauseBgmOnPause = false;
            isBackPressed = true;
        } else {
            this.isPauseBgmOnPause = true;
            isBackPressed = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 戻るボタン処理
     */
    @Override
    public void onBackPressed() {
        // The intent has no extras. The caller tells this case apart from a chosen result by the
        // missing SearchListClicked.
        this.setResult(1008, new Intent());
        isBackPressed = true;
        super.onBackPressed();
    }
    /**
     * 検索結果表示用のカスタムアダプタ
     *
     */
    public class CustomAdapter extends ArrayAdapter<Text> {

        /**
         * コンストラクタ
         */
        public CustomAdapter(Context context, int textViewResourceId, ArrayList<Text> objects) {
            super(context, textViewResourceId, objects);
            // The inflater is stored in the activity's field and used by every getView call.
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            final Text text = getItem(position);
            // A new cell is inflated each time and convertView is not reused, so a hidden label on
            // one row cannot carry over to another.
            convertView = mInflater.inflate(AppInfo.getLayoutIdentifier("textsearch_cell"),null);
            // TextView
            TextView textView = (TextView)convertView.findViewById(AppInfo.getIdIdentifier("text_txt"));
            // 文字の末尾に...を設定
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setSingleLine(true);

            // 文字色を濃いグレーに設定
            textView.setText(text.getText());
            textView.setTextColor(Color.rgb(50, 50, 50));
            // ページ名
            String indexLabel =  String.format(AppInfo.getString("util_viewer_label_page_number"),text.getPageNum());
            // The default label is the formatted page number. If the page appears in mIndexPages,
            // the matching index label replaces it. For example, pages {1,5} with labels {"A","B"}
            // and page 5 give "B". mIndexLabels must be at least as long as mIndexPages.
            if(text.getPageNum()>0) {
                for (int i = 0, il = mIndexPages.length; i < il; i++) {
                    if (text.getPageNum() == mIndexPages[i]) {
                        indexLabel = mIndexLabels[i];
                        break;
                    }
                }
                TextView pageNameText = (TextView)convertView.findViewById(AppInfo.getIdIdentifier("page_name_txt"));
                // The label is limited to 80% of the screen width, for example 864 px on a 1080 px
                // screen, and longer labels end with an ellipsis.
                int textWidth = (int)((double)mDisplayInfo.getWidthPixels() * 0.8);
                RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(textWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                pageNameText.setLayoutParams(textLayoutParams);
                pageNameText.setEllipsize(TextUtils.TruncateAt.END);
                pageNameText.setSingleLine(true);
                pageNameText.setText(indexLabel);
                // ページ番号
                TextView pageNumText = (TextView)convertView.findViewById(AppInfo.getIdIdentifier("page_num_txt"));
                // For example, "12 / 200" for a match on page 12 of 200.
                pageNumText.setText(text.getPageNum() + " / " + String.valueOf(mPageCount));
            }else{
                // A match without a page number gets no page label and no page number.
                TextView pageNameText = (TextView)convertView.findViewById(AppInfo.getIdIdentifier("page_name_txt"));
                TextView pageNumText = (TextView)convertView.findViewById(AppInfo.getIdIdentifier("page_num_txt"));
                pageNameText.setVisibility(View.GONE);
                pageNumText.setVisibility(View.GONE);
            }

            // セルにタッチした時の処理
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows without a page cannot be chosen, which is why the click returns before
                    // anything is logged or returned.
                    if (text.getPageNum() == 0) {
                        return;
                    }
                    choiceText = position;
                    if (logDestination == 117){
                        mapLogManager.trackTurnPageAfterSearchEvent(mBookUrl, hl, searchWordText, text.getPageNum());
                    }
                    // ログ送信ここまで
                    if (searchTask != null) {
                        // The search is stopped before leaving, so the screen closes without
                        // taking in more results.
                        searchTask.cancel(true);
                    }
                    if (mHandler != null) {
                        mHandler.removeCallbacksAndMessages(null);
                    }
					/* 表示データ返し */
                    Intent intent = new Intent();
                    // ページのindexを渡す
                    intent.putExtra("index", (text.getPageNum() - 1));
                    // The index is zero-based (page 12 gives 11). x, y, w and h are the match's
                    // rectangle from Text, passed unchanged.
                    intent.putExtra("choice_highlight", choiceText);
                    intent.putExtra("x", text.getX());
                    intent.putExtra("y", text.getY());
                    intent.putExtra("w", text.getW());
                    intent.putExtra("h", text.getH());
                    intent.putExtra("SearchListClicked", true);
                    // Set before finish so that onPause leaves the music playing.
                    isPauseBgmOnPause = false;
                    setResult(1008, intent);
                    finish();
                }
            });
            return convertView;
        }
    }
}
