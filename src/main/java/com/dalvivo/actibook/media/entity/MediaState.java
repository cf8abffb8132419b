/*
 * Records the one media item the viewer is playing, with its source, page, playback progress,
 * state and on-screen area, and moves it through a Parcel. A new instance starts with the same
 * values reset() gives, and reset() returns an existing instance to them, so one object can be
 * reused from item to item. The parcel constructor reads the thirteen fields in exactly the order
 * writeToParcel writes them, so a field added to one side must be added at the same place on the
 * other.
 */
package com.dalvivo.actibook.media.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the viewer is playing. State: 0 none, 1 preparing, 2 playing, 3 paused. Media type: 0 none,
 * 3 link music, 4 page-link music, 5 embedded page movie. x, y, w and h are the movie's area.
 */
public class MediaState implements Parcelable {

    private String bookId;

    private String path;

    private String url;

    private int pageNo;

    private int currentPosition;

    private int duration;

    private int state;

    private int mediaType;

    /**
     * x, y, w and h are floats, so the movie's area keeps fractional values, such as scaled screen
     * coordinates, without rounding.
     */
    private float x;

    private float y;

    private float w;

    private float h;

    private boolean movieClicked;

    public MediaState() {
        // Uses reset() so a new instance and a reset one hold the same values: no media, no page,
        // state 0 and media type 0.
        reset();
    }

    /**
     * Reads in the same order as writeToParcel: three strings, five ints, four floats, then the
     * click flag.
     */
    protected MediaState(Parcel in) {
        bookId = in.readString();
        path = in.readString();
        url = in.readString();
        pageNo = in.readInt();
        currentPosition = in.readInt();
        duration = in.readInt();
        state = in.readInt();
        mediaType = in.readInt();
        x = in.readFloat();
        y = in.readFloat();
        w = in.readFloat();
        h = in.readFloat();
        // Any nonzero int reads as true, while writeToParcel writes only 1 or 0.
        movieClicked = in.readInt() != 0;
    }

    /**
     * Back to "nothing playing": no media, no page (-1), position, duration and area 0.
     */
    public void reset() {
        bookId = null;
        path = null;
        url = null;
        // -1 marks that no page owns the current media.
        pageNo = -1;
        currentPosition = 0;
        duration = 0;
        state = 0;
        mediaType = 0;
        x = 0;
        y = 0;
        w = 0;
        h = 0;
        movieClicked = false;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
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

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getW() {
        return w;
    }

    public void setW(float w) {
        this.w = w;
    }

    public float getH() {
        return h;
    }

    public void setH(float h) {
        this.h = h;
    }

    public boolean isMovieClicked() {
        return movieClicked;
    }

    public void setMovieClicked(boolean movieClicked) {
        this.movieClicked = movieClicked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bookId);
        dest.writeString(path);
        dest.writeString(url);
        dest.writeInt(pageNo);
        dest.writeInt(currentPosition);
        dest.writeInt(duration);
        dest.writeInt(state);
        dest.writeInt(mediaType);
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(w);
        dest.writeFloat(h);
        // The boolean goes into the parcel as an int, 1 for true and 0 for false, which the parcel
        // constructor reads back.
        dest.writeInt(movieClicked ? 1 : 0);
    }

    public static final Creator<MediaState> CREATOR = new Creator<MediaState>() {

        @Override
        public MediaState createFromParcel(Parcel in) {
            return new MediaState(in);
        }

        @Override
        public MediaState[] newArray(int size) {
            return new MediaState[size];
        }
    };
}
