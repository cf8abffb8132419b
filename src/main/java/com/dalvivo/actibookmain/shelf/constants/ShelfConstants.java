/*
 * Holds fixed values for the bookshelf screen and the screens around it: the shelf capacity,
 * display-item codes, animation and splash durations, result codes exchanged between screens,
 * string keys for passed data, and per-region base, login and book-download URLs. Every member is
 * public static final, so callers read the values straight from the class; SplashActivity, for
 * one, uses SPLASH_DURATION_MILLIS as its delay before opening the bookshelf.
 */
package com.dalvivo.actibookmain.shelf.constants;

/**
 * 書架画面の定数クラス
 */
public class ShelfConstants {

    /* 最大登録可能数 */
    public static final int MAX_BOOKS_NUMBER = 60;

    /* 表示選択項目定数 本棚表示_ActiBookとは */
    public static final int DISPLAY_ACTIBOOK_INFO = 0x01;
    /* 表示選択項目定数 本棚表示_ヘルプ */
    public static final int DISPLAY_HELP = 0x02;
    /* 表示選択項目定数 本棚選択本棚_その他（地域設定） */
    public static final int DISPLAY_REGIONAL_SELECTION = 0x03;

    /* 書架アニメーション表示時間 */
    public static final int ARRAY_FADE_ANIMATION_MILLIS = 3000;

    /* スプラッシュ表示時間 */
    public static final int SPLASH_DURATION_MILLIS = 800;

    /* 画面遷移後の戻りアクション */
    public static final int RESULT_BOOK_ADD_DIALOG = 1009;
    /**
     * The result codes are not in ascending order by line (1012 and 1013 sit after 1010 but before
     * 1015, and 1021 to 1023 follow 1020), so before adding a code check the whole set for a clash
     * instead of taking the next number after the line above.
     */
    public static final int RESULT_BOOK_ADDED_DIALOG = 1010;
    public static final int RESULT_BOOK_RELOAD_DIALOG = 1015;
    public static final int RESULT_BOOK_CHANGE_GROUP = 1020;
    public static final int RESULT_FINISH_PARENT_ACTIVITY = 1012;
    public static final int RESULT_OFFLINE = 1013;
    public static final int RESULT_BACK_FROM_BOOKGROUPLIST = 1021;
    public static final int RESULT_RETURN_FROM_DIALOG_KEYBACK = 1022;
    public static final int RESULT_BOOK_SAMPLERELOAD_DIALOG = 1023;

    /**
     * These strings are key names, not values; the screen that stores a value and the screen that
     * reads it must both use the same constant, or the lookup finds nothing.
     */
    public static final String RESULT_STATUS_CODE = "result_status_code";
    public static final String EXTRA_IS_EDIT_MODE = "is_edit_mode";
    public static final String EXTRA_IS_CONTENTS_BOOK = "is_contents_book";
    /* 書籍情報の書籍パス */
    public static final String EXTRA_BOOK_PASS = "book_pass";
    /* 書籍のダウンロード対象ID */
    public static final String EXTRA_DOWNLOAD_BOOK_ID = "download_book_id";
    public static final String EXTRA_IS_SHOW_ALL = "is_show_all";

    /* URLヘッダ(日本) */
    public static final String URL_HEADER_JAPAN = "http://www.ebookshelf.example";
    /* URLヘッダ(台湾) */
    public static final String URL_HEADER_TAIWAN = "http://tw.ebookshelf.example";
    /* URLヘッダ(中国) */
    public static final String URL_HEADER_CHINA = "http://cn.ebookshelf.example";
    /* URLヘッダ(シンガポール) */
    public static final String URL_HEADER_SINGAPORE = "http://en.ebookshelf.example";
    /* ログインURL(日本) */
    public static final String LOGIN_URL_JAPAN = "https://www.ebookshelf.example/api/authentication";
    /* ログインURL(台湾) */
    public static final String LOGIN_URL_TAIWAN = "https://tw.ebookshelf.example/api/authentication";
    /* ログインURL(中国) */
    public static final String LOGIN_URL_CHINA = "https://cn.ebookshelf.example/api/authentication";
    /* ログインURL(シンガポール) */
    public static final String LOGIN_URL_SINGAPORE = "https://en.ebookshelf.example/api/authentication";
    /* 書籍登録URLの定数 */
    public static final String REGIST_BOOK_URL_JAPAN = "http://www.ebookshelf.example/api/bookdownload";
    /* 書籍登録URLの定数 */
    public static final String REGIST_BOOK_URL_TAIWAN = "http://tw.ebookshelf.example/api/bookdownload";
    /* 書籍登録URLの定数 */
    public static final String REGIST_BOOK_URL_CHINA = "http://cn.ebookshelf.example/api/bookdownload";
    /* 書籍登録URLの定数 */
    public static final String REGIST_BOOK_URL_SINGAPORE = "http://en.ebookshelf.example/api/bookdownload";

    /**
     * デフォルトコンストラクタ
     */
    public ShelfConstants() {
    }

    // その他を識別するための定数
    public static final String REGIONAL_SELECTION = "otherOption";

}
