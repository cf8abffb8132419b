package com.dalvivo.actibook.util;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 時間に関するユーティリティクラスです。
 * 
 */
@SuppressLint("SimpleDateFormat")
public class TimeUtil {

   /**
    * 現在の時間を指定した形式で返します。
    * 
    * <p>
    * <code>strFormat</code> には SimpleDateFormat クラスで指定可能な時間形式字列
    * を渡します。
    * </p>
    * <p>
    * <b>使用例</b>
    * <ul>
    * <pre>
    * TimeUtil.getCurrentTime("yyyy/MM/dd (E) HH:mm:ss");
    * </pre>
    * </ul>
    * </p>
    * 
    * @param strFormat 時間を表す文字列の形式
    * @return 現在の時間を表す文字列の形式
    */
   public static String getCurrentTime(final String strFormat) {
      // 現在時刻を文字列で取得する
      final long time = System.currentTimeMillis();
      final Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time);
      final Date date = new Date(time);
      // Formats in the default locale and time zone. Example: "HH:mm" at 9:05 gives "09:05".
      final SimpleDateFormat format = new SimpleDateFormat(strFormat);
      return format.format(date);
   }
   
   /**
    * 2つの文字列時間からの間隔を返します。
    * @param strStartDate 開始時間文字列
    * @param strEndDate 　終了時間時間文字列
    * @param format 文字列時間の形式
    * @return 2つの文字列間隔のms単位でlong型です
    */
   public static long getInterval(final String strStartDate, final String strEndDate, final String format) {
      final DateFormat sdFormat = new SimpleDateFormat(format);
      final long interval;
      try {
         final Date startDate = sdFormat.parse(strStartDate);
         final Date endDate = sdFormat.parse(strEndDate);
         // End minus start, as in the two-argument form. Unparsable input returns 0, the same as
         // equal times.
         interval = endDate.getTime() - startDate.getTime();
      } catch (ParseException e) {
         e.printStackTrace();
         return 0;
      }
      return interval;
   }
   
   /**
    * 2つの文字列時間からの間隔を返します。
    * 文字列時間フォーマットは"HH:mm:ss SSS"のみにだけ対応しています。
    * 
    * @param strStartDate 開始時間文字列
    * @param strEndDate 　終了時間時間文字列
    * @return 2つの文字列間隔のms単位でlong型です
    */
   public static long getInterval(final String strStartDate, final String strEndDate) {
        // Parsed in the default time zone on the same base date, so only differences within one
        // day are meaningful.
        final DateFormat sdFormat = new SimpleDateFormat("HH:mm:ss SSS");
        final long interval;
        try {
           final Date startDate = sdFormat.parse(strStartDate);
           final Date endDate = sdFormat.parse(strEndDate);
           // End minus start. Example: "10:00:00 000" to "10:00:01 500" gives 1500. A parse
           // failure also gives 0.
           interval = endDate.getTime() - startDate.getTime();
        } catch (ParseException e) {
           e.printStackTrace();
           return 0;
        }
        return interval;
     }
   
    
   /**
    * ミリ秒を分:秒の形式の文字列に変換します。
    * @param millisecond ミリ秒
    * @return 00:00形式の文字列
    */
   public static String millisToDate(final int millisecond) {
          final int min = 60;
          final int sec = (millisecond / 1000);
          final int maxSecond = 99;
          // Input under one second, and negative input, show 00:00.
          if( 0 >= sec) {//1秒未満の場合0と表示
              return "00:00";
          }
          final int hour = sec/(min*min);
          // 100 hours or more (360,000 s) shows 99:99.
          if( maxSecond >= hour) {
              final int minute = (sec%(min*min))/min;//59以下
              final int second = sec%(min*min)%min;//59以下
              String strDate = String.valueOf(hour);
              String strMinute = String.valueOf(minute);
              String strSecond = String.valueOf(second);
              if( hour < 10) {
                  strDate = "0"+strDate;
              }
              if( minute < 10) {
                  strMinute = "0"+strMinute;
                  }   
              if( second < 10) {
                  strSecond = "0"+strSecond;
              }
              // Only minutes and seconds appear in the result. Example: 125,000 ms gives "02:05".
              strDate = strMinute+":"+strSecond;
              return strDate;
          }
          else {
              return "99:99";
          }
   }
   
	/**
	 * ミリ秒を時間に変換します。
	 * 
	 * @param ms
	 *            ミリ秒
	 * @return 時間をHH:mm:ss形式で返します
	 */

	@SuppressLint("DefaultLocale")
	public static String getTimeFromMisec(int ms) {
		int secalls = ms / 1000;
		int min = secalls / 60;
		int hour = min / 60;
		int second = secalls % 60;
		int minute = min % 60;
		
		// Hours do not wrap at 24. Example: 3,725,000 ms gives "01:02:05", and 90,000,000 ms gives
		// "25:00:00".
		String time = String.format("%02d:%02d:%02d", hour, minute, second);
		return time;
	}
}
