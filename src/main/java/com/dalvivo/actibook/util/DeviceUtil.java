package com.dalvivo.actibook.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.dalvivo.actibook.util.crypto.MD5;

import java.security.NoSuchAlgorithmException;

/**
 * <p>DeviceUtil contains:  <code><ul>
 * <li>DeviceInformation, use getDeviceId() to get DeviceId</li>
 * </ul></code>
 */
public class DeviceUtil {

	/**
	 * Id for the device.
	 *
	 * @return MD5 hash of the SIM serial number, the Wi-Fi MAC address or the Android ID,
	 * whichever is first available, or null
	 */
	@SuppressLint("HardwareIds")
	public static String getDeviceId(Context context) {
		String result = null;

		// Sources are tried in this order: SIM serial, then Wi-Fi MAC, then Android ID. The first
		// non-empty one is MD5-hashed and returned.
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(null != telephonyManager) {
			String imsi = null;
			try {
				// Without the phone-state permission this throws SecurityException, which is
				// swallowed so that the Wi-Fi MAC is tried next.
				imsi = telephonyManager.getSimSerialNumber();
			} catch (SecurityException e) {
				e.printStackTrace();
				//権限無い場合は取得しない
			}

			if(!TextUtils.isEmpty(imsi)) {
				try {
					result = MD5.crypt(imsi);
					return result;
				} catch (NoSuchAlgorithmException e) {
					// If MD5 is unavailable, the next source is tried instead of failing.
					e.printStackTrace();
				}
			}
		}

		String wifiMac = null;
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(null != wifiManager) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			wifiMac = wifiInfo.getMacAddress();
			if (!TextUtils.isEmpty(wifiMac)) {
				try {
					result =  MD5.crypt(wifiMac);
					return result;
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
		}

		//上記2つ取得失敗時、AndroidIDを使用する。
		String androidId = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Returns null when the Android ID is empty too; a hashing failure at this step also gives
		// null.
		if (TextUtils.isEmpty(androidId)) {
			return null;
		}
		try {
			return MD5.crypt(androidId);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * <p>It specifies the type of running device from its screen size.
	 * 
	 * @param context Context
	 * @return int 1:SmartPhone , 2:Tablet
	 */
	public static int getDeviceType (Context context) {
		// context must be an Activity or the cast throws. Diagonal pixels over 160*density
		// approximate inches: 1080x1920 at density 3.0 gives 2203/480 ≈ 4.6, so the result is 1. A
		// value of 6.5 or more counts as a tablet.
		DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        
        double x = Math.pow(width, 2);
        double y = Math.pow(height, 2);
        double diagonal = Math.sqrt(x+y);
        
        double inch=diagonal/(double)(160*dm.density);
        if(inch>=6.5){
	        return 2;
	    } else {
	        return 1;
	    }
	}	
	
	/**
	 * <p>It gets Android SDK version.
	 * 
	 * @return int SDK version
	 */
	public static int getDeviceAndroidSDKVersion() {
		int sdkVersion = 0;
		// Build.VERSION.SDK is the API level as a string, so this equals Build.VERSION.SDK_INT.
		sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		return sdkVersion;
	}
	
	/**
	 * <p>It gets the current orientation of the device.
	 * 
	 * @param context Context
	 * @return int Orientation type
	 */
	public static int getOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	/**
	 * It checks if the current Orientation is PORTRAIT.
	 * @param context Context
	 * @return isPortrait is true when the orientation is PORTRAIT
	 */
	public static Boolean isPortrait(Context context){
		return (getOrientation(context) == Configuration.ORIENTATION_PORTRAIT);
	}

	/**
	 * <p>It gets width of the device.
	 * 
	 * @param context Context
	 * @return int Width
	 */
	public static int getWidth(Context context)
	{
		DisplayMetrics metrics = getDisplayMetrics(context);
		return metrics.widthPixels;
	}

	/**
	 * <p>It gets the height of the device.
	 * 
	 * @param context Context
	 * @return int Height
	 */
	public static int getHeight(Context context)
	{
		DisplayMetrics metrics = getDisplayMetrics(context);
		return metrics.heightPixels;
	}

	/**
	 * <p>It gets the DisplayMetrics of the device.
	 * 
	 * @param context Context
	 * @return DisplayMetrics Metrics
	 */
	protected static DisplayMetrics getDisplayMetrics(Context context)
	{
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(metrics);
		return metrics;
	}
	
	public static int dip2px(Context context, float dpValue){
		 final float scale = context.getResources().getDisplayMetrics().density;
		 // Adding 0.5 before the int cast rounds to nearest for non-negative values: 3dp at
		 // density 1.5 is 4.5, giving 5.
		 return (int) (dpValue * scale + 0.5f);
	    }

	    public static int px2dip(Context context, float pxValue){
	        float scale = context.getResources().getDisplayMetrics().density;
	        // Same rounding in reverse: 5px at density 1.5 is 3.33, giving 3.
	        return (int) (pxValue / scale + 0.5f);
	    }
}
