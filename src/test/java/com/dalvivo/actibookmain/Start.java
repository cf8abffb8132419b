package com.dalvivo.actibookmain;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dalvivo.actibookmain.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start (README): SplashActivity as a launcher tap starts it, its permissions granted as a user would,
 * then the screen the app reaches, printed and drawn to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(AppHost.app(), SplashActivity.class);
		Activity splash = AppHost.launch(launcher);
		String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
		shadowOf(AppHost.app()).grantPermissions(asked);
		int[] granted = new int[asked.length];
		java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, asked, granted);
		Activity screen = AppHost.settle();
		System.out.println(AppHost.describe(screen));
		System.out.println("picture: " + AppHost.screenshot(screen, new File("target/start.png")));
	}
}
