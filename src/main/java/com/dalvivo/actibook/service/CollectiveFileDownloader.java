/*
 * Downloads every file of one book into local storage as a chain of stages and reports combined
 * progress. startDownload runs a background thread that launches the page-image task, saves the
 * XML and cover files in place, and launches the BGM task. Each download task calls back into the
 * matching callback, which adds to the shared file count and to a per-stage counter. When a stage
 * counter reaches its expected count, the next stage starts: page images, then SD detail tiles, HD
 * tiles, text pages (search-tool books only), thumbnails, and system files. init must run before
 * startDownload, because setInitialProgress computes mTotalFileCount, which every percentage
 * divides by. Progress drawing and the single completion report run on mHandler.
 */
package com.dalvivo.actibook.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvivo.actibook.Broadcast.NetBroadcastReceiver;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.DivCount;
import com.dalvivo.actibook.entity.FileList;
import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.service.asynctask.SystemFileDownloadTask;
import com.dalvivo.actibook.service.asynctask2.BGMDownloadTask2;
import com.dalvivo.actibook.service.asynctask2.DetailPageBitmapDownloadTask2;
import com.dalvivo.actibook.service.asynctask2.DownloadTask;
import com.dalvivo.actibook.service.asynctask2.HDPageBitmapDownloadTask2;
import com.dalvivo.actibook.service.asynctask2.PageBitmapDownloadTask2;
import com.dalvivo.actibook.service.asynctask2.TextPageDownloadTask2;
import com.dalvivo.actibook.service.asynctask2.ThumbnailPageBitmapDownloadTask2;
import com.dalvivo.actibook.service.interfaces.BGMDownloadable;
import com.dalvivo.actibook.service.interfaces.CollectiveFileDownloadable;
import com.dalvivo.actibook.service.interfaces.DetailPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.HDPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.PageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.SystemFileDownloadable;
import com.dalvivo.actibook.service.interfaces.TextPageDownloadable;
import com.dalvivo.actibook.service.interfaces.ThumbnailDownloadable;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.ViewerUtil;
import com.dalvivo.actibook.util.xmlparser.FileListXMLParser;
import com.dalvivo.actibook.util.xmlparser.PagesXMLParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;

public class CollectiveFileDownloader implements PageBitmapDownloadable, 
        DetailPageBitmapDownloadable, HDPageBitmapDownloadable, ThumbnailDownloadable, SystemFileDownloadable, BGMDownloadable, TextPageDownloadable, NetBroadcastReceiver.NetEventHandler {
    private static final String TAG = "CollectiveFileDownloader";
    /**
     * Four XML files are counted in the total; downloadXmlFiles adds the same four to the
     * downloaded count, and only while connected.
     */
    private static final int XML_FILE_COUNT = 4;
    /**
     * One system file is counted; systemFileDownloaded adds it only when the task reports a true
     * result.
     */
    private static final int SYSTEM_FILE_COUNT = 1;
    private static final int BGM_FILE_COUNT = 1;
    public static final int CHILD_INDEX_BOOK_IMAGE          = 0;
    public static final int CHILD_INDEX_COVER_PROGRESS_BAR  = 1;
    public static final int CHILD_INDEX_DELETE_BUTTON       = 2;
    public static final int CHILD_INDEX_DOWNLOAD_PROGRESS_BAR  = 3;
    public static final int CHILD_INDEX_TXT_DOWNLOAD_STATE  = 4;
    private Context mContext;
    private CollectiveFileDownloadable mCaller;
    private String mBookId;
    private String mBookUrl;
    private String mAuthorString;
    private Book mBook;
    private Book mHDBook;
    private int mBookCsid;
    /**
     * Index 0 and index 1 are multiplied to get the number of tiles per page; a product of zero
     * makes the matching stage be skipped.
     */
    private int[] mHDDivPerPageArray;
    private int[] mSDDivPerPageArray;
    /**
     * Denominator of every percentage, computed in setInitialProgress; it is at least the six
     * constant files, so it is nonzero once init has run.
     */
    private int mTotalFileCount;
    private int mDownloadedFileCount;
    /**
     * Count already stored for this book before this run; progress is drawn only once the live
     * count passes it.
     */
    private int mDownloadedFileCountBeforeStarting;
    private int mPageCount;
    private int mPageMusicCount;
    private int mLinkSoundCount;
    /** filelist链接的数量 */
    private int mfileListLinkCount;
    private int mMovieCount;
    private Storage mStorage;
    /**
     * Static, so it is shared by every instance; startDownload sets it, and stopDownload and
     * onDownloadCompleted clear it.
     */
    public static boolean isDownloading = false;
    private boolean mIsDrm;
    private String mKey;
    private SystemFileDownloadTask mSystemTask;
    private ProgressBar mDownloadProgressBar;
    private TextView mProgressPercent;
    /**
     * Read by every callback, which then drops its result; tasks get only the value it had when
     * they were built.
     */
    private boolean mIsDownloadStopped=false;
    /**
     * Created with no looper argument, so it binds to the looper of the thread that builds this
     * object; progress and completion work are posted there.
     */
    private final Handler mHandler = new Handler();
    private int mPageDownloadedCount=0;
    private int mDetailPageDownloadedCount=0;
    private int mHDPageDownloadedCount=0;
    private int mTextPageDownloadedCount=0;
    private int thumbnailPageDownloadedCount=0;
    /**
     * Static flag that onNetChange uses to restart only after an offline event has cleared it.
     */
    private static boolean isStartDownload = true;

    /**
     * When false, setInitialProgress leaves the progress bar hidden.
     */
    private boolean isReaded = true;

    /**
     * Makes onDownloadCompleted run once per startDownload, even if later callbacks still push the
     * count past the total.
     */
    private boolean mIsCompletionReported = false;
    
    /**
     * Zeroes the same counters that onNetChange clears before a restart, so counting starts from
     * nothing.
     */
    public void initDownloadDatas(){
        mPageDownloadedCount=0;
        mDetailPageDownloadedCount=0;
        mHDPageDownloadedCount=0;
        mTextPageDownloadedCount=0;
        thumbnailPageDownloadedCount=0;
        mDownloadedFileCountBeforeStarting = 0;
        mDownloadedFileCount = 0;
    }
    
    /**
     * progressPercent must not be null, because it is dereferenced here and wherever the bar is
     * redrawn; call this before init so the bar can be shown.
     */
    public void setViews(ProgressBar progressBar, TextView progressPercent) {
    	
        mDownloadProgressBar = progressBar;
        mProgressPercent = progressPercent;
        DebugUtil.i(TAG, "mProgressPercent hashCode is " + mProgressPercent.hashCode());
        DebugUtil.i(TAG, "mProgressPercent visible is " + mProgressPercent.getVisibility());
    }

    /**
     * Stores the book data and, through setInitialProgress, computes the total file count,
     * persists it, and may parse cached XML; this must come before startDownload.
     */
    public void init(CollectiveFileDownloadable caller, 
    		Context context,
            String baseUrl, 
            int bookCsid, 
            String authorString,
                     Book book, Book hdBook, Storage storage, 
                     String key, boolean isDrm) {
        mCaller = caller;
        mContext = context;
        mBook = book;
        mHDBook = hdBook;
        mStorage = storage;
        mKey = key;
        mIsDrm = isDrm;
        mIsDownloadStopped = false;
        mBookId = mBook.getId();
        mBookCsid = bookCsid;
        mBookUrl = baseUrl;
        mAuthorString = authorString;
        // Integer.parseInt throws NumberFormatException if the book's total is not a plain
        // integer.
        mPageCount = Integer.parseInt(mBook.getTotal());
        mHDDivPerPageArray = ViewerUtil.calculateHDImageCount(mHDBook);
        mSDDivPerPageArray = ViewerUtil.calculateSDImageCount(mBook);
        // Hides the bar first; setInitialProgress shows it again only if isReaded is true.
        if (mDownloadProgressBar != null) {
            mDownloadProgressBar.setVisibility(View.INVISIBLE);
        }
        setInitialProgress();
    }

    /**
     * Clears the stop and completion flags so a new run can report completion again.
     */
    public final void startDownload() {
        DebugUtil.i(TAG, "start download...");
        mIsDownloadStopped = false;
        mIsCompletionReported = false;
        isDownloading = true;
        isStartDownload = true;
        // downloadPage and downloadBgmFiles only start their tasks and return at once, while
        // downloadXmlFiles blocks this thread until every XML and cover file is saved.
        new Thread() {
            @Override
            public void run() {
                downloadPage();
                downloadXmlFiles();
                downloadBgmFiles();
            }
        }.start();
    }

    /**
     * Does nothing unless the static isDownloading flag is set, so a second call or a call after
     * completion does not notify the caller again.
     */
    public final void stopDownload() {
        DebugUtil.i(TAG, "stop download");
        if (isDownloading) {
            mIsDownloadStopped = true;
            // Tasks already running hold a copied boolean, so this static flag and setIsStop on
            // the system task are the stop signals this method sends to work in flight.
            DownloadTask.isDownloadStop = true;
            isDownloading = false;
            
            if (mSystemTask != null) {
                mSystemTask.setIsStop(true);
            }
            mCaller.onCollectiveDownloadStopped();
        }
    }

    /**
     * Persists the count only when this run got further than the stored count, so a shorter run
     * never overwrites a larger saved value.
     */
    public void saveDownloadFileCount() {
        if (mDownloadedFileCount > mDownloadedFileCountBeforeStarting) {
            mCaller.saveDownloadFileCount(mBookId, mBookCsid, mDownloadedFileCount);
        }
    }

    /**
     * Shows whichever is larger, the stored count or the live count: with 40 stored, 10 live and a
     * total of 172, the bar reads 40*100/172 = 23%.
     */
    public final void resetDownloadProgressBar(ProgressBar progressBar) {
        mDownloadProgressBar = progressBar;
        mDownloadProgressBar.setMax(100);
        if (mDownloadedFileCount < mDownloadedFileCountBeforeStarting) {
            mDownloadProgressBar.setProgress(mDownloadedFileCountBeforeStarting * 100 / mTotalFileCount);
            mProgressPercent.setText(mDownloadedFileCountBeforeStarting * 100 / mTotalFileCount + "%");
        } else {
            mDownloadProgressBar.setProgress(mDownloadedFileCount * 100 / mTotalFileCount);
            mProgressPercent.setText(mDownloadedFileCount * 100 / mTotalFileCount + "%");
        }
    }

    @Override
    public void bitmapDownloaded(Bitmap bitmap, int pageIndex, int count) {
        if(mIsDownloadStopped){
            return;
        }
    	if (NetworkUtil.isConnected(mContext)) {
    		// Only the shared total is updated under this object's monitor, the same lock that the
    		// synchronized updateProgress holds.
    		synchronized (this) { mDownloadedFileCount++; }
    		mPageDownloadedCount++;
    		if(mPageDownloadedCount>=mPageCount){
    			DebugUtil.d(TAG, "mPageDownloadedCount : "+mPageDownloadedCount);
    			pageDownloadCompleted();
    		}
    		updateProgress();
    	} 
    }

    @Override
    public void detailBitmapDownloaded(Bitmap bitmap, int startPageIndex, int absoluteIndex, int endPageIndex) {
        if(mIsDownloadStopped){
            return;
        }
    	if (NetworkUtil.isConnected(mContext)) {
    		synchronized (this) { mDownloadedFileCount++; }
    	        mDetailPageDownloadedCount++;
    		// Expects one callback per SD tile: 10 pages with a 2 by 2 split need 40 callbacks
    		// before the HD stage starts.
    		if(mDetailPageDownloadedCount>=mPageCount*mSDDivPerPageArray[0]*mSDDivPerPageArray[1]){
    			DebugUtil.d(TAG, "mDetailPageDownloadedCount : "+mDetailPageDownloadedCount);
    			detailPageDownloadCompleted();
    		}
    		updateProgress();
    	} 
    }

    @Override
    public void hdBitmapDownloaded(Bitmap bitmap, int startPageIndex, int absoluteIndex, int endPageIndex) {
        if(mIsDownloadStopped){
            return;
        }
    	if (NetworkUtil.isConnected(mContext)) {
    		synchronized (this) { mDownloadedFileCount++; }
    		mHDPageDownloadedCount++;
    		// Same rule for HD tiles: 10 pages with a 3 by 3 split need 90 callbacks before the
    		// text or thumbnail stage starts.
    		if (mHDPageDownloadedCount >= mPageCount * mHDDivPerPageArray[0] * mHDDivPerPageArray[1]) { 
    			hdPageDownloadCompleted();
    		}
    		updateProgress();
    	}
    }
    
    @Override
	public void textPageDownloaded(int pageIndex, StringBuffer text) {
		if (mIsDownloadStopped) {
			return;
		}
		if(NetworkUtil.isConnected(mContext)) {
			synchronized (this) { mDownloadedFileCount++; }
			mTextPageDownloadedCount++;
			// One text file per page; reaching mPageCount moves on to thumbnails.
			if(mTextPageDownloadedCount >= mPageCount) {
				DebugUtil.d(TAG, "mTextPageDownloadedCount : " + mTextPageDownloadedCount);
				textPageDownloadCompleted();
			}
			updateProgress();
		}
	}

    @Override
    public void thumbnailDownloaded(ImageView thumbnailView, Bitmap thumbnailImage, ProgressBar progressBar) {
        if(mIsDownloadStopped){
            return;
        }
    	if (NetworkUtil.isConnected(mContext)) {
    		synchronized (this) { mDownloadedFileCount++; }
    		thumbnailPageDownloadedCount++;
    		// One thumbnail per page; reaching mPageCount starts the system-file task, which is
    		// the last stage.
    		if (thumbnailPageDownloadedCount >= mPageCount) { 
    		    DebugUtil.d(TAG, "thumbnailPageDownloadedCount : "+thumbnailPageDownloadedCount);
    		    thumbnailDownloadCompleted();
    		}
    		updateProgress();
    	}
    }

    @Override
    public void systemFileDownloaded(Boolean result) {
        // No connectivity check here; a false result leaves the count unchanged, which keeps
        // completion from firing.
        if(!mIsDownloadStopped){
        	if(result){
          	    synchronized (this) { mDownloadedFileCount++; }
              	    DebugUtil.d(TAG, "systemFileDownloaded mDownloadedFileCount : "+mDownloadedFileCount);
              	    updateProgress();
        	}
        }
    }

    @Override
    public void bgmDownloaded(Boolean result) {
        if(mIsDownloadStopped){
            return;
        }
        // BGM files count only while connected; this callback starts no further stage.
        if (NetworkUtil.isConnected(mContext)) {
            synchronized (this) { mDownloadedFileCount++; }
            updateProgress();
        }
    }

    private boolean isDownloadCompleted() {
        // Uses >= so that going over the total still counts as complete.
        return mDownloadedFileCount >= mTotalFileCount;
    }

    /**
     * Posts the work so that view updates and the completion check run on mHandler's thread, not
     * on the task thread.
     */
    private synchronized void updateProgress() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // With 40 stored before starting, nothing is drawn until the live count reaches
                // 41; at 86 of 172 the text shows 50%.
                if (mDownloadedFileCount > mDownloadedFileCountBeforeStarting && mDownloadProgressBar != null) {
                    mDownloadProgressBar.setProgress(mDownloadedFileCount * 100 / mTotalFileCount);
                    mProgressPercent.setText(mDownloadedFileCount * 100 / mTotalFileCount + "%");
                }
                // Completion needs the count to reach the total. Callbacks only count while
                // connected and not stopped, so a file missed that way keeps this from firing.
                if (!mIsCompletionReported && isDownloadCompleted()) {
                    mIsCompletionReported = true;
                    onDownloadCompleted();
                }
            }
        });
    }

    private void onDownloadCompleted() {
        DebugUtil.i(TAG, "onDownloadCompleted...");
        // Dropping the bar reference makes later progress posts skip drawing.
        if (mDownloadProgressBar != null) {
            mDownloadProgressBar.setVisibility(View.INVISIBLE);
            mDownloadProgressBar.destroyDrawingCache();
            mDownloadProgressBar = null;
        }
        // Clearing the static flag lets a later stopDownload call do nothing, so the caller sees
        // completion and no stop notice afterwards.
        isDownloading = false;
        System.gc();
        mCaller.onCollectiveDownloadCompleted();
    }

    /**
     * Works out how many files a full download holds, persists that total and sets the starting
     * progress; it parses cached filelist.xml and pages.xml, so it reads local files on the
     * calling thread.
     */
    private final void setInitialProgress() {
    	if(isReaded){
    		if (mDownloadProgressBar != null) {
    			mDownloadProgressBar.setVisibility(View.VISIBLE);
    		}
    	}
        
        int sdPageFileCount = 0;
        ArrayList<DivCount> divCountList = (ArrayList<DivCount>) mBook.getDivCount();
        int x = 0;
        int y = 0;
        // For SD, the last entry after sorting gives the split; with no entries, the split from
        // ViewerUtil is used.
        if (divCountList != null && divCountList.size() >= 1) {
            Collections.sort(divCountList);
            x = divCountList.get(divCountList.size() - 1).getX();
            y = divCountList.get(divCountList.size() - 1).getY();
        } else {
            x = mSDDivPerPageArray[0];
            y = mSDDivPerPageArray[1];
        }
        // Tiles plus one whole image per page: a 2 by 2 split gives 5 files.
        sdPageFileCount = x * y + 1;
        
        int hdPageFileCount = 0;
        divCountList = (ArrayList<DivCount>) mHDBook.getDivCount();
        // For HD, the list is used only when it has at least two entries, and then its first
        // sorted entry; otherwise the ViewerUtil split is used.
        if (divCountList != null && divCountList.size() >= 2) {
            Collections.sort(divCountList);
            x = divCountList.get(0).getX();
            y = divCountList.get(0).getY();
        } else {
            x = mHDDivPerPageArray[0];
            y = mHDDivPerPageArray[1];
        }
        hdPageFileCount = x * y + 1;
        
        // A 2 by 2 SD split and a 3 by 3 HD split give 5 + 10 = 15 files per page, or 16 for a
        // search-tool book.
        int singlePageFileCount = sdPageFileCount + hdPageFileCount;
        
	    boolean isSearchTool = mBook.isSearchTool();
	    if (isSearchTool) {
	        // one text page per page
	        singlePageFileCount++; 
	    }
	    
	    /** 获取filelist的数量 */
	    String fileListUrl = mBookUrl + "filelist.xml" + mAuthorString;
	    // Parses the cached filelist.xml at getFileListLinkFilePath; the URL passed to the
	    // constructor is given to the parser but is not fetched here.
	    FileListXMLParser mFileListXMLParser = new FileListXMLParser(fileListUrl);
	    ArrayList<FileList> mFileListList = mFileListXMLParser.parse(getFileListLinkFilePath(), mKey, mIsDrm);
	    
	    mfileListLinkCount = 0;
	    if (mFileListList != null) {
	    	for (int i = 0; i < mFileListList.size(); i++) {
	    		// Entries with a null or empty file name are not counted as downloads.
	    		if(mFileListList.get(i).getFile()!= null && !"".equals(mFileListList.get(i).getFile())){
	    			mfileListLinkCount++;
	    		}
	    	}
	    	mFileListList.clear();
	    }
	    
	    
        mLinkSoundCount = 0;
	    // link sound count (link kinds 3, 7 and 9)
	    Map<String, ArrayList<PageLink>> pageLinkMap = AppApplication
                .getInstance().getPageLinkListMap();
	    // Page links come from the application-wide map keyed by book id; a book with no entry
	    // adds no link sounds.
	    if(pageLinkMap.containsKey(mBookId)){
	        ArrayList<PageLink> pagelinksList = pageLinkMap.get(mBookId);
	        if(pagelinksList != null){
    	        for (int i = 0; i < pagelinksList.size(); i++) {
    	            if (pagelinksList.get(i).getKind() == 3 
    	                    || pagelinksList.get(i).getKind() == 7
    	                            || pagelinksList.get(i).getKind() == 9) {
    	                mLinkSoundCount++;
    	            }
    	        }
	        }
	    }
        
        
        // 计算BGM数量
        mPageMusicCount = 0;
        String pagesXmlUrl = mBookUrl + "pages.xml" + mAuthorString;
        PagesXMLParser mPagesXMLParser = new PagesXMLParser(pagesXmlUrl);
        // Pages with a null or empty music value add nothing to the BGM count.
        ArrayList<Page> pageList = mPagesXMLParser.parse(getPagesFilePath(), mKey, mIsDrm);
        // count music
        if (pageList != null && pageList.size() > 0) {
            for (int i = 0; i < pageList.size(); i++) {
                if (pageList.get(i).getMusic() != null && !pageList.get(i).getMusic().equals("")) {
                    mPageMusicCount++;
                }
            }
            pageList.clear();
        }
        
        // count movies
        mMovieCount = 0;
        String moviePagesXmlUrl = mBookUrl + "pages.xml" + mAuthorString;
        PagesXMLParser movieXmlParser = new PagesXMLParser(moviePagesXmlUrl);
        // pages.xml is parsed a second time, on its own, just to count pages with a movie.
        ArrayList<Page> moviePageList = movieXmlParser.parse(getPagesFilePath(), mKey, mIsDrm);
        if (moviePageList != null && moviePageList.size() > 0) {
            for (int i = 0; i < moviePageList.size(); i++) {
                // Pages with an empty movie value are not counted.
                if (moviePageList.get(i).getMovie() != null && !moviePageList.get(i).getMovie().equals("")) {
                    mMovieCount++;
                }
            }
            moviePageList.clear();
        }
         
        /** 添加filelist的数量 */
        mTotalFileCount = mPageMusicCount + mLinkSoundCount + mfileListLinkCount + mMovieCount 
        		+ SYSTEM_FILE_COUNT + BGM_FILE_COUNT 
        		+ XML_FILE_COUNT + singlePageFileCount * mPageCount;
        // Example: 16 files per page over 10 pages, plus 6 constant files, 2 music files, 3 link
        // sounds, 1 filelist entry and 0 movies, gives 172.
        mCaller.saveDownloadFileTotalCount(mBookId, mBookCsid, mTotalFileCount);
        // When offline, the live count is taken from the saved value, so the bar can show earlier
        // progress without downloading.
        if (!NetworkUtil.isConnected(mContext)) {
            mDownloadedFileCount = mCaller.getDownloadFileCount(mBookId, mBookCsid);
        } 
        
        if (mDownloadProgressBar != null) {
            mDownloadProgressBar.setMax(100);
            // The bar starts from the stored count set through
            // setDownloadedFileCountBeforeStarting, not from the live count.
            mDownloadProgressBar.setProgress(mDownloadedFileCountBeforeStarting * 100 / mTotalFileCount);
        }
    }

    private void pageDownloadCompleted() {
        DebugUtil.i(TAG, "page download completed...");
        
        // When the SD split product is zero there are no tiles, so control goes straight to the HD
        // check.
        if (mSDDivPerPageArray[0] * mSDDivPerPageArray[1] != 0) {
            downloadDetailPage();
        } else {
            detailPageDownloadCompleted();
        }
    }

    private void detailPageDownloadCompleted() {
        DebugUtil.i(TAG, "detail page download completed...");
        
        // A zero HD product skips the HD stage the same way, going on to the text-or-thumbnail
        // choice.
        if (mHDDivPerPageArray[0] * mHDDivPerPageArray[1] != 0) {
            downloadHDPage();
        } else {
            hdPageDownloadCompleted();
        }
    }

    private void hdPageDownloadCompleted() {
        DebugUtil.i(TAG, "hd page download completed...");
        
        // Only search-tool books download text pages; the rest go straight to thumbnails, matching
        // the extra file counted per page in setInitialProgress.
        boolean isSearchTool = mBook.isSearchTool();
        if (isSearchTool) {
            downloadTextPage();
        } else {
            downloadThumbnail();
        }
    }
    
    private void textPageDownloadCompleted() {
		DebugUtil.i(TAG, "text page download completed...");
        downloadThumbnail();
	}

    private void thumbnailDownloadCompleted() {
        DebugUtil.i(TAG, "thumbnail download completed...");
        downloadSystemFiles();
    }

    /**
     * Builds the last-stage task from the cached link, pagelink, pages and filelist paths; it is
     * kept in mSystemTask so that stopDownload can signal it.
     */
    private void downloadSystemFiles() {
    	mSystemTask = new SystemFileDownloadTask(this, 
        		getLinkFilePath(mBookId), 
        		getPageLinkFilePath(), 
        		getPagesFilePath(),
        		getFileListLinkFilePath(),
        		mBookUrl, 
        		mBookId, 
        		mBookCsid,
                mStorage, 
                mAuthorString, 
                mKey, true, mIsDrm);
        mSystemTask.setIsStop(false);
        mSystemTask.setContext(mContext);
        // Each task runs on its own new cached thread pool, so stages do not queue behind each
        // other.
        mSystemTask.executeOnExecutor(Executors.newCachedThreadPool());
    }

    private void downloadBgmFiles() {
    	// Gets the page count and a copy of the stop flag as it is at this moment; its results
    	// arrive through bgmDownloaded.
    	BGMDownloadTask2 task = new BGMDownloadTask2(this, mIsDownloadStopped, mBook, mBookUrl, mAuthorString, mStorage, 
    			mKey, mIsDrm, mPageCount);
    	task.executeOnExecutor(Executors.newCachedThreadPool());
    }

    private void downloadXmlFiles() {
        // The flag is checked once, before anything is saved; a stop during the saves does not end
        // this method.
        if(mIsDownloadStopped){
            return;
        }
        FileCache.saveXMLFile(getBookFilePath(), mBookUrl + "ibook.xml" + mAuthorString, mKey, mIsDrm);
        // The HD ibook.xml is fetched only when the book names a zoom SD folder, and an empty name
        // skips it.
        if(!mBook.getZoomsdFolder().equals("")){
        	FileCache.saveXMLFile(getHDBookFilePath(), mBookUrl + "ipad/ibook.xml" + mAuthorString, mKey, mIsDrm);
        }
        FileCache.saveXMLFile(getLinkFilePath(), mBookUrl + "link.xml" + mAuthorString, mKey, mIsDrm);
        FileCache.saveXMLFile(getContentFilePath(), mBookUrl + "icontent.xml" + mAuthorString, mKey, mIsDrm);
        FileCache.saveXMLFile(getPagesFilePath(), mBookUrl + "pages.xml" + mAuthorString, mKey, mIsDrm);
        /** 添加filelist的下载序列 */
        FileCache.saveXMLFile(getFileListLinkFilePath(), mBookUrl + "filelist.xml" + mAuthorString, mKey, mIsDrm);
        
        // Four is added no matter how many of the saves above succeeded, but only when connected
        // at this point.
        if (NetworkUtil.isConnected(mContext)) {
        	synchronized (this) { mDownloadedFileCount += 4; }
        }
        // Both cover images are saved but not counted, and none of the totals include them.
        FileCache.saveJpegFile(getCoverFilePath(), mBookUrl + "cover.jpg" + mAuthorString, mKey, mIsDrm);
        FileCache.saveJpegFile(getCover2FilePath(), mBookUrl + "cover2.jpg" + mAuthorString, mKey, mIsDrm);
        updateProgress();
    }
    
    private void downloadTextPage() {
        TextPageDownloadTask2 textPageDownloadTask = new TextPageDownloadTask2(this, mIsDownloadStopped, mBook, mBookUrl, mAuthorString, mStorage, 
                mKey, mIsDrm, mPageCount);
        textPageDownloadTask.executeOnExecutor(Executors.newCachedThreadPool());
    }

    private void downloadThumbnail() {
    	ThumbnailPageBitmapDownloadTask2 thumbnailpageBitmapDownloadTask = new ThumbnailPageBitmapDownloadTask2(this, mIsDownloadStopped,mBook,	mBookUrl, mAuthorString, mStorage,
    		mKey, mIsDrm, mPageCount, mContext);
    	
    	thumbnailpageBitmapDownloadTask.executeOnExecutor(Executors.newCachedThreadPool());
    }
    
    /**
     * Its task reports through bitmapDownloaded, which begins the staged chain.
     */
    private void downloadPage() {
    	
        PageBitmapDownloadTask2 pageBitmapDownloadTask = new PageBitmapDownloadTask2(this, mIsDownloadStopped, mBook, mBookUrl, mAuthorString, mStorage, 
                mKey, mIsDrm, mPageCount);
        pageBitmapDownloadTask.executeOnExecutor(Executors.newCachedThreadPool());
    }
    
    private void downloadDetailPage() {
        DetailPageBitmapDownloadTask2 detailPageBitmapDownloadTask = new DetailPageBitmapDownloadTask2(this, mIsDownloadStopped, mBook, mBookUrl, mAuthorString, mStorage, 
                mKey, mIsDrm, mPageCount, mSDDivPerPageArray);
        detailPageBitmapDownloadTask.executeOnExecutor(Executors.newCachedThreadPool());
    }

    private void downloadHDPage() {
        // The HD stage uses mHDBook and the HD split, while the detail stage uses mBook and the SD
        // split.
        HDPageBitmapDownloadTask2 hdPageBitmapDownloadTask = new HDPageBitmapDownloadTask2(this, mIsDownloadStopped, mHDBook, mBookUrl, mAuthorString, mStorage, 
                mKey, mIsDrm, mPageCount, mHDDivPerPageArray);
        hdPageBitmapDownloadTask.executeOnExecutor(Executors.newCachedThreadPool());
    }
    
    /**
     * Each cached file is stored by name in the book's Storage cache folder, and
     * setInitialProgress and the system task read the same paths.
     */
    private final String getCoverFilePath() {
        return mStorage.getCachePath("cover.jpg");
    }
    
    private final String getCover2FilePath() {
        return mStorage.getCachePath("cover2.jpg");
    }

    private final String getBookFilePath() {
        return mStorage.getCachePath("ibook.xml");
    }

    private final String getHDBookFilePath() {
        return mStorage.getCachePath("ibook_hd.xml");
    }

    private final String getLinkFilePath() {
        return mStorage.getCachePath("link.xml");
    }

    private final String getContentFilePath() {
        return mStorage.getCachePath("icontent.xml");
    }

    /**
     * Returns the same path as getLinkFilePath(); the book id does not change it.
     */
    private final String getLinkFilePath(String bookId) {
        return mStorage.getCachePath("link.xml");
    }

    private final String getPageLinkFilePath() {
    	
        return mStorage.getCachePath("pagelink.xml");
    }

    private final String getPagesFilePath() {
    	
        return mStorage.getCachePath("pages.xml");
    }

    private final String getFileListLinkFilePath() {
        return mStorage.getCachePath("filelist.xml");
    }

    /**
     * Set by the caller before init so that setInitialProgress and the drawing threshold can use
     * the stored count.
     */
    public void setDownloadedFileCountBeforeStarting(int downloadFileCountBeforeStarting) {
        this.mDownloadedFileCountBeforeStarting = downloadFileCountBeforeStarting;
    }

    public int getDownloadedFileCountBeforeStarting() {
        return this.mDownloadedFileCountBeforeStarting;
    }
    
    public boolean isReaded() {
        return isReaded;
    }

    public void setReaded(boolean isReaded) {
        this.isReaded = isReaded;
    }
    
    /**
     * Variant with a flag argument: the HD threshold comes from the first entry of the sorted HD
     * div list, not from mHDDivPerPageArray; the list must be non-null and non-empty here.
     */
    @Override
    public void hdBitmapDownloaded(Bitmap bitmap, int startPageIndex, int absoluteIndex, int endPageIndex, int flag) {
        if(mIsDownloadStopped){
            return;
        }
        if (NetworkUtil.isConnected(mContext)) {
            synchronized (this) { mDownloadedFileCount++; }
            mHDPageDownloadedCount++;
            ArrayList<DivCount> divCountList = (ArrayList<DivCount>) mHDBook.getDivCount();
            Collections.sort(divCountList);
            int x = divCountList.get(0).getX();
            int y = divCountList.get(0).getY();
            if (mHDPageDownloadedCount >= mPageCount * x * y) { 
                hdPageDownloadCompleted();
            }
            updateProgress();
        }
    }

    @Override
    public void detailBitmapDownloaded(Bitmap bitmap, int startPageIndex, int absoluteIndex, int endPageIndex, int flag) {
        if(mIsDownloadStopped){
            return;
        }
        if (NetworkUtil.isConnected(mContext)) {
            synchronized (this) { mDownloadedFileCount++; }
                mDetailPageDownloadedCount++;
            // Variant with a flag argument: the SD threshold comes from the last entry of the
            // sorted SD div list, the same entry that setInitialProgress uses.
            ArrayList<DivCount> divCountList = (ArrayList<DivCount>) mBook.getDivCount();
            Collections.sort(divCountList);
            int x = divCountList.get(divCountList.size() - 1).getX();
            int y = divCountList.get(divCountList.size() - 1).getY();
            if(mDetailPageDownloadedCount >= mPageCount * x * y){
                detailPageDownloadCompleted();
            }
            updateProgress();
        } 
    }

	@Override
	public void onNetChange() {
		int connected = NetworkUtil.getNetworkState(mContext);
		switch (connected) {
		case 1:
		case 2:
			DebugUtil.e(TAG, "online, start download");
			// Restarts only after an offline event has cleared isStartDownload and only while
			// files remain; an online event with no offline event before it does nothing.
			if (!isStartDownload && mDownloadedFileCount < mTotalFileCount) {
				mPageDownloadedCount = 0;
				mDetailPageDownloadedCount = 0;
				mHDPageDownloadedCount = 0;
				mTextPageDownloadedCount = 0;
				thumbnailPageDownloadedCount = 0;
				mDownloadedFileCountBeforeStarting = 0;
				// The live count restarts from zero, so files fetched before the drop are counted
				// again as the restarted stages report them.
				mDownloadedFileCount = 0;
				startDownload();
				isStartDownload = true;
			}
			break;

		case 0:
			DebugUtil.e(TAG, "offline, stop download");
			isStartDownload = false;
			break;
		default:
			break;
		}
	}
}
