/*
 * Stores books in one SQLite table, history_book_master, where a row can be on a grouped shelf
 * (is_in_bookshelf, book_group_id, ordered by sort_no), in a reading history (is_in_historylist,
 * ordered by history_date), or both. Read methods reopen the database if needed, run a query into
 * the shared cursor field, map each row through getHistoryBook and close the cursor. Writes use
 * getContentValues or hand-built UPDATE and DELETE statements keyed on id plus book_csid. The
 * per-list removal methods clear one flag while the other list still holds the book and delete the
 * row only otherwise. An insert shifts every existing sort_no up by one so the new book takes
 * position 1.
 */
package com.dalvivo.actibook.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;

import java.util.ArrayList;

/**
 * 书架Model
 */
public class HistoryBookModel extends Model {

	/**
	 * Shared by every query method: each call overwrites it and closes it before returning. Nested
	 * calls, such as the sort shifts inside insertOrUpdateHistoryBook, reassign it as well, and
	 * close() closes whichever cursor was assigned last.
	 */
	private Cursor cursor;
	/**
	 * Created lazily by getInstance and reset to null in close(), so the first getInstance after a
	 * close builds a fresh model.
	 */
	private static HistoryBookModel mHistoryBookModel;

	/**
	 * 获取单例
	 * @return
	 */
	public static HistoryBookModel getInstance(Context context){
		// The context passed on the first call is the one used; later calls ignore their context
		// argument until close() clears the instance.
		if (mHistoryBookModel == null){
			mHistoryBookModel = new HistoryBookModel(context);
		}
		return mHistoryBookModel;
	}

	@Override
	public void close() {
		super.close();

		if (cursor!=null)cursor.close();

		// Without this reset, getInstance would keep handing out this closed instance.
		mHistoryBookModel = null;
	}

	private HistoryBookModel(Context context) {
		super(context);
	}

	/**
	 * 取出所有书本信息
	 * 
	 * @return
	 */
	public synchronized ArrayList<HistoryBook> getHistoryBooks() {

		// If mDatabase has been closed, a writable handle is fetched again before querying; every
		// public method repeats this guard.
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}

		// Returns every row whatever its group or its shelf and history flags, so the renumbering
		// helpers that use this list touch every group.
		String sql = "select * from history_book_master ORDER BY sort_no";
		cursor = mDatabase.rawQuery(sql, null);

		ArrayList<HistoryBook> arrayList = new ArrayList<HistoryBook>();
		// No rows gives an empty list, never null, and the cursor is closed on this path too.
		if (cursor.getCount() <= 0) {
			cursor.close();
			return arrayList;
		}

		// The loop runs getCount times, mapping the current row before advancing, so each row is
		// read once in sort_no order.
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			HistoryBook book = getHistoryBook(cursor);
			arrayList.add(book);
			cursor.moveToNext();
		}
		cursor.close();
		return arrayList;
	}

	/**
	 * 获取当前分组下，搜索结果的个数
	 * @param groupId
	 * @param keyword
	 * @return
	 */
	public synchronized int getSearchResultCountInBookShelf(int groupId, String keyword) {

		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}

		// 书名模糊查询，清除空格
		keyword = keyword.replaceAll("^[ \t\u3000]+|[ \t\u3000]+$", "");
		String sql = "select count(*) from "
				+ "history_book_master WHERE "
				+ "title LIKE ? "
				+ " AND book_group_id = " + groupId
				+ " AND is_in_bookshelf = 1 ";

		cursor = mDatabase.rawQuery(sql, new String[] { "%" + keyword + "%" });

		// count(*) yields one row even when nothing matches, so the value read below is 0 for no
		// matches.
		if (cursor.getCount() <= 0) {
			cursor.close();
			return 0;
		}

		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * 获取当前分组下，本地书本的个数
	 * @param groupId
	 * @return
	 */
	public synchronized int getHistoryBooksCountInBookShelf(int groupId) {

		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}

		// groupId is an int concatenated into the SQL; only rows on the shelf in that group are
		// counted.
		String sql = "select count(*) from "
				+ "history_book_master WHERE "
				+ "book_group_id = " + groupId
				+ " AND is_in_bookshelf = 1 ";

		cursor = mDatabase.rawQuery(sql, null);

		if (cursor.getCount() <= 0) {
			cursor.close();
			return 0;
		}

		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	
	
	/**
	 * 根据分组id 取得搜索结果
	 * @param groupId
	 * @param keyword
	 * @return
	 */
	public synchronized ArrayList<HistoryBook> getSearchResultInBookShelf(int groupId, String keyword) {

		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}

		// 书名模糊查询，清除空格
		keyword = keyword.replaceAll("^[ \t\u3000]+|[ \t\u3000]+$", "");
		// Uses the same filter as getSearchResultCountInBookShelf, so for the same arguments the
		// list length equals that count; rows come back in shelf order.
		String sql = "select * from "
				+ "history_book_master WHERE "
				+ "title LIKE ? "
				+ " AND book_group_id = " + groupId
				+ " AND is_in_bookshelf = 1 "
				+ " ORDER BY sort_no";

		cursor = mDatabase.rawQuery(sql, new String[] { "%" + keyword + "%" });

		ArrayList<HistoryBook> arrayList = new ArrayList<HistoryBook>();
		if (cursor.getCount() <= 0) {
			cursor.close();
			return arrayList;
		}

		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			HistoryBook book = getHistoryBook(cursor);
			arrayList.add(book);
			cursor.moveToNext();
		}
		cursor.close();
		return arrayList;
	}

	/**
	 * 取得当前分组下，isInBookShelf =1 ，为在书架上的书
	 * @param groupId
	 * @return
	 */
	public synchronized ArrayList<HistoryBook> getHistoryBooksInBookShelf(int groupId) {

		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}

		String sql = "select * from "
				+ "history_book_master WHERE "
				+ "book_group_id = " + groupId
				+ " AND is_in_bookshelf = 1 "
				+ " ORDER BY sort_no";

		cursor = mDatabase.rawQuery(sql, null);

		ArrayList<HistoryBook> arrayList = new ArrayList<HistoryBook>();
		if (cursor.getCount() <= 0) {
			cursor.close();
			return arrayList;
		}

		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			HistoryBook book = getHistoryBook(cursor);
			arrayList.add(book);
			cursor.moveToNext();
		}
		cursor.close();
		return arrayList;
	}

	/**
	 * 取出历史信息里面的书籍，以时间降序排序
	 * @return
	 */
	public synchronized ArrayList<HistoryBook> getHistoryBooksInHistoryBookListDescendingHistoryDate() {

		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}

		// Only rows flagged in the history list are returned, newest history_date first, following
		// SQLite's ordering of the stored values.
		String sql = "select * from " 
				+ "history_book_master WHERE "
				+ "is_in_historylist = 1 "
				+ " ORDER BY history_date DESC";
		cursor = mDatabase.rawQuery(sql, null);

		ArrayList<HistoryBook> arrayList = new ArrayList<HistoryBook>();
		if (cursor.getCount() <= 0) {
			cursor.close();
			return arrayList;
		}

		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			HistoryBook book = getHistoryBook(cursor);
			arrayList.add(book);
			cursor.moveToNext();
		}
		cursor.close();
		return arrayList;
	}

	/**
	 * 取出历史信息里面的书籍，以时间升序排序
	 * @return
	 */
	public synchronized ArrayList<HistoryBook> getHistoryBooksInHistoryBookListAscendingHistoryDate() {

		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}

		// Same query as the descending version, with the order reversed.
		String sql = "select * from " 
				+ "history_book_master WHERE "
				+ "is_in_historylist = 1 "
				+ " ORDER BY history_date ASC";
		cursor = mDatabase.rawQuery(sql, null);

		ArrayList<HistoryBook> arrayList = new ArrayList<HistoryBook>();
		if (cursor.getCount() <= 0) {
			cursor.close();
			return arrayList;
		}

		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			HistoryBook book = getHistoryBook(cursor);
			arrayList.add(book);
			cursor.moveToNext();
		}
		cursor.close();
		return arrayList;
	}

	/**
	 * 根据Cursor获取HistoryBook
	 * @param cursor
	 * @return
	 */
	private HistoryBook getHistoryBook(Cursor cursor){
		// Expects the cursor to be positioned on a row of a select *, so every column named here
		// exists. Integer flag columns become booleans, with 0 as false and any other value as
		// true. getContentValues writes them back as 1 or 0, so the two methods are inverse column
		// maps and a new column has to be added to both.
		HistoryBook book = new HistoryBook();

		book.setId(cursor.getString(cursor.getColumnIndex("id")));
		book.setCsid(cursor.getInt(cursor.getColumnIndex("book_csid")));
		book.setPassword(cursor.getString(cursor.getColumnIndex("password")));
		book.setBookUrl(cursor.getString(cursor.getColumnIndex("book_url")));
		book.setUserID(cursor.getString(cursor.getColumnIndex("user_id")));
		book.setUserGroupID(cursor.getString(cursor.getColumnIndex("user_group_id")));
		book.setAuthorString(cursor.getString(cursor.getColumnIndex("author_string")));
		book.setAuthVersion(cursor.getString(cursor.getColumnIndex("auth_version")));
		book.setName(cursor.getString(cursor.getColumnIndex("name")));
		book.setTitle(cursor.getString(cursor.getColumnIndex("title")));		
		book.setTotal(cursor.getString(cursor.getColumnIndex("total")));
		book.setToright(cursor.getInt(cursor.getColumnIndex("toright"))==0?false:true);
		book.setCover(cursor.getInt(cursor.getColumnIndex("cover"))==0?false:true);
		book.setW(cursor.getString(cursor.getColumnIndex("w")));
		book.setH(cursor.getString(cursor.getColumnIndex("h")));
		book.setDivW(cursor.getString(cursor.getColumnIndex("div_w")));
		book.setDivH(cursor.getString(cursor.getColumnIndex("div_h")));
		book.setXmlkey(cursor.getString(cursor.getColumnIndex("xml_key")));
		book.setBookMusicFileName(cursor.getString(cursor.getColumnIndex("book_music_file_name")));
		book.setZooms(cursor.getString(cursor.getColumnIndex("zooms")));
		book.setParsingName(cursor.getInt(cursor.getColumnIndex("is_parsing_name"))==0?false:true);
		book.setParsingTitle(cursor.getInt(cursor.getColumnIndex("is_parsing_title"))==0?false:true);
		book.setParsingTotal(cursor.getInt(cursor.getColumnIndex("is_parsing_total"))==0?false:true);
		book.setParsingW(cursor.getInt(cursor.getColumnIndex("is_parsing_w"))==0?false:true);
		book.setParsingH(cursor.getInt(cursor.getColumnIndex("is_parsing_h"))==0?false:true);
		book.setParsingDiv(cursor.getInt(cursor.getColumnIndex("is_parsing_div"))==0?false:true);
		book.setParsingStep(cursor.getInt(cursor.getColumnIndex("is_parsing_step"))==0?false:true);
		book.setParsingXmlKey(cursor.getInt(cursor.getColumnIndex("is_parsing_xml_key"))==0?false:true);
		book.setParsingBookMusic(cursor.getInt(cursor.getColumnIndex("is_parsing_book_music"))==0?false:true);
		book.setParsedError(cursor.getInt(cursor.getColumnIndex("is_parsed_error"))==0?false:true);
		book.setBookXMLParsedLocalOnly(cursor.getInt(cursor.getColumnIndex("is_book_xml_parsed_local_only"))==0?false:true);
		book.setHavingCover(cursor.getInt(cursor.getColumnIndex("is_having_cover"))==0?false:true);
		book.setToLeft(cursor.getInt(cursor.getColumnIndex("is_to_left"))==0?false:true);
		book.setHavingDownloadMode(cursor.getInt(cursor.getColumnIndex("is_having_download_mode"))==0?false:true);
		book.setHavingNoCache(cursor.getInt(cursor.getColumnIndex("is_having_nocache"))==0?false:true);
		book.setSortNo(cursor.getInt(cursor.getColumnIndex("sort_no")));
		book.setDownloadCompleted(cursor.getInt(cursor.getColumnIndex("is_download_completed"))==0?false:true);
		book.setDownloadedFileCount(cursor.getString(cursor.getColumnIndex("downloaded_file_count")));
		book.setDownloadedTotalFileCount(cursor.getInt(cursor.getColumnIndex("downloaded_file_totalcount")));
		book.setIsDrm(cursor.getInt(cursor.getColumnIndex("is_drm")) == 0 ? false : true);
		book.setBookGroupId(cursor.getInt(cursor.getColumnIndex("book_group_id")));
		book.setHistory_date(cursor.getString(cursor.getColumnIndex("history_date")));
		book.setReaded(cursor.getInt(cursor.getColumnIndex("is_readed")) == 0 ? false : true);
		book.setIsInBookShelf(cursor.getInt(cursor.getColumnIndex("is_in_bookshelf")) == 0 ? false : true);
		book.setIsInHistoryList(cursor.getInt(cursor.getColumnIndex("is_in_historylist")) == 0 ? false : true);
		book.setSpread(cursor.getInt(cursor.getColumnIndex("is_spread")) == 0 ? false : true);

		return book;
	}

	/**
	 * 根据Id和Csid取得单本书籍
	 * @param bookId
	 * @param csid
	 * @return
	 */
	public synchronized HistoryBook getHistoryBookByBookId(String bookId, int csid) {

		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}

		// Matches on the id and book_csid pair. If several rows share it, the one with the lowest
		// sort_no is returned, and null is returned when none match. bookId goes through
		// String.valueOf, so a null id is bound as the text "null".
		String sql = "select * from " 
				+ "history_book_master where "
				+ "id = ? AND "
				+ "book_csid = " + csid 
				+ " ORDER BY sort_no";
		cursor = mDatabase.rawQuery(sql, new String[] { String.valueOf(bookId) });
		if (cursor.getCount() <= 0) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		HistoryBook book = getHistoryBook(cursor);
		cursor.close();
		return book;
	}

	/**
	 * 取出需要删除的书，只返回显示需要的值
	 * @param bookId
	 * @param csid
	 * @return
	 */
	public synchronized HistoryBook getDeleteHistoryBookByBookId(String bookId, int csid) {

		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}

		// Reads only five columns, so the returned book has just id, csid, name, sort_no and the
		// history flag set, with every other field as a fresh HistoryBook has it. Passing it to
		// updateHistoryBook would write those untouched fields over the stored row.
		String sql = "select id , name , " 
				+ "book_csid , " 
				+ "is_in_historylist , " 
				+ "sort_no"   
				+ " from history_book_master where "
				+ "id = ? AND "
				+ "book_csid = " + csid 
				+ " ORDER BY sort_no";

		cursor = mDatabase.rawQuery(sql, new String[] { String.valueOf(bookId) });
		if (cursor.getCount() <= 0) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		HistoryBook book = new HistoryBook();
		book.setId(cursor.getString(cursor.getColumnIndex("id")));
		book.setCsid(cursor.getInt(cursor.getColumnIndex("book_csid")));
		book.setName(cursor.getString(cursor.getColumnIndex("name")));
		book.setSortNo(cursor.getInt(cursor.getColumnIndex("sort_no")));
		book.setIsInHistoryList(cursor.getInt(cursor.getColumnIndex("is_in_historylist")) == 0 ? false : true);
		cursor.close();
		return book;
	}

	/**
	 * 除了删除的那本书，之后的书本全部前进一位
	 * @param sortNo
	 */
	private void moveSortNoAhead(int sortNo){
		// Walks every row, in all groups and both lists, and decrements sort_no for those after
		// the removed position. For example, removing sort_no 3 from 1..5 turns 4 and 5 into 3 and
		// 4, while 1 and 2 stay. Each changed row is written back with a full-row update.
		ArrayList<HistoryBook> books = getHistoryBooks();
		for(int i = 0; i < books.size(); i++){
			if(books.get(i).getSortNo() > sortNo){
				books.get(i).setSortNo(books.get(i).getSortNo()-1);
				updateHistoryBook(books.get(i));
			}
		}
	}

	/**
	 * 删除单本书的时候，前移后面的序列
	 * @param sortNo
	 * @param groupID
	 */
	public synchronized void moveSortNoAhead(int sortNo, int groupID){
		// Applies the same shift as the private overload but only to shelf books in groupID; all
		// other rows keep their sort_no.
		ArrayList<HistoryBook> books = getHistoryBooksInBookShelf(groupID);
		for(int i = 0; i < books.size(); i++){
			if(books.get(i).getSortNo() > sortNo){
				books.get(i).setSortNo(books.get(i).getSortNo()-1);
				updateHistoryBook(books.get(i));
			}
		}
	}

	/**
	 * 在插入书的时候，调用
	 * 全部书籍向后移动一位，空出第一位
	 */
	private void moveSortNoBehind() {
		// Adds one to every row's sort_no, e.g. 1,2,3 becomes 2,3,4, which leaves position 1 free
		// for the book being inserted.
		ArrayList<HistoryBook> books = getHistoryBooks();
		for(int i = 0; i < books.size(); i++){
			books.get(i).setSortNo(books.get(i).getSortNo() + 1);
			updateHistoryBook(books.get(i));
		}
	}

	/**
	 * 按当前顺序把书架上的书重新编号为1开始的连续序号
	 * @param groupID
	 */
	public synchronized void repairSortNo(int groupID){
		// Follows the sort_no order returned by getHistoryBooksInBookShelf and rewrites the
		// positions as 1..n, e.g. 2, 5, 9 become 1, 2, 3. This closes the gaps left by the
		// list-removal methods, which keep sort_no unchanged.
		ArrayList<HistoryBook> historyBooks = getHistoryBooksInBookShelf(groupID);
		for(int i = 0; i < historyBooks.size(); i++){
			historyBooks.get(i).setSortNo(i + 1);
			updateHistoryBook(historyBooks.get(i));
		}
	}

	/**
	 * 带有判断是否存在，如果插入则后面序列自动+1
	 * 跟新或插入HistoryBook
	 * @param data
	 * @return
	 */
	public synchronized boolean insertOrUpdateHistoryBook(HistoryBook data) {
		// An existing row with the same id and book_csid is overwritten in full from data;
		// otherwise a new row is inserted at position 1.
		String sql = "select * from " 
				+ "history_book_master WHERE "
				+ "id = ? AND "
				+ "book_csid = " + data.getCsid() 
				+ " ";
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		
		cursor = mDatabase.rawQuery(sql, new String[] { String.valueOf(data.getId()) });
		if (cursor.getCount() > 0) {
			cursor.close();
			try {
				mDatabase.update("history_book_master", getContentValues(data), "id"
						+ " =  ? AND "
						+ "book_csid = ?",
						new String[] { data.getId(), String.valueOf(data.getCsid()) });
				return true;
			} catch (Exception e) {
				e.getStackTrace();
				return false;
			}
		} else {
			cursor.close();
			// 排序自动后移一位
			moveSortNoBehind();
			// The shift has already been written before the insert, so a failed insert leaves
			// every row at its +1 value. data itself is changed to sort_no 1.
			// SQLiteDatabase.insert reports errors by returning -1, and that value is not checked,
			// so true comes back whenever no exception escapes.
			data.setSortNo(1);
			try {
				mDatabase.insert("history_book_master", null,
						(getContentValues(data)));
				return true;
			} catch (Exception e) {
				e.getStackTrace();
				return false;
			}
		}
	}
	
	/**
	 * 根据id和csid删除本地书籍
	 * @param data
	 * @return
	 */
	public synchronized boolean deleteHistoryBook(HistoryBook data) {
		
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		
		try {
			// 排序前移一位
			moveSortNoAhead(data.getSortNo());
			// Deletes the row regardless of its shelf and history flags, unlike the two
			// list-specific removal methods.
			mDatabase.delete("history_book_master", "id =  ? AND "
					+ "book_csid = ?" ,
					new String[] { data.getId(), String.valueOf(data.getCsid()) });
			return true;
		} catch (Exception e) {
			e.getStackTrace();
			return false;
		}
	}
	
	/**
	 * 根据id和csid从书架中删除，删除后不移动后项的排序，如果在历史记录表里有记录，修改其IsInShelf为false，保持sortno不变
	 * @param data
	 * @param groupID
	 * @return
	 */
	public synchronized boolean deleteHistoryBookFromBookShelf(HistoryBook data, int groupID) {
		
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		
		try {
			// The choice rests on data's in-memory history flag, not the stored row, and the
			// update writes every column of data, not only is_in_bookshelf.
			if(data.isInHistoryList()){
				data.setIsInBookShelf(false);
				mDatabase.update("history_book_master", getContentValues(data), "id"
						+ " =  ? AND "
						+ "book_csid = ?",
						new String[] { data.getId(), String.valueOf(data.getCsid() ) });
			}else{
				mDatabase.delete("history_book_master", "id =  ? AND "
						+ "book_csid = ?" ,
						new String[] { data.getId(), String.valueOf(data.getCsid()) });
			}

			return true;
		} catch (Exception e) {
			e.getStackTrace();
			return false;
		}
	}

	/**
	 * 根据id和csid从书架中删除，删除后不移动后项的排序，如果在历史记录表里有记录，修改其IsInShelf为false，保持sortno不变
	 * @param bookIds
	 * @param bookCsids
	 * @return
	 */
	public synchronized boolean deleteHistoryBookFromBookShelf(String[] bookIds, String[] bookCsids) {

		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}

		try {
			// bookIds and bookCsids are paired by index, and each csid is parsed with
			// Integer.valueOf, so a non-numeric csid throws and the method returns false before
			// any SQL runs. For ids {"a","b"} and csids {"3","5"}, the DELETE reads WHERE (id = ?
			// AND book_csid = 3 AND is_in_historylist = 0) OR (id = ? AND book_csid = 5 AND
			// is_in_historylist = 0) with args a, b, and the UPDATE gets one WHEN per pair.
			StringBuffer updBuffer = new StringBuffer();
			StringBuffer delBuffer = new StringBuffer();
			ArrayList<String> updArgs = new ArrayList<String>();
			ArrayList<String> delArgs = new ArrayList<String>();
			updBuffer.append("UPDATE history_book_master SET is_in_bookshelf = CASE ");
			for (int i = 0; i < bookCsids.length; i++) {
				updBuffer.append(" WHEN id = ?"
						+ " AND book_csid = " + Integer.valueOf(bookCsids[i])
						+ " AND is_in_historylist = 1" + " THEN 0");
				updArgs.add(bookIds[i]);

				// The first pair opens the DELETE statement; each later pair is joined with OR.
				if(i == 0){
					delBuffer.append("DELETE FROM history_book_master WHERE "
							+ "(id = ?"
							+ " AND book_csid = " + Integer.valueOf(bookCsids[i])
							+ " AND is_in_historylist = 0"+")"
					);
				}else{
					delBuffer.append(" OR "
							+"(id = ?"
							+ " AND book_csid = " + Integer.valueOf(bookCsids[i])
							+ " AND is_in_historylist = 0"+")"
					);
				}
				delArgs.add(bookIds[i]);
			}
			// The UPDATE has no WHERE, so every row is evaluated, and any row matching no WHEN
			// keeps its is_in_bookshelf through ELSE.
			updBuffer.append(" ELSE is_in_bookshelf END");

			// The DELETE only hits rows with is_in_historylist = 0 and the UPDATE only rows with
			// it set to 1, so the two statements touch disjoint rows and their order does not
			// change the result.
			mDatabase.execSQL(delBuffer.toString(), delArgs.toArray());
			mDatabase.execSQL(updBuffer.toString(), updArgs.toArray());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 根据id和csid从最近历史记录中删除，删除时不移动后项的排序，如果在书架有，修改IsinHistroy为false，保持sortno不变
	 * @param data
	 * @return
	 */
	public synchronized boolean deleteHistoryBookFromHistoryBookList(HistoryBook data) {
		
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		
		try {
			// Mirrors deleteHistoryBookFromBookShelf: while data says the book is on the shelf,
			// the row is kept with only the history flag cleared; otherwise it is deleted. The
			// decision again comes from data's in-memory flag.
			if(data.isInBookShelf()){
				data.setIsInHistoryList(false);
				mDatabase.update("history_book_master", getContentValues(data), "id"
						+ " =  ? AND "
						+ "book_csid = ?",
						new String[] { data.getId(), String.valueOf(data.getCsid()) });
			}else{
				mDatabase.delete("history_book_master", "id =  ? AND "
						+ "book_csid = ?" ,
						new String[] { data.getId(), String.valueOf(data.getCsid()) });
			}
			return true;
		} catch (Exception e) {
			e.getStackTrace();
			return false;
		}
	}
	
	/**
	 * 根据id和csid局部更新排列序号
	 * @param datas
	 * @return
	 */
	public synchronized boolean updateSortNoHistoryBook(ArrayList<HistoryBook> datas) {
		
		try {
			if (!mDatabase.isOpen()) {
				mDatabase = getWritableDatabase();
			}
			// Builds a single UPDATE whose CASE has one WHEN per book; two books give two WHENs
			// and two bound ids in the same order. Rows that are not listed keep their sort_no
			// through ELSE.
			String sql = "UPDATE history_book_master SET "
					+ "sort_no = CASE ";
			ArrayList<String> args = new ArrayList<String>();
			for (HistoryBook book : datas) {
				sql += " WHEN id = ? AND book_csid"
						+ " = " + String.valueOf(book.getCsid())
						+ " THEN '" + book.getSortNo() + "'";
				args.add(String.valueOf(book.getId()));
			}

			sql += " ELSE sort_no END ";
			mDatabase.execSQL(sql, args.toArray());
			return true;
		} catch (Exception e) {
			e.getStackTrace();
			return false;
		}
	}

	/**
	 * 根据Id&csid更新书籍
	 * 
	 * @param data
	 * @return
	 */
	public synchronized boolean updateHistoryBook(HistoryBook data) {
		try {
			if (!mDatabase.isOpen()) {
				mDatabase = getWritableDatabase();
			}
			// Writes every column from data over the row with the same id and book_csid. The
			// affected-row count is not checked, so true is returned even when no row matches.
			mDatabase.update("history_book_master", getContentValues(data), "id"
					+ " = ? "
					+ " AND book_csid = ?",
					new String[] { data.getId(), String.valueOf(data.getCsid()) });
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 根据Id&csid重置历史记录中书籍的书架和下载状态
	 *
	 * @return
	 */
	public synchronized boolean updateHistoryBook(String[] bookIds, String[] bookCsids) {
		try {
			if (!mDatabase.isOpen()) {
				mDatabase = getWritableDatabase();
			}

			// execSQL只执行一条语句，逐条执行
			for (int i = 0; i < bookIds.length; i++) {
				// Only rows still in the history list are reset: taken off the shelf, marked
				// unread, and cleared of download progress. Other rows are left untouched. A
				// non-numeric csid throws, the method returns false, and pairs handled earlier in
				// the loop stay updated.
				mDatabase.execSQL("UPDATE history_book_master SET "
								+ "is_in_bookshelf= 0,"
								+ "is_readed = 0,"
								+ "downloaded_file_count = 0,"
								+ "is_download_completed = 0"
								+ " WHERE id = ?"
								+ " AND book_csid = " + Integer.valueOf(bookCsids[i]
						) + " AND is_in_historylist = 1"
								+ ";",
						new Object[] { bookIds[i] }
				);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	private ContentValues getContentValues(HistoryBook book) {
		// Writes every column that getHistoryBook reads, including the key columns id and
		// book_csid; booleans are stored as 1 or 0.
		ContentValues values = new ContentValues();
		values.put("id", book.getId());
		values.put("book_csid", book.getCsid());
		values.put("password", book.getPassword());
		values.put("book_url", book.getBookUrl());
		values.put("user_id", book.getUserID());
		values.put("user_group_id", book.getUserGroupID());
		values.put("author_string", book.getAuthorString());
		values.put("auth_version", book.getAuthVersion());
		values.put("name", book.getName());
		values.put("title", book.getTitle());		
		values.put("total", book.getTotal());
		values.put("toright", book.getToright() ? 1:0);
		values.put("cover", book.getCover() ? 1:0);
		values.put("w", book.getW());
		values.put("h", book.getH());
		values.put("div_w", book.getDivW());
		values.put("div_h", book.getDivH());
		values.put("xml_key", book.getXmlkey());
		values.put("book_music_file_name", book.getBookMusicFileName());
		values.put("zooms", book.getZooms());
		values.put("is_parsing_name", book.isParsingName() ? 1:0);
		values.put("is_parsing_title", book.isParsingTitle() ? 1:0);
		values.put("is_parsing_total", book.isParsingTotal() ? 1:0);
		values.put("is_parsing_w", book.isParsingW() ? 1:0);
		values.put("is_parsing_h", book.isParsingH() ? 1:0);
		values.put("is_parsing_div", book.isParsingDiv() ? 1:0);
		values.put("is_parsing_step", book.isParsingStep() ? 1:0);
		values.put("is_parsing_xml_key", book.isParsingXmlKey() ? 1:0);
		values.put("is_parsing_book_music", book.isParsingBookMusic() ? 1:0);
		values.put("is_parsed_error", book.isParsedError() ? 1:0);
		values.put("is_book_xml_parsed_local_only", book.isBookXMLParsedLocalOnly() ? 1:0);
		values.put("is_having_cover", book.isHavingCover() ? 1:0);
		values.put("is_to_left", book.isToLeft() ? 1:0);
		values.put("is_having_download_mode", book.isHavingDownloadMode() ? 1:0);
		values.put("is_having_nocache", book.isHavingNoCache() ? 1:0);
		values.put("sort_no", book.getSortNo());
		values.put("is_download_completed", book.getIsDownloadCompleted() ? 1:0);
		values.put("downloaded_file_count", book.getDownloadedFileCount());
		values.put("downloaded_file_totalcount", book.getDownloadedTotalFileCount());
		values.put("is_drm", book.isDrm() ? 1:0);
		values.put("book_group_id", book.getBookGroupId());
		values.put("history_date", book.getHistory_date());
		values.put("is_readed", book.isReaded() ? 1:0);
		values.put("is_in_bookshelf", book.isInBookShelf() ? 1:0);
		values.put("is_in_historylist", book.isInHistoryList() ? 1:0);
		values.put("is_spread", book.isSpread() ? 1:0);
		return values;
	}
	
	/**
	 * 设置本地Book根据远程数据
	 * @param book 本地Book
	 * @param webBook 远程数据
	 * @param downloadConfirmExists
	 * @param download 为true时重置下载状态
	 */
	public synchronized void setHistoryBookData(HistoryBook book, Book webBook,
			Boolean downloadConfirmExists, boolean download) {
		// Only changes the object in memory, so the caller still has to save it, e.g. with
		// insertOrUpdateHistoryBook. Fields not copied here keep their local values: id, csid,
		// password, url, user fields, sort_no, group, history data and the parsing flags other
		// than div and step.
		book.setAuthVersion(webBook.getAuthVersion());
		book.setName(webBook.getName());
		book.setTitle(webBook.getTitle());
		book.setTotal(webBook.getTotal());
		book.setToright(webBook.getToRight());
		book.setCover(webBook.getCover());
		// A missing remote width or height becomes an empty string instead of null; otherwise its
		// toString value is stored.
		if(webBook.getW() == null){
			book.setW("");
		}else{
			book.setW(webBook.getW().toString());	
		}
		if(webBook.getH() == null){
			book.setH("");
		}else{
			book.setH(webBook.getH().toString());	
		}
		book.setDivW(webBook.getDivW());
		book.setDivH(webBook.getDivH());
		book.setXmlkey(webBook.getXmlkey());
		book.setBookMusicFileName(webBook.getBookMusicFileName());
		book.setZooms(webBook.getZooms());
		book.setParsingDiv(webBook.getIsParsingDiv());
		book.setParsingStep(webBook.getIsParsingStep());
		book.setParsedError(webBook.getIsParsedError());
		book.setBookXMLParsedLocalOnly(webBook.getIsBookXMLParsedLocalOnly());
		book.setHavingCover(webBook.getIsHavingCover());
		book.setToLeft(webBook.getIsToLeft());
		book.setHavingDownloadMode(webBook.getIsHavingDownloadMode());
		book.setHavingNoCache(webBook.getIsHavingNoCache());

		// With download true, the progress fields go back to "0", false and 0; with false they
		// keep their local values.
		if(download){
			// 将Book里面参数重置
			book.setDownloadedFileCount("0");
			book.setDownloadCompleted(false);
			book.setDownloadedTotalFileCount(0);
		}

		// 新添加的书本显示在书架上
		book.setIsInBookShelf(true);
	}

	/**
	 * 取得同分组下面的所有书籍
	 * @return
	 */
	public synchronized ArrayList<HistoryBook> getHistoryBooksByBookGroupId(int _book_group_id) {

		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}

		// Returns rows of the group whether or not they are on the shelf; with no ORDER BY, they
		// come back in whatever order SQLite yields.
		String sql = "SELECT * FROM history_book_master WHERE book_group_id = " + _book_group_id;
		cursor = mDatabase.rawQuery(sql, null);

		ArrayList<HistoryBook> arrayList = new ArrayList<HistoryBook>();
		if (cursor.getCount() <= 0) {
			cursor.close();
			return arrayList;
		}

		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			HistoryBook book = getHistoryBook(cursor);
			arrayList.add(book);
			cursor.moveToNext();
		}
		cursor.close();
		return arrayList;
	}

	/**
	 * 生成新的UrlDirect书籍id
	 * @return new book id
	 */
	public synchronized String getNewUrlDirectBookId() {

		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}

		// Scans every id, and only ids that start with the fixed prefix count. The digits after
		// that prefix, from index 18 which is the prefix's length, are parsed as an int and the
		// largest is kept. For example, suffixes 3 and 7 give a new suffix of 8, and with no such
		// ids the suffix is 1.
		String sql = "select id from history_book_master";
		cursor = mDatabase.rawQuery(sql, null);
		int max = 0;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			for ( int i=0; i<cursor.getCount(); i++) {
				String bookId = cursor.getString(0);
				// ドメイン部分で文字数決め打ちして取得
				if ( bookId.startsWith("startiasoft.com000")) {
					int num = Integer.parseInt(bookId.substring(18));
					if ( max < num)
						max = num;
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		max++;
		return "startiasoft.com000"+max;
	}

}
