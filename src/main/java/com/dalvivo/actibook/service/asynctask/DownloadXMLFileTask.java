/*
 * Fetches a book's XML descriptor files and parses four of them into app-wide lists.
 * doInBackground first saves each file through FileCache, from a URL made of the book URL, then
 * the file name, then the authorization string. It then parses link, pagelink, icontent and pages,
 * and stores each result in an AppApplication map keyed by book id. The result is always true.
 * onPostExecute sends message 0 to the standby handler when both steps are done, so the waiting
 * side should read the maps only after that message.
 */
package com.dalvivo.actibook.service.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.PathUtil;
import com.dalvivo.actibook.util.StorageUtil;
import com.dalvivo.actibook.util.xmlparser.ContentXMLParser;
import com.dalvivo.actibook.util.xmlparser.LinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PageLinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PagesXMLParser;

import java.util.ArrayList;

public class DownloadXMLFileTask extends AsyncTask<String, Integer, Boolean>{

	private HistoryBook mHistoryBook;
	private String mKey;
	private ArrayList<Book> mBookList;
	private Handler mStandByHandler;
	private Context context;

	/**
	 * The same key and DRM flag are passed to every save and every parse this task performs.
	 */
	public DownloadXMLFileTask(ArrayList<Book> bookList, HistoryBook historyBook, String key, Handler standByHandler, Context context){
		mKey = key;
		mBookList = bookList;
		mHistoryBook = historyBook;
		mStandByHandler = standByHandler;
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// This is sent whatever the downloads or parses gave, because doInBackground has no way to
		// report a failure.
		mStandByHandler.sendEmptyMessage(0);
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		// All downloads finish before any parsing starts, on the same worker thread.
		downloadXML();
		parseXml();
		return true;
	}
	
	private void downloadXML(){
		String bookId = mHistoryBook.getId();
		String bookUri = mHistoryBook.getBookUrl();
		String authorization = mHistoryBook.getAuthorString();
		boolean isDrm = mHistoryBook.isDrm();
		int csid = mHistoryBook.getCsid();
		
		// The HD descriptor is fetched only when the first book's zoomsd folder is non-empty. The
		// list must hold at least one book, or get(0) throws.
		if(!mBookList.get(0).getZoomsdFolder().equals("")){
			// The authorization string is added with no separator: base "b/" and authorization
			// "?t=x" give "b/ipad/ibook.xml?t=x".
			FileCache.saveXMLFile(PathUtil.getHDBookFilePath(bookId, csid, context),
					bookUri + "ipad/ibook.xml"
							+ authorization, mKey, isDrm);
		}
		
		FileCache.saveXMLFile(
				PathUtil.getLinkFilePath(bookId, csid, context),
				bookUri + "link.xml"
						+ authorization,
				mKey, isDrm);
		FileCache.saveXMLFile(
				PathUtil.getPageLinkFilePath(bookId, csid, context),
				bookUri + "pagelink.xml"
						+ authorization,
				mKey, isDrm);
		FileCache.saveXMLFile(
				PathUtil.getContentFilePath(bookId, csid, context),
				bookUri + "icontent.xml"
						+ authorization,
				mKey, isDrm);

		FileCache.saveXMLFile(
				PathUtil.getPagesFilePath(bookId, csid, context),
				bookUri + "pages.xml"
						+ authorization,
				mKey, isDrm);

		// filelist.xml, like ibook.xml, is saved but not parsed by this task.
		FileCache.saveXMLFile(
				PathUtil.getFileListLinkFilePath(bookId, csid, context),
				bookUri + "filelist.xml"
						+ authorization,
				mKey, isDrm);
	}
	
	/**
	 * Reads the record fields again, the same way downloadXML does, so each parser builds the same
	 * URL that was fetched.
	 */
	private void parseXml(){
		String bookId = mHistoryBook.getId();
		String bookUri = mHistoryBook.getBookUrl();
		String authorization = mHistoryBook.getAuthorString();
		boolean isDrm = mHistoryBook.isDrm();
		int csid = mHistoryBook.getCsid();
		
		parseLinkXml(bookUri, authorization, bookId, csid, isDrm);
		
		parsePageLinkXml(bookUri, authorization, bookId, csid, isDrm);
		
		parseContentXml(bookUri, authorization, bookId, csid, isDrm);
		
		parsePagesXml(bookUri, authorization, bookId, csid, isDrm);
	}
	
	/**
	 * The parser gets the file's URL and a cache path from StorageUtil.getCachePath for that file
	 * name, and returns an untyped ArrayList.
	 */
	private void parseLinkXml(String bookUri, String authorization, String bookId, int csid, boolean isDrm){
		String uri = bookUri + "link.xml"
				+ authorization;
		LinkXMLParser linkParser = new LinkXMLParser(uri);
		String filePath = StorageUtil.getCachePath(bookId, csid,
				"link.xml", context);
		
		ArrayList links = linkParser.parse(filePath, mKey, isDrm);
		// put replaces any list already stored for this book id, so the latest run wins.
		AppApplication.getInstance().getLinkListMap().put(bookId, links);
	}
	
	private void parsePageLinkXml(String bookUri, String authorization, String bookId, int csid, boolean isDrm){
		String uri = bookUri + "pagelink.xml"
				+ authorization;
		
		PageLinkXMLParser pageLinkParser = new PageLinkXMLParser(uri);
		String filePath = StorageUtil.getCachePath(
				bookId, csid,
				"pagelink.xml", context);
				
		ArrayList pageLinks = pageLinkParser.parse(filePath, mKey, isDrm);
		AppApplication.getInstance().getPageLinkListMap().put(bookId, pageLinks);
	}
	
	private void parseContentXml(String bookUri, String authorization, String bookId, int csid, boolean isDrm){
		String uri = bookUri + "icontent.xml"
				+ authorization;
		ContentXMLParser contentParser = new ContentXMLParser(uri);
		String filePath = StorageUtil.getCachePath(
				bookId, csid,
				"icontent.xml", context);
		ArrayList contents = contentParser.parse(filePath, mKey, isDrm);
		AppApplication.getInstance().getContentListMap().put(bookId, contents);
	}
	
	private void parsePagesXml(String bookUri, String authorization, String bookId, int csid, boolean isDrm){
		String uri = bookUri + "pages.xml"
				+ authorization;
		PagesXMLParser pagesParser = new PagesXMLParser(uri);
		String filePath = StorageUtil.getCachePath(
				bookId, csid,
				"pages.xml", context);
		ArrayList pages = pagesParser.parse(filePath, mKey, isDrm);
		AppApplication.getInstance().getPagesListMap().put(bookId, pages);
	}

}
