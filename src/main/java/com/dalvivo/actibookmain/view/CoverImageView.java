/*
 * Renders book covers for a shelf grid: the four-argument setImageBitmap scales a source bitmap to
 * fit a cover cell computed from display width and string resources, centres it at the bottom of a
 * transparent cell-sized bitmap with a gray frame, and then stacks optional badges on top. The
 * badges are drawn in a fixed order (new icon, then no-cache icon, then selection icon), each
 * layer working on the previous layer's result. The one-argument setImageBitmap and
 * setImageDrawable both clear the drawing cache and drawable first; the one-argument
 * setImageBitmap sets no image at all.
 */
package com.dalvivo.actibookmain.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.BitmapUtil;
import com.dalvivo.actibook.util.DeviceUtil;

public class CoverImageView extends ImageView{
	public static final int REFLECTION_HEIGHT = 30;
	public static final int SHADOW_RADIUS = 15;
	public static final int SHADOW_MARGIN = 40;
	/**
	 * Must be an Activity, because the constructor casts it to build DisplayInfo; any other
	 * Context throws ClassCastException.
	 */
	private Context mContext;
	/**
	 * Decoded once in the constructor and reused; its width also decides where the no-cache badge
	 * goes.
	 */
	private Bitmap mNewIcon;
	private DisplayInfo displayInfo;

	@Override
	public void setImageDrawable(Drawable drawable) {
	// drawableをクリアしてから
	super.destroyDrawingCache();
	super.setImageDrawable(null);

	super.setImageDrawable(drawable);
	
	}
	/**
	 * Drops the passed bitmap and only clears the current image, so callers must use the
	 * four-argument overload to show anything.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		// drawableをクリアするだけで、画像は設定しない
		super.destroyDrawingCache();
		super.setImageDrawable(null);
	}

	public CoverImageView(Context context) {
		super(context);
		mContext = context;
		mNewIcon =BitmapFactory.decodeResource(this.getResources(), AppInfo.getDrawableIdentifier("new_book"));
		displayInfo = new DisplayInfo((Activity)mContext, 0.0F);
		
		
	}

	private Bitmap createBitmapWithTransparent(Bitmap orign){
		int coverWidth = getBaseCoverWidth();
		int coverHight = getBaseCoverHeight();
		int bitmapWidth = orign.getWidth();
		int bitmapHeight = orign.getHeight();
		// ARGB_8888 keeps the area outside the scaled cover transparent, and the later badge
		// methods draw into this same canvas size.
		Bitmap bitmap=Bitmap.createBitmap(coverWidth, coverHight, Bitmap.Config.ARGB_8888);
		// The image is centred horizontally and bottom-aligned. For example, with a 200x300 cell
		// and a 150-wide image, left is 25 and the image fills rows 0 to 300.
		int left = (coverWidth-bitmapWidth)/2;
		
		Canvas canvas = new Canvas(bitmap);
		
		Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);//裁剪区
		Rect dst = new Rect(left, coverHight-bitmapHeight, left+bitmapWidth, coverHight-0);
		
		canvas.drawBitmap(orign, src, dst, null);
		Paint paint = new Paint();
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		canvas.drawRect(dst, paint);
		
		return bitmap;
	}
	
	/**
	 * Scales with the aspect ratio kept so the image fits the cell. A wider-than-cell image takes
	 * the full cell width; otherwise it takes the full cell height. Layer precedence for the final
	 * image is selected, then no-cache, then new, then the plain cover.
	 */
	public void setImageBitmap(Bitmap orign, boolean hideNew, boolean selected, boolean hideRead) {
		
		int baseWidth = getBaseCoverWidth();
		int baseHeight = getBaseCoverHeight();
		
		float imgRartio = (float)orign.getWidth()/(float)orign.getHeight();
		float commonRartio = (float)baseWidth/(float)baseHeight;
		int realImgWidth = 0;
		int realImgHeight = 0;
		
		// Example with a 200x300 cell (ratio 0.667): a 400x500 image (ratio 0.8) becomes 200x250,
		// and a 300x600 image (ratio 0.5) becomes 150x300.
		if(imgRartio >= commonRartio){
			realImgWidth = baseWidth;
			realImgHeight = (int) ((float)realImgWidth / orign.getWidth() * orign.getHeight());
		}else{
			realImgHeight = baseHeight;
			realImgWidth = (int) ((float)realImgHeight/orign.getHeight()*orign.getWidth());
		}
		
		Bitmap bm = Bitmap.createScaledBitmap(orign, realImgWidth, realImgHeight, false);
		
		bm = createBitmapWithTransparent(bm);
		
		// アイコンの位置は縮小後の画像サイズを基準にする
		baseWidth = realImgWidth;
		// From here, width and height mean the scaled image's box inside the cell, not the cell
		// itself, so badges line up with the visible cover edges.
		baseHeight = realImgHeight;
		
		Bitmap newBitmap = null;
		Bitmap nocacheBitmap = null;
		Bitmap selectedBP = null;

		if(!hideNew){
			newBitmap = createNewIconBitmap(bm, baseWidth, baseHeight);
		}
		
		// The no-cache badge is never drawn while selected. When a new-icon layer exists, the
		// badge is painted into that same bitmap in place.
		if(!hideRead && !selected){
			if(newBitmap != null){
				nocacheBitmap = createNoCacheBitmap(newBitmap, baseWidth, baseHeight);
			} else {
				nocacheBitmap = createNoCacheBitmap(bm, baseWidth, baseHeight);
			}
		}
		
		if (selected) {
			if (nocacheBitmap != null) {
				selectedBP = createBitmapWithSelected(nocacheBitmap, baseWidth, baseHeight);
			} else if (newBitmap != null) {
				selectedBP = createBitmapWithSelected(newBitmap, baseWidth, baseHeight);
			} else {
				selectedBP = createBitmapWithSelected(bm, baseWidth, baseHeight);
			}
		}


		// drawableをクリアしてから
		super.destroyDrawingCache();
		super.setImageDrawable(null);
		if (selectedBP != null)
			super.setImageBitmap(selectedBP);
		else if (nocacheBitmap != null)
			super.setImageBitmap(nocacheBitmap);
		else if (newBitmap != null)
			super.setImageBitmap(newBitmap);
		else
			super.setImageBitmap(bm);

	}
	
	
	/**
	 * Copies the input as mutable and paints the selection icon at its own pixel size in the
	 * bottom-left corner of the scaled image box. The icon is decoded again on every call.
	 */
	private Bitmap createBitmapWithSelected(Bitmap orign, int boundaryWidth, int boundaryHeight){
		
		int coverWidth = getBaseCoverWidth();
		int coverHight = getBaseCoverHeight();
		Bitmap selectIcon = BitmapFactory.decodeResource(this.getResources(), AppInfo.getDrawableIdentifier("selected"));
		Bitmap bitmap			= orign.copy(orign.getConfig(), true); 
		Canvas canvas = new Canvas(bitmap);
		
		int bitmapWidth = selectIcon.getWidth();
		int bitmapHeight = selectIcon.getHeight();
		// The horizontal offset of the image box inside the cell, the same centring used in
		// createBitmapWithTransparent.
		int startX = (int)((coverWidth-boundaryWidth)/2);
		int startY = coverHight-bitmapHeight;
		
		Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);//裁剪区
		Rect dst = new Rect(startX, startY, bitmapWidth + startX, coverHight);
		
		canvas.drawBitmap(selectIcon, src, dst, null);
		return bitmap;
	}

	/**
	 * Draws into the passed bitmap itself and returns that same object, so the input must be
	 * mutable.
	 */
	public Bitmap createNoCacheBitmap(Bitmap orign, int boundaryWidth, int boundaryHeight){
		int coverWidth = getBaseCoverWidth();
		int coverHight = getBaseCoverHeight();
		
		Bitmap nocacheIcon = BitmapFactory.decodeResource(this.getResources(), AppInfo.getDrawableIdentifier("nocache"));
		// The icon is resized to 24dp square through BitmapUtil. Placement below uses the
		// resulting width and height.
		nocacheIcon = BitmapUtil.changePNGBitmapSize(nocacheIcon, DeviceUtil.dip2px(mContext, 24.0F), DeviceUtil.dip2px(mContext, 24.0F));
		
		int bitmapWidth = nocacheIcon.getWidth();
		int bitmapHeight = nocacheIcon.getHeight();

		Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);//裁剪区
		
		// If the new icon and this badge fit side by side within the image width, the badge sits
		// bottom-left. Otherwise its right edge is put at the new icon's left edge.
		if(mNewIcon.getWidth()+bitmapWidth < boundaryWidth){
			int left = (coverWidth-boundaryWidth)/2;
			Rect dst = new Rect(left, coverHight-bitmapHeight, bitmapWidth+left, coverHight);
			new Canvas(orign).drawBitmap(nocacheIcon, src, dst, null);
		}else{
			int right = coverWidth-(coverWidth-boundaryWidth)/2-mNewIcon.getWidth();
			Rect dst = new Rect(right-bitmapWidth, coverHight-bitmapHeight, right, coverHight);
			new Canvas(orign).drawBitmap(nocacheIcon, src, dst, null);
		}
		
		return orign;
	}
	
	/**
	 * Cell width is the display width minus a left and right margin, times a width ratio, divided
	 * by the column count. Example: 1080px, margin 0.05 and ratio 0.8 give 777.6, truncated to
	 * 777, and then 777 / 3 columns = 259.
	 */
	private int getBaseCoverWidth(){
		float widthRatio, marginRatio;
		int colspan;
		float ajust;
		if (DeviceUtil.isPortrait(super.getContext())) {
			widthRatio = Float.parseFloat(getResources().getString(AppInfo.getStringIdentifier("book_image_portrait_width_ratio")));
			marginRatio =Float.parseFloat(getResources().getString(AppInfo.getStringIdentifier("book_shelf_portrait_margin_left_ratio")));
			colspan =Integer.parseInt(getResources().getString(AppInfo.getStringIdentifier("book_shelf_colspan_portrait")));
			ajust = displayInfo.getWidthPixels();
		}else{
			widthRatio = Float.parseFloat(getResources().getString(AppInfo.getStringIdentifier("book_image_landscape_width_ratio")));
			marginRatio = Float.parseFloat(getResources().getString(AppInfo.getStringIdentifier("book_shelf_landscape_margin_left_ratio")));
			colspan =Integer.parseInt(getResources().getString(AppInfo.getStringIdentifier("book_shelf_colspan_landscape")));
			ajust = displayInfo.getWidthPixels();
		}
		// The int cast applies before the division, so the division by colspan is integer
		// division.
		return (int) ((ajust-marginRatio*ajust*2)*widthRatio)/colspan;
	}
	
	/**
	 * Height is derived from the display width, not its height: width times the cell ratio times
	 * the cover ratio, truncated. Example: 1080 × 0.5 × 0.6 = 324.
	 */
	private int getBaseCoverHeight(){
		float cellRatio, coverRatio;
		if (DeviceUtil.isPortrait(super.getContext())) {
			cellRatio = Float.parseFloat(getContext().getString(AppInfo.getStringIdentifier("book_shelf_cell_portrait_height_ratio")));
			coverRatio = Float.parseFloat(getContext().getString(AppInfo.getStringIdentifier("book_image_portrait_hight_ratio")));
		}else{
			cellRatio = Float.parseFloat(getContext().getString(AppInfo.getStringIdentifier("book_shelf_cell_landscape_height_ratio")));
			coverRatio = Float.parseFloat(getContext().getString(AppInfo.getStringIdentifier("book_image_landscape_hight_ratio")));
		}
		float ajustWidth = displayInfo.getWidthPixels();
		return (int) (ajustWidth * cellRatio * coverRatio );
	}
	

	/**
	 * Redraws the input into a fresh ARGB_8888 bitmap of the same size, then places the new icon
	 * in the bottom-right corner of the centred image box.
	 */
	public Bitmap createNewIconBitmap(Bitmap orign, int boundaryWidth, int boundaryHeight){
		
		int bitmapWidth = orign.getWidth();
		int bitmapHeight = orign.getHeight();
		Bitmap bitmap=Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmap);
		
		Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);//裁剪区
		Rect dst = new Rect(0, 0, bitmapWidth, bitmapHeight);
		
		canvas.drawBitmap(orign, src, dst, null);

		
		bitmapWidth = mNewIcon.getWidth();
		bitmapHeight = mNewIcon.getHeight();

		src = new Rect(0, 0, bitmapWidth, bitmapHeight);//裁剪区
		int startX = (int)((bitmap.getWidth()-boundaryWidth)/2);
		// The right edge equals startX plus boundaryWidth, which is the box's right edge. The left
		// edge is one icon width to its left, so the icon keeps its native size.
		dst = new Rect(bitmap.getWidth()-startX-bitmapWidth, bitmap.getHeight()-bitmapHeight, startX+boundaryWidth, bitmap.getHeight());
		
		canvas.drawBitmap(mNewIcon, src, dst, null);
		return bitmap;
	}
	
}
