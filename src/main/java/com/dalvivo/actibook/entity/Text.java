/*
 * Holds one text run, its x, y, w and h rectangle and its page number, and moves it through a
 * Parcel; the parcel constructor and writeToParcel must keep the same field order.
 */
package com.dalvivo.actibook.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One text run of a page's text XML: its string, its rectangle and the page it was found on.
 */
public class Text implements Parcelable {

	private int x;
	private int y;
	private int w;
	private int h;
	/**
	 * Starts as an empty string, so a new instance never returns null from getText; setText can
	 * still store null.
	 */
	private String text = "";
	private int pageNum;

	public Text() {

	}

	/**
	 * Reads x, y, w, h, text and pageNum in the order writeToParcel writes them; reordering either
	 * side shifts every later field.
	 */
	protected Text(Parcel in) {
		x = in.readInt();
		y = in.readInt();
		w = in.readInt();
		h = in.readInt();
		text = in.readString();
		pageNum = in.readInt();
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getW() {
		return w;
	}

	public void setW(int w) {
		this.w = w;
	}

	public int getH() {
		return h;
	}

	public void setH(int h) {
		this.h = h;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(x);
		dest.writeInt(y);
		dest.writeInt(w);
		dest.writeInt(h);
		dest.writeString(text);
		dest.writeInt(pageNum);
	}

	public static final Parcelable.Creator<Text> CREATOR = new Parcelable.Creator<Text>() {

		@Override
		public Text createFromParcel(Parcel in) {
			return new Text(in);
		}

		@Override
		public Text[] newArray(int size) {
			return new Text[size];
		}
	};

}
