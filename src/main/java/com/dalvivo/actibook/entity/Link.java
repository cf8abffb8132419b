/*
 * Plain mutable record for one link: its title, kind, id, page, url, target book id, link page,
 * go-to page and comment, with no logic beyond getters and setters.
 */
package com.dalvivo.actibook.entity;

public class Link
{
	/**
	 * Title starts empty, kind starts at 1 and id at -1; the remaining fields start as null or 0
	 * until set.
	 */
	private String Title = "";

	private int kind = 1;

	private int id = -1;

	/**
	 * page and mLinkPageNo are separate fields with their own accessors; setting one does not
	 * change the other.
	 */
	private int page;

	private String url;

	private String mbookid;

	private int mLinkPageNo;

	private int mGoToPageNo;

	private String mComment;

	public void setPage( int page )
	{
		this.page = page;
	}

	public int getPage()
	{
		return page;
	}

	public void setTitle( String Title )
	{
		this.Title = Title;
	}

	public String getTitle()
	{
		return Title;
	}

	public void setUrl( String url )
	{
		this.url = url;
	}

	public String getUrl()
	{
		return url;
	}

	public void setKind( int kind )
	{
		this.kind = kind;
	}

	public int getKind()
	{
		return kind;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public void setBookId( String bookId )
	{
		this.mbookid = bookId;
	}

	public String getBookId()
	{
		return mbookid;
	}

	public void setLinkPageNo( int pageNo )
	{
		this.mLinkPageNo = pageNo;
	}

	public int getLinkPageNo()
	{
		return mLinkPageNo;
	}

	public void setGoToLinkPageNo( int pageNo )
	{
		this.mGoToPageNo = pageNo;
	}

	public int getGoToLinkPageNo()
	{
		return mGoToPageNo;
	}

	public void setComment( String comment )
	{
		this.mComment = comment;
	}

	public String getComment()
	{
		return mComment;
	}
}
