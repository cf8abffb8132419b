/*
 * Shows a five-page tutorial inside a ViewFlipper, with pages turned by the arrow buttons or by a
 * mostly horizontal fling. The current page index is kept in the static AppApplication.mPageNo, so
 * it survives the full rebuild that init does on each onResume; drawPage then sets the button
 * visibility and a "page／total" title. Pressing Done, or touching a set area of the last page's
 * image, stores "message"=true in the default preferences, opens BookShelfActivity and finishes
 * this screen.
 */
package com.dalvivo.actibookmain.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.io.InputStream;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.util.ViewUtil;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;

/**
 * 
 * @category チュートリアル画面
 */
public class TutorialActivity extends ActiBookBaseActivity implements GestureDetector.OnGestureListener {

	/**
	 * Created at the end of init; onTouchEvent passes events to it, and onFling is the only
	 * callback that acts on them.
	 */
	private GestureDetector mDetector;
	
	/**
	 * Must equal PAGE_IMAGE_IDS.length: the page loop uses the array length, while the bounds and
	 * last-page checks use this constant.
	 */
	private static final int NUM_OF_PAGES = 5;
	
	private ViewFlipper mTutoFlipper;
	
	/**
	 * Page images, in tutorial order.
	 */
	private static final int[] PAGE_IMAGE_IDS = { R.drawable.help_txt01,
											      R.drawable.help_txt02,
											      R.drawable.help_txt03,
											      R.drawable.help_txt04,
											      R.drawable.help_txt05 };
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any content is set; setContentView comes later, in init from onResume.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		init();
		drawPage();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "ClickableViewAccessibility", "CutPasteId" })
	private void init() {
		// Swaps the sizes if needed so that minDiv is the shorter screen side in either
		// orientation.
		setContentView(R.layout.tutorial);
		Display disp = getWindowManager().getDefaultDisplay();
		int minDiv = disp.getWidth();
		int maxDiv = disp.getHeight();

		if(minDiv > maxDiv){
			int work = minDiv;
			minDiv = maxDiv;
			maxDiv = work;
		}
		
		// The field still points at the previous layout's flipper here, so its page images are
		// removed before the new flipper is looked up.
		if(mTutoFlipper != null){
			mTutoFlipper.removeAllViews();
		}
		mDetector = null;
		mTutoFlipper = findViewById(R.id.tutoFlipper);

		// Children are added in rotated order: child i is page (mPageNo + i) % 5, so the first
		// child shown is the current page. For mPageNo=3 the children are pages 3, 4, 0, 1, 2.
		for (int i = 0; i < PAGE_IMAGE_IDS.length; i++) {
			final ImageView iv = new ImageView(this);
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			// This first pass reads only the image size into outHeight; no bitmap is returned.
			bitmapOptions.inJustDecodeBounds = true;
			bitmapOptions.inScaled = false;
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			int page = (AppApplication.mPageNo + i) % PAGE_IMAGE_IDS.length;
			decodePage(PAGE_IMAGE_IDS[page], bitmapOptions);
			// Integer division picks the downsampling factor. A height of 2048 with a shorter side
			// of 720 gives 2; a height of 1000 with a shorter side of 1080 gives 0, which the
			// decoder treats as full size.
			bitmapOptions.inSampleSize = bitmapOptions.outHeight / minDiv;
			bitmapOptions.inJustDecodeBounds = false;
			bitmapOptions.inScaled = true;
			Bitmap bmp = decodePage(PAGE_IMAGE_IDS[page], bitmapOptions);
			iv.setImageBitmap(bmp);
			
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
			// The first and last pages fill the flipper, and middle pages wrap their bitmap; the
			// size passed to the constructor is always overwritten.
			if(page == 0 || page == NUM_OF_PAGES - 1){
				params.width = FrameLayout.LayoutParams.MATCH_PARENT;
				params.height = FrameLayout.LayoutParams.MATCH_PARENT;
			}else{
				params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
				params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			}
			
			
			//the following code is to enable user
			//could jump to BookShelfActivity from tutorial activity page 5
			//as the Tutorial was finished
			if(page == NUM_OF_PAGES - 1){
				iv.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Its translation values give the offset of the drawn image inside the
						// view.
						Matrix inverse = iv.getImageMatrix();
						
						float xPoint = event.getX();
						float yPoint = event.getY();
					    float[] imageMatrixValues = new float[9];
					    inverse.getValues(imageMatrixValues);
					    
					    //(xImagePointStart, yImagePointStart) is
					    //the starting point of the image
					    float xImagePointStart = xPoint - imageMatrixValues[Matrix.MTRANS_X];
					    float yImagePointStart = yPoint -imageMatrixValues[Matrix.MTRANS_Y];
					    
					    //image's dynamically, based on the orientation, length should  be changed
					    //(imageXLength, imageYLength) is
					    //the length of the image
					    float imageXLength = v.getWidth() - (imageMatrixValues[Matrix.MTRANS_X] * 2);
					    float imageYLength = v.getHeight()- (imageMatrixValues[Matrix.MTRANS_Y] * 2);
					    
					    //(touchXPoint, touchYPoint) is the touch point
					    float touchXPoint = xImagePointStart/ imageXLength;
					    float touchYPoint = yImagePointStart / imageYLength;
					    
					    //if the touch point is inside the button area of the image, finish the tutorial
					    if((touchXPoint > 0.1679687500f && touchXPoint < 0.8554687500f) && (touchYPoint > 0.6785714290f && touchYPoint < 0.8214285710f)){
					    	PreferenceManager.getDefaultSharedPreferences(TutorialActivity.this)
										.edit()
										.putBoolean("message", true)
										.commit();
							Intent intent = new Intent(TutorialActivity.this, BookShelfActivity.class);

							startActivity(intent);
							finish();
					    }
					    
					    // Returns false, so the touch is not consumed here.
					    return false;
					}
				});
				
			}
			
			params.gravity = Gravity.CENTER;
			iv.setLayoutParams(params);

			mTutoFlipper.addView(iv);
		}
		

		findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PreferenceManager.getDefaultSharedPreferences(TutorialActivity.this)
								.edit()
								.putBoolean("message", true)
								.commit();
				Intent intent = new Intent(TutorialActivity.this, BookShelfActivity.class);

				startActivity(intent);
				finish();
			}
		});

		// The left arrow calls turnRight, which goes back one page; the right arrow calls
		// turnLeft, which goes forward one page.
		findViewById(R.id.left_arrow_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				turnRight();
			}
		});

		findViewById(R.id.right_arrow_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				turnLeft();
			}
		});

		mDetector = new GestureDetector(this, this);
	}
	/**
	 * On page 0, Done and the left arrow are hidden. On the last page Done is shown, the right
	 * arrow is hidden and the left arrow keeps the visibility set by the freshly inflated layout
	 * or by an earlier call. Middle pages show both arrows and hide Done.
	 */
	private void drawPage() {
		View doneButton = findViewById(R.id.doneButton);
		View leftButton = findViewById(R.id.left_arrow_button);
		View rightButton = findViewById(R.id.right_arrow_button);
		doneButton.setVisibility(View.VISIBLE);

		if(AppApplication.mPageNo == NUM_OF_PAGES - 1 ||
		   (AppApplication.mPageNo == 0))
		{
			if(AppApplication.mPageNo == 0){
				leftButton.setVisibility(View.INVISIBLE);
				rightButton.setVisibility(View.VISIBLE);
				doneButton.setVisibility(View.INVISIBLE);
			}else{
				doneButton.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.INVISIBLE);
			}

		}else{
			doneButton.setVisibility(View.INVISIBLE);
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
		}

		TextView titleView = findViewById(R.id.title);
		// Adds 1 to the zero-based index and converts both numbers to full-width digits; index 2
		// gives "３／５". toWideNum accepts only 0–9, so this works only while there are fewer than
		// ten pages.
		char pageChar1 = toWideNum((char)(AppApplication.mPageNo + 1));
		char pageChar2 = toWideNum((char)NUM_OF_PAGES);
		StringBuilder sb = new StringBuilder();
		sb.append(pageChar1);
		sb.append('\uff0f');
		sb.append(pageChar2);
		titleView.setText(getString(R.string.outer_label_tutorial_title) + "  " + sb);
	}
	
	/**
	 * Steps the shared index and the flipper together, so the index keeps naming the displayed
	 * child; at page 0 nothing happens.
	 */
	private void turnRight() {
		if (AppApplication.mPageNo > 0) {
			AppApplication.mPageNo--;

			drawPage();
			mTutoFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
			mTutoFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
			mTutoFlipper.showPrevious();
		}
	}

	/**
	 * Advances one page, unless this is already the last page.
	 */
	private void turnLeft() {
		if (AppApplication.mPageNo + 1 < NUM_OF_PAGES) {
			AppApplication.mPageNo++;

			drawPage();
			mTutoFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			mTutoFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
			mTutoFlipper.showNext();
		}
	}

	/**
	 * Closes the resource stream in finally, and a failure to close is ignored. It returns null
	 * when the options ask only for bounds.
	 */
	private Bitmap decodePage(int resId, BitmapFactory.Options options) {
		InputStream in = getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Takes the numeric values 0–9, not the characters '0'–'9', and returns the matching
	 * full-width digit from U+FF10 on; any other value throws IllegalArgumentException.
	 */
	private char toWideNum(char thinchar)
	{
	    switch(thinchar)
	    {
	        case 0:
	            return '\uff10';    // 0
	        case 1:
	            return '\uff11';    // 1
	        case 2:
	            return '\uff12';
	        case 3:
	            return '\uff13';
	        case 4:
	            return '\uff14';
	        case 5:
	            return '\uff15';
	        case 6:
	            return '\uff16';
	        case 7:
	            return '\uff17';
	        case 8:
	            return '\uff18';
	        case 9:
	            return '\uff19';    // 9
	   }
	   throw new IllegalArgumentException();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Every touch the views do not handle reaches the gesture detector, and false is always
		// returned.
		mDetector.onTouchEvent(event);
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		// The starting event can be null, and then there is nothing to measure.
		if(e1 == null){
			return false;
		}

		float moveX = e2.getX() - e1.getX();
		float moveY = e2.getY() - e1.getY();

		// Gets the swipe's angle from the horizontal; under 30° counts as a page turn. For
		// moveX=−200 and moveY=50 the angle is about 14°, so the next page opens. A purely
		// vertical move gives 90°, and no move at all gives NaN, so neither turns a page.
		double radian = Math.atan( Math.abs(moveY) / Math.abs(moveX) );
		float degrees = (float) Math.toDegrees(radian);

		if(degrees < 30.0f){
			if(moveX > 0.0f){
				turnRight();
			}else if(moveX < 0.0f){
				turnLeft();
			}
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy, while mTutoFlipper still holds the page views.
		ViewUtil.cleanupView(mTutoFlipper);//画像を開放となる
		super.onDestroy();
	}

}
