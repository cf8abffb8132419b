/*
 * Holds one book's settings as text and flags, and turns a few of them into numbers on demand.
 * Most fields keep the raw strings they were set with. getW and getH parse theirs to Float on each
 * call. The four count getters parse zoomhdFolder or zoomsdFolder to an int and look up the
 * DivCount with that zoom in the list given to setDivCount. So setDivCount must be called, and the
 * folder strings must hold integers, before any count getter runs. All other members are plain
 * fields with a getter and setter, with no checks.
 */
package com.dalvivo.actibook.entity;

import com.dalvivo.actibook.util.DebugUtil;

import java.util.ArrayList;
import java.util.List;

public class Book {

	private static final String TAG = "Book";

	/**
	 * String fields start as empty strings rather than null, so getters return empty text until
	 * set; getW and getH treat that empty text as absent.
	 */
	private String id 	= "";
	private String AuthVersion = "";
	private String name = "";
	private String title = "";
	private String total = "";
	private String shareUrl = "";
	/**
	 * toright and isToLeft are separate fields with separate accessors; setting one never changes
	 * the other.
	 */
	private boolean toright = false;
	private boolean cover = false;
	private boolean isSharePagecode = false;
	private String w = "";
	private String h = "";
	private String divW = "";
	private String divH = "";
	/**
	 * Both start as empty lists. getStepx and getStepy return these same list objects, so a
	 * caller's edits change this Book, and the setters replace the reference without copying.
	 */
	private ArrayList<String> stepx = new ArrayList<String>();
	private ArrayList<String> stepy = new ArrayList<String>();
	private String xmlkey = "";
	private String bookMusicFileName = "";
	
	private String zooms = "";
	private String maxPinchZoomLevel = "";
	private ArrayList<Float> zoomLevels = new ArrayList<Float>();
	/**
	 * zoomsdFolder starts as the number text 3, so the detail count getters can parse it at once.
	 * zoomhdFolder holds no number until setZoomhdFolder gives it one, so the HD getters need that
	 * call first.
	 */
	private String zoomsdFolder = "3";
	private String zoomhdFolder = "";

	private boolean isParsingDiv = false;
	private boolean isParsingStep = false;
	private boolean isParsedError = false;
	private boolean isBookXMLParsedLocalOnly = false;
	private boolean isHavingCover = false;
	private boolean isToLeft = false;
	/**
	 * isHavingDownloadMode starts true, as does isSpread below; every other flag starts false.
	 */
	private boolean isHavingDownloadMode = true;
	private boolean isHavingNoCache = false;
	
	private String pageLinkColor = "";
	private String pageLinkHighLight = "";
	
	private boolean isDownloadOnly = false;
	private boolean isSearchTool = false;
	private boolean isPenTool = false;
	private boolean isShareTool = false;
	
	private String pageSearchColor = "";
	private String pageSearchSelectedColor = "";
	private String GAID = "";

	private boolean isDrm = false;

	private int sortNo = 0;
	
	private boolean isShouldAnalytics = false;

	/**
	 * Has no initial list and stays null until setDivCount. Until then every count getter fails
	 * inside getCount with a NullPointerException when its loop reads the list.
	 */
	private List<DivCount> divCounts;

	public boolean isDownloadOnly() {
		return isDownloadOnly;
	}

	public void setDownloadOnly(boolean isDownloadOnly) {
		this.isDownloadOnly = isDownloadOnly;
	}

	public boolean isSearchTool() {
		return isSearchTool;
	}

	public void setSearchTool(boolean isSearchTool) {
		this.isSearchTool = isSearchTool;
	}

	public boolean isPenTool() {
		return isPenTool;
	}

	public void setPenTool(boolean isPenTool) {
		this.isPenTool = isPenTool;
	}

	public void setShareUrl(String url){
		shareUrl = url;
	}

	public boolean isShareTool() {
		return isShareTool;
	}

	public boolean isSharePagecode(){
		return isSharePagecode;
	}

	public void setShareTool(boolean isShareTool) {
		this.isShareTool = isShareTool;
	}

	public void setSharePagecode(boolean isSharePagecode){
		this.isSharePagecode = isSharePagecode;
	}

	public String getShareUrl(){
		return shareUrl;
	}
	
	public String getPageSearchColor() {
		return pageSearchColor;
	}

	public void setPageSearchColor(String pageSearchColor) {
		this.pageSearchColor = pageSearchColor;
	}

	public String getPageSearchSelectedColor() {
		return pageSearchSelectedColor;
	}

	public void setPageSearchSelectedColor(String pageSearchSelectedColor) {
		this.pageSearchSelectedColor = pageSearchSelectedColor;
	}

	public String getGAID() {
		return GAID;
	}

	public void setGAID(String gAID) {
		GAID = gAID;
	}

	public boolean isDrm() {
		return isDrm;
	}

	public void setIsDrm(boolean isDrm) {
		this.isDrm = isDrm;
	}

	public int getSortNo() {
		return sortNo;
	}

	public void setSortNo(int sortNo) {
		this.sortNo = sortNo;
	}
	
	

	public ArrayList<String> getStepx() {
		return stepx;
	}

	public void setStepx(ArrayList<String> stepx) {
		this.stepx = stepx;
	}

	public ArrayList<String> getStepy() {
		return stepy;
	}

	public void setStepy(ArrayList<String> stepy) {
		this.stepy = stepy;
	}

	public boolean getIsToLeft() {
		return isToLeft;
	}
	
	public void setIsToLeft(boolean isToLeft) {
		this.isToLeft = isToLeft;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getAuthVersion() {
		return AuthVersion;
	}

	public void setAuthVersion(String authVersion) {
		this.AuthVersion = authVersion;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public boolean getToRight() {
		return toright;
	}

	public void setToRight(boolean toright) {
		this.toright = toright;
	}

	public boolean getCover() {
		return cover;
	}

	public void setCover(boolean cover) {
		this.cover = cover;
	}

	/**
	 * Parses the stored text on every call. Empty text gives null, 768 gives 768.0f, other text
	 * makes Float.parseFloat throw NumberFormatException, and a null from setW(null) makes it
	 * throw NullPointerException. Callers that unbox must handle null.
	 */
	public Float getW() {
		if("".equals(this.w)) return null;
		return Float.parseFloat(this.w);
	}

	public void setW(String w) {
		this.w = w;
	}

	/**
	 * Same rules as getW, applied to h.
	 */
	public Float getH() {
		if("".equals(this.h)) return null;
		return Float.parseFloat(this.h);
	}

	public void setH(String h) {
		this.h = h;
	}

	/**
	 * Unlike getW, returns the raw text without parsing it.
	 */
	public String getDivW() {
		return divW;
	}

	public void setDivW(String divW) {
		this.divW = divW;
	}

	public String getDivH() {
		return divH;
	}

	public void setDivH(String divH) {
		this.divH = divH;
	}

	public String getZooms() {
		return zooms;
	}

	public void setZooms(String zooms) {
		this.zooms = zooms;
	}

	public String getMaxPinchZoomLevel() {
		return maxPinchZoomLevel;
	}

	public void setMaxPinchZoomLevel(String maxPinchZoomLevel) {
		this.maxPinchZoomLevel = maxPinchZoomLevel;
	}

	/**
	 * Returns the live list, not a copy; it starts empty and nothing in this class fills it from
	 * zooms.
	 */
	public ArrayList<Float> getZoomLevels() {
		return zoomLevels;
	}

	public void setZoomLevels(ArrayList<Float> zoomLevels) {
		this.zoomLevels = zoomLevels;
	}

	public String getZoomsdFolder() {
		return zoomsdFolder;
	}

	public void setZoomsdFolder(String zoomsdFolder) {
		this.zoomsdFolder = zoomsdFolder;
	}

	public String getZoomhdFolder() {
		return zoomhdFolder;
	}

	public void setZoomhdFolder(String zoomhdFolder) {
		this.zoomhdFolder = zoomhdFolder;
	}
	
	public boolean getIsParsingDiv() {
		return isParsingDiv;
	}

	public void setIsParsingDiv(boolean isParsingDiv) {
		this.isParsingDiv = isParsingDiv;
	}

	public boolean getIsParsingStep() {
		return isParsingStep;
	}

	public void setIsParsingStep(boolean isParsingStep) {
		this.isParsingStep = isParsingStep;
	}

	public boolean getIsParsedError() {
		return isParsedError;
	}

	public void setIsParsedError(boolean isParsedError) {
		this.isParsedError = isParsedError;
	}

	public boolean getIsBookXMLParsedLocalOnly() {
		return isBookXMLParsedLocalOnly;
	}

	public void setIsBookXMLParsedLocalOnly(boolean isBookXMLParsedLocalOnly) {
		this.isBookXMLParsedLocalOnly = isBookXMLParsedLocalOnly;
	}

	public boolean getIsHavingCover() {
		return isHavingCover;
	}

	public void setIsHavingCover(boolean isHavingCover) {
		this.isHavingCover = isHavingCover;
	}

	public String getXmlkey() {
		return xmlkey;
	}

	public void setXmlkey(String xmlkey) {
		this.xmlkey = xmlkey;
	}

	public String getBookMusicFileName() {
		return bookMusicFileName;
	}

	public void setBookMusicFileName(String bookMusicFileName) {
		this.bookMusicFileName = bookMusicFileName;
	}

	public boolean getIsHavingDownloadMode() {
		return isHavingDownloadMode;
	}

	public void setIsHavingDownloadMode(boolean isHavingDownloadMode) {
		this.isHavingDownloadMode = isHavingDownloadMode;
	}

	public boolean getIsHavingNoCache() {
		return isHavingNoCache;
	}

	public void setHavingNoCache(boolean isHavingNoCache) {
		this.isHavingNoCache = isHavingNoCache;
	}
	
	

	public String getPageLinkColor() {
		return pageLinkColor;
	}

	public void setPageLinkColor(String pageLinkColor) {
		this.pageLinkColor = pageLinkColor;
	}

	public String getPageLinkHighLight() {
		return pageLinkHighLight;
	}

	public void setPageLinkHighLight(String pageLinkHighLight) {
		this.pageLinkHighLight = pageLinkHighLight;
	}

	public boolean isShouldAnalytics() {
		return isShouldAnalytics;
	}

	public void setShouldActianalytics(boolean ActianaEnable){
		this.isShouldAnalytics = ActianaEnable;
	}
	
	private boolean isSpread = true;
	public boolean getIsSpread() {
		return isSpread;
	}
	public void setSpread (boolean spread) {
		this.isSpread = spread;
	}
	
	private String hl = "";
	public void setHL(String hl){
		this.hl = hl;
	}
	public String getHL(){
		return hl;
	}

	public List<DivCount> getDivCount() {
		return divCounts;
	}

	public void setDivCount(List<DivCount> divCount) {
		this.divCounts = divCount;
	}

	/**
	 * Parses zoomhdFolder, finds the DivCount with that zoom and returns its x. With zoomhdFolder
	 * 4 and entries for zooms 3 and 4, the zoom-4 entry's x is returned. If there is no zoom-4
	 * entry, this throws NullPointerException with message divCount is null. Non-integer folder
	 * text throws NumberFormatException before the lookup.
	 */
	public int getHDCountX() {
		int zoomhd = Integer.parseInt(zoomhdFolder);
		DivCount divCount = getCount(getDivCount(), zoomhd);
		if (divCount == null) {
			throw new NullPointerException("divCount is null");
		}
		return divCount.getX();
	}

	/**
	 * Same parse and lookup as getHDCountX, repeated on each call, returning y.
	 */
	public int getHDCountY() {
		int zoomhd = Integer.parseInt(zoomhdFolder);
		DivCount divCount = getCount(getDivCount(), zoomhd);
		if (divCount == null) {
			throw new NullPointerException("divCount is null");
		}
		return divCount.getY();
	}

	/**
	 * Like getHDCountX but keyed by zoomsdFolder, whose starting text 3 picks the zoom-3 DivCount
	 * until setZoomsdFolder changes it.
	 */
	public int getDetailCountX() {
		int zoomsd = Integer.parseInt(zoomsdFolder);
		DivCount divCount = getCount(getDivCount(), zoomsd);
		if (divCount == null) {
			throw new NullPointerException("divCount is null");
		}
		return divCount.getX();
	}

	/**
	 * The y counterpart of getDetailCountX, with the same exceptions.
	 */
	public int getDetailCountY() {
		int zoomsd = Integer.parseInt(zoomsdFolder);
		DivCount divCount = getCount(getDivCount(), zoomsd);
		if (divCount == null) {
			throw new NullPointerException("divCount is null");
		}
		return divCount.getY();
	}

	/**
	 * Linear scan returning the first entry whose zoom matches, so with duplicate zooms the
	 * earlier one wins. An empty list or no match gives null, and a null list throws
	 * NullPointerException. The requested zoom and each entry checked are logged through
	 * DebugUtil.i.
	 */
	private DivCount getCount(List<DivCount> divCounts, int zoom) {
		DebugUtil.i(TAG, "zoom : " + zoom);
		for (DivCount count : divCounts) {
			DebugUtil.i(TAG, "DivCount : " + count.toString());
			if (count.getZoom() == zoom) {
				return count;
			}
		}
		return null;
	}

}
