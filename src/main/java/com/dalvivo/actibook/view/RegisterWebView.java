/*
 * A WebView that reports each scroll change to one registered ScrollInterface, passing the new and
 * previous vertical positions. A listener must be set through setOnCustomScroolChangeListener
 * before the first scroll, because onScrollChanged calls it directly.
 */
package com.dalvivo.actibook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class RegisterWebView extends WebView {
	
	public interface ScrollInterface{
		public void onScrollChanged(int offset, int range);
	}
	
	
	private ScrollInterface mScrollInterface;
	
	public RegisterWebView(Context context) {
		super(context);
	}

	public RegisterWebView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public RegisterWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnCustomScroolChangeListener(ScrollInterface t){
		mScrollInterface = t;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The listener's offset gets the new top position t and its range gets the old top oldt;
		// horizontal positions are dropped.
		mScrollInterface.onScrollChanged(t, oldt);
	}
 
}
