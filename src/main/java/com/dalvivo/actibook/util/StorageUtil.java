/*
 * Static path helpers matching Storage: getCacheDir reads the "is_sd_card" preference, checks the
 * card through isSDCardMounted, and picks the card or internal builder. A card counts as present
 * when the volume list obtained reflectively from StorageManager has a second entry with at least
 * 1 MB free. SD_CARD_DIR and context are read from the application instance when the class loads,
 * so first use must come after that instance exists. Folders are created with a .nomedia file
 * unless the path has system directly under the package folder.
 */
package com.dalvivo.actibook.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;

import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.global.AppInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * 本体・SDカードのキャッシュ保存パスを
 * 地域、コンテキスト、カテゴリから動的に生成し返すクラスです。
 * 
 */
public class StorageUtil {
    /**
     * アプリのcacheディレクトリ
     */
    public static final String SD_CARD_DIR = AppApplication.getInstance().getCacheDir().toString();

    /**
     * バージョンの最小値(4.4)
     */
    public static final int SDK_VERSION_MIN = 20;

    /**
     * Application context fixed at class load; getMemoryPath and getSDCardCacheDir use it, while
     * getCacheDir uses the context passed in.
     */
    public static Context context = AppApplication.getInstance().getApplicationContext();

    /**
     * アプリケーションのアクセスプリファレンスの「SDカードに本体を保存」の設定値に基づいて 保存先ディレクトリのフルパスを生成し、ストレージのキャッシュディレクトリ(cache/)へのパスを返します。
     * 
     * @param category カテゴリ
     * @param region 地域
     * @param context 呼び出し元のActivityのContext
     * @return 対象ファイルのフルパス
     */ 
    public static String getCacheDir(String category, int region, Context context) {
        String cacheDir;
        // The passed context is also used to show the alert, so it must be able to display a
        // dialog.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isSDCard = pref.getBoolean("is_sd_card", false);
        // Clearing the flag with a synchronous commit means later calls see it off, so the alert
        // is shown only for the first call made without a card.
        if (isSDCard && !StorageUtil.isSDCardMounted()) {
            isSDCard = false;
            //SDカードが挿さっていないとき、一回だけアラートを表示する
            pref.edit().putBoolean("is_sd_card", false).commit();
            new AlertDialog.Builder(context)
                .setMessage(AppInfo.getString("util_outer_alert_no_sd_save_in_phone"))
                .setPositiveButton(AppInfo.getString("util_ok"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
        }

        // isSDCard is false here either from the preference or from the reset above.
        if (isSDCard) {
            cacheDir = getSDCardCacheDir(category, region);
        } else {
            cacheDir = getBodyCacheDir(category, region);
        }
        // Needed for an empty category, where neither builder creates the folder.
        createDirIfNotExists(cacheDir);
        return cacheDir;
    }

    /**
     * SDカードがマウントされているかを判定いたします。<br/>
     * ※この関数内ではSDカードが存在しないときに表示するアラートを創ってはいけません。<br/>
     * なぜなら無限ループするから
     * 
     * @return SDカードがマウントされている場合はtrue、そうでない場合はfalse
     */
    public static boolean isSDCardMounted(){
        try {
            // Index 0 is taken as primary storage and index 1 as the card; a null result means the
            // reflective call failed.
            String [] paths = StorageUtil.getMemoryPath();
            if (paths != null && paths.length > 1) {
                // Integer MB rounding makes a card with under 1 MB free count as unmounted; for
                // example, 512 KB free gives 0.
                return getSDFreeSize(paths[1]) > 0;
            }
        } catch (Exception e) {
            // Reflection or StatFs errors end up here and count as no card.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * SDカードのキャッシュフォルダのパスを返すメソッド。
     * 
     * <p>対象パッケージ名、地域名、カテゴリ名によって対象ファイルあるいはフォルダのパスを取得する。</p>
     * 
     * @param category カテゴリ名
     * @param region 地域  2: 台湾 3: その他 4: 中国
     * @return SDカードのキャッシュフォルダのパス
     */
    @SuppressLint("NewApi")
    public static String getSDCardCacheDir(String category, int region) {
        
        StringBuffer dirPath = new StringBuffer();
        String packageName = AppApplication.getInstance().getPackageName();
        // Each call repeats the reflective volume lookup and the StatFs query.
        if (isSDCardMounted()) {

            //SDKバージョン4.4以下の場合
            if(Build.VERSION.SDK_INT < 20){
                dirPath.append(SD_CARD_DIR + "/" + packageName);
            }else{
                File[] paths = context.getExternalFilesDirs(null);
                //2つ目の外部ストレージ（SDカード）が存在する場合はそれを使う
                if (paths.length > 1 && paths[1] != null && paths[1].getPath().indexOf(packageName) != -1) {
                    dirPath.append(paths[1].getPath());
                }else{
                    dirPath.append(SD_CARD_DIR + "/" + packageName);
                }
            }
        } else {
            dirPath.append(SD_CARD_DIR + "/" + packageName);
        }
        if (region == 3) { // other
            dirPath.append("/");
            dirPath.append("en.actibook.net");
        } else if (region == 4) { // china
            dirPath.append("/");
            dirPath.append("cn.actibook.net");
        } else if (region == 2) { // taiwan
            dirPath.append("/");
            dirPath.append("tw.actibook.net");
        }
        // Null or empty category returns the uncreated region-level path.
        if (category != null && !"".equals(category)) {
            dirPath.append("/");
            dirPath.append(category);
            createDirIfNotExists(dirPath.toString());
            //categoryが入力されていない場合は途中までのファイルパスを返す
        }
        return dirPath.toString();
    }

    /**
     * 本体のキャッシュフォルダのパスを返すメソッド。
     * 
     * <p>対象パッケージ名、地域名、カテゴリ名によって対象ファイルあるいはフォルダのパスを取得する。</p>
     * 
     * @param category カテゴリ名
     * @param region 地域  2: 台湾 3: その他 4: 中国
     * @return 本体のキャッシュフォルダのパス
     */
    public static String getBodyCacheDir(String category, int region) {
        StringBuffer dirPath = new StringBuffer();
        String packageName = AppApplication.getInstance().getPackageName();
        // Always the internal base; region 2, 3 or 4 adds one folder and other values add none.
        dirPath.append(SD_CARD_DIR + "/" + packageName);
        if (region == 3) { // other
            dirPath.append("/");
            dirPath.append("en.actibook.net");
        } else if (region == 4) { // china
            dirPath.append("/");
            dirPath.append("cn.actibook.net");
        } else if (region == 2) { // taiwan
            dirPath.append("/");
            dirPath.append("tw.actibook.net");
        }
        if (category != null && !"".equals(category)) {
            dirPath.append("/");
            dirPath.append(category);
            createDirIfNotExists(dirPath.toString());
            //categoryが入力されていない場合は途中までのファイルパスを返す
        }
        // Prints the resulting path to standard output on every call.
        System.out.println("本体存储路径："+dirPath);
        return dirPath.toString();
    }

    /**
     * カテゴリ全般のキャッシュフォルダのファイル名のパスを返すメソッド。
     * @param category カテゴリ
     * @param region 地域
     * @param filename ファイル名
     * @param context 呼び出し元コンテキスト
     * @return カテゴリ全般のキャッシュパス
     */
    public static String getCachePath(String category, int region, String filename, Context context) {
        // Can show the no-card alert through getCacheDir, so context must be able to display a
        // dialog.
        return getCacheDir(category, region, context) + "/" + filename;
    }

    /**
     * パスからディレクトリが存在するかを判定し、存在しない場合はディレクトリを新たに作ります。
     * 
     * @param path ディレクトリのパス
     */
    private static void createDirIfNotExists(String path) {
        //特殊ケース対応
        if(path.indexOf(AppApplication.getInstance().getPackageName() + "/" + Storage.SYSTEM_DIR)!=-1){
            // Paths containing "<package>/system" get no folder and no .nomedia, the same rule as
            // Storage.
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        //アルバムに保存されないようにする
        File nomedia = new File(path + "/" + ".nomedia");
        try {
            nomedia.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * デバイスのストレージのパスを取得します。
     * 
     * @return 対象のストレージのPATHをアレイにして返します。
     */
    public static String[] getMemoryPath() {
        // getVolumePaths is looked up by name at run time; if it is absent or the call fails, the
        // error is printed and null is returned.
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Method getPaths = null;
        String[] paths=null;
        try {
            getPaths = storageManager.getClass().getMethod("getVolumePaths");
            paths = (String[]) getPaths.invoke(storageManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paths;
    }

    /**
     * 利用可能なストレージの空き容量をMBで返すメソッド。
     * 
     * @param SDCardPath ストレージの容量を調べるためのパス
     * @return 利用可能なストレージの空き容量(MB)
     */
    public static long getSDFreeSize(String SDCardPath) {
        StatFs stat = new StatFs(SDCardPath);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Long arithmetic and floored MB, the same computation as Storage.getSDFreeSize: 2,048,000
        // blocks of 512 bytes give 1000 MB.
        return (availableBlocks * blockSize / 1024 / 1024);
    }
}
