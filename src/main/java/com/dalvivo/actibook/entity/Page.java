/*
 * Stores per-page media settings for a book page: movie and music names, movie size, and whether
 * the video should be downloaded.
 */
package com.dalvivo.actibook.entity;

public class Page
{
	private String mBookID;

	private int mPageNo;

	/**
	 * Video download is on by default.
	 */
	private boolean mDownloadVideo = true;

	private String mMovie;

	private String mMusic;

	/**
	 * The size is kept as text and starts as "0", not null.
	 */
	private String mMovieSize = "0";

	public String getBookID()
	{
		return mBookID;
	}

	public void setBookID( String bookID )
	{
		this.mBookID = bookID;
	}

	public int getPageNo()
	{
		return mPageNo;
	}

	public void setPageNo( int pageNo )
	{
		this.mPageNo = pageNo;
	}

	public boolean isDownloadVideo()
	{
		return mDownloadVideo;
	}

	/**
	 * Returns the download flag as 1 or 0 for callers that need an integer form of it.
	 */
	public int isDownloadVideoi()
	{
		if ( mDownloadVideo == true )
			return 1;
		return 0;
	}

	public void setDownloadVideo( boolean downloadVideo )
	{
		this.mDownloadVideo = downloadVideo;
	}

	public String getMovie()
	{
		return mMovie;
	}

	public void setMovie( String movie )
	{
		this.mMovie = movie;
	}

	public String getMovieSize()
	{
		return mMovieSize;
	}

	public String getMusic()
	{
		return mMusic;
	}

	public void setMusic( String music )
	{
		this.mMusic = music;
	}

	public void setMovieSize( String movieSize )
	{
		this.mMovieSize = movieSize;
	}
}
