/*
 * Shows the splash layout, makes sure the runtime permissions are in place, sets up the device key
 * and the AES encrypter built from it, then opens the bookshelf screen after
 * SPLASH_DURATION_MILLIS. When no "deviceId" is stored yet, onCreate only asks for permissions and
 * the flow continues in onRequestPermissionsResult; otherwise onCreate checks the grants itself.
 * In each branch initView runs before either startHome or the permission-settings dialog, so the
 * device key is set up even when a permission is missing. The permission set depends on the API
 * level: media read permissions from 33, external-storage write below it.
 */
package com.dalvivo.actibookmain.splash;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.DeviceUtil;
import com.dalvivo.actibook.util.crypto.AESEncrypter;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;
import com.dalvivo.actibookmain.shelf.constants.ShelfConstants;

public class SplashActivity extends ActiBookBaseActivity {

	private AppApplication mAppApplication;

	/**
	 * Request code sent with both permission requests; onRequestPermissionsResult does not compare
	 * requestCode against it, so any result runs the same checks.
	 */
	private int REQUEST_PERMISSION_BASIC = 1001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppInfo.getLayoutIdentifier("splash"));

		mAppApplication = (AppApplication) this.getApplication();

		// get device key
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppApplication);
		// An empty stored ID is taken as a first launch, which is the only case that asks for
		// permissions from onCreate.
		AppApplication.deviceKey = preferences.getString("deviceId", "");
		if (TextUtils.isEmpty(AppApplication.deviceKey)){
			// API 33 is Android 13, where the storage permission is split into separate image,
			// audio and video read permissions.
			if (Build.VERSION.SDK_INT >= 33) {
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.READ_MEDIA_IMAGES,
						Manifest.permission.READ_MEDIA_AUDIO,
						Manifest.permission.READ_MEDIA_VIDEO,
						Manifest.permission.READ_PHONE_STATE
				}, REQUEST_PERMISSION_BASIC);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_PHONE_STATE
				}, REQUEST_PERMISSION_BASIC);
			}
		} else {
			if (Build.VERSION.SDK_INT >= 33) {
				// On a later launch the grants are checked again, since the user may have revoked
				// any of them in the system settings.
				if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
						PackageManager.PERMISSION_GRANTED &&
						checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED &&
						checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED &&
						checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) {
					initView();
					startHome();
				} else {
					initView();
					// With a permission missing the splash stays open: startHome is not called, so
					// the bookshelf is not opened from this path.
					new PermissionSettingUtils(SplashActivity.this).showPermissionSettingDialog();
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
						PackageManager.PERMISSION_GRANTED &&
						checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					initView();
					startHome();
				} else {
					initView();
					new PermissionSettingUtils(SplashActivity.this).showPermissionSettingDialog();
				}
			}
		}
	}

	/**
	 * Posts the switch to the bookshelf on a Handler bound to the calling thread's looper (the
	 * main thread here) after 800 ms; overridePendingTransition(0,0) turns off the transition
	 * animation, and finish drops the splash so Back from the bookshelf does not return to it.
	 */
	private void startHome() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(SplashActivity.this, BookShelfActivity.class);
				startActivity(intent);
				overridePendingTransition(0,0);
				finish();
			}
		}, ShelfConstants.SPLASH_DURATION_MILLIS);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (Build.VERSION.SDK_INT >= 33) {
			// Reads the current grant state rather than grantResults, so permissions granted
			// earlier count as well as those from this request.
			if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
					PackageManager.PERMISSION_GRANTED &&
					checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED &&
					checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED &&
					checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) {
				initView();
				startHome();
			} else {
				initView();
				new PermissionSettingUtils(SplashActivity.this).showPermissionSettingDialog();
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
					PackageManager.PERMISSION_GRANTED &&
					checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				initView();
				startHome();
			} else {
				initView();
				new PermissionSettingUtils(SplashActivity.this).showPermissionSettingDialog();
			}
		}
	}

	private void initView() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppApplication);
		AppApplication.deviceKey = preferences.getString("deviceId", "");
		// A missing ID or a stored value containing ':' is replaced by a fresh DeviceUtil ID and
		// saved; apply writes asynchronously, but the static field already holds the new key for
		// this run.
		if (TextUtils.isEmpty(AppApplication.deviceKey)) {
			AppApplication.deviceKey = DeviceUtil.getDeviceId(mAppApplication);
			preferences.edit().putString("deviceId", AppApplication.deviceKey).apply();
		} else if (AppApplication.deviceKey.contains(":")) {
			AppApplication.deviceKey = DeviceUtil.getDeviceId(mAppApplication);
			preferences.edit().putString("deviceId", AppApplication.deviceKey).apply();
		}
		// The returned instance is discarded; the call is made so the encrypter is set up with the
		// final device key before the bookshelf opens.
		AESEncrypter.getInstance(AppApplication.deviceKey);
	}
}
