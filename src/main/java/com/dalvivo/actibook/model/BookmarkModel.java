/*
 * Reads and writes rows of the bookmark_master table in the database that Model opens, through one
 * lazily created shared instance. Book ids are passed as bound arguments, while csid and page
 * numbers are concatenated into the SQL as integers. Every query assigns the shared mCursor field
 * and closes it before returning. getBookmark(Cursor) turns the current row into a Bookmark for
 * both lookup methods. addBookmark skips the insert when the same book, csid and page already
 * exist.
 */
package com.dalvivo.actibook.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dalvivo.actibook.entity.Bookmark;

import java.util.ArrayList;

public class BookmarkModel extends Model {

    private Cursor mCursor;
    private static BookmarkModel mBookmarkModel;

    /**
     * The first call's Context builds the instance. Later calls return that same object and do not
     * use their argument.
     */
    public static BookmarkModel getInstance(Context context){
        if(mBookmarkModel == null){
            mBookmarkModel = new BookmarkModel(context);
        }
        return mBookmarkModel;
    }

    private BookmarkModel(Context context){
        super(context);
    }

    /**
     * Unlike PageModel.close, the static instance is kept, so getInstance returns this same object
     * after close.
     */
    @Override
    public void close(){
        super.close();
        if(mCursor != null){
            mCursor.close();
        }
    }

    /**
     * Matching rows come back newest first (highest id), and only the first is read. A matching
     * row must exist, because the cursor is read without checking moveToFirst's result.
     */
    public Bookmark getBookmark(String bookId, int bookCsid, int bookmarkPageNum){
        String sqlQuery = "SELECT id, book_url, book_id, book_csid, page_num, page_name " +
                "FROM bookmark_master " +
                "WHERE book_id = ? " +
                " AND page_num = " + bookmarkPageNum + " AND book_csid = " + bookCsid + " ORDER BY id DESC";
        mCursor = mDatabase.rawQuery(sqlQuery, new String[]{String.valueOf(bookId)});
        mCursor.moveToFirst();
        Bookmark bookmark = getBookmark(mCursor);
        mCursor.close();
        return bookmark;
    }

    /**
     * Reads the row the cursor is on, by column name. It does not move or close the cursor; the
     * caller positions and closes it.
     */
    public Bookmark getBookmark(Cursor cursor){

        Bookmark bookmark = new Bookmark();
        bookmark.setId(cursor.getInt(cursor.getColumnIndex("id")));
        bookmark.setBookUrl(cursor.getString(cursor.getColumnIndex("book_url")));
        bookmark.setBookId(cursor.getString(cursor.getColumnIndex("book_id")));
        bookmark.setBookCsid(cursor.getInt(cursor.getColumnIndex("book_csid")));
        bookmark.setPageNum(cursor.getInt(cursor.getColumnIndex("page_num")));
        bookmark.setPageName(cursor.getString(cursor.getColumnIndex("page_name")));

        return bookmark;
    }

    /**
     * Returns an empty list when nothing matches, and otherwise every match ordered by id
     * descending.
     */
    public ArrayList<Bookmark> getBookmarks(String bookId, int bookCsid){
        String sqlQuery = "SELECT id, book_url, book_id, book_csid, page_num, page_name  " +
                "FROM bookmark_master " +
                "WHERE book_id = ? " + "AND book_csid = " + bookCsid + " ORDER BY id DESC";
        mCursor = mDatabase.rawQuery(sqlQuery, new String[]{String.valueOf(bookId)});
        ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
        if(mCursor.getCount()>0){
            mCursor.moveToFirst();
            for(int i=0; i<mCursor.getCount(); i++){
                bookmarks.add(getBookmark(mCursor));
                mCursor.moveToNext();
            }
        }
        mCursor.close();
        return bookmarks;
    }

    /**
     * Returns true both when a matching bookmark already exists (no insert) and after a new
     * insert, so true means the bookmark is present. Example: adding page 5 twice inserts one row
     * and returns true both times.
     */
    public boolean addBookmark(Bookmark bookmark){

        String sqlQuery = "SELECT * FROM bookmark_master WHERE book_id = ?" +
                " AND book_csid = " + bookmark.getBookCsid() + " AND page_num = '" + bookmark.getPageNum() + "'";
        mCursor = mDatabase.rawQuery(sqlQuery, new String[]{String.valueOf(bookmark.getBookId())});
        if(mCursor.getCount()>0){
            mCursor.close();
            return true;
        }
        mCursor.close();

        try{
            ContentValues values = new ContentValues();
            values.put("book_url", bookmark.getBookUrl());
            values.put("book_id", bookmark.getBookId());
            values.put("book_csid", bookmark.getBookCsid());
            values.put("page_num", bookmark.getPageNum());
            values.put("page_name", bookmark.getPageName());
            mDatabase.insert("bookmark_master", null, values);
            return true;
        }catch (Exception e){
            e.getStackTrace();
            return false;
        }
    }

    public boolean deleteBookmark(Bookmark bookmark){
        try{
            // The delete count is ignored, so true is also returned when no row matched.
            mDatabase.delete("bookmark_master", "id = ? AND book_csid = ? ", new String[]{String.valueOf(bookmark.getId()), String.valueOf(bookmark.getBookCsid())});
            return true;
        }catch (Exception e){
            e.getStackTrace();
            return false;
        }
    }

    public boolean deleteBookmarks(String bookId, int bookCsid){

        try{
            mDatabase.delete("bookmark_master", "book_id = ? AND book_csid = ? ", new String[]{bookId, String.valueOf(bookCsid)});
            return true;
        }catch (Exception e){
            e.getStackTrace();
            return false;
        }
    }

    /**
     * Builds one DELETE statement with an OR group for each pair bookIds[i] and csids[i]. Example:
     * two ids give "WHERE (book_id = ? AND book_csid = ?) OR (book_id = ? AND book_csid = ?)" with
     * args [id0, csid0, id1, csid1]. If csids is shorter than bookIds, the index error is caught
     * and false is returned.
     */
    public boolean deleBookmarksBybookidAndCsid(String[] bookIds, String[] csids) {
        try {
            StringBuffer strbuf = new StringBuffer();
            Object[] bindArgs = new Object[bookIds.length * 2];
            for (int i = 0; i < bookIds.length; i++) {
                if (i == 0) {
                    strbuf.append("DELETE FROM bookmark_master WHERE (");
                    strbuf.append("book_id = ?  AND book_csid = ?)");
                } else {
                    strbuf.append(" OR (book_id = ?  AND book_csid = ?)");
                }
                bindArgs[i * 2] = bookIds[i];
                bindArgs[i * 2 + 1] = csids[i];

            }
            mDatabase.execSQL(strbuf.toString(), bindArgs);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
