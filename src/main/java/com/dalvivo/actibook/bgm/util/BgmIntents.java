/*
 * Names the string keys and integer codes shared between the background-music sender and its
 * service: extra keys, the command codes carried under INTENT_TYPE, and the keys and values for
 * showing or hiding a component at a position and size.
 */
package com.dalvivo.actibook.bgm.util;

public class BgmIntents {
	/**
	 * Not final, so any caller can reassign it at runtime.
	 */
	public static String BGM_SERVICE_NAME = "";

	public final static String ACTIVITY_PACKAGE_NAME = "activity_package_name";
	/**
	 * BgmUtil stores one BgmTypes code under this key on every intent it sends.
	 */
	public final static String INTENT_TYPE = "intent_type";
	public final static String IS_LOOP = "is_loop";
	public final static String POSITION = "position";

	public final static String BGM_TYPE = "bgm_type";
	public final static String MEDIA_INFO_LIST = "media_info_list";
	public final static String DATA_SOURCE = "data_source";
	public final static String BOOK_ID = "book_id";
	public final static String PAGE_NO = "page_no";

	/**
	 * Command codes are not contiguous: STOP_SERVICE is 0x02 and the rest run 0x09 to 0x13. A new
	 * code must not reuse one of these values.
	 */
	public class BgmTypes {
		public final static int STOP_SERVICE = 0x02;
		public final static int RESUME = 0x09;
		public final static int PAUSE = 0x0a;
		public final static int PLAY_PAGELINK_OR_LINK_MUSIC = 0x0b;
		public final static int PLAY_BOOK_OR_PAGE_MUSIC = 0x0c;
		public final static int HIDE_MUSIC_BAR = 0x0d;
		public final static int UPDATE_SEEK_BAR_WHEN_PLAYING = 0x0e;
		public final static int SHOW_MUSIC_BAR = 0x0f;
		public final static int CLEAR = 0x10;
		public final static int SEEK = 0x11;
		public final static int SHOW_PROGRESS_BAR = 0X12;
		public final static int HIDE_PROGRESS_BAR = 0X13;
	}

	/**
	 * Extra keys for a component's position and size.
	 */
	public class CmpDisplayParams {
		public final static String X = "x";
		public final static String Y = "y";
		public final static String WIDTH = "width";
		public final static String HEIGHT = "height";
	}

	/**
	 * Values that say whether that component is shown or hidden.
	 */
	public class CmpDisplayTypes {
		public final static int SHOW = 1;
		public final static int HIDE = 2;
	}
}
