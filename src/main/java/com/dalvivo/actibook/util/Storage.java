/*
 * Builds, and creates on demand, the folder and file paths where books are cached: the app cache
 * folder plus the package name, or the app folder on a second storage volume when the "is_sd_card"
 * preference is on and that volume is usable. Every path builder has the same shape: a base, then
 * one region folder for region 2, 3 or 4, then an optional category folder. An instance fixes its
 * base in mCacheDir when it is built, and the page, thumbnail, zoom, text and pen getters append
 * subfolders to that base. The static helpers report free space and copy files or folder trees.
 */
package com.dalvivo.actibook.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.global.AppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * アプリケーションの内部・外部ストレージを扱うクラスです。
 * 
 */
public class Storage {
    /**
     * アプリのcacheディレクトリ
     */
    public static final String SD_CARD_DIR = AppApplication.getInstance().getCacheDir().toString();
    /**
     * システムフォルダ名
     */
    public static final String SYSTEM_DIR = "system";
    /**
     * ページフォルダ名
     */
    public static final String PAGE_DIR = "p";
    /**
     * サムネイルフォルダ名
     */
    public static final String THUMBNAIL_DIR = "t";
    /** 拡大表示用フォルダ名のプレフィックス */
    public static final String ZOOM_PAGE_DIR = "z";
    /** HD画像の拡大表示用フォルダ名のプレフィックス */
    public static final String HD_IMAGE_DIR = "h";
    /** 読み上げテキストフォルダ名 */
    public static final String PAGE_TEXT_DIR = "text";
    /**
     * ペン画像フォルダ名
     */
    public static final String PEN_IMAGE_DIR = "penimage";

    /**
     * Base folder chosen once by a constructor and never reassigned, so all the instance getters
     * that call getCacheDir() build on it even if the preference changes later.
     */
    private String mCacheDir;
    /**
     * Overwritten from the preference by several path methods, but the path choice in those
     * methods is made from the freshly read value, not from this field.
     */
    private boolean mIsSDCard = false;

    /**
     * Application context captured when the class loads; used for preference reads and
     * getExternalFilesDirs in the instance methods, while the first constructor uses the context
     * passed to it.
     */
    public static Context context = AppApplication
                .getInstance().getApplicationContext();

    /**
     * コンストラクタ<br/> 内部か外部ストレージを選択して、キャッシュディレクトリ(cache/)配下に
     * アプリ名、地域名、カテゴリから成る相対パスを作成し、そのパスを取得可能にします。
     * 
     * <p>
     * アプリケーションのアクセスプリファレンスに「SDカードに本体を保存」設定の値が有効(Boolean値)である場合には、<br/>
     * 外部ストレージ(SD Card), アプリ、カテゴリから成るパスを取得可能。<br/>
     * 有効でない場合には、内部ストレージ、アプリ、カテゴリから成るパスを取得可能にする。
     * </p>
     * 
     * @param context コンテキスト
     * @param category カテゴリ
     * @param region 地域
     */
    public Storage(Context context, String category, int region) {
        // The flag defaults to false, so a missing preference means the base is built under the
        // app cache folder.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        mIsSDCard = pref.getBoolean("is_sd_card", false);

        // 外部ストレージ（SDカード）がない場合には、内部ストレージに設定を切り戻す
        if (mIsSDCard && !StorageUtil.isSDCardMounted()) {
            // Writing false back with a synchronous commit means the next Storage or StorageUtil
            // built without a card finds the flag already off, so the alert below appears only on
            // the first such call.
            mIsSDCard = false;
            pref.edit().putBoolean("is_sd_card", false).commit();

            // SDカードが挿さっていないとき、一回だけアラートを表示する
            new AlertDialog.Builder(context)
                .setMessage(AppInfo.getString("util_outer_alert_no_sd_save_in_phone"))
                .setPositiveButton(AppInfo.getString("util_ok"),
                        new DialogInterface.OnClickListener() {
                            // Empty listener: the button only closes the dialog, and storage has
                            // already been switched to internal before it is shown.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
        }

        // キャッシュフォルダの存在をチェックして、なければ作成する
        if (mIsSDCard) {
            // With a category, the getter creates the full folder itself; without one it returns
            // the region-level path and leaves it uncreated.
            mCacheDir = getSDCardCacheDir(category, region);
        } else {
            mCacheDir = getBodyCacheDir(category, region);
        }
        // Covers the empty-category case above, where the getters do not create the folder, and
        // adds the .nomedia marker.
        createDirIfNotExists(mCacheDir);
    }

    /**
     * コンストラクタ<br/> 指定されたパスをキャッシュディレクトリとして使用します。
     * 
     * @param path キャッシュディレクトリのパス
     */
    public Storage(String path) {
    	// The path is taken as given; no region, category or preference logic applies to this
    	// instance.
    	mCacheDir = path;
    	createDirIfNotExists(mCacheDir);
    }
    
    /**
     * アプリ内部ストレージを利用可能であるかを判定します。
     * 
     * @return 内部ストレージへアクセス可能な場合はtrue、そうでない場合はfalseを返します。
     */
    public boolean isExistInternalStorage() {
    	boolean isExist = false;
    	// Device names come from a string-array resource and are compared with Build.DEVICE by
    	// exact, case-sensitive equality; an empty array gives false.
    	String deviceName[] = AppInfo.getStringArray("get_internal_sd_device_name");
    	// 内部ストレージのあるデバイスからのアクセスの場合は内部ストレージ利用可
    	for (int a=0; a<deviceName.length; a++) {
    		if (android.os.Build.DEVICE.equals(deviceName[a])) {
    			isExist = true;
    			break;
    		}
    	}
    	return isExist;
    }

    /**
     * パスからディレクトリが存在するかを判定します。 存在しない場合はディレクトリを新たに作ります。
     * 
     * @param path ディレクトリのパス
     */
    private final void createDirIfNotExists(String path) {
        // 特殊ケース対応
        if (path.indexOf(AppApplication.getInstance().getPackageName() + "/" + Storage.SYSTEM_DIR) != -1) {
            // Any path containing "<package>/system" is left alone: no folder and no .nomedia are
            // created. This matches only when system sits directly under the package folder, for
            // example "<cache>/<package>/system" when region adds no folder and category is empty;
            // "<cache>/<package>/<region>/system" is still created.
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            // mkdirs creates every missing parent, and its boolean result is not checked here.
            file.mkdirs();
        }
        // アルバムに保存されないようにする
        File nomedia = new File(path + "/" + ".nomedia");
        try {
            // Returns false without error when .nomedia already exists; if the folder could not be
            // made, the IOException is printed and the method returns normally.
            nomedia.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * SDカードのキャッシュフォルダのパスを取得するメソッド
     * 
     * <p>
     * 対象パッケージ名、地域名、対象カテゴリ名によって対象ファイルあるいはフォルダのパスを取得する。
     * </p>
     * 
     * @param category
     *            カテゴリ
     * @param region
     *            地域
     * @return SDカードのキャッシュフォルダのパス
     */
    public final String getSDCardCacheDir(String category, int region) {
        StringBuffer dirPath = new StringBuffer();
        String packageName = AppApplication.getInstance().getPackageName();
        // Mounted means StorageUtil found at least two volumes and at least 1 MB free on the
        // second; otherwise the internal base is used even when the caller wants the card. This
        // method does not read the preference itself.
        if (StorageUtil.isSDCardMounted()) {

            //SDKバージョン4.4以下の際
            if(Build.VERSION.SDK_INT < 20){
                // Below API level 20 the base is always the internal cache folder, so on those
                // devices the card path and the internal path are identical.
                dirPath.append(SD_CARD_DIR + "/" + packageName);
            }else{
                // Returns one app-specific folder per shared volume, primary first; an entry is
                // null when that volume is not available.
                File[] paths = context.getExternalFilesDirs(null);
                //2つ目の外部ストレージ（SDカード）が存在する場合はそれを使う
                if (paths.length > 1 && paths[1] != null && paths[1].getPath().contains(packageName)) {
                    dirPath.append(paths[1].getPath());
                }else{
                    dirPath.append(SD_CARD_DIR + "/" + packageName);
                }
            }
        } else {
            dirPath.append(SD_CARD_DIR + "/" + packageName);
        }
        // Regions 3, 4 and 2 each add one fixed folder name; any other value, such as 0 or 1, adds
        // nothing. Example: region 1 with category "abc" gives "<base>/abc".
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
        // A null or empty category stops at the region level and skips folder creation; callers
        // such as the first constructor create that folder themselves.
        if (category != null && !"".equals(category)) {
            dirPath.append("/");
            dirPath.append(category);
            createDirIfNotExists(dirPath.toString());
            // categoryが入力されていない場合は途中までのパスを返す
        }
        return dirPath.toString();
    }

    /**
     * SDカードのキャッシュ動画フォルダのパスを取得するメソッド<br/>
     * 動画のHTML5パスと通常のHTML5パスを取得する場合に使う。
     * 
     * <p>
     * 対象パッケージ名、地域名、対象カテゴリ名によって対象ファイルあるいはフォルダのパスを取得する。
     * </p>
     * 
     * @param category
     *            カテゴリ
     * @param region
     *            地域
     * @return SDカードのキャッシュフォルダのパス
     */
    @SuppressLint("NewApi")
	public final String getSDCardCacheMovieDir(String category, int region) {
        StringBuffer dirPath = new StringBuffer();
        String packageName = AppApplication.getInstance().getPackageName();

        // Unlike getSDCardCacheDir, this version requires the preference flag as well as a mounted
        // card, and it stores the flag in mIsSDCard as a side effect.
        mIsSDCard = PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean("is_sd_card", false);
        if (mIsSDCard && StorageUtil.isSDCardMounted()) {

            //SDKバージョン4.4以下の際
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
        if (category != null && !"".equals(category)) {
            dirPath.append("/");
            dirPath.append(category);
            createDirIfNotExists(dirPath.toString());
            // categoryが入力されていない場合は途中までのパスを返す
        }
        return dirPath.toString();
    }

    /**
     * 本体のキャッシュフォルダのパスを取得するメソッド。
     * 
     * <p>
     * 対象パッケージ名、地域名、対象カテゴリ名によって対象ファイルあるいはフォルダのパスを取得する。
     * </p>
     * 
     * @param category
     *            カテゴリ名
     * @param region
     *            地域
     * @return 本体のキャッシュフォルダのパス
     */
    public final String getBodyCacheDir(String category, int region) {
        StringBuffer dirPath = new StringBuffer();
        String packageName = AppApplication.getInstance().getPackageName();
        // The base is always internal; neither the preference nor the card state is consulted.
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
            // categoryが入力されていない場合は途中までのファイルパスを返す
        }
        return dirPath.toString();
    }

    public final String getCacheDir(String category, int region) {
        // Re-reads the preference on every call but does not check the card here;
        // getSDCardCacheDir falls back to the internal base by itself when no card is mounted.
        // mCacheDir is not changed.
        mIsSDCard = PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean("is_sd_card", false);
        if (mIsSDCard) {
        	return getSDCardCacheDir(category, region);
        }
    	return getBodyCacheDir(category, region);
    }

    /**
     * カテゴリ全般のキャッシュフォルダのパスを取得するメソッド。
     * 
     * @return カテゴリ全般のキャッシュパス
     */
    public final String getCacheDir() {
        // Recreating on every call restores the base folder and its .nomedia file if they were
        // deleted after the constructor ran.
        createDirIfNotExists(mCacheDir);
        return mCacheDir;
    }

    /**
     * カテゴリ全般のキャッシュフォルダの内、対象ファイル名のパスを取得するメソッド。
     * 
     * @param filename
     *            対象ファイルの名前
     * @return 対象ファイルのパス
     */
    public final String getCachePath(String filename) {
        // Only the base folder is ensured; the file itself is not created.
        return getCacheDir() + "/" + filename;
    }

    /**
     * ページフォルダの内、対象ファイルのパスを取得するメソッド。
     * 
     * @param filename
     *            対象ファイルの名前
     * @return 対象ファイルのパス
     */
    public final String getCachePagePath(String filename) {
        // Only the base folder is ensured here, not the p subfolder; the int overload is the one
        // that creates p.
        return getCacheDir() + "/" + PAGE_DIR + "/"
            + filename;
    }

    /**
     * ページフォルダの内、対象ファイルのパスを取得するメソッド。
     * 
     * @param position
     *            ページ番号
     * @return 対象ファイルのパス
     */
    public final String getCachePagePath(int position) {
        String dirPath = getCacheDir() + "/" + PAGE_DIR;
        createDirIfNotExists(dirPath);
        // Example: position 3 gives "<base>/p/g_3.jpg"; the position is inserted unpadded and may
        // be negative.
        return dirPath + "/" + "g" + "_"
            + position + "." + "jpg";
    }

    /**
     * ページごと拡大フォルダの対象ファイルのパスを取得するメソッド。
     * 
     * @param position
     *            ページ番号
     * @param filename
     *            ファイル名
     * @return 拡大フォルダの対象ファイルのパス
     */
    public final String getCacheZoomPagePath(int position, String filename) {
        // Two levels are created in order, the z folder and then one folder per page. Example:
        // position 5 and "a.jpg" give "<base>/z/g_5/a.jpg".
        String dirPath = getCacheDir() + "/" + ZOOM_PAGE_DIR;
        createDirIfNotExists(dirPath);
        dirPath += "/" + "g" + "_" + position;
        createDirIfNotExists(dirPath);
        return dirPath + "/" + filename;
    }

    /**
     * ページごと拡大フォルダのHD画像の対象ファイルのパスを取得するメソッド。
     * 
     * @param position
     *            ページ番号
     * @param filename
     *            ファイル名
     * @return 拡大フォルダの対象ファイルのパス
     */
    public final String getCacheHDZoomPagePath(int position, String filename) {
        // Same layout as the zoom getter but under the h folder. Example: position 2 and "b.jpg"
        // give "<base>/h/g_2/b.jpg".
        String dirPath = getCacheDir() + "/" + HD_IMAGE_DIR;
        createDirIfNotExists(dirPath);
        dirPath += "/" + "g" + "_" + position;
        createDirIfNotExists(dirPath);
        return dirPath + "/" + filename;
    }

    /**
     * サムネイルフォルダの内、対象ファイルのパスを取得するメソッド。
     * 
     * @param position
     *            ページ番号
     * @return 対象ファイルのパス
     */
    public String getCacheThumbnailPath(int position) {
        String dirPath = getCacheDir() + "/" + THUMBNAIL_DIR;
        createDirIfNotExists(dirPath);
        // Example: position 0 gives "<base>/t/g_0.jpg".
        return dirPath + "/" + "g" + "_"
            + position + "." + "jpg";
    }

    /**
     * システムフォルダの内、対象ファイルのパスを取得するメソッド。
     * 
     * @param filename
     *            対象ファイルの名前
     * @return 対象ファイルのパス
     */
    public String getCacheSystemPath(String filename) {
        String dirPath = getCacheDir() + "/" + SYSTEM_DIR;
        // When the base is "<cache>/<package>" with no region or category folder, this path
        // contains "<package>/system" and createDirIfNotExists skips it, so the folder is not made
        // here.
        createDirIfNotExists(dirPath);
        return dirPath + "/" + filename;
    }

    /**
     * システムフォルダの内、ローカルファイルのパスを取得するメソッド<br/>
     * 「ローカルファイル」とは js や css などのファイルを表す
     * 
     * @param category
     *            カテゴリ
     * @param region 地域
     * @param filename
     *            対象ファイルの名前
     * @return 対象ファイルのパス
     */
    public String getCacheLocalHtml5Path(String category, int region, String filename) {
        // The base comes from getSDCardCacheMovieDir (preference plus mount check), not from
        // mCacheDir, and filename is part of the path handed to createDirIfNotExists.
        String dirPath = getSDCardCacheMovieDir(category, region) + "/"
            + SYSTEM_DIR + "/" + filename;
        // Because filename is included, the whole returned path is created as a folder with a
        // .nomedia file inside, unless the "<package>/system" rule skips it.
        createDirIfNotExists(dirPath);
        return dirPath;
    }

    /**
     * ローカルHTML5ブックのjsやcssなど一緒にダウンロードされるファイルの格納パスを取得するメソッド
     * 
     * @param filePath 格納パス
     * @return 格納パス
     */
    public String getCacheLocalHtml5OtherFilePath(String filePath) {
        // The given path is created as a folder, with a .nomedia file, before it is returned
        // unchanged.
        createDirIfNotExists(filePath);
        return filePath;
    }

    /**
     * システムフォルダの内、対象ファイルのパスを取得するメソッド。<br/>
     * 動画のパスを取得するので、動画用のキャッシュフォルダを選択して、パスを生成する。
     * 
     * @param filename
     *            対象ファイルの名前
     * @return 対象ファイルのパス
     */
    public String getCacheMoviePath(String category, int region, String filename) {
        // Ignores mCacheDir; the base is rebuilt from the preference and the card state on each
        // call.
        String dirPath = getSDCardCacheMovieDir(category, region) + "/"
            + SYSTEM_DIR;
        createDirIfNotExists(dirPath);
        return dirPath + "/" + filename;
    }

    /**
     * 本体保存の場合、システムフォルダの内、対象ファイルのパスを取得し返すメソッド。
     * 
     * @param category
     *            カテゴリ
     * @param region 地域
     * @param filename
     *            対象ファイルの名前
     * @return 対象ファイルのパス
     */
    public final String getBodySystemPath(String category, int region, String filename) {
        // Always internal, whatever the preference says; the system folder is skipped by the
        // creation rule when region and category add nothing.
        String dirPath = getBodyCacheDir(category, region) + "/" + SYSTEM_DIR;
        createDirIfNotExists(dirPath);
        return dirPath + "/" + filename;
    }

    /**
     * SDカード保存の場合、システムフォルダの内、対象ファイルのパスを取得し返すメソッド。
     * 
     * @param category
     *            カテゴリ
     * @param region 地域
     * @param filename
     *            対象ファイルの名前
     * @return 対象ファイルのパス
     */
    public final String getSDCardSystemPath(String category, int region, String filename) {
        // Uses the card base only if a card is mounted; the preference is not consulted.
        String dirPath = getSDCardCacheDir(category, region) + "/"
            + SYSTEM_DIR;
        createDirIfNotExists(dirPath);
        return dirPath + "/" + filename;
    }

    /**
     * SDカード保存の場合、動画用システムフォルダの内、対象ファイルのパスを取得し返すメソッド。
     * 
     * @param category
     *            カテゴリ
     * @param region 地域
     * @param filename
     *            対象ファイルの名前
     * @return 対象ファイルのパス
     */
    public final String getSDCardMoviePath(String category, int region, String filename) {
        // Same result as getCacheMoviePath: the card base only when both the preference and the
        // mount check allow it.
        String dirPath = getSDCardCacheMovieDir(category, region) + "/"
            + SYSTEM_DIR;
        createDirIfNotExists(dirPath);
        return dirPath + "/" + filename;
    }

    /**
     * Readingを保存するフォルダのパスを取得します。
     * @param position ページインデックス
     * @return Readingを保存するファイルのパス
     */
    public final String getCacheTextPath(final int position) {
        String dirPath = getCacheDir() + "/" + PAGE_TEXT_DIR;
        createDirIfNotExists(dirPath);
        // Example: position 12 gives "<base>/text/12.xml".
        return dirPath + "/" + position + ".xml";
    }

    /**
     * ペン画像保存フォルダのパスを取得する
     * 
     * @param page ページ番号
     * @return ペン画像ファイルのパス
     */
    public String getCachePenPath(final int page) {
        String dirPath = getCacheDir() + "/" + Storage.PEN_IMAGE_DIR;
        createDirIfNotExists(dirPath);
        // Example: page 4 gives "<base>/penimage/4.png".
        return dirPath + "/" + page + ".png";
    }

    /**
     * SDカードのキャッシュフォルダのパスを返すメソッド。
     * 
     * <p>
     * 対象パッケージ名、地域名、対象カテゴリ名によって対象ファイルあるいはフォルダのパスを取得する。
     * </p>
     * 
     * @param category
     *            カテゴリ
     * @param region
     *            地域
     * @return SDカードのキャッシュフォルダのパス
     */
    @SuppressLint("NewApi")
    public final String getCacheDirRetry(final String category, final int region) {
        StringBuffer dirPath = new StringBuffer();
        String packageName = AppApplication.getInstance().getPackageName();

        // Unlike getSDCardCacheDir, only the preference decides; isSDCardMounted, and with it the
        // reflective volume lookup, is skipped, and the second-volume test below is the only
        // guard.
        mIsSDCard = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("is_sd_card", false);
        if (mIsSDCard) {
            //SDKバージョン4.4以下の際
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
        // As in the other builders, an empty category returns the uncreated region-level path.
        if (category != null && !"".equals(category)) {
            dirPath.append("/");
            dirPath.append(category);
            createDirIfNotExists(dirPath.toString());
            //categoryが入力されていない場合は途中までのパスを返す
        }
        return dirPath.toString();
    }

    /**
     * SDカードのキャッシュフォルダのパスを返すメソッド。
     * 
     * <p>
     * 対象パッケージ名、地域名、対象カテゴリ名によって対象ファイルあるいはフォルダのパスを取得する。
     * </p>
     * 
     * @param category
     *            カテゴリ
     * @param region
     *            地域
     * @param filename
     *            対象ファイルの名前
     * @return SDカードのキャッシュフォルダのパス
     */
    public final String getCachePathRetry(String category, int region, String filename) {
        // Only the folder part is created, and only when category is non-empty.
        return getCacheDirRetry(category, region) + "/" + filename;
    }

    /**
     * 利用可能なストレージの空き容量をMBで返すメソッド。
     * 
     * @param SDCardPath
     *            ストレージの容量を調べるためのパス
     * @return 利用可能なストレージの空き容量(MB)
     */
    public static long getSDFreeSize(String SDCardPath) {
        // StatFs throws for a path it cannot read, and this method does not catch that.
        StatFs stat = new StatFs(SDCardPath);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Operands are long, so large volumes do not overflow. Integer division floors, for
        // example 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes, which is 3906 MB.
        return (availableBlocks * blockSize / 1024 / 1024);
    }

    /**
     * ファイルコピーを行うメソッド
     * @param src コピー元
     * @param dst コピー先
     * @return 成否
     */
    public static boolean copyFile(String src, String dst) {
        FileInputStream  in = null;
        FileOutputStream out = null;

        try {
            in = new FileInputStream(src);
            // FileOutputStream creates dst or truncates an existing file; dst's parent folder must
            // already exist.
            out = new FileOutputStream(dst);

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 only at end of stream; writing len bytes rather than the whole
            // buffer keeps the last partial chunk from adding stale bytes.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

        } catch(Exception e){
            // Any failure closes whichever streams were opened and returns false; a partly written
            // dst is left in place.
            e.printStackTrace();
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        }

        return true;
    }

    /**
     * ディレクトリ配下のファイルのコピーを行うメソッド
     * @param src コピー元
     * @param dst コピー先
     * @return 成否
     */
    public static boolean copyDirectory(String src, String dst){
        try{
            File savedir = new File(dst);
            if (!savedir.exists()) {
                // mkdir creates only the last level, so the parent of dst must already exist or
                // the copy stops with false.
                if(!savedir.mkdir()){
                    return false;
                }
            }
            File sourceLocation = new File(src);
            if(!sourceLocation.exists()){
                return false;
            }
            // listFiles returns null when src is not a folder; the loop then throws, and the catch
            // below turns that into false.
            File[] files = sourceLocation.listFiles();
            for(File f : files){
                if ( !f.isDirectory() ) {
                    // Results of the nested copies are not checked, so true means the walk
                    // finished, not that every file was copied.
                    copyFile(f.toString(), dst + "/" + f.getName());
                }else{
                    // Subfolders are copied by recursion into a same-named folder under dst, which
                    // mkdir can create because dst now exists.
                    copyDirectory(f.getPath().toString(), dst + "/" + f.getName().toString());
                }
            }
            return true;
        } catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }
}
