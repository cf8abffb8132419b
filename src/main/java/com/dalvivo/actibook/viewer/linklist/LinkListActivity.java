/*
 * Shows the links of a book page as a tappable list, or, when started for a single page link, runs
 * that one link at once and closes. onCreate reads the book, music and link data from the
 * launching Intent; initLinkList turns the parallel link arrays into Link rows for ListAdapter. A
 * tap passes through dispatchLinkEvent, which applies a one-second tap guard and a yes/no dialog
 * for kinds 2 and 4, then reaches dispatchLinkEventExecute. That method switches on the link kind
 * to jump to a page, dial, mail, play music, or open a PDF, video, document or web folder. Page
 * jumps and browser results go back to the caller through setResult codes, while background music
 * is resumed in onResume and paused in onPause.
 */
package com.dalvivo.actibook.viewer.linklist;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvivo.actibook.activity.ActiBookListBaseActivity;
import com.dalvivo.actibook.activity.BrowserActivity;
import com.dalvivo.actibook.activity.viewer.ViewerState;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.entity.BgmInfo;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.FileList;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.maplog.MapLogManager;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.service.asynctask.PDFDownloadTask;
import com.dalvivo.actibook.service.interfaces.PDFDownloadable;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StringUtil;
import com.dalvivo.actibook.util.crypto.MD5;
import com.dalvivo.actibook.util.xmlparser.FileListXMLParser;
import com.dalvivo.actibook.viewer.movie.LinkMoveActivity;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

/**
 * Implements PDFDownloadable so that the PDFDownloadTask started in getPdfFile can report back
 * through pdfDownloaded.
 */
public class LinkListActivity extends ActiBookListBaseActivity implements
		PDFDownloadable {

	// log
	private static final String TAG = "LinkListActivity";

	// Viewer State
	public ViewerState mState = new ViewerState();

	private AppApplication application;

	/**
	 * Id value marking links defined in the book XML; ListAdapter hides the comment and page
	 * number for rows with this id.
	 */
	private final int XML_DEFINED_LINK = -1;

	/**
	 * Only the value 117 has an effect: it turns on MapLogManager tracking in
	 * dispatchLinkEventExecute.
	 */
	private int logdestination;

	/**
	 * Page whose links are listed in portrait mode; -1 when the Intent has no "page_no" extra.
	 */
	private int mPageNo;

	/**
	 * Read from the "index" extra and used only as the total shown after each row's target page,
	 * as in "3/20".
	 */
	private int mPageCount;

	private String mBookId;

	private int mBookCsid;

	private BgmInfo bookMusicInfo;

	private BgmInfo pageMusicInfo;

	/**
	 * Parallel arrays from the Intent: entry i of titles, kinds, urls and pages together describe
	 * one link, so the other three must be at least as long as mLinkTitles.
	 */
	private String[] mLinkTitles;

	private int[] mLinkKinds;

	private String[] mLinkUrls;

	private int[] mLinkPages;

	private Storage mStorage;

	private boolean mIsDrm;

	private String mBookUrl;

	private String mAuthorString = "";

	private String hl;
	private String mGAId;
	private ArrayList<Link> arrayLinkList;

	private MapLogManager mapLogManager;


	private String mLinkMusicPath;
	private Boolean isPageLink;
	/**
	 * Set while a PDF download runs so repeated taps in getPdfFile do not start a second download;
	 * cleared in pdfDownloaded.
	 */
	private boolean mIsPDFDownloading = false;
	private String mPdfFilePath;
	/**
	 * Static, so the last computed PDF name is shared by every instance of this activity.
	 */
	public static String mPdfFileName;
	public static boolean mPaused;
	/**
	 * Page number passed as the first argument of openMultiFile for local files of kind 7.
	 */
	private int CurrentPageNo;

	/**
	 * Cleared when the last key pressed was Back, so onPause then leaves the music playing.
	 */
	private boolean isPauseBgmOnPause = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (AppApplication) getApplication();
		// Android requires requestWindowFeature to be called before setContentView, so this order
		// must stay.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AppInfo.getLayoutIdentifier("link"));
		Intent intent = getIntent();
		logdestination = intent.getIntExtra("logdestination", -1);
		mIsDrm = intent.getBooleanExtra("is_drm", false);

		mBookUrl = intent.getStringExtra("book_url");
		mAuthorString = intent.getStringExtra("author_string");
		hl = intent.getStringExtra("hl");
		mGAId = intent.getStringExtra("ga_id");
		mBookId = intent.getStringExtra("book_id");
		// Defaults to 1 when absent; it is passed with mBookId to Storage.getSDCardMoviePath to
		// find local movie folders.
		mBookCsid = intent.getIntExtra("book_csid", 1);
		bookMusicInfo = intent.getParcelableExtra("book_music");
		pageMusicInfo = intent.getParcelableExtra("page_music");
		mPageCount = intent.getIntExtra("index", 0);

		mLinkTitles = intent.getStringArrayExtra("titles");
		mLinkKinds = intent.getIntArrayExtra("kinds");
		mLinkUrls = intent.getStringArrayExtra("urls");
		mLinkPages = intent.getIntArrayExtra("pages");
		isPageLink = intent.getBooleanExtra("isPageLink", false);
		mStorage = new Storage(intent.getStringExtra("book_path"));
		CurrentPageNo = intent.getIntExtra("pre_page_no",0);
		// From Android Q the app-specific external directory is used, before that the external
		// storage root. Each book gets its own subfolder under com.dalvivo.actibook.
		mPdfFilePath = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) ? AppApplication.getInstance().getExternalFilesDir(null).getAbsolutePath() : Environment.getExternalStorageDirectory().getPath();
		// Example: for book id B1 the folder becomes <base>/com.dalvivo.actibook/B1/, and the
		// trailing slash lets file names be appended directly.
		mPdfFilePath += "/com.dalvivo.actibook/" + mBookId + "/";

		mPageNo = intent.getIntExtra("page_no", -1);
		// Single page link mode: no list is shown; a Link is built from the single-value extras
		// and dispatched right away.
		if(intent.getBooleanExtra("isPageLink", false)){
			//이동할 URL은 expandable listview의 경우에는 listItem에 해당하고, single인 경우 그 listItem을
			//생성하지 않기 때문에 해당 listItem을 생성해야 한다.
			Link link = new Link();
			link.setTitle(intent.getStringExtra("title"));
			link.setKind(intent.getIntExtra("kind", 1));
			link.setUrl(intent.getStringExtra("url"));
			link.setPage(intent.getIntExtra("page_no", -1));
			dispatchLinkEvent(link);
			// A kind 0 link has already called finish inside dispatchLinkEventExecute, so this
			// block handles the other kinds.
			if (!isFinishing()) {
				if (link.getKind() == 3) {
					// Music links (kind 3) finish with result 1011 so the caller can tell that
					// music was started; every other kind finishes without a result code.
					this.setResult(1011);
				}
				finish();
			}
		}else{
			initLinkList();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is used only by the kind 8 branch, which opens BrowserActivity with
		// startActivityForResult.
		if (requestCode == 0) {
			if (resultCode == 1006) {

				// A course value of -1 means the user returned to the list, so it is rebuilt;
				// otherwise the page jump is passed up to this activity's caller with course reset
				// to 0.
				if(data.getIntExtra("course", 0) == -1){
					initLinkList();
				}else{
					int pre_page_no = data.getIntExtra("pre_page_no", 0);
					int index = data.getIntExtra("index", 0);
					data.getIntExtra("course", -1);

					Intent intent = new Intent();
					intent.putExtra("pre_page_no", pre_page_no);
					intent.putExtra("index", index);
					intent.putExtra("course", 0);

					this.setResult(1006, intent);
					finish();
				}
			} else if(resultCode == 1007) {
				// Result 1007 forwards the video page number unchanged to the caller and closes
				// this list.
				int video_page_no = data.getIntExtra("video_page_no", -1);

				Intent intent = new Intent();
				intent.putExtra("video_page_no", video_page_no);
				this.setResult(1007, intent);
				finish();

			}
		}
	}

	/**
	 * Rebuilds the rows from the parallel arrays; it runs on creation and again when a browser
	 * returns with course -1.
	 */
	public void initLinkList(){
		// Detaching the old adapter first makes the list drop its old rows before the new adapter
		// is set.
		setListAdapter(null);
		arrayLinkList = new ArrayList<Link>();
		for (int i = 0; i < mLinkTitles.length; i++) {
			Link link = new Link();
			link.setTitle(mLinkTitles[i]);
			link.setKind(mLinkKinds[i]);
			link.setPage(mLinkPages[i]);
			if (mLinkUrls[i].matches("^www.*")) {
				link.setUrl("http://" + mLinkUrls[i]);
			} else {
				link.setUrl(mLinkUrls[i]);
			}
			// In portrait only links on mPageNo are kept; in landscape every link is listed,
			// whatever its page.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				if (link.getPage() == mPageNo) {
					arrayLinkList.add(link);
				}
			}else{
				arrayLinkList.add(link);
			}
		}
		setListAdapter(new ListAdapter(getApplicationContext(), arrayLinkList));
	}

	@Override
	public void onResume() {
		super.onResume();
		Context context = this;
		MediaState mediaState = application.getMediaState();
		int mediaType = mediaState.getMediaType();
		int state = mediaState.getState();
		
		// Media type 3 with state 2 is what playLinkMusic sets, so a link track that was playing
		// is resumed instead of being replaced by the book or page music.
		if ((mediaType == 4 || mediaType == 3) && state == 2) {
			BgmUtil.resume(context);
		} else {
			BgmUtil.playBookOrPageMusic(context, bookMusicInfo, pageMusicInfo);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing marks the media state as 3; after Back this step is skipped and the music keeps
		// playing.
		if (isPauseBgmOnPause) {
			BgmUtil.pause(this);
			MediaState mediaState = application.getMediaState();
			mediaState.setState(3);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DebugUtil.i(TAG, "onKeyDown");
		// Records whether Back was pressed so the onPause that follows knows whether to stop the
		// music.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isPauseBgmOnPause = false;
		} else {
			isPauseBgmOnPause = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Key code 26 is KEYCODE_POWER; pressing it is only logged.
		if (keyCode == 26) {
			DebugUtil.i(TAG, "onKeyUp  电源键 up");
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Entry point for every tap and for the single page link in onCreate; all link kinds reach
	 * dispatchLinkEventExecute, either directly or through a dialog's yes button.
	 */
	public void dispatchLinkEvent(Link link) {
		// While the one-second guard is active, further taps are ignored.
		if(mIsDelayTime){
			return;
		}
		//유저의 반복적인 클릭을 막기위해 타이머 설정
		setLinkClickDelayTimer();
		
		//다이얼로그를 띄우는 링크는 diaolog내부 버튼을 클릭할 경우 링크이벤트가 발생해야 한다.
		if (link.getKind() == 2) {
			// In single page link mode the confirmation is skipped and the link runs at once.
			if(isPageLink){
				dispatchLinkEventExecute(link);
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(AppInfo
						.getStringIdentifier("util_viewer_alert_link_browser"));
				builder.setPositiveButton(
						AppInfo.getStringIdentifier("util_yes"),
						new DialogInterface.OnClickListener() {
	
							public void onClick(DialogInterface dialog,
									int which) {
								dispatchLinkEventExecute(link);
							}
						});
				builder.setNegativeButton(
						AppInfo.getStringIdentifier("util_no"),
						new DialogInterface.OnClickListener() {
	
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create();
				builder.show();
			}
		} else if (link.getKind() == 4) {
			if(isPageLink){
				dispatchLinkEventExecute(link);
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(AppInfo
						.getStringIdentifier("util_viewer_alert_link_mail"));
				builder.setPositiveButton(
						AppInfo.getStringIdentifier("util_yes"),
						new DialogInterface.OnClickListener() {
	
							public void onClick(DialogInterface dialog,
									int which) {
								dispatchLinkEventExecute(link);
							}
						});
				builder.setNegativeButton(
						AppInfo.getStringIdentifier("util_no"),
						new DialogInterface.OnClickListener() {
	
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create();
				builder.show();
			}
		} else {
			dispatchLinkEventExecute(link);
		}

	}

	//link click 시 delayTimer설정 타이머
	Boolean mIsDelayTime = false;
	/**
	 * Raises the tap guard and lowers it one second later on a Timer thread.
	 */
	void setLinkClickDelayTimer(){
		mIsDelayTime = true;
		final Timer timer = new Timer();
		timer.schedule(new LinkClickDelayTimer() {
			@Override
			public void run() {
				// super.run clears mIsDelayTime; cancel then stops this one-shot Timer so its
				// thread does not linger.
				super.run();
				timer.cancel();
			}
		}, 1*1000);
	}

	/**
	 * Performs the action for the link kind; any ActivityNotFoundException from starting another
	 * app is turned into a toast instead of a crash.
	 */
	public void dispatchLinkEventExecute(Link link) {
		// Each logged event uses a new MapLogManager that is released right after tracking.
		if(logdestination == 117){
			mapLogManager = new MapLogManager(this);
			mapLogManager.trackLinkEvent(mBookUrl, hl, link);
			mapLogManager.release();
		}
		String url = link.getUrl();

		try {
			switch (link.getKind()) {

			// Kind 0 is a page jump: the URL holds a 1-based page number that becomes a 0-based
			// index clamped to the book. Example: "5" gives 4, "0" gives -1 and is raised to 0,
			// and "15" in a book with total 10 gives 14 and is lowered to 9.
			case 0:
				Intent intent = new Intent();

				// 0の場合は1にする
				int index = Integer.valueOf(url) - 1;
				if(index <= 0){
					index = 0;
				}
				
				Map<String, ArrayList<Book>> bookMap = application.getBookListMap();
				
				if(bookMap.containsKey(mBookId)){
					ArrayList<Book> books = bookMap.get(mBookId);
					int total = 0;
					if(books != null && books.get(0) != null){
						total = Integer.valueOf(books.get(0).getTotal());
						if(index >= total){
							index = total - 1;
						}
					}
				}
				
				// Media state is reset before returning so the caller starts the target page
				// without the link's media state.
				application.getMediaState().reset();
				intent.putExtra("index", index);
				this.setResult(RESULT_OK, intent);
				finish();
				break;

			// Kind 1 picks the handler from the URL text: tel: dials, mailto: composes mail, .pdf
			// downloads and opens, .mp4 plays in LinkMoveActivity, anything else opens in
			// BrowserActivity.
			case 1:
				if (url.startsWith("tel:")) {
					Intent intent2 = new Intent();
					intent2.setAction(Intent.ACTION_DIAL);
					intent2.setData(Uri.parse(url));
					startActivity(intent2);
				} else if (url.startsWith("mailto:")) {
					Intent intent2 = new Intent();
		            intent2.setAction(Intent.ACTION_SENDTO);
					intent2.setData(Uri.parse(url));
					startActivity(intent2);
				} else if (url.indexOf(".pdf") != -1) {
					getPdfFile(link);
				} else if (url.indexOf(".mp4") != -1){
					Intent intent3 = new Intent(this, LinkMoveActivity.class);
					intent3.putExtra("link_video_url", url);
					startActivity(intent3);
				} else {
					if (url.startsWith("www")) {
						url = url.replaceFirst("www", "http://www");
						link.setUrl(url);
					}
					intent = new Intent(this, BrowserActivity.class);
					intent.putExtra("url", link.getUrl());
					startActivity(intent);
				}

				break;

			// Kinds 4 and 5 pass the URL unchanged to a mail app and to the dialer.
			case 4:
				Intent intent2 = new Intent();
				intent2.setAction(Intent.ACTION_SENDTO);
				intent2.setData(Uri.parse(url));
				startActivity(intent2);
				break;

			case 5:

				Intent intent3 = new Intent();
				intent3.setAction(Intent.ACTION_DIAL);
				intent3.setData(Uri.parse(url));
				startActivity(intent3);
				break;

			// Kind 2 routes the same URL types as kind 1, but web pages go to an outside app
			// through ACTION_VIEW instead of BrowserActivity.
			case 2:

				Uri uri;
				String action1 = Intent.ACTION_DIAL;
				
				if (url.startsWith("tel:")) {
					uri = Uri.parse(link.getUrl());
				} else if (url.startsWith("mailto:")) {
					uri = Uri.parse(link.getUrl());
					action1 = Intent.ACTION_SENDTO;
				} else if (url.indexOf(".pdf") != -1) {
					getPdfFile(link);
					break;
				} else if (url.indexOf(".mp4") != -1){
					Intent intent4 = new Intent(this, LinkMoveActivity.class);
					intent4.putExtra("link_video_url", url);
					startActivity(intent4);
					break;
				} else {
					if (url.startsWith("www")) {
						url = url.replaceFirst("www", "http://www");
						link.setUrl(url);
					}
					action1 = Intent.ACTION_VIEW;
					uri = Uri.parse(link.getUrl());
				}

				// Reached only for tel:, mailto: and web URLs; the PDF and video branches break
				// out before this point.
				Intent intent4 = new Intent();
				intent4.setAction(action1);
				intent4.setData(uri);
				startActivity(intent4);
				break;

			case 3:
				// The local cache path of the track is stored in mLinkMusicPath, which
				// getLinkMusic and playLinkMusic read next.
				mLinkMusicPath = FileCache.replaceSystemFileName(mStorage.getCacheSystemPath(url));
				playLinkMusic(link);
				break;

			// 動画
			case 7:
				// Kind 7 opens a movie or document file, preferring the local copy and falling
				// back to the book's server; each branch ends in break or return, so control never
				// reaches case 8.
				String movieUrl = mStorage.getSDCardMoviePath(mBookId, mBookCsid, url);
				String fileUrl = "";
				if (FileCache.multiIsExists(movieUrl)) {
					fileUrl = "file://" + movieUrl;
					// Documents and video formats go to openMultiFile; other local files, such as
					// text or HTML, open in BrowserActivity.
					boolean isNotBrowser = isNotBrowser(movieUrl);
					if ( isNotBrowser ) {
						openMultiFile(CurrentPageNo, mPageNo, fileUrl, false);
						break;
					} else {
						Intent intent6 = new Intent(LinkListActivity.this, BrowserActivity.class);
						intent6.putExtra("url", fileUrl);
						
						if(movieUrl.toLowerCase().indexOf(".txt") != -1 || movieUrl.toLowerCase().indexOf(".text") != -1){
							intent6.putExtra("is_txt_file", true);
						}
						
						intent6.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent6);
						
						break;
				   }
				} else {
					// The remote path needs a network, so offline taps show a message and stop
					// here.
					if(!NetworkUtil.isConnected(this)){
						showOfflineMessage();
						return;
					}
					fileUrl = mBookUrl + "system/" + url + mAuthorString;
					boolean isNotBrowser = isNotBrowser(movieUrl);
					if ( isNotBrowser ) {
						String mvurl = fileUrl;
					    if ( mvurl.toLowerCase().indexOf(".mp4") != -1 ||
					    		mvurl.toLowerCase().indexOf(".mov") != -1 ||
					    		mvurl.toLowerCase().indexOf(".3gp") != -1 ||
					    		mvurl.toLowerCase().indexOf(".webm") != -1 ||
					    		mvurl.toLowerCase().indexOf(".m4v") != -1 ||
					    		mvurl.toLowerCase().indexOf(".3g2") != -1 ||
					    		mvurl.toLowerCase().indexOf(".3gpp") != -1 ||
					    		mvurl.toLowerCase().indexOf(".m4a") != -1) {
					        Intent intentVideo = new Intent(LinkListActivity.this, LinkMoveActivity.class);
					        intentVideo.putExtra("link_video_url", mvurl);
					        this.startActivity(intentVideo);
					    } else {
					        Intent i = new Intent(Intent.ACTION_VIEW);
					        i.setData(Uri.parse(mvurl));
					        startActivity(i);
					    }
					    break;
					} else {
						Intent intent6 = new Intent(LinkListActivity.this, BrowserActivity.class);
						intent6.putExtra("url", fileUrl);
						if(movieUrl.toLowerCase().indexOf(".txt") != -1 || movieUrl.toLowerCase().indexOf(".text") != -1){
							intent6.putExtra("is_txt_file", true);
						}
						intent6.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent6);
						break;
				   }
				}

				// 動画 index.html
			case 8:
				String moviePath2 = mStorage.getSDCardMoviePath(mBookId, mBookCsid, url);
				
				String[] tempPath2 = moviePath2.split("/");
				// The last path segment is the folder name that isAllFileListFileDownload looks up
				// in filelist.xml; for .../movies/folderA it is folderA.
				String folderName = tempPath2[tempPath2.length - 1];
				
				String url2 = "";
				
				// The local index.html is used only if every file listed for the folder is
				// present; otherwise the server copy is loaded, which needs a network.
				if(isAllFileListFileDownload(mBookId, mBookCsid, folderName)){
					url2 = "file://"+moviePath2 + "/index.html";
				}else{
					if(!NetworkUtil.isConnected(this)){
						showOfflineMessage();
						return;
					}
					url2 = mBookUrl + "system/" + url + "/index.html" + mAuthorString;
				}
				
				Intent intent7 = new Intent(this, BrowserActivity.class);
				intent7.putExtra("url", url2);
				intent7.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Started for a result with request code 0, so onActivityResult can pass page
				// jumps (1006) and video results (1007) back up.
				startActivityForResult(intent7, 0);
				break;

			default:
				break;
			}

		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(this,
					AppInfo.getString("util_viewer_toast_corresponding_apps_not_found_message"),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Records the track in the shared MediaState as a playing link track (state 2, type 3), which
	 * onResume later checks to decide whether to resume it.
	 */
	private void playLinkMusic(Link link) {

		BgmInfo bgmInfo = getLinkMusic(link);
		if (bgmInfo == null) {
			return;
		}
		MediaState mediaState = application.getMediaState();
		mediaState.setBookId(mBookId);
		mediaState.setCurrentPosition(0);
		mediaState.setPageNo(link.getPage());
		mediaState.setPath(mLinkMusicPath);
		mediaState.setUrl(bgmInfo.getUrl());
		mediaState.setState(2);
		mediaState.setMediaType(3);
		mediaState.setMovieClicked(false);
		BgmUtil.playPageLinkOrLinkMusic(this, bgmInfo);
	}
	
	/**
	 * Builds the track info from the local cache file when it exists, otherwise from the server
	 * URL; returns null when neither is possible because the device is offline.
	 */
	private BgmInfo getLinkMusic(Link link){

		BgmInfo bgmInfo = new BgmInfo();
		bgmInfo.setBookId(mBookId);
		bgmInfo.setCurrentPosition(0);
		bgmInfo.setPageNo(link.getPage());

		if (FileCache.isExists(mLinkMusicPath)) {
			bgmInfo.setPath(mLinkMusicPath);
		} else {
			if(!NetworkUtil.isConnected(this)){
				showOfflineMessage();
				return null;
			}
			bgmInfo.setUrl(mBookUrl + "system/" + link.getUrl() + mAuthorString);
		}
		bgmInfo.setType(3);

		return bgmInfo;
	}


  /**
   * Binds each Link to a row with title, comment and target page, and sends row taps to
   * dispatchLinkEvent.
   */
  class ListAdapter extends ArrayAdapter<Link> {

        private LayoutInflater inflater;

        private TextView title;

		private TextView comment;

		private TextView translationPageNo;

        public ListAdapter(Context  context, List<Link> list) {
			// The resource id 0 is never used for inflating, because getView inflates the row
			// layout itself.
			super(context, 0, list);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Link link = getItem(position);

			// A new row view is inflated for every position; convertView is not reused.
			View view = inflater.inflate(AppInfo.getLayoutIdentifier("link_item"), null);

			//layout全体のクリックイベント
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dispatchLinkEvent(link);
				}
			});

			translationPageNo = (TextView)view.findViewById(AppInfo.getIdIdentifier("translation_link_no"));
			if (link != null) {

				// リンク名
				title = (TextView) view.findViewById(AppInfo.getIdIdentifier("link_txt"));
				if (!link.getTitle().equals("")) {
				  if (link.getTitle().matches("^URL\\(www.*")) {//wwwから始まるものにはhttpをつける
	    			StringBuffer buf =new StringBuffer(link.getTitle());
	    			buf.insert(4, "http://");
	    			buf.delete(11,16);
      			   	title.setText( buf.toString());
	    		  } else {
	  				title.setText(link.getTitle());
	    		  }
    			} else {
    			    title.setText( AppInfo.getString("viewer_textview_link_no_title") );
    			}
				title.setTextColor(Color.rgb(50, 50, 50));

				// リンクのコメント
				comment = (TextView) view.findViewById(AppInfo.getIdIdentifier("link_comment"));
				comment.setText(link.getComment());
				comment.setTextColor(Color.GRAY);
				
				translationPageNo = (TextView)view.findViewById(AppInfo.getIdIdentifier("translation_link_no"));
				//jump to page no
				String pageNo= link.getGoToLinkPageNo() + "/" + mPageCount;
				translationPageNo.setText(pageNo);
				
			}
			//本の読み込み時にあらかじめXMLに定義されたリンクはコメントとページ番号を表示しない
			if(link.getId() == XML_DEFINED_LINK) {
				comment.setVisibility(View.GONE);
				translationPageNo.setVisibility(View.GONE);
			}
			return view;
        }
  }

	// Resets the click delay flag
	class LinkClickDelayTimer extends TimerTask {
		/**
		 * Runs on the Timer thread one second after a tap and lowers the tap guard.
		 */
		@Override
		public void run() {
			mIsDelayTime = false;
		}
	}

	/**
	 * Offline Message
	 */
	private void showOfflineMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(AppInfo
				.getStringIdentifier("offline_msg"));
		builder.setPositiveButton(
				AppInfo.getStringIdentifier("util_ok"),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * filelist.xml is read from the book's cache folder through Storage.
	 */
	private final String getFileListLinkFilePath() {
		return mStorage.getCachePath("filelist.xml");
	}

	/**
	 * Returns true only when the folder exists locally and every filelist.xml entry naming this
	 * folder with a non-empty file has that file on disk.
	 */
	private Boolean isAllFileListFileDownload(String bookId, int csid, String foldername){

		String filelistFilePath = mStorage.getSDCardMoviePath(bookId, csid, foldername);
		String url = mBookUrl + "filelist.xml" + mAuthorString;

		String deviceKey = AppApplication.deviceKey;

		FileListXMLParser parser = new FileListXMLParser(url);
		ArrayList<FileList> _foldernames = null;

		// The list is parsed before the folder check, using the device key and the DRM flag from
		// the Intent.
		_foldernames = parser.parse(getFileListLinkFilePath(), deviceKey, mIsDrm);

		//動画系フォルダのファイルが全てダウンロードされているかチェック
		Boolean isDownload = false;
		if(!FileCache.isFileListExists(filelistFilePath)){
			return isDownload;
		}

		// Example: for folder movie1 with entries (movie1, a.mp4), (movie1, b.mp4) and (movie2,
		// c.mp4), only movie1/a.mp4 and movie1/b.mp4 are checked.
		for(int i=0; i < _foldernames.size(); i++){
			String _foldername =  _foldernames.get(i).getFoldername();

			if(_foldername != null && !"".equals(_foldername)){

				if(foldername.equals(_foldername)){

					if(_foldernames.get(i).getFile() != null && !"".equals(_foldernames.get(i).getFile())){

						String paths = filelistFilePath + "/" +_foldernames.get(i).getFile();
						if(!FileCache.isFileListExists(paths)){
							isDownload = false;
							return isDownload;
						}
					}
				}
			}

		}

		// Also reached when no entry names this folder, as long as the folder itself exists.
		isDownload = true;

		return isDownload;
	}

	/**
	 * Opens a linked PDF from its cached copy, downloading it first if needed; while a download
	 * runs, further calls return at once.
	 */
	private void getPdfFile(Link link) {
		if (mIsPDFDownloading) {
			return;
		}

		File pdfFilePath = new File(mPdfFilePath);
		if(!pdfFilePath.exists()) {
			pdfFilePath.mkdirs();
		}

		int lastSlashIndex  = link.getUrl().lastIndexOf("/");
		int extensionIndex = link.getUrl().indexOf(".pdf");
		String pdfTmpName = link.getUrl().substring(lastSlashIndex + 1, extensionIndex);
		try {
			mPdfFileName = MD5.crypt(pdfTmpName) + ".pdf";
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		if (StringUtil.isBlank(mPdfFileName)) {
			return;
		}
		File f = new File(mPdfFilePath + mPdfFileName);
		// A cached copy is opened at once by calling pdfDownloaded(true), without a new download.
		if (f.exists()) {
			pdfDownloaded(true);
		} else {
			mIsPDFDownloading = true;
			PDFDownloadTask task = new PDFDownloadTask(LinkListActivity.this, link.getUrl(), mPdfFilePath, mPdfFileName, null, false);
			// Each download runs on a newly created cached thread pool; pdfDownloaded, the
			// PDFDownloadable callback, clears the flag afterwards.
			task.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
		}
	}

	@Override
	public void pdfDownloaded(Boolean aResult) {
		mIsPDFDownloading = false;

		if (!aResult) {
			return;
		}

		String fileName = mPdfFilePath + mPdfFileName;
		final File file = new File(fileName);
		if (file.exists()) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + fileName), "application/pdf");
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(LinkListActivity.this, AppInfo.getString("util_viewer_toast_corresponding_apps_not_found_message"), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Picks a MIME type by extension, checked in order pdf, doc, xls, ppt, then video; the first
	 * match wins, so report.pdf.mp4 opens as a PDF. Paths matching none of these open nothing.
	 */
	public void openMultiFile(int current_pageno, int pageno, String path, boolean internet) {
		Uri file = null;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if(path.toLowerCase().indexOf(".pdf") != -1){
				file = Uri.parse(path);
				intent.setDataAndType(file, "application/pdf");
				startActivity(intent);
			}else if(path.toLowerCase().indexOf(".doc") != -1 || path.toLowerCase().indexOf(".docx") != -1){
				file = Uri.parse(path);
				intent.setDataAndType(file, "application/msword");
				startActivity(intent);
			}else if(path.toLowerCase().indexOf(".xls") != -1 || path.toLowerCase().indexOf(".xlsx") != -1){
				file = Uri.parse(path);
				intent.setDataAndType(file, "application/vnd.ms-excel");
				startActivity(intent);
			}else if(path.toLowerCase().indexOf(".ppt") != -1 || path.toLowerCase().indexOf(".pptx") != -1){
				file = Uri.parse(path);
				intent.setDataAndType(file, "application/vnd.ms-powerpoint");
				startActivity(intent);
			}else if(path.toLowerCase().indexOf(".mp4") != -1 || path.toLowerCase().indexOf(".m4v") != -1 || path.toLowerCase().indexOf(".3gp") != -1
					|| path.toLowerCase().indexOf(".3g2") != -1 || path.toLowerCase().indexOf(".3gpp") != -1 || path.toLowerCase().indexOf(".m4a") != -1
					|| path.toLowerCase().indexOf(".mov") != -1){
				if(path.toLowerCase().indexOf(".mp4") != -1 || path.toLowerCase().indexOf(".mov") != -1 || path.toLowerCase().indexOf(".3gp") != -1 ||
						path.toLowerCase().indexOf(".webm") != -1 || path.toLowerCase().indexOf(".m4v") != -1 || path.toLowerCase().indexOf(".3g2") != -1 ||
						path.toLowerCase().indexOf(".3gpp") != -1 || path.toLowerCase().indexOf(".m4a") != -1){
					Intent intentVideo = new Intent(LinkListActivity.this, LinkMoveActivity.class);
					intentVideo.putExtra("link_video_url", path);
					startActivity(intentVideo);
				}else{
					file = Uri.parse(path);
					intent.setDataAndType(file, "video/*");
					startActivity(intent);
				}
			}
		} catch (ActivityNotFoundException e) {
			Toast.makeText(LinkListActivity.this, AppInfo.getString("util_viewer_toast_corresponding_apps_not_found_message"), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Case-insensitive substring test for document and video extensions anywhere in the path:
	 * clip.MOV gives true, page.html gives false, so the caller opens it in BrowserActivity.
	 */
	public Boolean isNotBrowser(String path) {
		boolean isNotBro = false;
		if(path.toLowerCase().indexOf(".pdf") != -1 || path.toLowerCase().indexOf(".doc") != -1 || path.toLowerCase().indexOf(".docx") != -1 || path.toLowerCase().indexOf(".xls") != -1 ||
				path.toLowerCase().indexOf(".xlsx") != -1 || path.toLowerCase().indexOf(".ppt") != -1 || path.toLowerCase().indexOf(".pptx") != -1 ||
				path.toLowerCase().indexOf(".mp4") != -1 || path.toLowerCase().indexOf(".m4v") != -1 || path.toLowerCase().indexOf(".3gp") != -1 ||
				path.toLowerCase().indexOf(".3g2") != -1 || path.toLowerCase().indexOf(".m4a") != -1 || path.toLowerCase().indexOf(".mov") != -1 ||
				path.toLowerCase().indexOf(".3gpp") != -1 ) {
			isNotBro = true;
		}
		return isNotBro;
	}
}
