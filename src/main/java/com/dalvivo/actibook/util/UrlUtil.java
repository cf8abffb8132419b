package com.dalvivo.actibook.util;

import android.content.SharedPreferences;

import com.dalvivo.actibook.global.AppInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URLに関するユーティリティクラスです。
 * 
 */
public class UrlUtil {
    /**
     * 引数で受け取ったURLを URLエンコードし文字列として返します。
     * 
     * <p>
     * 文中のスペースは %20 として処理される。
     * </p>
     * <p>
     * <b>使用例</b>
     * <ul>
     * <pre>
     * UrlUtil.encodeUrl(url);
     * </pre>
     * </ul>
     * </p>
     * 
     * @param url URL文字列
     * @return URLエンコードされた文字列
     */
    public static String encodeUrl(final String url) {
       String convertedUrl = "";
       if (url == null) {
          return null;
       }
       try {
          // The whole string is encoded, separators included, so "a b/c" becomes "a%20b%2Fc". A
          // literal "+" in the input is already "%2B" at this point, so the replace below affects
          // only spaces.
          convertedUrl = URLEncoder.encode(url, "UTF-8");
       // + が、 %20としてエンコードされるようにする。
       // URLEncoderは、スペースを%20ではなく+にする。
       convertedUrl = convertedUrl.replace("+", "%20");
       } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
       }
       // Empty string, not null, if encoding throws.
       return convertedUrl;
    }
    
    /**
     * 引数で受け取った文字列を "s" 区切りの数値として解釈し、
     * 各数値から2105を引いた文字コードの文字列に復元して返します。
     * 
     * @param url 変換された文字列
     * @return 復元された文字列
     */
    public static String decodeUrl(final String url) {
       if (url == null) {
          return null;
       }
       final StringBuffer dest = new StringBuffer();
       // Each "s"-separated token must be a decimal integer; anything else throws
       // NumberFormatException to the caller.
       String[] s = url.split("s");
       for (int i = 0; i < s.length; i++) {
          dest.append((char)(Integer.parseInt(s[i])- 2105));
       }
       return dest.toString();
    }

    /**
     * 言語設定からの言語国を返します（ex.JP等）<br/>
     * @param prefs プリファレンス
     * @return 言語国 いずれも該当しない場合はnull
     */
    public static String getCurrentLanguageForUrl(final SharedPreferences prefs) {
       String currentLaguage = null;
       // Checked in this order, so when several flags are set the earlier one wins. Null when none
       // is set.
       if (prefs.getBoolean("is_japan_select", false)) {//Japan
          currentLaguage = "JP";
       } else if (prefs.getBoolean("is_china_select", false)) {//China
          currentLaguage = "CN";
       } else if (prefs.getBoolean("is_taiwan_select", false)) {//tw
          currentLaguage = "TW";
       } else if (prefs.getBoolean("is_other_select", false)) {//English
          currentLaguage = "EN";
       }
       return currentLaguage;
    }
    
    /**
     * 引数で渡されたURLと言語設定からの言語国とを連結し、言語国別のURLを返します。
     * @param url URL
     * @param region 言語国
     * @return 言語国別URL
     */
    public static String getCurrentLanguageUrl(final String url, final String region) {
       String currentUrl = url;
       if ("JP".equals(region)) {
          // The result is the resource string whose key is url plus a suffix; for example, key "x"
          // with JP reads "x_jp". Any other region, null included, returns url itself rather than
          // a looked-up string.
          currentUrl = AppInfo.getString(url + "_jp");
       } else if ("CN".equals(region)) {
          currentUrl = AppInfo.getString(url + "_cn");
       } else if ("TW".equals(region)) {
          currentUrl = AppInfo.getString(url + "_tw");
       } else if ("EN".equals(region)) {//Other
          currentUrl = AppInfo.getString(url + "_en");
       }
       return currentUrl;
    }
}
