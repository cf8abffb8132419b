/*
 * Describes one link region on a book page: its book, page number, target url or path, and a
 * rectangle given by x, y, w and h. It can be passed between Android components as a Parcelable,
 * checked for sameness with isEquals, and sorted by page number with compareTo. Only part of its
 * state travels through a Parcel, so the parcel constructor and writeToParcel must stay in step.
 */
package com.dalvivo.actibook.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvivo.actibook.util.StringUtil;

public class PageLink implements Parcelable, Comparable<PageLink> {

    private String bookId;

    private int bookCsId;

    private String Title = "";

    private int kind = 1;

    private String url;

    private int mGoToPageNo;

    private String mComment;

    /**
     * Each rectangle value defaults to 1.0 rather than 0.
     */
    private float x = 1.0f;

    private float y = 1.0f;

    private float w = 1.0f;

    private float h = 1.0f;

    private boolean isAuto;

    private int pageNo;

    private String path;

    public PageLink() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Title, kind, mGoToPageNo,
     * mComment and isAuto are not read, so after a round trip they hold their defaults: "", 1, 0,
     * null and false.
     */
    public PageLink(Parcel parcel) {
        bookId = parcel.readString();
        bookCsId = parcel.readInt();
        pageNo = parcel.readInt();
        url = parcel.readString();
        path = parcel.readString();
        x = parcel.readFloat();
        y = parcel.readFloat();
        w = parcel.readFloat();
        h = parcel.readFloat();
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String id) {
        this.bookId = id;
    }

    public int getBookCsId() {
        return bookCsId;
    }

    public void setBookCsId(int bookCsId) {
        this.bookCsId = bookCsId;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public void setTitle(String Title) {
        this.Title = Title;
    }

    public String getTitle() {
        return Title;
    }

    public void setUrl(String linkUrl) {
        this.url = linkUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getKind() {
        return kind;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getX() {
        return x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getY() {
        return y;
    }

    public void setW(float w) {
        this.w = w;
    }

    public float getW() {
        return w;
    }

    public void setH(float h) {
        this.h = h;
    }

    public float getH() {
        return h;
    }

    public boolean isAuto() {
        return isAuto;
    }

    public void setAuto(boolean isAuto) {
        this.isAuto = isAuto;
    }

    public void setGoToLinkPageNo(int pageNo) {
        this.mGoToPageNo = pageNo;
    }

    public int getGoToLinkPageNo() {
        return mGoToPageNo;
    }

    public void setComment(String comment) {
        this.mComment = comment;
    }

    public String getComment() {
        return mComment;
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nine values in a fixed order. A new field must be added both here and at the same
     * position in the parcel constructor, or every later read shifts.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(bookId);
        parcel.writeInt(bookCsId);
        parcel.writeInt(pageNo);
        parcel.writeString(url);
        parcel.writeString(path);
        parcel.writeFloat(x);
        parcel.writeFloat(y);
        parcel.writeFloat(w);
        parcel.writeFloat(h);
    }

    /**
     * Required by Parcelable. newArray returns an array of the given size with every slot null.
     */
    public final static Parcelable.Creator<PageLink> CREATOR = new Parcelable.Creator<PageLink>() {

        @Override
        public PageLink createFromParcel(Parcel parcel) {
            return new PageLink(parcel);
        }

        @Override
        public PageLink[] newArray(int i) {
            return new PageLink[i];
        }
    };

    /**
     * Compares the rectangle with exact float equality, so values that differ only by rounding
     * count as different. Title, url, path, kind and comment are ignored. other must not be null,
     * because its fields are read directly.
     */
    public boolean isEquals( PageLink other ) {
        return StringUtil.isEquals( bookId, other.bookId ) && pageNo == other.pageNo && x == other.x && y == other.y
                && w == other.w && h == other.h;
    }

    /**
     * Orders only by pageNo; for example, page 3 against page 5 gives -1. Two links on the same
     * page return 0 even when isEquals says they differ.
     */
    @Override
    public int compareTo(PageLink other) {
        if (pageNo < other.getPageNo()) {
            return -1;
        } else if (pageNo == other.getPageNo()) {
            return 0;
        } else {
            return 1;
        }
    }

}
