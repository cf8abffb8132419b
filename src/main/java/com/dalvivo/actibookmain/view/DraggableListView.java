/*
 * A ListView whose rows can be reordered by dragging while the public mIsMoveFlag is set. Move
 * events reposition BookListAdapter's placeholder view in the AbsoluteLayout parent and call
 * inChild(2) to shift the placeholder row. Up or cancel calls inChild(1) to commit, then writes
 * sort numbers for the shelf group into HistoryBookModel from BookListAdapter.mItems. The
 * placeholder view and item list are static on BookListAdapter, so this view shares them with that
 * class.
 */
package com.dalvivo.actibookmain.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.ListView;

import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibookmain.entity.BookBean;

import java.util.ArrayList;
import java.util.List;

public class DraggableListView extends ListView {

	public View mMoveView = null;                        // カスタムビュー
	public int mMovedPosition = 0;          // 移動前の position
	public BookBean mMoveEntry = null;                 // 移動するエントリ
	public boolean isEditMode = false;
	/**
	 * Must be set, along with mHistoryBookModel, before a drag ends, because the commit step reads
	 * both.
	 */
	public int mBookGroupId;
	
	private List<HistoryBook> mHistoryBooks;
	public HistoryBookModel mHistoryBookModel;
	/**
	 * コンストラクタです。
	 * @param context
	 * @param attrs
	 */
	public DraggableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setVerticalScrollBarEnabled(false);
	}

	/**
	 * A snapshot of one visible child's top and bottom in list coordinates, taken by
	 * getCoordinates.
	 */
	private class Coordinates {
		private int top = 0;
		private int bottom = 0;

		public int getTop() {
			return top;
		}

		public void setTop(int top) {
			this.top = top;
		}

		public int getBottom() {
			return bottom;
		}

		public void setBottom(int bottom) {
			this.bottom = bottom;
		}

	}//end of Coordinates

	/**
	 * Set from outside to start a drag. It is cleared, and the list is re-enabled, on ACTION_UP or
	 * ACTION_CANCEL.
	 */
	public boolean mIsMoveFlag = false;	/* 現在、何かを移動中かどうか */

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only move, up and cancel are handled during a drag. In every case the event is still
		// passed to the base ListView afterwards.
		if (mIsMoveFlag) {
			int y = 0;
			switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					y = (int) event.getY();
					if (getParent() instanceof AbsoluteLayout) {
						AbsoluteLayout layout = (AbsoluteLayout) getParent();
						if (mMoveView != null) {
							layout.removeView(BookListAdapter.mEmptyView);
							// The view is re-added at x 0 and y minus 33 with wrap-content size,
							// so it follows the finger. Its bottom edge is what inChild tests.
							layout.addView(BookListAdapter.mEmptyView, new AbsoluteLayout.LayoutParams(-2, -2, 0, y- 33));
							inChild(2);
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					if (getParent() instanceof AbsoluteLayout) {
						AbsoluteLayout layout = (AbsoluteLayout) getParent();
						if (mMoveView != null) {
							layout.removeView(BookListAdapter.mEmptyView);
							inChild(1);
							/*
							 * 本棚の店を変える時
							 */
							mHistoryBooks = mHistoryBookModel.getHistoryBooksInBookShelf(mBookGroupId);
							int startSortnoFrom = 1;
							// Sort numbers start at 1 and follow the order of
							// BookListAdapter.mItems. Each stored book whose id matches the item
							// at sortno-1 gets that number and is saved. Only the first match is
							// updated, and mItems must hold at least as many entries as the shelf
							// has books.
							for (int sortno = startSortnoFrom; sortno <= mHistoryBooks.size(); sortno++) {
								for (HistoryBook historyBook : mHistoryBooks) {
									if (historyBook.getId().equals(BookListAdapter.mItems.get(sortno - 1).getId())) {
										historyBook.setSortNo(sortno);
										mHistoryBookModel.updateHistoryBook(historyBook);
										break;
									}
								}
							}
							invalidateViews();
						}
					}
					// Reached for up and cancel even when the parent is not an AbsoluteLayout, so
					// the drag state never stays stuck on.
					mIsMoveFlag = false;
					setEnabled(true);
					break;
			}
		}

		return super.onTouchEvent(event);
	}

	
	/**
	 * スクロール時のリスナーをセットします。
	 * 
	 * @param listener
	 */
	@Override
	public void setOnScrollListener(final OnScrollListener listener) {
		// Wraps the caller's listener and forwards both callbacks. A null listener turns them into
		// no-ops instead of failing.
		super.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int firstVisibleItem = getFirstVisiblePosition();
				int p = getLastVisiblePosition();
				if (listener != null) {
					listener.onScrollStateChanged(view, scrollState);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (listener != null) {
					listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}

		});
	}

	/**
	 * 移動先の位置を決定し、各エントリの位置をずらします。
	 * 
	 * @param operation
	 *            1: 移動確定、2: 移動中
	 */
	private void inChild(int operation) {
		// Compares the placeholder's bottom edge against each visible row. With no children
		// nothing happens, even on commit.
		ArrayList<Coordinates> coordinates = getCoordinates();
		int size = coordinates.size();

		Coordinates view;
		for (int i = 0; i < size; i++) {
			view = coordinates.get(i);
			int top = view.getTop();
			int bottom = view.getBottom();
			int emptyView = BookListAdapter.mEmptyView.getBottom();
			// Placeholder above the first row: on commit the entry goes to the first visible
			// position. During a move nothing changes here, and the loop keeps checking the other
			// rows.
			if (i == 0 && emptyView <= top && emptyView <= bottom) {
				if(operation == 1) {
					BookListAdapter.removeEmptyEntry();
					BookListAdapter.addEntry(getFirstVisiblePosition() + i);
					break;
				}
			} else if (emptyView >= top && emptyView <= bottom) {
				// Placeholder inside row i: the empty entry moves to that absolute position (first
				// visible plus i). On commit it is then replaced with the real entry and the scan
				// stops.
				BookListAdapter.removeEmptyEntry();
				BookListAdapter.addEmptyEntry(getFirstVisiblePosition() + i);
				if (operation == 1) {
					BookListAdapter.removeEmptyEntry();
					BookListAdapter.addEntry(getFirstVisiblePosition() + i);
					break;
				}
			}
			
			
			// On commit, a scan that found no containing row drops the entry at the last visible
			// position.
			if (i == size - 1 && operation == 1) {
				BookListAdapter.removeEmptyEntry();
				BookListAdapter.addEntry(getFirstVisiblePosition() + i);
			} 
		}
	}

	private ArrayList<Coordinates> getCoordinates() {
		ArrayList<Coordinates> coordinates = new ArrayList<Coordinates>();
		int children = getChildCount();
		for (int i = 0; i < children; i++) {
			View view = getChildAt(i);
			if (view != null) {
				Coordinates c = new Coordinates();
				c.setTop(view.getTop());
				c.setBottom(view.getBottom());
				coordinates.add(c);
			}
		}
		return coordinates;
	}
}
