package com.dalvivo.actibookmain.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.dalvivo.actibook.global.AppInfo;

/**
 * Tells the user that the app cannot go on without its permissions. The dialog cannot be
 * cancelled: one button opens this app's settings screen, the other closes. Both finish the
 * activity, so the permissions are checked again on the next launch.
 */
public class PermissionSettingUtils {

    private final Activity mActivity;

    public PermissionSettingUtils(Activity activity) {
        mActivity = activity;
    }

    public void showPermissionSettingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(AppInfo.getString("permission_setting_title"));
        builder.setMessage(AppInfo.getString("permission_setting_message"));
        builder.setCancelable(false);
        builder.setPositiveButton(AppInfo.getString("permission_setting_open_settings"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + mActivity.getPackageName()));
                mActivity.startActivity(intent);
                dialog.dismiss();
                mActivity.finish();
            }
        });
        builder.setNegativeButton(AppInfo.getString("permission_setting_close"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mActivity.finish();
            }
        });
        builder.create().show();
    }
}
