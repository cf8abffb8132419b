/*
 * Mutable holder for one book's metadata and per-user state: identifiers and credentials, layout
 * values, step coordinate lists, zoom levels, parse-state flags, download progress, and shelf and
 * history membership. The only computed member is getZoomLevels, which lazily turns the
 * comma-separated zooms string into a cached list of floats. Every other method is a plain getter
 * or setter with no validation, so callers are responsible for keeping related fields consistent.
 */
package com.dalvivo.actibook.entity;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class HistoryBook
{
	/**
	 * Identifier and access strings start empty rather than null, so a fresh instance returns ""
	 * from these getters until a setter stores something else. The setters do not reject null.
	 */
	private String id = "";
	private String password = "";
	private String book_url = "";
	private String userID = "";
	private String userGroupID = "";

	/**
	 * Layout values such as total, w, h, divW and divH are held as unparsed strings; converting
	 * them to numbers is left to callers, and this class never reads them itself.
	 */
	private String author_string = "";
	private String auth_version = "";
	private String name = "";
	private String title = "";
	private String total = "";
	/**
	 * toright and isToLeft are separate fields with no code linking them, so setting one leaves
	 * the other unchanged; the same holds for cover and isHavingCover.
	 */
	private Boolean toright = false;
	private Boolean cover = false;
	private String w = "";
	private String h = "";
	private String divW = "";
	private String divH = "";
	/**
	 * The step lists start empty and are handed out and replaced by reference, so edits made
	 * through getStepx or getStepy change this object's lists directly.
	 */
	private ArrayList<String> stepx = new ArrayList<String>();
	private ArrayList<String> stepy = new ArrayList<String>();
	private String xmlkey = "";
	private String bookMusicFileName = "";
	/**
	 * Comma-separated zoom text that getZoomLevels parses.
	 */
	private String zooms = "";
	/**
	 * Cache of the parsed zooms; null means not parsed yet, which is its starting state.
	 */
	private ArrayList<Float> zoomLevels;
	/**
	 * The parse-state flags are only stored and returned here; callers set and clear them, and no
	 * method in this class consults them.
	 */
	private Boolean isParsingName = false;
	private Boolean isParsingTitle = false;
	private Boolean isParsingTotal = false;
	private Boolean isParsingW = false;
	private Boolean isParsingH = false;
	private Boolean isParsingDiv = false;
	private Boolean isParsingStep = false;
	private Boolean isParsingXmlKey = false;
	private Boolean isParsingBookMusic = false;
	private Boolean isParsedError = false;
	private Boolean isBookXMLParsedLocalOnly = false;
	private Boolean isHavingCover = false;
	private Boolean isToLeft = false;
	private Boolean isHavingDownloadMode = false;
	/**
	 * Read and written through isHavingNoCache and setHavingNoCache, whose names differ from the
	 * field's.
	 */
	private Boolean isNoCache = false;
	private Boolean isDownloadCompleted = false;
	/**
	 * downloadedFileCount is text while downloadedTotalFileCount is an int, so comparing the two
	 * needs a conversion by the caller.
	 */
	private String downloadedFileCount = "";
	private int downloadedTotalFileCount = 0;
	private int sortNo;
	/**
	 * Defaults to 1, unlike sortNo and bookGroupId, which start at 0; it is accessed through
	 * getCsid and setCsid.
	 */
	private int bookCsid = 1;
	private Boolean isReaded = false;
	private String history_date = "";
	private int bookGroupId;
	/**
	 * These are primitive booleans, unlike the Boolean fields above, so their getters can never
	 * return null.
	 */
	private boolean isDrm = false;
	private boolean isInBookShelf = false;
	private boolean isInHistoryList = false;
	private boolean isSpread = false;

	public ArrayList<String> getStepx()
	{
		return stepx;
	}

	public void setStepx( ArrayList<String> stepx )
	{
		this.stepx = stepx;
	}

	public ArrayList<String> getStepy()
	{
		return stepy;
	}

	public void setStepy( ArrayList<String> stepy )
	{
		this.stepy = stepy;
	}

	/**
	 * Boxed Boolean getters such as this one return whatever the matching setter stored, so a null
	 * passed to a setter comes back here and throws if the caller unboxes it into a boolean.
	 */
	public Boolean isToLeft()
	{
		return isToLeft;
	}

	public void setToLeft( Boolean isToLeft )
	{
		this.isToLeft = isToLeft;
	}

	public String getId()
	{
		return id;
	}

	public void setCsid( int csid )
	{
		this.bookCsid = csid;
	}

	public int getCsid()
	{
		return bookCsid;
	}

	public void setId( String id )
	{
		this.id = id;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword( String password )
	{
		this.password = password;
	}

	public String getBookUrl()
	{
		return book_url;
	}

	public void setBookUrl( String book_url )
	{
		this.book_url = book_url;
	}

	public String getUserID()
	{
		return userID;
	}

	public void setUserID( String userID )
	{
		this.userID = userID;
	}

	public String getUserGroupID()
	{
		return userGroupID;
	}

	public void setUserGroupID( String userGroupID )
	{
		this.userGroupID = userGroupID;
	}

	public String getAuthorString()
	{
		return author_string;
	}

	public void setAuthorString( String author_string )
	{
		this.author_string = author_string;
	}

	public String getAuthVersion()
	{
		return auth_version;
	}

	public void setAuthVersion( String auth_version )
	{
		this.auth_version = auth_version;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getTotal()
	{
		return total;
	}

	public void setTotal( String total )
	{
		this.total = total;
	}

	public Boolean getToright()
	{
		return toright;
	}

	public void setToright( Boolean toright )
	{
		this.toright = toright;
	}

	public Boolean getCover()
	{
		return cover;
	}

	public void setCover( Boolean cover )
	{
		this.cover = cover;
	}

	public String getW()
	{
		return w;
	}

	public void setW( String w )
	{
		this.w = w;
	}

	public String getH()
	{
		return h;
	}

	public void setH( String h )
	{
		this.h = h;
	}

	public String getDivW()
	{
		return divW;
	}

	public void setDivW( String divW )
	{
		this.divW = divW;
	}

	public String getDivH()
	{
		return divH;
	}

	public void setDivH( String divH )
	{
		this.divH = divH;
	}

	public String getZooms()
	{
		return zooms;
	}

	public void setZooms( String zooms )
	{
		this.zooms = zooms;
	}

	/**
	 * Parses zooms on the first call and returns the same list object afterwards. Example: zooms
	 * "1,1.5,2" yields [1.0, 1.5, 2.0], and an empty string yields an empty list. A token
	 * Float.parseFloat cannot read throws NumberFormatException out of this getter.
	 */
	public ArrayList<Float> getZoomLevels()
	{
		// The cache is checked only for null, so calling setZooms after the first parse does not
		// refresh the list. Calling setZoomLevels(null) makes the next call parse again.
		if ( zoomLevels == null )
		{
			zoomLevels = new ArrayList<>();
			// StringTokenizer treats consecutive commas as one separator, so "1,,2" gives two
			// levels rather than an empty entry.
			StringTokenizer st = new StringTokenizer( this.getZooms(), "," );
			while ( st.hasMoreElements() )
			{
				zoomLevels.add( Float.parseFloat( st.nextToken() ) );
			}
		}
		return zoomLevels;
	}

	/**
	 * Replaces the cached list outright without touching the zooms string, so the two can disagree
	 * afterwards.
	 */
	public void setZoomLevels( ArrayList<Float> zoomLevels )
	{
		this.zoomLevels = zoomLevels;
	}

	public Boolean isParsingName()
	{
		return isParsingName;
	}

	public void setParsingName( Boolean isParsingName )
	{
		this.isParsingName = isParsingName;
	}

	public Boolean isParsingTitle()
	{
		return isParsingTitle;
	}

	public void setParsingTitle( Boolean isParsingTitle )
	{
		this.isParsingTitle = isParsingTitle;
	}

	public Boolean isParsingTotal()
	{
		return isParsingTotal;
	}

	public void setParsingTotal( Boolean isParsingTotal )
	{
		this.isParsingTotal = isParsingTotal;
	}

	public Boolean isParsingW()
	{
		return isParsingW;
	}

	public void setParsingW( Boolean isParsingW )
	{
		this.isParsingW = isParsingW;
	}

	public Boolean isParsingH()
	{
		return isParsingH;
	}

	public void setParsingH( Boolean isParsingH )
	{
		this.isParsingH = isParsingH;
	}

	public Boolean isParsingDiv()
	{
		return isParsingDiv;
	}

	public void setParsingDiv( Boolean isParsingDiv )
	{
		this.isParsingDiv = isParsingDiv;
	}

	public Boolean isParsingStep()
	{
		return isParsingStep;
	}

	public void setParsingStep( Boolean isParsingStep )
	{
		this.isParsingStep = isParsingStep;
	}

	public Boolean isParsingXmlKey()
	{
		return isParsingXmlKey;
	}

	public void setParsingXmlKey( Boolean isParsingXmlKey )
	{
		this.isParsingXmlKey = isParsingXmlKey;
	}

	public Boolean isParsingBookMusic()
	{
		return isParsingBookMusic;
	}

	public void setParsingBookMusic( Boolean isParsingBookMusic )
	{
		this.isParsingBookMusic = isParsingBookMusic;
	}

	public Boolean isParsedError()
	{
		return isParsedError;
	}

	public void setParsedError( Boolean isParsedError )
	{
		this.isParsedError = isParsedError;
	}

	public Boolean isBookXMLParsedLocalOnly()
	{
		return isBookXMLParsedLocalOnly;
	}

	public void setBookXMLParsedLocalOnly( Boolean isBookXMLParsedLocalOnly )
	{
		this.isBookXMLParsedLocalOnly = isBookXMLParsedLocalOnly;
	}

	public Boolean isHavingCover()
	{
		return isHavingCover;
	}

	public void setHavingCover( Boolean isHavingCover )
	{
		this.isHavingCover = isHavingCover;
	}

	public String getXmlkey()
	{
		return xmlkey;
	}

	public void setXmlkey( String xmlkey )
	{
		this.xmlkey = xmlkey;
	}

	public String getBookMusicFileName()
	{
		return bookMusicFileName;
	}

	public void setBookMusicFileName( String bookMusicFileName )
	{
		this.bookMusicFileName = bookMusicFileName;
	}

	public Boolean isHavingDownloadMode()
	{
		return isHavingDownloadMode;
	}

	public void setHavingDownloadMode( Boolean isHavingDownloadMode )
	{
		this.isHavingDownloadMode = isHavingDownloadMode;
	}

	public Boolean isHavingNoCache()
	{
		return isNoCache;
	}

	public void setHavingNoCache( Boolean isNoCache )
	{
		this.isNoCache = isNoCache;
	}

	public Boolean getIsDownloadCompleted()
	{
		return isDownloadCompleted;
	}

	public void setDownloadCompleted( Boolean isDownloadCompleted )
	{
		this.isDownloadCompleted = isDownloadCompleted;
	}

	public String getDownloadedFileCount()
	{
		return downloadedFileCount;
	}

	public void setDownloadedFileCount( String downloadedFileCount )
	{
		this.downloadedFileCount = downloadedFileCount;
	}

	public int getDownloadedTotalFileCount()
	{
		return downloadedTotalFileCount;
	}

	public void setDownloadedTotalFileCount( int downloadedTotalFileCount )
	{
		this.downloadedTotalFileCount = downloadedTotalFileCount;
	}

	public int getSortNo()
	{
		return sortNo;
	}

	public void setSortNo( int sortNo )
	{
		this.sortNo = sortNo;
	}

	public String getHistory_date()
	{
		return history_date;
	}

	public void setHistory_date( String history_date )
	{
		this.history_date = history_date;
	}

	public int getBookGroupId()
	{
		return bookGroupId;
	}

	public void setBookGroupId( int bookGroupId )
	{
		this.bookGroupId = bookGroupId;
	}

	public boolean isDrm()
	{
		return isDrm;
	}

	public void setIsDrm( boolean isDrm )
	{
		this.isDrm = isDrm;
	}

	public Boolean isReaded()
	{
		return isReaded;
	}

	public void setReaded( Boolean isReaded )
	{
		this.isReaded = isReaded;
	}

	public boolean isInBookShelf()
	{
		return isInBookShelf;
	}

	public void setIsInBookShelf( boolean isInBookShelf )
	{
		this.isInBookShelf = isInBookShelf;
	}

	public boolean isInHistoryList()
	{
		return isInHistoryList;
	}

	public void setIsInHistoryList( boolean isInHistoryList )
	{
		this.isInHistoryList = isInHistoryList;
	}

	public boolean isSpread()
	{
		return isSpread;
	}

	public void setSpread( boolean isSpread )
	{
		this.isSpread = isSpread;
	}

}
