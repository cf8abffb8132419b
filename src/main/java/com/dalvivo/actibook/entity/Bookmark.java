/*
 * Plain holder pairing a page number and name with a book's URL, id and csid, plus its own id, a
 * comment and a relative URL; each value has a getter and setter and no checks.
 */
package com.dalvivo.actibook.entity;

public class Bookmark {

	/**
	 * mId and mPageNum start at -1 and the Strings at null, while mBookCsid, given no initial
	 * value, reads 0 until set.
	 */
	private int mId = -1;
	private String mBookUrl = null;
	private int mPageNum = -1;
	private String mPageName = null;
	private String mComment;
	private String mRelativeUrl;
	private String mBookId = null;
	private int mBookCsid;

	public void setId(int id) {
		this.mId = id;
	}

	public void setBookUrl(String bookUrl) {
		this.mBookUrl = bookUrl;
	}

	public void setPageNum(int pageNum) {
		this.mPageNum = pageNum;
	}

	public void setPageName(String pageName) {
		this.mPageName = pageName;
	}

	public int getId() {
		return mId;
	}

	public String getBookUrl() {
		return mBookUrl;
	}

	public int getPageNum() {
		return mPageNum;
	}

	public String getPageName() {
		return mPageName;
	}
	public void setComment(String comment) {
		this.mComment = comment;
	}
	public String getComment() {
		return mComment;
	}
	public void setRelativeUrl(String relativeUrl) {
		this.mRelativeUrl = relativeUrl;
	}
	public String getRelativeUrl() {
		return mRelativeUrl;
	}
	public void setBookId(String id) {
		this.mBookId = id;
	}
	public String getBookId() {
		return mBookId;
	}

	public void setBookCsid(int bookCsid) {
		this.mBookCsid = bookCsid;
	}

	public int getBookCsid() {
		return mBookCsid;
	}

}
