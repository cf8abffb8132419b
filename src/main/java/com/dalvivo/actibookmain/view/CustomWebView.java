/*
 * A WebView that passes every touch to the base class, takes focus if it lacks it, and always
 * reports the touch as consumed.
 */
package com.dalvivo.actibookmain.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView {

	public CustomWebView(Context context){
		super(context);

	}
	
	public CustomWebView(Context context, AttributeSet attrs){
		super(context, attrs);

	}
	

	public void loadUrl(String url) {
		super.loadUrl(url);
	};
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		super.onTouchEvent(event);

		if (!this.hasFocus()) {
			this.requestFocus();
		}
		
		// Returning true regardless of what the base class returned keeps the gesture routed to
		// this view.
		return true;

	}

}
