package com.dalvivo.actibook.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p>It contains some methods handling book.
 */
public class BookUtil {
	
	/**
	 * It reloads a book.
	 * 
	 * @param activity Activity
	 * @param storage Storage
	 * @param documentBaseUri Url of IBook
	 * @param bookId Id of the book
	 * @param bookDBId DBId of the book
	 * @param authorParam Author parameters
	 * @param fileName Name of reloading file
	 * @param xmlKey xml key
	 * @return BookReloadResult, the result of the reloading
	 */
	public static BookReloadResult reloadBook(Activity activity, Storage storage, String documentBaseUri, String bookId, int bookDBId, String authorParam, String fileName, String xmlKey) {
		
		HistoryBook book = null;
		BookReloadResult result = new BookReloadResult();
		
		ArrayList<HistoryBook> localBooks = HistoryBookModel.getInstance(activity).getHistoryBooks();
		
		// Search a target book from a history.
		for (int i = 0; i < localBooks.size(); i ++) {
			// Ids are compared with equals, so getId() must be non-null. If several history
			// entries share the id, the last one wins.
			if (localBooks.get(i).getId().equals(bookId)) book = localBooks.get(i);
		}
		if(book == null){
			
			//If there is no book, the following reloading is unneccessary.
			return result;
		}

		//Compare the sample parameter of the stored author string with the new one.
		if(book.getAuthorString() != null 
			&& !book.getAuthorString().equals("") 
			&& authorParam != null 
			&& !authorParam.equals("")){ 
			// A full copy is stored and a sample is requested: the stored book is kept as is and
			// nothing is reported reloaded.
			if(!book.getAuthorString().contains("sample=") && authorParam.contains("sample=")){//to sample
				
				return result;
			}else if(book.getAuthorString().contains("sample=") && !authorParam.contains("sample=")){//sample to NOT sample, delete book.
				
				// Delete the book
				deleteCacheFileOfBook(activity, storage, bookId, bookDBId, FileUtil.DELETE_BODY_SD);
				
				//Mark the sample book as reloaded.
				result.setSampleBookReloaded(true);
				return result;
			}
        }
		
		//If ibook.xml file is NOT exists, it will reload the contents.
		if (!FileCache.isExists(fileName)) {

			//If ibook.xml temporary file is exist, reloading is not needed.
			if(!(FileCache.isExists(storage.getCachePathRetry(bookId, bookDBId, "ibook.xml")) && book.isHavingDownloadMode())){
				// Delete book contents.
				deleteCacheFileOfBook(activity, storage, bookId, bookDBId, FileUtil.DELETE_BODY_SD);
				// Reached when no retry copy of ibook.xml exists or the book is not in download
				// mode; the contents are removed and marked for reloading.
				result.setContentsReloaded(true);
				return result;
			}
			// A retry copy of ibook.xml exists for a download-mode book, so the contents are kept.
			result.setContentsReloaded(false);
			return result;
		} else {
			// authorParam is appended straight after "ibook.xml", so it must be empty or start
			// with "?", as initAuthorString produces.
			ArrayList<Book> iBooks = new BookXMLParser(documentBaseUri + "ibook.xml" + authorParam).parse(fileName, xmlKey, book.isDrm());
			if(iBooks == null || iBooks.isEmpty()){
				return result;
			}
			// Only the first book of the list is used.
			Book iBook = iBooks.get(0);
			
			// The parsed list is cached app-wide under bookId before any early return, so the
			// cache is updated even when nothing else is reloaded.
			AppApplication.getInstance().getBookListMap().put(bookId, iBooks);

			// A finished download-only book keeps its current ibook.xml and contents.
			if (iBook.isDownloadOnly() && book.getIsDownloadCompleted()) {
            	return result;
            }

			//Save the file in LocalBooks.
			// The old ibook.xml is moved aside before saving a new one, and put back when the new
			// one cannot be saved, so the book keeps the file it had.
			File oldFile = new File(fileName + ".old");
			new File(fileName).renameTo(oldFile);
			BookXMLParser parser;
			boolean saved = false;
			try{
				saved = FileCache.saveXMLFile(fileName, documentBaseUri + "ibook.xml" + authorParam, xmlKey, book.isDrm());
			}catch(Exception e){
				e.printStackTrace();
			}
			if (!saved) {
				oldFile.renameTo(new File(fileName));
				return result;
			}
			FileUtil.deleteFile(oldFile);
			result.setIBookXMLReloaded(true);
			
			//If documentBaseUrl has changed, to reload contents is required.
			if(!book.getBookUrl().equals(documentBaseUri)){
				 // Delete book contents.
				 deleteCacheFileOfBook(activity, storage, bookId, bookDBId, FileUtil.DELETE_BODY_SD);
				 
				 // Set to reload contents.
	             result.setContentsReloaded(true);
	             return result;
			}
			
			// The freshly saved file is parsed again, so the xml key compared below comes from the
			// new copy, not from the one parsed above.
			parser = new BookXMLParser(documentBaseUri + "ibook.xml" + authorParam);
			ArrayList<Book> books2 = parser.parse(fileName, xmlKey, book.isDrm());
			if(books2 == null || books2.isEmpty()) {
				return result;
			}
			iBook = books2.get(0);
			
			
			//Reload Content if XML key has changed.
			if(!book.getXmlkey().equals(iBook.getXmlkey())){
				// Delete book contents.
				deleteCacheFileOfBook(activity, storage, bookId, bookDBId, FileUtil.DELETE_BODY_SD);
				// getXmlkey() of the history book must be non-null. When the keys differ, both
				// caches are cleared and contents must be reloaded.
				result.setContentsReloaded(true);
			}
			
		}
   
		return result;
	}
	
	/**
	 * It shows a dialog to confirm the book reloading.
	 *
	 * @param context Context
	 * @param confirmable called when the reloading is confirmed
	 */
	public static void showReloadConfirmDialog(Context context, final BookReloadConfirmable confirmable){
		 AlertDialog.Builder alert = new AlertDialog.Builder(context);
		 alert.setMessage(AppInfo.getStringIdentifier("util_outer_alert_confirm_reload"));
		 alert.setPositiveButton(AppInfo.getString("util_ok"), new DialogInterface.OnClickListener() {
          @Override
			public void onClick(DialogInterface arg0, int arg1) {
        	  //サンプル書籍更新ボタン
        	  confirmable.BookReloadConfirmed(); 
          }
		 });

		 // Only a positive button is set; dismissing by back press or touch outside never calls
		 // confirmable.
		 alert.setCancelable(true);
		 alert.create().show();
	}

	/**
	 * Show Dialog that ask confirming the deleting book.
	 * @param activity
	 * @param positiveListener
	 * @param negativeListener
	 * @param onCancelListener
	 */
	public static void showDeletedFileDialog(Context activity, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, DialogInterface.OnCancelListener onCancelListener){

		//set the object of AlertDialog
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		// Set dialog message.
		alert.setMessage(AppInfo.getStringIdentifier("outer_alert_book_deleted_dialog_message"));

		// Set dialog button text.
		alert.setPositiveButton(AppInfo.getString("util_yes"), positiveListener);
		alert.setNegativeButton(AppInfo.getString("util_no"), negativeListener);

		// if cancel
		alert.setCancelable(true);
		// The cancel listener runs on back press or touch outside, not when the negative button is
		// tapped.
		alert.setOnCancelListener(onCancelListener);

		// Create dialog.
		alert.create().show();

	}

	/**
	 * Dialog for error
	 * 対象ページ未DLエラー
	 * @param context
	 * @param onClickListener
	 */
	public static void showDownloadFileNotFoundDialog(Context context, DialogInterface.OnClickListener onClickListener) {

		//set the object of AlertDialog
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		// Set dialog message.
		alert.setMessage(AppInfo.getStringIdentifier("outer_alert_bookdata_not_found"));

		// Set dialog button text.
		alert.setPositiveButton(AppInfo.getString("util_ok"), onClickListener);

		// Create dialog.
		AlertDialog dialog = alert.create();
		// Touch outside is blocked, but back press still dismisses the dialog without calling
		// onClickListener.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * <p>Delete cache file for the book.
	 * 
	 * @param activity Activity
	 * @param storage Storage
	 * @param bookId Id of the book
	 * @param bookDBId DBId of the book
	 * @param target the flag of delete system(0:SD 1:Body 2:both)
	 */
	public static void deleteCacheFileOfBook(Activity activity, Storage storage, String bookId, int bookDBId, int target) {
		
		
		File sdCache;
		File sdCache_Dele;
		
		String sdCardCacheDir = storage.getSDCardCacheDir(bookId, bookDBId);
		String bodyCacheDir = storage.getBodyCacheDir(bookId, bookDBId);
		
		//Penimage情報は移動させる
		if(target == 0){
			// Pen images are copied to the cache that survives. Target 0 keeps them in the body
			// cache and target 1 keeps them in the SD cache. Target 2 deletes both caches, so no
			// copy is made.
			Storage.copyDirectory(sdCardCacheDir + "/penimage",  bodyCacheDir + "/penimage");
		}else if(target == 1){
			Storage.copyDirectory(bodyCacheDir + "/penimage",  sdCardCacheDir + "/penimage");
		}
		
		if(target == 0 || target == 2){
			sdCache = new File(sdCardCacheDir);
			sdCache_Dele = new File(sdCardCacheDir + "_dele");
			
			//Delete the temporary directory that was probably created.
			try{
				// A leftover "_dele" directory from an interrupted earlier run could make renameTo
				// fail, so it is removed first. The rename frees the original path before the
				// recursive delete.
				if(sdCache_Dele.exists()){
					
					FileUtil.deleteFile(sdCache_Dele);
				}
				
				//If rename succeed, *_dele folder will be deleted.
				if(sdCache.renameTo(sdCache_Dele)){
					
					FileUtil.deleteFile(sdCache_Dele);
				}else{
					//If there is lock on some files,rename will fail, and they will be deleted by the following command.
					FileUtil.deleteFile(sdCache);
				}
			}catch(Exception e){
				//If some files are open, it will fail. In this case, old codes are required.
				//Please check Rename File is FALSE in this situation.
				FileUtil.deleteFile(sdCache);
			}
		}

		if(target == 1 || target == 2) {
			File bodyCache = new File(bodyCacheDir);
			File bodyCache_Dele = new File(bodyCacheDir + "_dele");
			
			//Delete the temporary directory that was probably created.
			try{
				if(bodyCache_Dele.exists()){
					//If there is dele file, it will be deleted.
					FileUtil.deleteFile(bodyCache_Dele);
				}
				
				if(bodyCache.renameTo(bodyCache_Dele)){
					//If rename succeed, *_dele folder will be deleted.
					FileUtil.deleteFile(bodyCache_Dele);
				}else{
					//If there is lock on some files,rename will fail, and they will be deleted by the following command.
					FileUtil.deleteFile(bodyCache);
				}
			}catch(Exception e){
				//If some files are open, it will fail. In this case, old codes are required.
				//Please check Rename File is FALSE in this situation.
				FileUtil.deleteFile(bodyCache);
			}
		}
		
	}
	
	/**
	 * Deletes both the SD and body caches, like target 2 of the overload above, but without
	 * copying pen images.
	 */
	public static void deleteCacheFileOfBook(Activity activity, Storage storage, String bookId, int bookDBId) {
		
		File sdCache;
		File sdCache_Dele;
		
		String sdCardCacheDir = storage.getSDCardCacheDir(bookId, bookDBId);
		String bodyCacheDir = storage.getBodyCacheDir(bookId, bookDBId);
		
		sdCache = new File(sdCardCacheDir);
		sdCache_Dele = new File(sdCardCacheDir + "_dele");

		//Delete the temporary directory that was probably created.
		try{
			if(sdCache_Dele.exists()){
				
				FileUtil.deleteFile(sdCache_Dele);
			}
			
			//If rename succeed, *_dele folder will be deleted.
			if(sdCache.renameTo(sdCache_Dele)){
				
				FileUtil.deleteFile(sdCache_Dele);
			}else{
				//If there is lock on some files,rename will fail, and they will be deleted by the following command.
				FileUtil.deleteFile(sdCache);
			}
		}catch(Exception e){
			//If some files are open, it will fail. In this case, old codes are required.
			//Please check Rename File is FALSE in this situation.
			FileUtil.deleteFile(sdCache);
		}
		
		File bodyCache;
		File bodyCache_Dele;
		
		bodyCache = new File(bodyCacheDir);
		bodyCache_Dele = new File(bodyCacheDir + "_dele");
		
		//Delete the temporary directory that was probably created.
		try{
			if(bodyCache_Dele.exists()){
				//If there is dele file, it will be deleted.
				FileUtil.deleteFile(bodyCache_Dele);
			}
			
			if(bodyCache.renameTo(bodyCache_Dele)){
				//If rename succeed, *_dele folder will be deleted.
				FileUtil.deleteFile(bodyCache_Dele);
			}else{
				//If there is lock on some files,rename will fail, and they will be deleted by the following command.
				FileUtil.deleteFile(bodyCache);
			}
		}catch(Exception e){
			//If some files are open, it will fail. In this case, old codes are required.
			//Please check Rename File is FALSE in this situation.
			FileUtil.deleteFile(bodyCache);
		}
		
	}
	
	
	/**
	 * <p>Delete cache file for the book from Local Book Shelf
	 * 
	 * @param bookId Id of the book
	 * @param bookDBId DBId of the book
	 * @param target the flag of delete system(0:SD 1:Body 2:both)
	 */
	public static void deleteCasheFileOfBookFromBookShelf(String bookId, int bookDBId, int target) {
		
		// Target codes match FileUtil.DELETE_SD (0), DELETE_BODY (1) and DELETE_BODY_SD (2); any
		// other value deletes nothing.
		if(target == 0 || target == 2){
			// cover.jpg and cover2.jpg survive (cover.jpg only when cover2.jpg is absent), so the
			// directory itself stays.
			FileUtil.deleteFileDistinctSpecifiedFiles(new File(StorageUtil.getSDCardCacheDir(bookId, bookDBId)), new String[]{"cover.jpg", "cover2.jpg"});
		}
		
		if(target == 1 || target == 2) {
			FileUtil.deleteFileDistinctSpecifiedFiles(new File(StorageUtil.getBodyCacheDir(bookId, bookDBId)), new String[]{"cover.jpg", "cover2.jpg"});
		}
	}
	/**
	 * Same as target 2: both caches are cleared except the cover images.
	 */
	public static void deleteCasheFileOfBookFromBookShelf(String bookId, int bookDBId) {
		
		FileUtil.deleteFileDistinctSpecifiedFiles(new File(StorageUtil.getSDCardCacheDir(bookId, bookDBId)), new String[]{"cover.jpg", "cover2.jpg"});
		FileUtil.deleteFileDistinctSpecifiedFiles(new File(StorageUtil.getBodyCacheDir(bookId, bookDBId)), new String[]{"cover.jpg", "cover2.jpg"});
		
	}
	
	/**
	 * It shows a dialog to confirm adding a book to a history
	 *
	 * @param context Context
	 * @param positiveListener
	 * @param cancelListener
	 */
	public static void showAddBookDialog(Context context, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener){
		 AlertDialog.Builder alert = new AlertDialog.Builder(context);
		 alert.setMessage(AppInfo.getStringIdentifier("outer_alert_book_add_dialog_message"));
		 alert.setPositiveButton(AppInfo.getString("util_ok"), positiveListener);

		 alert.setCancelable(true);
		 alert.setOnCancelListener(cancelListener);
		 alert.create().show();
	}
	

	 /**
	  * Show an alert for the offline state and finish the activity on OK.
	  * @param activity
	  */
	public static void showOfflineAlert(final Activity activity){
    	 
    	 AlertDialog.Builder alert = new AlertDialog.Builder(activity);
    	 alert.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_offline"));
    	 alert.setPositiveButton(AppInfo.getStringIdentifier("util_ok"), new DialogInterface.OnClickListener() {
    		 public void onClick(DialogInterface dialog, int which) {
    			 dialog.dismiss();
    			 // Only OK finishes the activity; back press still dismisses the dialog without
    			 // finishing it.
    			 activity.finish();
    		 }
    	 });
    	 
		AlertDialog dialog = alert.create();
		dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
	/**
	 * Builds "?bookprm=…&authprm=…&sample=…" from whichever of these query parameters are present,
	 * always in that order, and returns "" when none are. Example: "?sample=1&bookprm=a" gives
	 * "?bookprm=a&sample=1". Values come back decoded from getQueryParameter and are appended
	 * without re-encoding.
	 */
	public static String initAuthorString(Uri iBookUri){
		ArrayList<String> parameters = new ArrayList<String>();

		//Modify Author Parameter string.
		String authorString = "";
		if(iBookUri.getQueryParameter("bookprm") != null) {
			parameters.add("bookprm=" + iBookUri.getQueryParameter("bookprm"));
		}
		
		if(iBookUri.getQueryParameter("authprm") != null) {
			parameters.add("authprm=" + iBookUri.getQueryParameter("authprm"));
		}

		// サンプル書籍用
		if(iBookUri.getQueryParameter("sample") != null) {
			parameters.add("sample=" + iBookUri.getQueryParameter("sample"));
		}
		
		Iterator<String> iterator = parameters.iterator();
		if(parameters.size() > 0){
			// The leading "?" lets callers append the result directly to a URL ending in
			// "ibook.xml".
			authorString = "?";
			
			while(iterator.hasNext()){
				//at first, there are no & in authorString.
				authorString += iterator.next();
				if(iterator.hasNext()){
					authorString += "&";
				}
			}
		}
		return authorString;
	}

}
