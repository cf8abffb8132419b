package com.dalvivo.actibook.entity;

/**
 * One div_count entry of ibook.xml: the tile grid of a zoom folder, x columns by y rows. Entries
 * sort in ascending zoom.
 */
public class DivCount implements Comparable<DivCount> {

	private int x;
	private int y;
	private int zoom;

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

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	@Override
	public int compareTo(DivCount other) {
		return Integer.compare(zoom, other.zoom);
	}

	@Override
	public String toString() {
		return "DivCount [x=" + x + ", y=" + y + ", zoom=" + zoom + "]";
	}

}
