/*
 * Stores download progress for a book's history record and reads it back. Each method gets the
 * HistoryBookModel singleton for mContext, finds the record by book id and csid, reads or changes
 * one field, writes the record back, and closes the model in a finally block. The model and record
 * fields are overwritten on every call, so the methods can run in any order. A context must be set
 * before any of them runs.
 */
package com.dalvivo.actibook.service;

import android.content.Context;

import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;

public class DownloadHelper
	implements BaseViewerActivity.DownloadProcessListener {

	private HistoryBookModel mHistoryBookModel;
	
	private Context mContext;

	private HistoryBook mHistoryBook;

	/**
	 * Leaves mContext null, so setContext must be called before any method that passes it to
	 * HistoryBookModel.getInstance.
	 */
	public DownloadHelper(){}

	public DownloadHelper(Context context){
		mContext = context;
	}

	@Override
	public void saveDownloadFileCount(String bookId, int csid, int count) {
		mHistoryBookModel = HistoryBookModel.getInstance(mContext);
		try{
			mHistoryBook = mHistoryBookModel.getHistoryBookByBookId(bookId, csid);
			// No record for this id and csid makes the call a no-op, and the finally block still
			// closes the model.
			if(mHistoryBook == null)return;
			// The count is kept as a string: 12 is stored as "12" and parsed back by
			// getDownloadFileCount.
			mHistoryBook.setDownloadedFileCount(String.valueOf(count));
			mHistoryBookModel.updateHistoryBook(mHistoryBook);
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			// Runs on a normal return, on the early return and after a caught exception, so the
			// model is closed on every path.
			if(mHistoryBookModel != null){
				mHistoryBookModel.close();
				mHistoryBookModel = null;
			}
		}
	}

	@Override
	public void onDownloadCompleted(String bookId, int csid) {
		mHistoryBookModel = HistoryBookModel.getInstance(mContext);
		try{
			mHistoryBook = mHistoryBookModel.getHistoryBookByBookId(bookId, csid);
			if(mHistoryBook == null)return;
			mHistoryBook.setDownloadCompleted(true);
			mHistoryBookModel.updateHistoryBook(mHistoryBook);
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(mHistoryBookModel != null){
				mHistoryBookModel.close();
				mHistoryBookModel = null;
			}
		}
	}
	
	@Override
	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	public void saveDownloadFileTotalCount(String bookId, int csid, int totalCount) {
		mHistoryBookModel = HistoryBookModel.getInstance(mContext);
		try{
			mHistoryBook = mHistoryBookModel.getHistoryBookByBookId(bookId, csid);
			if(mHistoryBook == null)return;
			// Unlike the file count, the total is passed as an int, with no conversion to a
			// string.
			mHistoryBook.setDownloadedTotalFileCount(totalCount);
			mHistoryBookModel.updateHistoryBook(mHistoryBook);
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(mHistoryBookModel != null){
				mHistoryBookModel.close();
				mHistoryBookModel = null;
			}
		}
	}

	@Override
	public int getDownloadFileCount(String bookId, int csid) {
		mHistoryBookModel = HistoryBookModel.getInstance(mContext);
		try{
			mHistoryBook = mHistoryBookModel.getHistoryBookByBookId(bookId, csid);
			if(mHistoryBook == null) return 0;
			String count = mHistoryBook.getDownloadedFileCount();
			// An empty or unset stored count reads as 0.
			if(count == null || count.equals("")) count = "0";
			
			// There is no catch here, so a failed lookup or a stored count that is not a number
			// reaches the caller as an exception; the model is still closed first.
			return Integer.parseInt(count);
		}finally {
			if(mHistoryBookModel != null){
				mHistoryBookModel.close();
				mHistoryBookModel = null;
			}
		}
	}

}
