/*
 * ListView that, while mIsMoveFlag is set, lets the user drag a group row and drop it in a new
 * slot. The public drag fields and mBookGroupModel are not set in this class, so they must be
 * filled in before a drag starts. On each move the adapter's floating mEmptyView is placed in the
 * AbsoluteLayout parent at the finger, and inChild compares its bottom edge with the visible rows
 * to shift the placeholder entry; on release the moved entry is inserted, every group's sort
 * number is rewritten from the new order through the model, and the flag is cleared. Dragging only
 * takes effect when the parent is an AbsoluteLayout.
 */
package com.dalvivo.actibookmain.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ListView;

import com.dalvivo.actibookmain.entity.BookGroup;
import com.dalvivo.actibookmain.model.BookGroupModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 本棚グループリストViewクラス
 */
public class BookGroupListView extends ListView {

    /**
     * 移動元
     */
    public View mMoveView = null;

    /**
     * 移動元の位置
     */
    public int mMovedPosition = 0;

    /**
     * 移動対象の本棚グループ
     */
    public BookGroup mMoveEntry = null;

    /**
     * 移動中
     */
    public boolean mIsMoveFlag = false;

    /**
     * 本棚グループ一覧編集中
     */
    public boolean isEditMode = false;

    /**
     * 本棚グループモデルクラス
     */
    public BookGroupModel mBookGroupModel;

    /**
     * 座標格納クラス
     * 本棚グループリストViewから取得した座標を格納する
     */
    private class Coordinates {
        /**
         * 座標(上端)
         */
        private int top = 0;
        /**
         * 座標(下端)
         */
        private int bottom = 0;
        /**
         * 座標(top)取得
         * @return top
         */
        public int getTop() {
            return top;
        }
        /**
         * 座標(top)セット
         * @param top top
         */
        public void setTop(final int top) {
            this.top = top;
        }
        /**
         * 座標(bottom)取得
         * @return bottom
         */
        public int getBottom() {
            return bottom;
        }
        /**
         * 座標(bottom)セット
         * @param bottom bottom
         */
        public void setBottom(final int bottom) {
            this.bottom = bottom;
        }
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs   属性
     */
    public BookGroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setVerticalScrollBarEnabled(false);
    }

    /**
     * タップイベント処理
     *
     * @param event イベントデータ
     * @return 親クラスの処理結果
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Outside a drag the event goes straight to ListView; during a drag it is still passed on
        // after the handling below.
        if (mIsMoveFlag) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // なにもしない
                    break;

                case MotionEvent.ACTION_MOVE: {

                    int top = (int) event.getY();

                    if (getParent() instanceof AbsoluteLayout) {
                        AbsoluteLayout frame = (AbsoluteLayout) getParent();
                        if (mMoveView != null) {
                            // 移動用の透明な欄を親ビューから削除する
                            frame.removeView(BookGroupListAdapter.mEmptyView);
                            // ビューの追加
                            int viewTop = top - 33;
                            // The view is removed first because addView rejects a view that
                            // already has a parent; it goes back 33 px above the touch Y, so a
                            // touch at y = 200 puts its top at 167.
                            frame.addView(BookGroupListAdapter.mEmptyView,
                                    new AbsoluteLayout.LayoutParams(
                                            AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                                            AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                                            0, viewTop));

                            // 指定した座標にViewがあるかチェックする
                            inChild(MotionEvent.ACTION_MOVE);
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {

                    if (getParent() instanceof AbsoluteLayout) {
                        final AbsoluteLayout frame = (AbsoluteLayout) getParent();
                        if (mMoveView != null) {
                            // 移動用の透明な欄を親ビューから削除する
                            frame.removeView(BookGroupListAdapter.mEmptyView);
                            // 指定座標に存在しているかチェックする
                            inChild(MotionEvent.ACTION_UP);

                            // ソート順番号の付け替え
                            List<BookGroup> list = mBookGroupModel.getBookGroups();
                            // Every position idx gets sort number idx + 1 for the group with the
                            // matching ID, and each change is saved; if the list now reads [B, A,
                            // C], B gets 1, A 2 and C 3. The loop runs to the model list's size
                            // while indexing mItems, so both lists must be the same length, which
                            // needs the placeholder already removed.
                            for (int idx = 0; idx < list.size(); idx++) {
                                for (BookGroup obj : list) {
                                    if (obj.getID() == BookGroupListAdapter.mItems.get(idx).getID()) {
                                        obj.setSortNo(idx + 1);
                                        mBookGroupModel.updateBookGroup(obj);
                                        break;
                                    }
                                }
                            }

                            invalidateViews();

                        }
                    }

                    // イベント終了
                    mIsMoveFlag = false;
                    // Runs on every release during a drag, even when the parent check failed, so
                    // the list is left enabled and out of move mode.
                    setEnabled(true);
                    break;
                }
            }
        }

        return super.onTouchEvent(event);

    }

    /**
     * 指定した座標にViewがあるかチェックする
     * @param event イベント種別
     */
    private void inChild(int event) {

        ArrayList<Coordinates> coordinateList = getCoordinates();

        int coordinateSize = coordinateList.size();

        // Visible row i is adapter position getFirstVisiblePosition() + i, and the floating row's
        // bottom edge picks the slot. With no visible rows nothing is inserted on release.
        for (int i = 0; i < coordinateSize; i++) {
            Coordinates coordinates = coordinateList.get(i);

            int top = coordinates.getTop();
            int bottom = coordinates.getBottom();
            int empty = BookGroupListAdapter.mEmptyView.getBottom();

            // A bottom edge at or above the first row's top means a drop before the first visible
            // row; it only acts on release, and on a move the loop goes on to later rows.
            if (i == 0 && empty <= top && empty <= bottom) {
                if (event == MotionEvent.ACTION_UP) {

                    // 幽霊を消す
                    BookGroupListAdapter.removeEmptyEntry();
                    BookGroupListAdapter.addEntry(getFirstVisiblePosition() + i);
                    break;
                }

            } else if (empty >= top && empty <= bottom) {
                // 幽霊を消す
                BookGroupListAdapter.removeEmptyEntry();
                // On a move the loop does not stop, so where two rows share an edge the later row
                // wins: rows [0,66] and [66,132] with the bottom at 66 leave the placeholder at
                // the second row.
                BookGroupListAdapter.addEmptyEntry(getFirstVisiblePosition() + i);
                if (event == MotionEvent.ACTION_UP) {
                    BookGroupListAdapter.removeEmptyEntry();
                    BookGroupListAdapter.addEntry(getFirstVisiblePosition() + i);
                    break;
                }
            }

            // On release with no earlier match, the entry goes at the last visible row's position.
            if (i == (coordinateSize - 1)) {
                if (event == MotionEvent.ACTION_UP) {
                    // 本リストの移動に使う空白のグループを消す
                    BookGroupListAdapter.removeEmptyEntry();
                    BookGroupListAdapter.addEntry(getFirstVisiblePosition() + i);
                }
            }
        }

    }

    /**
     * 表示されているViewの座標を取得する
     * @return 座標リスト
     */
    private ArrayList<Coordinates> getCoordinates() {

        // Only the rows currently laid out are counted, in screen order from the first visible
        // position.
        ArrayList<Coordinates> list = new ArrayList<Coordinates>();
        int childCount = getChildCount();
        for (int idx = 0; idx < childCount; idx++) {
            View child = getChildAt(idx);
            if (child != null) {
                Coordinates coordinates = new Coordinates();
                coordinates.setTop(child.getTop());
                coordinates.setBottom(child.getBottom());
                list.add(coordinates);
            }
        }
        return list;
    }
}
