package com.dalvivo.actibook.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A utility about bitmap.
 */
public class BitmapUtil {

	/**
	 * Convert Bitmap to data of byte[]
	 * @param bmp Bitmap
	 * @param format Bitmap.CompressFormat
	 * @return byte[]
	 */
	public static byte[] bmp2data(Bitmap bmp, Bitmap.CompressFormat format) {
		if(bmp == null) {
			return null;
		}

		byte[] data = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 80 only affects lossy formats such as JPEG; PNG ignores it.
		bmp.compress(format, 80, baos);

		data = baos.toByteArray();

		try {
			baos.close();
		} catch(IOException e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * Change the bitmap size to sizeWidth and sizeHeight
	 * @param bmp
	 * @param sizeWidth
	 * @param sizeHeight
	 * @return Bitmap
	 */
	public static Bitmap changeBitmapSize(Bitmap bmp, int sizeWidth, int sizeHeight) {
		System.gc();
		if(bmp == null) return null;
		// RGB_565 has no alpha channel, so transparent areas of bmp come out opaque;
		// changePNGBitmapSize keeps transparency.
		Bitmap bitmap = Bitmap.createBitmap(sizeWidth, sizeHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();
		Rect src = new Rect(0, 0, bmpWidth, bmpHeight);
		Rect dst = new Rect(0, 0, sizeWidth, sizeHeight);
		canvas.drawBitmap(bmp, src, dst, null);
		// The source bitmap is recycled here, so callers must not draw or read bmp after this
		// call.
		bmp.recycle();
		return bitmap;
	}

	/**
	 * Change the PNG bitmap size to sizeWidth and sizeHeight
	 * @param bmp
	 * @param sizeWidth
	 * @param sizeHeight
	 * @return Bitmap
	 */
	public static Bitmap changePNGBitmapSize(Bitmap bmp, int sizeWidth, int sizeHeight) {
		// Unlike changeBitmapSize, there is no null check here; bmp must not be null.
		System.gc();
		Bitmap bitmap = Bitmap.createBitmap(sizeWidth, sizeHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();
		Rect src = new Rect(0, 0, bmpWidth, bmpHeight);
		Rect dst = new Rect(0, 0, sizeWidth, sizeHeight);
		canvas.drawBitmap(bmp, src, dst, null);
		bmp.recycle();
		return bitmap;
	}
}
