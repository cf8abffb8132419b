/*
 * Callback contract for cover images. getCover starts loading a book's cover into a view. setCover
 * receives the resulting bitmap, which may be null, with the views, position and group id it was
 * requested for.
 */
package com.dalvivo.actibookmain.service;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

public interface CoverDownloadable {
	public boolean getCover(String book_url, boolean is_drm, ImageView imageView, ProgressBar progressBar, int position, int groupId);
	public void setCover(ImageView imageView, ProgressBar progressBar, int position, int groupId, Bitmap bitmap);
}
