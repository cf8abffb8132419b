/*
 * Stores a video-download flag and size for each page of a book in the page table, through a
 * shared instance that close() discards. getPage reads one page, and insertOrUpdatePage selects
 * first and then inserts or updates. Pages can be deleted by a single book id or by a
 * comma-separated id list. The static helpers get the instance, run one delete and close it, so
 * the next getInstance opens a new one.
 */
package com.dalvivo.actibook.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dalvivo.actibook.entity.Page;

public class PageModel extends Model {

    private Cursor mCursor;
    private static PageModel mPageModel;

    public static PageModel getInstance(Context context) {
        if (mPageModel == null) {
            mPageModel = new PageModel(context);
        }
        return mPageModel;
    }

    private PageModel(Context context) {
        super(context);
    }

    /**
     * Clearing mPageModel makes the next getInstance build a new helper with a freshly opened
     * database.
     */
    @Override
    public void close(){
        super.close();
        if(mCursor != null){
            mCursor.close();
        }
        mPageModel = null;
    }

    /**
     * When no row matches, a new Page is returned with the defaults of its own constructor.
     */
    public Page getPage(String bookId, int pageNo) {
        String sqlSelect = "SELECT book_id, page_no, download_video, download_video_size" +
                " FROM page WHERE book_id = ? " +
                " AND page_no = " + pageNo + " ";

        mCursor = mDatabase.rawQuery(sqlSelect, new String[]{String.valueOf(bookId)});
        Page page = new Page();
        if (mCursor.getCount() <= 0) {
            mCursor.close();
            return page;
        }
        mCursor.moveToFirst();

        page.setBookID(mCursor.getString(mCursor.getColumnIndex("book_id")));
        page.setPageNo(mCursor.getInt(mCursor.getColumnIndex("page_no")));

        // Only a stored 1 counts as true. Any other value gives false.
        if(mCursor.getInt(mCursor.getColumnIndex("download_video")) == 1){
            page.setDownloadVideo(true);
        }else{
            page.setDownloadVideo(false);
        }

        // Index 3 is download_video_size in the SELECT order.
        page.setMovieSize(mCursor.getString(3));

        mCursor.close();
        return page;
    }

    /**
     * Checks for an existing row first, then updates that row or inserts a new one. Returns true
     * after either write.
     */
    public boolean insertOrUpdatePage(Page page) {
        String sqlSelect = "SELECT * FROM page " +
                "WHERE book_id = ? AND   " +
                "page_no = " + page.getPageNo() + " ";
        mCursor = mDatabase.rawQuery(sqlSelect, new String[]{String.valueOf(page.getBookID())});
        boolean flg = false;
        if (mCursor.getCount() > 0) {
            flg = true;
        }
        mCursor.close();

        try {
            ContentValues values = new ContentValues();
            values.put("book_id", page.getBookID());
            values.put("page_no", page.getPageNo());
            values.put("download_video_size", page.getMovieSize());
            // A Boolean is bound as 1 or 0, which is the value getPage compares with 1.
            values.put("download_video", page.isDownloadVideoi());

            if (!flg) {
                mDatabase.insert("page", null, values);
            } else {
                mDatabase.update("page", values, "book_id = ? AND   " +
                        "page_no = " + page.getPageNo() + " ", new String[]{String.valueOf(page.getBookID())});
            }
            return true;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

    public boolean deletePagesByBookId(String bookId) {
        try {
            mDatabase.delete("page", "book_id = ?", new String[]{String.valueOf(bookId)});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Splits the list on commas, trims each id, strips its quotes, and binds each one to its own
     * placeholder. Example: "'a', 'b''c'" gives args ["a", "b'c"] and "DELETE FROM page WHERE
     * book_id IN (?,?)".
     */
    public boolean delePagesByBookId(String bookIds){
        try {
            StringBuffer strbuf = new StringBuffer();

            String[] ids = bookIds.split(",");
            StringBuilder placeholders = new StringBuilder();
            Object[] bindArgs = new Object[ids.length];
            for (int i = 0; i < ids.length; i++) {
                if (i > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
                bindArgs[i] = unquote(ids[i].trim());
            }

            strbuf.append("DELETE FROM page");
            strbuf.append(" WHERE book_id IN (" + placeholders + ")");
            String sqlUpdate = strbuf.toString();

            mDatabase.execSQL(sqlUpdate, bindArgs);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            e.getStackTrace();
            return false;
        }
    }

    /**
     * Strips one surrounding pair of single quotes and turns each doubled quote inside into a
     * single quote. Text without quotes at both ends, or shorter than 2 characters, such as "'",
     * is returned unchanged.
     */
    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1).replace("''", "'");
        }
        return value;
    }

    public static void deletePagesByBookId(Context context, String bookId){
        // getInstance returns the shared instance, so the close below also closes it for any other
        // holder. The next getInstance then builds a new one.
        PageModel m = PageModel.getInstance(context);
        m.deletePagesByBookId(bookId);
        m.close();
    }

    public static void delePagesByBookId(Context context, String bookIds){
        PageModel m = PageModel.getInstance(context);
        m.delePagesByBookId(bookIds);
        m.close();
    }
}
