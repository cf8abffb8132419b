package com.dalvivo.actibook.bgm.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A track for the BGM service. Type 1 is book music, 2 page music, 3 link music and 4 page-link
 * music. The track plays from the local path when set, otherwise from the URL.
 */
public class BgmInfo implements Parcelable {

    private String bookId;

    private int pageNo;

    private int type;

    private String path;

    private String url;

    // milliseconds
    private int currentPosition;

    public BgmInfo() {

    }

    protected BgmInfo(Parcel in) {
        bookId = in.readString();
        pageNo = in.readInt();
        type = in.readInt();
        path = in.readString();
        url = in.readString();
        currentPosition = in.readInt();
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * True when other is the same track: type, bookId, pageNo, path and url are equal. The
     * playback position is ignored, and a null other gives false.
     */
    public boolean isEquals(BgmInfo other) {
        if (other == null) {
            return false;
        }
        return type == other.type && pageNo == other.pageNo && Objects.equals(bookId, other.bookId)
                && Objects.equals(path, other.path) && Objects.equals(url, other.url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bookId);
        dest.writeInt(pageNo);
        dest.writeInt(type);
        dest.writeString(path);
        dest.writeString(url);
        dest.writeInt(currentPosition);
    }

    public static final Creator<BgmInfo> CREATOR = new Creator<BgmInfo>() {

        @Override
        public BgmInfo createFromParcel(Parcel in) {
            return new BgmInfo(in);
        }

        @Override
        public BgmInfo[] newArray(int size) {
            return new BgmInfo[size];
        }
    };
}
