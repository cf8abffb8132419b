/*
 * Base SQLiteOpenHelper for the models: it opens the writable "actibook" database at schema
 * version 11 and exposes it to subclasses as mDatabase. On a fresh install, onCreate builds the
 * full current schema of five tables. On an existing database, onUpgrade applies each version step
 * whose condition matches the stored version, in order. Each step has its own try/catch, so a
 * failing statement ends only its own step: earlier statements in that step stay applied and later
 * steps still run.
 */
package com.dalvivo.actibook.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class Model extends SQLiteOpenHelper implements DatabaseConst{

    /**
     * SQLiteOpenHelper calls onUpgrade when the stored version is lower than this. A schema change
     * needs both a new onUpgrade step and a matching onCreate change.
     */
    private static final int DATABASE_VERSION = 11;

    protected SQLiteDatabase mDatabase=null;

    public Model(Context context){
        super(context, "actibook", null, DATABASE_VERSION);
        // Opening here runs onCreate or onUpgrade on first use. Each subclass instance is its own
        // helper with its own connection.
        mDatabase=this.getWritableDatabase();
    }



    /**
     * A fresh install goes straight to version 11 tables, including the columns added by later
     * upgrade steps, so onUpgrade never runs for it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createBookmarkTable(db);
        createHistoryBookTable(db);
        createPageTable(db);
        createRegistryLinkTable(db);
        createBookGroupTable(db);
    }

    private void createBookmarkTable(SQLiteDatabase db){
        String sqlCreateTable = "CREATE TABLE bookmark_master (id integer not null primary key, book_url text not null, book_id text not null, book_csid integer, page_num integer not null, page_name text not null )";

        db.execSQL(sqlCreateTable);
    }

    private void createHistoryBookTable(SQLiteDatabase db){
        // Includes every column added by the upgrade steps, except the two that step 9 drops.
        String sqlCreateTable = "CREATE TABLE history_book_master (id text, book_csid integer, password text, book_url text, user_id text, user_group_id text, author_string text, auth_version text, name text, title text, total text, toright integer, cover integer, w text, h text, div_w text, div_h text, stepx text, stepy text, xml_key text, book_music_file_name text, zooms text, zoom_levels text , is_parsing_name integer, is_parsing_title integer, is_parsing_total integer, is_parsing_w integer, is_parsing_h integer, is_parsing_div integer, is_parsing_step integer, is_parsing_xml_key integer, is_parsing_book_music integer, is_parsed_error integer, is_book_xml_parsed_local_only integer, is_having_cover integer, is_to_left integer, is_having_download_mode integer, is_having_nocache integer, sort_no integer, is_download_completed integer, downloaded_file_count integer, downloaded_file_totalcount integer, is_drm integer, book_group_id integer not null DEFAULT 0, history_date integer, is_readed integer, is_in_bookshelf integer, is_in_historylist integer, is_spread integer )";
        db.execSQL(sqlCreateTable);
    }

    private void createPageTable(SQLiteDatabase db){
        String sqlCreateTable = "CREATE TABLE page (book_id text not null , page_no integer not null , download_video_size text, download_video integer not null DEFAULT 1 )";
        db.execSQL(sqlCreateTable);
    }

    private void createRegistryLinkTable(SQLiteDatabase db) {

        String sqlCreateTable = "CREATE TABLE link (id integer primary key , book_id integer not null , page_no integer not null , goto_page_no integer , url text , comment text , kind integer not null )";
        db.execSQL(sqlCreateTable);
    }

    private void createBookGroupTable(SQLiteDatabase db) {

        String sqlCreateTable = "CREATE TABLE book_group_master (id integer not null primary key, book_group_name text, sort_no integer not null)";
        db.execSQL(sqlCreateTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Runs only for version exactly 1, so a database stored at 2 or 3 skips this step. The new
        // download counter starts at 0 for existing rows.
        if(oldVersion == 1 && newVersion > 1){
            try{
                String sqlAddColumns = "ALTER TABLE history_book_master add is_download_mode_selected integer";
                db.execSQL(sqlAddColumns);

                sqlAddColumns = "ALTER TABLE history_book_master add is_download_completed integer";
                db.execSQL(sqlAddColumns);

                sqlAddColumns = "ALTER TABLE history_book_master add downloaded_file_count integer";
                db.execSQL(sqlAddColumns);

                String sqlUpdate = "UPDATE history_book_master SET downloaded_file_count = 0";
                db.execSQL(sqlUpdate);

            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Adds book_id to bookmarks and fills it by matching each bookmark's book_url against
        // history rows. Example: a bookmark whose URL equals a history row with id "B7" gets
        // book_id "B7". With no match it gets "". When several history rows share a URL, the last
        // one read wins, because the inner loop does not stop at the first match.
        if(oldVersion < 4 && newVersion >= 4) {
            try{
                String sqlAddColumns = "ALTER TABLE history_book_master add is_drm TEXT";
                db.execSQL(sqlAddColumns);
                sqlAddColumns = "ALTER TABLE bookmark_master add book_id TEXT";
                db.execSQL(sqlAddColumns);
                String sqlSelect = "SELECT id, book_url FROM history_book_master";
                Cursor cursor = db.rawQuery(sqlSelect, null);
                try{
                String[] ids = new String[cursor.getCount()];
                String[] urls = new String[cursor.getCount()];
                // With no history rows, bookmarks are left untouched and their new book_id stays
                // null.
                if(cursor.getCount()>0){
                    cursor.moveToFirst();
                    for(int i=0;i<cursor.getCount();i++){
                        ids[i] = cursor.getString(cursor.getColumnIndex("id"));
                        urls[i] = cursor.getString(cursor.getColumnIndex("book_url"));
                        cursor.moveToNext();
                    }
                    cursor.close();

                    String sqlBookmark = "SELECT id, book_url FROM bookmark_master";
                    Cursor cursor2 = db.rawQuery(sqlBookmark, null);
                    if(cursor2.getCount()>0){
                        cursor2.moveToFirst();
                        for(int i=0;i<cursor2.getCount();i++){
                            ContentValues values = new ContentValues();
                            String bookId = "";
                            for(int j=0;j<urls.length;j++){
                                if(urls[j].equals(cursor2.getString(cursor2.getColumnIndex("book_url")))){
                                    bookId = ids[j];
                                }
                            }
                            values.put("book_id", bookId);
                            // Each bookmark is updated by its own id, one statement per row.
                            db.update("bookmark_master", values, "id = '" + cursor2.getString(cursor2.getColumnIndex("id")) + "'", null);
                            cursor2.moveToNext();
                        }
                    }
                    cursor2.close();
                }
                }finally{
                    // Covers the paths where the early close at the end of the loop is not
                    // reached: an empty history table or an exception.
                    cursor.close();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Databases older than 5 have no page table, so it is created here with the same
        // definition as onCreate.
        if(oldVersion < 5) {
            try{
                createPageTable(db);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // All existing books go into group 0 and are marked as read, and then the group and link
        // tables are created.
        if(oldVersion < 6) {
            try{
                String sqlAddColumns = "ALTER TABLE history_book_master add book_group_id integer not null DEFAULT 0";
                db.execSQL(sqlAddColumns);
                sqlAddColumns = "ALTER TABLE history_book_master add history_date integer";
                db.execSQL(sqlAddColumns);
                sqlAddColumns = "ALTER TABLE history_book_master add is_readed integer";
                db.execSQL(sqlAddColumns);

                //データの移行
                ContentValues values = new ContentValues();
                values.put("book_group_id", 0);
                db.update("history_book_master", values, null, null);
                values = new ContentValues();
                values.put("is_readed", 1);
                //既読表示
                db.update("history_book_master", values, null, null);

                createBookGroupTable(db);
                createRegistryLinkTable(db);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(oldVersion < 7){
            try{
                String sqlAddColumns = "ALTER TABLE history_book_master add is_in_bookshelf integer";
                db.execSQL(sqlAddColumns);
                sqlAddColumns = "ALTER TABLE history_book_master add is_in_historylist integer";
                db.execSQL(sqlAddColumns);

                //データの移行
                ContentValues values = new ContentValues();
                // Books that existed before version 7 are shown both on the bookshelf and in the
                // history list.
                values.put("is_in_bookshelf", 1);
                db.update("history_book_master", values, null, null);

                values = new ContentValues();
                values.put("is_in_historylist", 1);
                db.update("history_book_master", values, null, null);

                createHistoryBookTable(db);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Failures in this step are swallowed without printing anything.
        if(oldVersion < 8){
            try {
                String sqlAddColumns = "ALTER TABLE history_book_master add user_id text";
                db.execSQL(sqlAddColumns);
                sqlAddColumns = "ALTER TABLE history_book_master add user_group_id text";
                db.execSQL(sqlAddColumns);
            }catch (Exception e){}
        }
        if (oldVersion < 9){
            try {

                String sqlAddColumns = "ALTER TABLE history_book_master add is_having_nocache integer";
                db.execSQL(sqlAddColumns);

                // Copies the streaming flag into the download-mode flag before the later
                // statements in this step drop the streaming column.
                sqlAddColumns = "UPDATE history_book_master SET is_having_download_mode = 1 WHERE is_having_streaming_mode = 1";
                db.execSQL(sqlAddColumns);

                sqlAddColumns = "ALTER TABLE history_book_master add downloaded_file_totalcount integer";
                db.execSQL(sqlAddColumns);

                sqlAddColumns = "UPDATE history_book_master SET downloaded_file_totalcount = 0";
                db.execSQL(sqlAddColumns);

                // The two old columns go last: SQLite before 3.35 has no DROP COLUMN, and there
                // they stay unused instead of stopping the additions above.
                sqlAddColumns = "ALTER TABLE history_book_master DROP COLUMN is_having_streaming_mode";
                db.execSQL(sqlAddColumns);

                sqlAddColumns = "ALTER TABLE history_book_master DROP COLUMN is_download_mode_selected";
                db.execSQL(sqlAddColumns);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(oldVersion < 10){
            try{
                String sqlAddColumns = "ALTER TABLE history_book_master add book_csid integer";
                db.execSQL(sqlAddColumns);

                sqlAddColumns = "ALTER TABLE bookmark_master add book_csid integer";
                db.execSQL(sqlAddColumns);

                // Every existing book and bookmark gets csid 1, which makes them match the
                // book_csid filters used by the model queries.
                sqlAddColumns = "UPDATE history_book_master SET book_csid = 1 ";
                db.execSQL(sqlAddColumns);

                sqlAddColumns = "UPDATE bookmark_master SET book_csid = 1 ";
                db.execSQL(sqlAddColumns);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(oldVersion < 11){
            try{
                String sqlAddColumns = "ALTER TABLE history_book_master add is_spread integer";
                db.execSQL(sqlAddColumns);

                // Existing books default to spread display.
                sqlAddColumns = "UPDATE history_book_master SET is_spread = 1 ";
                db.execSQL(sqlAddColumns);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
