/*
 * Draws search-match highlights as coloured rectangles in a layout that init looks up, laid over
 * the page image. getTextHighLight rebuilds one child view per match on the shown page or pages
 * from TextSearchActivity.matchTexts. It fills currentHighLights in the same order, so list entry
 * i belongs to child i. The changeTextHighLightScale methods size and place each child from its
 * Text's box and the zoom, and scrollTextHighLight shifts the layout by the page image's
 * translation. init must run first, since every other method uses the state and layout it sets.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.Context;
import android.graphics.Color;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.dalvivo.actibook.entity.Text;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.ViewerUtil;
import com.dalvivo.actibook.viewer.search.TextSearchActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class TextHighLightAreasView extends AbsoluteLayout{
	private BaseViewerActivity mViewer;
	private AbsoluteLayout mTextHighLightArea;
	private ViewerState mState;
	/**
	 * Kept parallel to the children of mTextHighLightArea; getTextHighLight fills both together,
	 * and every loop reads this list by child index.
	 */
	ArrayList<Text> currentHighLights = new ArrayList<Text>();
	/**
	 * Index into TextSearchActivity.matchTexts of the selected match; -1 means none is selected.
	 */
	private int mChoiceTextHighLight = -1;

	public TextHighLightAreasView(Context context) {
		super(context);
	}

	public void init(BaseViewerActivity viewer) {
		mViewer = viewer;
		mState = mViewer.mState;
		// Highlights are added to this looked-up layout, not to this view itself.
		mTextHighLightArea = (AbsoluteLayout) mViewer.findViewById(AppInfo.getIdIdentifier("TextHightLights"));
	}

	public void displayTextHighLight(int pageNo) {
		displayTextHighLight(pageNo, false);
	}
	
	/**
	 * Re-lays out and re-scrolls the rectangles, then recolours each one from its paired Text so
	 * the selected match gets the selected colour.
	 */
	public void displayTextHighLight(int pageNo, boolean animate) {
		changeTextHighLightScale();
		scrollTextHighLight();
		int childCount = mTextHighLightArea.getChildCount();
		for (int idx = 0; idx < childCount; idx++) {
			mTextHighLightArea.getChildAt(idx).setBackgroundColor(getTextHighLightColor(currentHighLights.get(idx)));
		}
		
	}
	/**
	 * Makes every rectangle fully transparent while the views and their layout stay in place, so
	 * displayTextHighLight can show them again.
	 */
	public void hideTextHighLight(){
		int childCount = mTextHighLightArea.getChildCount();
		for (int idx = 0; idx < childCount; idx++) {
			mTextHighLightArea.getChildAt(idx).setBackgroundColor(Color.argb(0, 0, 0, 0));
		}
	}
	public void scrollTextHighLight() {
		// The layout scrolls by the negated translation of the current page image, so the
		// rectangles pan with it.
		mTextHighLightArea.scrollTo((int)-mState.getCurrentView().getTranslateX(), (int)-mState.getCurrentView().getTranslateY());
	}
	
	/**
	 * Places each rectangle by scaling its Text box by the page size, the HD ratio and the current
	 * zoom, truncating to int after each stage. For example, x 100 at page size 1.5 and zoom 2
	 * gives 150, then 300.
	 */
	public void changeTextHighLightScale() {
		AbsoluteLayout.LayoutParams params;
		int childCount = mTextHighLightArea.getChildCount();
		for (int i = 0; i < childCount; i++) {
			Text text = currentHighLights.get(i);
			float finalScale = mState.mPageSize;
			ViewerUtil.getPostTranslateY(mState.mDisplayInfo.getHeightPixels(), mState.getBookHf() , finalScale, mState.getOrientation(), mState.isMinScale(), mState.mIsSpread);
			ViewerUtil.getPostTranslateX(mState.mDisplayInfo.getWidthPixels(), mState.getBookWf() , finalScale, mState.getOrientation(), mState.isMinScale(), mState.mIsSpread);
			float currentScale = mState.getCurrentScale();
			float rate = 1.0f;
			// For an HD book the coordinates are also multiplied by getBookWf() divided by the
			// book's getW().
			if (mState.isHasHDBook()) rate *= mState.getBookWf() / mState.mBook.getW();
			
			float width = (int)(text.getW() * rate * finalScale);
			float height = (int)(text.getH() * rate * finalScale);
			float x = (int)(text.getX() * rate * finalScale);
			float y = (int)(text.getY() * rate * finalScale);
			width *= currentScale;
			height *= currentScale;
			x *= currentScale;
			y *= currentScale;
			params = new AbsoluteLayout.LayoutParams((int)width, (int)height, (int)x , (int)y);
			// In a landscape spread, texts on the right page are pushed right by one scaled page
			// width.
			if (mState.isLandscape() && mState.mIsSpread) {
				int right = mState.getSpreadRightPageNo(mState.getCurrentPageNo());
				if (text.getPageNum() == right) {
					params.x += (int)(mState.getBookWf() * finalScale * currentScale);
				}
			}
			mTextHighLightArea.getChildAt(i).setLayoutParams(params);
		}
		
		mTextHighLightArea.scrollTo(0,0);
		scrollTextHighLight();
	}
	
	/**
	 * 
	 * @param tiv
	 * @param type 0 indicates DoubleTap,1 indicates Pinch
	 */
	public void changeTextHighLightScale(ImageView tiv,int type) {
		
		// While pinching in, this falls back to the layout based on the current zoom.
		if(mState.mIsNowPinchIn){
			changeTextHighLightScale();
			return;
		}
		
		AbsoluteLayout.LayoutParams params;
		int childCount = mTextHighLightArea.getChildCount();
		for (int i = 0; i < childCount; i++) {
			Text text = currentHighLights.get(i);
			// Scale for the zoom level this double tap or pinch targets, taken from the
			// magnification for this type.
			float finalScale = ViewerUtil.getPostScale(mState.mDisplayInfo.getWidthPixels(), mState.mDisplayInfo.getHeightPixels(), mState.getBookWf(), mState.getBookHf(), mState.getOrientation(),
					mState.getMagnification(type), mState.mIsSpread);
			int postTranslateY = (int) ViewerUtil.getPostTranslateY(mState.mDisplayInfo.getHeightPixels(), mState.getBookHf() , finalScale, mState.getOrientation(), mState.isMinScale(), mState.mIsSpread);
			int postTranslateX = (int) ViewerUtil.getPostTranslateX(mState.mDisplayInfo.getWidthPixels(), mState.getBookWf() , finalScale, mState.getOrientation(), mState.isMinScale(), mState.mIsSpread);
			float width,height,x,y;
			// Pinch, or single page in landscape: scale by the image view
			boolean scaleByView = type != 0 || (mState.isLandscape() && !mState.mIsSpread);
			// Here the factor is fixed at 3, and the rectangle is then multiplied by the image
			// view's own scale without the post-translation offsets.
			if(scaleByView){
				finalScale = 3.0f;
			}
			width = (int)(text.getW() * finalScale);
			height = (int)(text.getH() * finalScale);
			x = (int)(text.getX() * finalScale);
			y = (int)(text.getY() * finalScale);
			params = new AbsoluteLayout.LayoutParams((int)width, (int)height, (int)x + postTranslateX , (int)y + postTranslateY);
			if(scaleByView){
				float scale = mViewer.getScaleByImageView(tiv);
				params = new AbsoluteLayout.LayoutParams((int)(width * scale), (int)(height * scale), (int)(x * scale), (int)(y * scale));
			}
			
			// Right-page texts of a spread shift by one page width at the scale used above:
			// finalScale for a double tap, or 3 times the image view's scale for a pinch.
			if (mState.isLandscape() && mState.mIsSpread) {
				int right = mState.getSpreadRightPageNo(mState.getCurrentPageNo());
				if (text.getPageNum() == right) {
					if(type == 0 ){//DoubleTap
						params.x += (int)(mState.getBookWf() * finalScale);
					}else{
						float scale = mViewer.getScaleByImageView(tiv);
						params.x += (int)(mState.getBookWf() * 3.0f * scale);
					}
				}
			}
			mTextHighLightArea.getChildAt(i).setLayoutParams(params);
		}
		mTextHighLightArea.scrollTo(0,0);
		// A double tap in portrait or in a landscape spread starts the image and the layout at
		// scroll 0,0. Every other case follows the image's translation.
		if(( type == 0 && mState.isPortrait()) ||  (type == 0 && mState.isLandscape() && mState.mIsSpread)){
			tiv.scrollTo(0, 0);
			mTextHighLightArea.scrollTo(0,0);
			mTextHighLightArea.scrollTo(0, 0);
		}else{
			scrollTextHighLight();
		}
	}
	
	public ImageView createTextHighLight(Text text) {
		ImageView tiv = new ImageView(mViewer.getApplicationContext());
		tiv.setBackgroundColor(getTextHighLightColor(text));
		return tiv;
	}

	/**
	 * 指定されたテキストのハイライトの色データを返却する
	 * @return
	 */
	public int getTextHighLightColor(Text text){
		// Colour strings hold three 3-digit decimal components, so "255000000" gives red 255,
		// green 0 and blue 0. An alpha of 75 out of 255 makes the rectangle translucent. An empty
		// book colour falls back to the defaults, and a string shorter than 9 characters or with
		// non-digits throws.
		int alpha = 75;
		String colorValue = "";
		if(isCurrentChoiceHighLight(text)){
			if(mState.mBook.getPageSearchSelectedColor().equals("")){
				colorValue = "255000000"; 
			}else{
				colorValue = mState.mBook.getPageSearchSelectedColor();
			}
		}else{
			if(mState.mBook.getPageSearchColor().equals("")){
				colorValue = "000255000";
			}else{
				colorValue = mState.mBook.getPageSearchColor();
			}
		}
		int red =  Integer.valueOf(colorValue.substring(0,3)).intValue();
		int green =  Integer.valueOf(colorValue.substring(3,6)).intValue();
		int blue =  Integer.valueOf(colorValue.substring(6,9)).intValue();
		return Color.argb(alpha, red, green, blue);
	}
	
	/**
	 * 選択されているハイライトかどうか
	 * @return
	 */
	public boolean isCurrentChoiceHighLight(Text text){
		// An out-of-range index, including -1 or an index past a shrunken match list, means not
		// selected; otherwise the match is compared with equals.
		if(mChoiceTextHighLight >= 0 && mChoiceTextHighLight < TextSearchActivity.matchTexts.size()){
			return text.equals(TextSearchActivity.matchTexts.get(mChoiceTextHighLight));
		}
		return false;
	}
	
	/**
	 * Rebuilds all rectangles. The previous views and list are dropped, then each match on the
	 * page, or on either page of a non-portrait spread, gets a view and a list entry in the same
	 * order.
	 */
	public void getTextHighLight(int pageNo) {
		Iterator<Text> it = TextSearchActivity.matchTexts.iterator();
		mTextHighLightArea.removeAllViews();
		currentHighLights = new ArrayList<Text>();
		while (it.hasNext()) {
			Text text = (Text) it.next();
			// アプリの向きが横かつ見開きの場合
			if (!mState.isPortrait() && mState.mIsSpread) { 
				if (text.getPageNum() == mState.getSpreadLeftPageNo(pageNo)) {
					mTextHighLightArea.addView(createTextHighLight(text));
					currentHighLights.add(text);
				}
				if (text.getPageNum() == mState.getSpreadRightPageNo(pageNo)) {
					mTextHighLightArea.addView(createTextHighLight(text));
					currentHighLights.add(text);
				}
			} else {
				if (text.getPageNum() == pageNo) {
					mTextHighLightArea.addView(createTextHighLight(text));
					currentHighLights.add(text);
				}
			}
		}
	}
	
	/**
	 * 選択されたハイライトの設定
	 * @param position
	 */
	public void setChoiceTextHighLight(int position){
		// Only stores the index; the colours change on the next displayTextHighLight or
		// createTextHighLight.
		this.mChoiceTextHighLight = position;
	}
	
}
