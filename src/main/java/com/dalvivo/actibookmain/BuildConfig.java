package com.dalvivo.actibookmain;

/**
 * ビルド設定の定数定義クラス。
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalvivo.actibook";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Actibook_Prod";
  public static final int VERSION_CODE = 46;
  public static final String VERSION_NAME = "14.2.0";
  public static final String LOGIN_URL_CHINA = "https://cn.reader.example/api/authentication";
  public static final String LOGIN_URL_JAPAN = "https://www.reader.example/api/authentication";
  public static final String LOGIN_URL_SINGAPORE = "https://en.reader.example/api/authentication";
  public static final String LOGIN_URL_TAIWAN = "https://tw.reader.example/api/authentication";
  public static final String REGIST_BOOK_URL_CHINA = "http://cn.reader.example/api/bookdownload";
  public static final String REGIST_BOOK_URL_JAPAN = "http://www.reader.example/api/bookdownload";
  public static final String REGIST_BOOK_URL_SINGAPORE = "http://en.reader.example/api/bookdownload";
  public static final String REGIST_BOOK_URL_TAIWAN = "http://tw.reader.example/api/bookdownload";
  public static final String URL_HEADER_CHINA = "http://cn.reader.example";
  public static final String URL_HEADER_JAPAN = "http://www.reader.example";
  public static final String URL_HEADER_SINGAPORE = "http://en.reader.example";
  public static final String URL_HEADER_TAIWAN = "http://tw.reader.example";
}
