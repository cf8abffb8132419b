/*
 * Reads and writes the book_group_master table through the mDatabase inherited from Model and
 * turns each row into a BookGroup. One instance is shared through getInstance until close clears
 * it. Every query method stores its cursor in the shared field c, so close can release one that is
 * still open. Groups are listed in sort_no order, a new group goes after the current highest
 * sort_no, and update and delete match rows by id.
 */
package com.dalvivo.actibookmain.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dalvivo.actibook.model.Model;
import com.dalvivo.actibookmain.entity.BookGroup;

import java.util.ArrayList;

public class BookGroupModel extends Model {

	//___________________________________________________________________________________
	// 変数(member variables)
	//___________________________________________________________________________________
	private static BookGroupModel mBookGroupModel = null;
    /**
     * Holds whichever query's cursor was opened last; each method reassigns it, so it serves one
     * call at a time.
     */
    private Cursor c;

    //___________________________________________________________________________________
    // コンストラクタ(Constructor)
    //___________________________________________________________________________________
    /**
     * コンストラクタ(Constructor)
     * */
    private BookGroupModel(Context context) {
        super(context);
    }

    //___________________________________________________________________________________
    // 初期化(Initialize)
    //___________________________________________________________________________________
    /**
     * インスタンスを取得する（未生成なら生成する）
     * */
    public static BookGroupModel getInstance(Context context){
		if(mBookGroupModel == null)
			mBookGroupModel = new BookGroupModel(context);

		return mBookGroupModel;
    }

    //___________________________________________________________________________________
    // 終了処理(Conclusion)
    //___________________________________________________________________________________
    /**
     * 終了処理
     * */
    @Override
    public void close(){
        super.close();
        if (c != null) c.close();
        // Clearing the static makes the next getInstance build a fresh model.
        mBookGroupModel = null;
    }

    //___________________________________________________________________________________
    // 本棚グループマスタ関連(Book Group Master Association)
    //___________________________________________________________________________________
    /**本棚グループマスタを取得するメソッド
     *
     * @return ArrayList<BookGroup>  本棚グループ
     */
    public ArrayList<BookGroup> getBookGroups() {
        String sql = "SELECT * FROM book_group_master ORDER BY sort_no";
        c  = mDatabase.rawQuery(sql,null);
        ArrayList<BookGroup> bookgroups = new ArrayList<BookGroup>();
        // An empty table yields an empty list, not null.
        if(c.getCount() <= 0){
            c.close();
            return bookgroups;
        }
        c.moveToFirst();
        // One BookGroup is built per row, advancing the cursor once per turn.
        for(int i = 0; i < c.getCount(); i++ ){
            BookGroup bookGroup = getBookGroup(c);
            bookgroups.add(bookGroup);
            c.moveToNext();
        }
        c.close();
        return bookgroups;
    }
    /**本棚グループ(本棚のID、名前、sort_noを変換し、リターン)を返すメソッド
     *
     * @return BookGroup 本棚グループ
     */
    public BookGroup getBookGroup(Cursor c) {
        BookGroup grp = new BookGroup();
        grp.setID(c.getInt(c.getColumnIndex("id")));
        grp.setBookGroupName(c.getString(c.getColumnIndex("book_group_name")));
        grp.setSortNo(c.getInt(c.getColumnIndex("sort_no")));

        return grp;
    }

    /**記録用テーブルに本棚グループを追加できるメソッド
     *
     * @return true or false 失敗/成功
     */
    public boolean insertBookGroup(BookGroup grp) {
        int sort_no;
        // This returns the row or rows holding the highest sort_no. If several rows share it, only
        // the first is read below.
        String sql = "SELECT sort_no FROM book_group_master WHERE sort_no = (SELECT MAX(sort_no) FROM book_group_master) ";
        c  = mDatabase.rawQuery(sql,null);
        // Here sort_no is a flag: 1 means the table is empty and the new group is first, 0 means
        // the cursor's maximum is read later; e.g. a maximum of 4 gives the new group 5.
        if(c.getCount() == 0){
            sort_no = 1;
            c.close();
        }else{
            sort_no = 0;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put("book_group_name", grp.getBookGroupName());
            if(sort_no == 1){
                cv.put("sort_no",1);
            }else{
                c.moveToFirst();
                cv.put("sort_no", c.getInt(0) + 1);
                c.close();
            }
            // SQLiteDatabase.insert returns -1 on failure, which maps to false.
            return mDatabase.insert("book_group_master", null, cv) != -1;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }

    }
    /**記録用テーブルに本棚グループを編集できるメソッド
     *
     * @return true or false 失敗/成功
     */
    public boolean updateBookGroup(BookGroup grp) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("id", grp.getID());
            cv.put("book_group_name", grp.getBookGroupName());
            cv.put("sort_no", grp.getSortNo());
            // The affected-row count is not checked, so true is returned even when no row has this
            // id.
            mDatabase.update("book_group_master", cv, "id = " + grp.getID(), null);
            return true;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }

    }


    /**本棚グループを削除できるメソッド
     *
     * @return true or false 失敗/成功
     */
    public boolean deleteBookGroup(BookGroup grp) {
        try {
            // Returns true whether or not a row with this id existed.
            mDatabase.delete("book_group_master", "id = " + grp.getID(), null);
            return true;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }

    }

    /**本棚グループIDに対して、グループデータを返すメソッド
     *
     * @param bookGroupID 本棚のIDを指定
     * @return BookGroup 本棚グループ
     */
    public BookGroup getBookGroupByGroupId(int bookGroupID) {
        String sql = "SELECT * FROM book_group_master WHERE id = " + bookGroupID;
        c  = mDatabase.rawQuery(sql,null);
        // Returns null when no group has the given id.
        if(c.getCount() <= 0){
            c.close();
            return null;
        }
        c.moveToFirst();
        BookGroup grp = getBookGroup(c);
        c.close();
        return grp;
    }

}
