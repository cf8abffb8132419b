/*
 * Plain holder for one book's title, name, numeric csid, id, URL, author string, history date and
 * DRM flag, each with a getter and setter. A new object has title "Empty entry", the other strings
 * null, csid zero and DRM false. CoverDownloadTask reads the URL, author string and DRM flag from
 * it for favourites.
 */
package com.dalvivo.actibookmain.entity;

public class BookBean {
    private String mTitle = "Empty entry";
    private String mName;
    private int mBookCsid;
    private String mId = null;
    private String mBookUrl = null;
    private String mAuthorString = null;
    private String mHistoryDate;
    /**
     * Passed on by CoverDownloadTask as the DRM flag when a downloaded cover is cached.
     */
    private boolean mIsDrm;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setCsid(int csid) {
        mBookCsid = csid;
    }


    public int getBookCsid() {
        return mBookCsid;
    }

    public void setBookUrl(String url) { mBookUrl = url; }

    public String getBookUrl() {
        return mBookUrl;
    }

    public void setAuthorString(String authorString) {
        this.mAuthorString = authorString;
    }

    public String getAuthorString() {
        return mAuthorString;
    }

    public void setIsDrm(boolean isDrm) {
        this.mIsDrm = isDrm;
    }

    public boolean isDrm() {
        return mIsDrm;
    }

    public void setHistoryDate(String historyDate) {
        mHistoryDate = historyDate;
    }
    public String getHistoryDate() {
        return mHistoryDate;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }
}
