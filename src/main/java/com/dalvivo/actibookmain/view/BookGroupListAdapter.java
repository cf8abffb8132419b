/*
 * Supplies the rows of the group list screen from a list of BookGroup entries and provides the
 * list edits used while BookGroupListView drags a group to a new place. The list and the blank
 * placeholder entry are static, so the static add and remove methods work on whatever list was
 * last passed to setList and redraw through BookGroupListActivity.mListView. During a drag the
 * placeholder marks the drop slot, and it is removed before the moved entry goes in.
 */
package com.dalvivo.actibookmain.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.BookGroupListActivity;
import com.dalvivo.actibookmain.entity.BookGroup;

import java.util.List;

/**
 * 本棚グループ情報アダプタ。
 * 本棚グループ一覧画面でのアダプタ
 *
 */
public class BookGroupListAdapter extends BaseAdapter {

    /**
     * 本棚グループリスト
     */
    static List<BookGroup> mItems;

    /**
     * 本リストの移動に使う透明な欄
     */
    public static View mEmptyView;

    /**
     * 本リストの移動に使う空白のグループ
     */
    private static BookGroup mEmptyEntry = new BookGroup();

    /**
     * 本棚グループ一覧のActivityクラス
     */
    private BookGroupListActivity mBookGroupList = null;

    /**
     * コンストラクタ
     * @param bookGroupList 本棚グループ一覧のActivityクラス
     */
    public BookGroupListAdapter(BookGroupListActivity bookGroupList) {
        this.mBookGroupList = bookGroupList;
    }

    /**
     * 本棚グループリストを返す
     * @return 本棚グループリスト
     */
    public List<BookGroup> getItems(){
        return mItems;
    }

    /**
     * 本棚グループリスト表示エリアに反映
     * @param items 本棚グループリスト
     */
    public void setList(List<BookGroup> items) {
        // Keeps the caller's list itself, so the add and remove methods below change that list;
        // nothing is redrawn here. Must be called before getCount or getView, as mItems starts
        // null.
        mItems = items;
    }
    /**
     * 本棚グループリストのサイズを返す
     * @return リストのサイズ
     */
    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * 指定getItem位置の本棚グループリストを返す
     * @param position 位置
     * @return 指定getItem位置の本棚グループ情報
     */
    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * 指定getItem位置のIDを返す
     * 使用していない
     * @param position 位置
     * @return 使用せず、常に0を返す
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * 本棚グループリスト表示エリアの指定位置のアイテムのViewを返す
     * @param position 本棚グループリスト表示エリアの表示する位置
     * @param convertView 再利用可能なView（使用しない）
     * @param parent 親のViewGroup
     * @return 画像表示、テキスト表示付き表示アイテムに対するView
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;

        BookGroup iconListItem = mItems.get(position);
        LayoutInflater inflater = (LayoutInflater) mBookGroupList.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated for every call, so the selected-mark icon starts at the layout's
        // own visibility; the code below only ever makes it visible, which relies on that fresh
        // inflation and would need an explicit hide if convertView were reused.
        v = inflater.inflate(R.layout.bookgroup_listitem, parent, false);

        TextView tv = (TextView) v.findViewById(R.id.listitem_book_group_name);
        tv.setText(iconListItem.getBookGroupName());
        tv.setTextColor(Color.BLACK);

        ImageView iv = (ImageView)v.findViewById(R.id.bookgroup_selected);
        if (iconListItem.isSelectedGroup()) {
            iv.setVisibility(View.VISIBLE);
        }

        return v;

    }

    /**
     * ListView上の指定位置に、現在移動中のエントリを追加する
     * @param position ListView上の指定位置
     */
    public static void addEntry(int position) {
        // List.add(index) shifts later entries down and accepts an index equal to the size, which
        // appends.
        mItems.add(position, BookGroupListActivity.mListView.mMoveEntry);
        BookGroupListActivity.mListView.invalidateViews();
    }

    /**
     * ListViewの指定位置に、本リストの移動に使う空白のグループを追加する
     * @param position ListView上の指定位置
     */
    public static void addEmptyEntry(int position) {
        mItems.add(position, mEmptyEntry);
        BookGroupListActivity.mListView.invalidateViews();
    }

    /**
     * 本リストの移動に使う空白のグループを削除する
     */
    public static void removeEmptyEntry() {
        // remove(Object) takes out only the first match, so each addEmptyEntry must be followed by
        // a removal before the next one, as BookGroupListView does; no redraw happens here, the
        // add that follows triggers it.
        mItems.remove(mEmptyEntry);
    }
}
