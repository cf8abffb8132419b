/*
 * Saves the viewer's spread setting into a book's history record, which is found by book id and
 * csid through the HistoryBookModel singleton.
 */
package com.dalvivo.actibook.service;

import android.content.Context;

import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;

public class ViewConfigHelper
	implements BaseViewerActivity.ViewConfigListener {

	private HistoryBookModel mHistoryBookModel;
	private Context mContext;
	private HistoryBook mHistoryBook;
	
	public ViewConfigHelper(Context context){
		mContext = context;
	}

	@Override
	public void setViewSpreadConfig(String bookId, int csid, boolean isSpread) {
		mHistoryBookModel = HistoryBookModel.getInstance(mContext);
		// The record is used without a null check, so one must already exist for this id and csid.
		mHistoryBook = mHistoryBookModel.getHistoryBookByBookId(bookId, csid);
		mHistoryBook.setSpread(isSpread);
		
		mHistoryBookModel.updateHistoryBook(mHistoryBook);
	}
}
