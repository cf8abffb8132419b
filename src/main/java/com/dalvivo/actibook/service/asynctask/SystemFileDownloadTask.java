/*
 * Downloads a book's supplementary files (pagelink.xml or link.xml entries, per-page music and
 * movies, and filelist.xml entries) from the book server into local cache folders, reporting
 * progress through mCaller. downloadSystemFiles drives the order: pagelink.xml entries when there
 * are any, otherwise link.xml entries, then the pages.xml music and movies, then filelist.xml when
 * isExistHtml5 finds a kind 8 entry. Every file passes through one of the getInputStream
 * overloads, which probe the server for size and status, reuse or delete a cached copy, and only
 * then open a download stream. mIsStop can be set from another thread and is checked between
 * files.
 */
package com.dalvivo.actibook.service.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.dalvivo.actibook.entity.FileList;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.service.interfaces.SystemFileDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.xmlparser.FileListXMLParser;
import com.dalvivo.actibook.util.xmlparser.LinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PageLinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PagesXMLParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class SystemFileDownloadTask extends AsyncTask<String, Integer, Boolean> {

	private SystemFileDownloadable mCaller;
	private String mBookUrl;
	private Storage mStorage;
	private String mLinkFilePath;
	private String mPageLinkFilePath;
	private String mPagesFilePath;
	private String mAuthorString;
	private String mKey;
	private boolean mIsDownloadMode;
	private boolean mIsDrm;
	private String mBookId;
	private int mBookCsid;
	private String mFileListFilePath;
	
	
	/** 判定をする変数 **/
	private volatile boolean mIsStop = false;
	/**
	 * Parsed pagelink.xml entries; filled by downloadSystemFiles and emptied by isExistHtml5, so
	 * they are only meaningful between those two steps.
	 */
	private ArrayList<PageLink> pageLinks;

	/**
	 * Optional; without it the movie overload of getInputStream does not record page details in
	 * PageModel.
	 */
	private Context mContext;

	/**
	 * コンストラクタ<br>
	 * <br>
	 * 
	 * @param caller
	 *            呼び出し元
	 * @param linkFilePath
	 *            　
	 * @param pageLinkFilePath
	 * @param pagesFilePath
	 * @param bookUrl
	 *            書籍URL
	 * @param storage
	 *            Storageインスタンス
	 * @param authorString
	 *            クエリー文字
	 * @param key
	 *            　暗号化キー
	 */
	public SystemFileDownloadTask(SystemFileDownloadable caller,
			String linkFilePath, String pageLinkFilePath,
			String pagesFilePath, String mFileListFilePath, String bookUrl, String bookId,
			int bookCsId, Storage storage, String authorString, String key,
			boolean isDownloadMode, boolean isDrm) {
		this.mCaller = caller;
		this.mLinkFilePath = linkFilePath;
		this.mPageLinkFilePath = pageLinkFilePath;
		this.mPagesFilePath = pagesFilePath;
		this.mFileListFilePath = mFileListFilePath;
		this.mBookUrl = bookUrl;
		this.mBookId = bookId;
		this.mBookCsid = bookCsId;
		this.mStorage = storage;
		this.mAuthorString = authorString;
		this.mKey = key;
		this.mIsDownloadMode = isDownloadMode;
		this.mIsDrm = isDrm;
	}
	
	public void setContext(Context context) {
		this.mContext = context;
	}

	/**
	 * システムファイルをまとめてダウンロードする
	 */
	public boolean downloadSystemFiles() {
		// Never changed below, so the result is true whenever every step has run; individual file
		// results go through mCaller.
		boolean isTaskDone = true;

		/**
		 * pagelink.xmlの解析を行う。 
		 * */
		String pageLinkFetchPath = mBookUrl + "pagelink.xml" + mAuthorString;
		PageLinkXMLParser pageLinkParser = new PageLinkXMLParser(
				pageLinkFetchPath);
		pageLinks = pageLinkParser.parse(
				mPageLinkFilePath,
				mKey, mIsDrm);
		
		// pagelink.xml takes precedence; link.xml is read only when its parse returns null or an
		// empty list.
		if (pageLinks != null && pageLinks.size() > 0) {
			downloadPageLinkFiles(pageLinks);
		} else {
			/**
			 * link.xmlの解析に使う変数を定義。 
			 * */
			String linkFetchPath = mBookUrl + "link.xml" + mAuthorString;
			downloadLinkFiles(linkFetchPath, mLinkFilePath);
		}
		
		String pagesFetchPath = mBookUrl + "pages.xml" + mAuthorString;
		downloadPageMusicAndMovie(pagesFetchPath);
		
		// Must run after downloadPageLinkFiles, because isExistHtml5 clears pageLinks.
		if (isExistHtml5()) {
			String fileListFetchPath = mBookUrl + "filelist.xml" + mAuthorString;
			FileListXMLParser fileParser = new FileListXMLParser(fileListFetchPath);
			ArrayList<FileList> fileLists = fileParser.parse(
					mFileListFilePath,
					mKey, mIsDrm);
			
			if(fileLists != null){
				downLoadFileListFile(fileLists);
			}
		}
		
		return isTaskDone;
	}	

	
	/**
	 * LinkやPageLinkなどの共通項目のダウンロード入力ストリームの取得
	 * @param url  ダウンロードしたいURL
	 * @param kind PageLinkなどの種類
	 * @param localPath 保存する場所
	 * @return InputStream 入力ストリーム
	 */
	private InputStream getInputStream(String url, int kind, String localPath){
		// Probes the URL with a GET to learn the content length and status, closes that
		// connection, and opens a fresh stream only if the file still needs downloading. A null
		// result means either the cached copy already matches (success is reported to mCaller
		// here) or the status was not usable or the request failed; callers just skip the file.
		URL iconUrl = null;
		InputStream in = null;
		try {
			iconUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}      
		int responseCode = 0;
		HttpURLConnection conn = null;
		long length = 0;
		try {
			conn = (HttpURLConnection)iconUrl.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-length", "0");
			conn.setRequestProperty("Charset","UTF-8");
			conn.setRequestProperty("User-Agent", FileCache.USER_AGENT);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(false);
			conn.setConnectTimeout(5000);
			conn.connect();

			length = conn.getContentLength();
			responseCode = conn.getResponseCode();		

			
		} catch(Exception ex){
			ex.printStackTrace();
		}
		
		// The probe connection is closed before any download; only its length and status are kept.
		if (conn != null) {
			conn.disconnect();
		}

		// For kinds 3 and 9 the cached copy is measured at
		// FileCache.replaceSystemFileName(localPath); a size that differs from the server's length
		// deletes it so it is fetched again.
		if(kind == 3 || kind == 9) {
			if(FileCache.isExists(localPath) && length == new File(FileCache.replaceSystemFileName(localPath)).length()) {
				mCaller.systemFileDownloaded(true);
				return null;
			} else if(FileCache.isExists(localPath) && length != new File(FileCache.replaceSystemFileName(localPath)).length()) {
				deleteFile(localPath);
			}
		} 
		
		// Kind 7 files are checked with multiIsExists and the raw local path instead.
		if(kind == 7) {
			if(FileCache.multiIsExists(localPath) && length == new File(localPath).length()) {
				mCaller.systemFileDownloaded(true);
				return null;
			} else if(FileCache.multiIsExists(localPath) && length != new File(localPath).length()) {
				deleteFile(localPath);
			}
		}
		
		// Only 200, 301 and 302 lead to a download, and the stream comes from a new request
		// through FileCache to conn.getURL(), not from the probe connection closed above.
		if (responseCode == HttpURLConnection.HTTP_OK
				|| responseCode == HttpURLConnection.HTTP_MOVED_PERM
				|| responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
			try {
				in = FileCache.getInputStreamFromServer(conn.getURL().toString());
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return in;
	}
	
	/**
	 * PageMovieのダウンロードの入力ストリーム
	 * @param url DLするURL
	 * @param localPath DLする場所のPath
	 * @param page Pageオブジェクト
	 * @return InputStream 入力ストリーム
	 */
	private InputStream getInputStream(String url, String localPath, Page page) {
		URL iconUrl = null;
		InputStream in = null;
		try {
			iconUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}      
		int responseCode = 0;
		HttpURLConnection conn = null;
		long length = 0;
		try {
			conn = (HttpURLConnection)iconUrl.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-length", "0");
			conn.setRequestProperty("Charset","UTF-8");
			conn.setRequestProperty("User-Agent", FileCache.USER_AGENT);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(false);
			conn.setConnectTimeout(5000);
			conn.connect();

			length = conn.getContentLength();
			responseCode = conn.getResponseCode();		

			
		} catch(Exception ex){
			ex.printStackTrace();
		}
		
		if (conn != null) {
			conn.disconnect();
		}

		// A 404 is reported as a success and yields no stream, so the caller moves on to the next
		// file.
		if(responseCode == 404) {
			mCaller.systemFileDownloaded(true);
			return null;
		}

		// ファイルが存在するかをチェックする
		if(FileCache.isExists(localPath) && length == new File(FileCache.replaceSystemFileName(localPath)).length()) {
			mCaller.systemFileDownloaded(true);
			return null;
		} else if(FileCache.isExists(localPath) && length != new File(FileCache.replaceSystemFileName(localPath)).length()) {
			deleteFile(localPath);
		}

		// ビデオ用で保存しているダウンロードパスも調べる
		if(FileCache.multiIsExists(localPath) && length == new File(localPath).length()) {
			mCaller.systemFileDownloaded(true);
			return null;
		} else if(FileCache.multiIsExists(localPath) && length != new File(localPath).length()) {
			deleteFile(localPath);
		}

		// Before the download starts, the page is saved in PageModel with its download-video flag
		// set and the server's content length as its movie size; this needs both setContext and a
		// non-null page.
		if(mContext != null && page != null) {
			PageModel pageModel = PageModel.getInstance(mContext);
			page.setBookID(mBookId);
			page.setDownloadVideo(true);
			page.setMovieSize(String.valueOf(length));
			pageModel.insertOrUpdatePage(page);
			pageModel.close();
		}
		
		if (responseCode == HttpURLConnection.HTTP_OK
				|| responseCode == HttpURLConnection.HTTP_MOVED_PERM
				|| responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
			try {
				in = FileCache.getInputStreamFromServer(conn.getURL().toString());
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return in;
	}

	/**
	 * link.xmlのダウンロード
	 * @param fetchPath
	 * @param savePath
	 */
	private void downloadLinkFiles(String fetchPath, String savePath) {
		LinkXMLParser parser = new LinkXMLParser(fetchPath);
		ArrayList<Link> links = parser.parse(savePath, mKey, mIsDrm);
		if (links != null) {
			// The builders are reused for every entry; each replace(0, length, ...) overwrites the
			// previous value.
			StringBuilder localPath = new StringBuilder();
			StringBuilder url = new StringBuilder();
			InputStream inputStream = null;
			StringBuilder saveFilePath = new StringBuilder();
			StringBuilder jpgPath = new StringBuilder();

			for (Link link : links) {
				// Stopping is checked before each file, so a stop takes effect between downloads,
				// not in the middle of one.
				if (mIsStop) {
					return;
				}
				/**
				 * kind 3, 7 のみを保存する。
				 **/
				int kind = link.getKind();
				// Entries whose URL has a ".." segment are skipped.
				if (!hasNoParentSegment(link.getUrl())) {
					continue;
				}
				// From link.xml only kinds 3 and 7 are fetched: kind 3 into the system cache, kind
				// 7 into the book's movie folder.
				if(kind == 3 || kind == 7) {
					if(kind == 3) {
						localPath = localPath.replace(0, localPath.length(),
								mStorage.getCacheSystemPath(link.getUrl()));
					} else {
						localPath = localPath.replace(0, localPath.length(),
								mStorage.getCacheMoviePath(mBookId, mBookCsid, link.getUrl()));
					}
					url = url.replace(0, url.length(),
							mBookUrl + "system/" + link.getUrl() + mAuthorString);
					inputStream = getInputStream(url.toString(), kind,localPath.toString());

					// Null means the file was already cached and reported, or could not be
					// fetched.
					if(inputStream == null) {
						continue;
					}

					FileCache.saveInputStreamForLinkFile(localPath.toString(),inputStream, mKey, mIsDrm, kind);
					if (kind == 9) {
						int index = localPath.toString().lastIndexOf('.');
						saveFilePath = saveFilePath.replace(0, saveFilePath.length(),
								localPath.toString().substring(0, index));
						localPath = localPath.replace(0, localPath.length(),
								saveFilePath.toString() + ".dat");
						jpgPath = jpgPath.replace(0, jpgPath.length(),
								saveFilePath.toString() + ".jpg");
						if (!new File(jpgPath.toString()).exists()) {
							Bitmap thumb = ThumbnailUtils.createVideoThumbnail(
									localPath.toString(),
									MediaStore.Video.Thumbnails.MICRO_KIND);
							if (thumb != null) {
								JPEGFileCache.saveImage(jpgPath.toString(),
										thumb, null, false);
							}
						}
					}				

					mCaller.systemFileDownloaded(true);

				} else {
					continue;
				}
			}
			links.clear();
		}
	}

	/**
	 * pagelink.xmlに登録されたファイルのダウンロード
	 * @param pageLinks
	 */
	private void downloadPageLinkFiles(ArrayList<PageLink> pageLinks) {
		StringBuilder localPath = new StringBuilder();
		StringBuilder url = new StringBuilder();
		InputStream inputStream = null;
		StringBuilder saveFilePath = new StringBuilder();
		StringBuilder jpgPath = new StringBuilder();

		for (PageLink pageLink : pageLinks) {
			if (mIsStop) {
				return;
			}
			/**
			 * kind 3, 7, 9 のみを保存する。
			 **/
			int kind = pageLink.getKind();
			if (!hasNoParentSegment(pageLink.getUrl())) {
				continue;
			}
			// pagelink.xml also accepts kind 9, which is stored in the movie folder like kind 7.
			if (kind == 3 || kind == 7 || kind == 9) {
				if(kind == 3) {
					localPath = localPath.replace(0, localPath.length(),
							mStorage.getCacheSystemPath(pageLink.getUrl()));
				} else {
					localPath = localPath.replace(0, localPath.length(),
							mStorage.getCacheMoviePath(mBookId, mBookCsid, pageLink.getUrl()));
				}
				url = url.replace(0, url.length(),
						mBookUrl + "system/" + pageLink.getUrl() + mAuthorString);

				inputStream = getInputStream(url.toString(), kind, localPath.toString());

				if(inputStream == null) {
					continue;
				}
				FileCache.saveInputStreamForLinkFile(localPath.toString(), inputStream, mKey, mIsDrm, kind);
				if (kind == 9) {
					// Kind 9 gets a thumbnail: the extension is stripped, so ".../clip.mp4"
					// becomes ".../clip", from which ".../clip.dat" is read and ".../clip.jpg"
					// written; the path must contain a dot or substring throws.
					int index = localPath.toString().lastIndexOf('.');
					saveFilePath = saveFilePath.replace(0, saveFilePath.length(),
							localPath.toString().substring(0, index));
					localPath = localPath.replace(0, localPath.length(),
							saveFilePath.toString() + ".dat");
					jpgPath = jpgPath.replace(0, jpgPath.length(),
							saveFilePath.toString() + ".jpg");
					// The thumbnail is built only once; an existing jpg is kept even when the
					// video was downloaded again.
					if (!new File(jpgPath.toString()).exists()) {
						Bitmap thumb = ThumbnailUtils.createVideoThumbnail(
								localPath.toString(),
								MediaStore.Video.Thumbnails.MICRO_KIND);
						if (thumb != null) {
							JPEGFileCache.saveImage(jpgPath.toString(),
									thumb, null, false);
						}
					}
				}

				// One progress report per saved file.
				mCaller.systemFileDownloaded(true);

			} else {
				continue;
			}
		}
	}

	/***
	 * pages.xmlのinputstreamの取得
	 * ページの音楽、動画のダウンロード処理記述
	 * @param fetchPath xmlのファイルURL
	 */
	private void downloadPageMusicAndMovie(String fetchPath) {
		PagesXMLParser parser = new PagesXMLParser(fetchPath);
		ArrayList<Page> pages = parser.parse(mPagesFilePath, mKey, mIsDrm);
		if (pages != null) {
			StringBuilder localPath = new StringBuilder();
			StringBuilder url = new StringBuilder();
			InputStream inputStream = null;
			for(Page page : pages){
				if (mIsStop) {
					return;
				}
				inputStream = null;
				// Outside download mode no page media is fetched, though pages.xml is still
				// parsed.
				if(!mIsDownloadMode){
					continue;
				}
				// Music wins: a page with both music and a movie only has its music fetched.
				if(page.getMusic() != null && !page.getMusic().equals("")){
					if (!hasNoParentSegment(page.getMusic())) {
						continue;
					}
					localPath = localPath.replace(0, localPath.length(),
							mStorage.getCacheSystemPath(page.getMusic()));
					url = url.replace(0, url.length(),
							mBookUrl + "system/" + page.getMusic() + mAuthorString);

					// Music goes through the movie overload with no page, so a 404 counts as done
					// and nothing is written to PageModel.
					inputStream = getInputStream(url.toString(), localPath.toString(), null);
					
					if(inputStream == null) {
						continue;
					}
					FileCache.saveInputStream(localPath.toString(), inputStream, mKey, mIsDrm);
					mCaller.systemFileDownloaded(true);
				} else if(page.getMovie() != null && !page.getMovie().equals("")){
					if (!hasNoParentSegment(page.getMovie())) {
						continue;
					}
					localPath = localPath.replace(0, localPath.length(),
							mStorage.getCacheMoviePath(mBookId, mBookCsid, page.getMovie()));
					url = url.replace(0, url.length(),
							mBookUrl + "system/" + page.getMovie() + mAuthorString);
					inputStream = getInputStream(url.toString(), localPath.toString(), page);
					
					if(inputStream == null) {
						continue;
					}
					
					// The stream is closed here once the video has been saved.
					FileCache.saveVideoInputStream(this, localPath.toString(), inputStream, mKey, mIsDrm);
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mCaller.systemFileDownloaded(true);
				}
			}
			pages.clear();
		}
	}
	
	/**
	 * 指定パスのファイルを削除する
	 * @param localpath
	 */
	public void deleteFile(String localpath){
		try {
			File deleteFile = new File(localpath);
			deleteFile.delete();
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return;
	}

	/**
	 * バックグラウンドでシステムファイルをダウンロードする<br>
	 * <br>
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		return downloadSystemFiles();
	}

	/**
	 * doInbackground()の結果を記述する
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		// The final result uses the same callback as the per-file reports.
		mCaller.systemFileDownloaded(result);
	}

	/**
	 * DLストップの変数boolean
	 */
	public void setIsStop(boolean isStop){
		// Can be called from any thread; mIsStop is volatile and is read before each file.
		this.mIsStop = isStop;
	}
	
	/**
	 * DLストップの変数boolean
	 */
	public boolean isStop(){
		return mIsStop;
	}
	
	public void downLoadFileListFile(ArrayList<FileList> fileLists) {
		StringBuilder localFolderPath = new StringBuilder();
		StringBuilder url = new StringBuilder();
		InputStream inputStream = null;
		StringBuilder localPath = new StringBuilder();
		
		for (FileList fl : fileLists) {
			if (!hasNoParentSegment(fl.getFoldername()) || !hasNoParentSegment(fl.getFile())) {
				continue;
			}
			// An entry with an empty folder name keeps the folder path of the previous entry,
			// since localFolderPath is not reset.
			if (fl.getFoldername() != null && !fl.getFoldername().equals("")) {
				localFolderPath = localFolderPath.replace(0, localFolderPath.length(),
						mStorage.getCacheLocalHtml5Path(mBookId, mBookCsid, fl.getFoldername()));
			}
			if (mIsStop) {
				return;
			}
			if(!mIsDownloadMode){
				continue;
			}
			if(fl.getFile() != null && !fl.getFile().equals("")){
				localPath = localPath.replace(0, localPath.length(), creatFilePath(localFolderPath.toString(), fl.getFile()));
				url = url.replace(0, url.length(),
						mBookUrl + "system/" + fl.getFoldername() + "/"
								+ fl.getFile() + mAuthorString);

				inputStream = getInputStream(url.toString(), localPath.toString(), null);
				
				if(inputStream == null) {
					continue;
				}
				
				FileCache.saveInputStreamForLocalHtml5(localPath.toString(), inputStream, mKey, false);
				mCaller.systemFileDownloaded(true);
			} else {
				continue;
			}
		}
		fileLists.clear();
	}
	
	/**
	 * Decides whether the book has a kind 8 entry. With pagelink entries it scans them and then
	 * clears the list, also nulling it on a hit; with an empty list it parses link.xml instead;
	 * with null it answers false without reading link.xml.
	 */
	public Boolean isExistHtml5() {
		Boolean flag = false;
		if(pageLinks == null) {
			return flag;
		}
		
		if (pageLinks.size() > 0) {
			for(PageLink pl : pageLinks) {
				if(pl.getKind() == 8) {
					flag = true;
					pageLinks.clear();
					pageLinks = null;
					return flag;
				}
			}
			pageLinks.clear();
		} else {
			String linkFetchPath = mBookUrl + "link.xml" + mAuthorString;
			LinkXMLParser parser = new LinkXMLParser(
				linkFetchPath);
			ArrayList<Link> linkList = parser.parse(mLinkFilePath, mKey, mIsDrm);
			if(linkList != null) {
				for (Link link : linkList) {
					if (link.getKind() == 8) {
						flag = true;
						return flag;
					}
				}
			}
		}
		
		return flag;
	}
	
	/**
	 * Returns false when any slash- or backslash-separated segment is exactly ".."; a null name
	 * passes, "img/../x" fails and "a..b/c" passes.
	 */
	private static boolean hasNoParentSegment(String name) {
		if (name == null) {
			return true;
		}
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds path + "/" + file. When file has subfolders, each folder before the last segment is
	 * first joined onto the previous result and passed to
	 * mStorage.getCacheLocalHtml5OtherFilePath; for "css/img/a.png" that runs for "css" then
	 * "img". The returned string is the same either way.
	 */
	public String creatFilePath(String path, String file) {
		if(file.contains("/")){
			String filepath = path;
			// 途中のフォルダを順に処理する
			for(int i = 0;i < file.split("/").length-1;i++){
				filepath = mStorage.getCacheLocalHtml5OtherFilePath(filepath + "/" + file.split("/")[i]);
			}
		}
		return path + "/" + file;
	}
}
