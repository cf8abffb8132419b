/*
 * Plain holder for a title with a destination page and a level; Title starts empty and both ints
 * start at 0.
 */
package com.dalvivo.actibook.entity;

public class Content {

	private String Title = "";
	private int DestPage;
	private int Level;

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public int getDestPage() {
		return DestPage;
	}

	public void setDestPage(int destPage) {
		DestPage = destPage;
	}

	public int getLevel() {
		return Level;
	}

	public void setLevel(int level) {
		Level = level;
	}

}
