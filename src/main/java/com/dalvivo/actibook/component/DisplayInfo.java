/*
 * Takes a snapshot of the default display's metrics from an Activity when it is constructed. The
 * stored height excludes the status bar. All values are kept as floats and can be overwritten
 * through setters. Nothing is recomputed afterwards.
 */
package com.dalvivo.actibook.component;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.dalvivo.actibook.util.WindowUtil;

public class DisplayInfo {
    /**
     * 1.5 is the Android density for 240 dpi (240 / 160), and 1.0 is the density for 160 dpi.
     */
    public static final float BASIS_DENSITY = 1.5f;
    public static final float HONYCOMB_DENSITY = 1.0f;

    private float mDensity;
    private float mDensityDpi;
    private float mScaledDensity;
    private float mWidthPixels;
    private float mHeightPixels;
    private float mXDpi;
    private float mYDpi;
    /**
     * Read from the window at construction, so it reflects the status bar only at that moment.
     */
    private float mStatusBarHeight;   //状态栏高度
    
    public DisplayInfo(Activity activity,float barHeight)
    {
    	DisplayMetrics dm = new DisplayMetrics();
    	mStatusBarHeight = WindowUtil.getStatusBarHeight(activity.getWindow()); //状态栏高度
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);    
        mDensity = dm.density;
        mDensityDpi = dm.densityDpi;
        mScaledDensity = dm.scaledDensity;
        mWidthPixels = dm.widthPixels;
        // Usable height below the status bar. For example, 1920 raw pixels with a 75-pixel bar
        // gives 1845.
        mHeightPixels = dm.heightPixels - mStatusBarHeight;
        mXDpi = dm.xdpi;
        mYDpi = dm.ydpi;
    }

    public float getDensity() {
        return mDensity;
    }

    public float getDensityDpi() {
        return mDensityDpi;
    }

    public float getScaledDensity() {
        return mScaledDensity;
    }

    public float getWidthPixels() {
        return mWidthPixels;
    }

    public float getHeightPixels() {
        return mHeightPixels;
    }

    public float getXDpi() {
        return mXDpi;
    }

    public float getYDpi() {
        return mYDpi;
    }

    public void setDensity(float density) {
        mDensity = density;
    }

    public void setDensityDpi(float densityDpi) {
        this.mDensityDpi = densityDpi;
    }

    public void setScaledDensity(float scaledDensity) {
        this.mScaledDensity = scaledDensity;
    }

    public void setWidthPixels(float widthPixels) {
        this.mWidthPixels = widthPixels;
    }

    /**
     * Sets the height directly. The status bar is not subtracted here.
     */
    public void setHeightPixels(float heightPixels) {
        this.mHeightPixels = heightPixels;
    }

    public void setXDpi(float dpi) {
        this.mXDpi = dpi;
    }

    public void setYDpi(float dpi) {
        this.mYDpi = dpi;
    }

	public float getStatusBarHeight() {
		return mStatusBarHeight;
	}

	/**
	 * Changing this does not update the stored height, which was reduced only once, in the
	 * constructor.
	 */
	public void setStatusBarHeight(float statusBarHeight) {
		this.mStatusBarHeight = statusBarHeight;
	}
}
