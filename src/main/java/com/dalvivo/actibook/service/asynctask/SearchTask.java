/*
 * Searches a book's page texts for a word, one page at a time, and streams hits to a Handler. For
 * each page from 1 to mPageCount it makes sure the page's text XML is cached, parses it into Text
 * items, finds every occurrence of the word in the joined text, and sends the distinct matching
 * items, tagged with the page number, as what 17. When the background work ends and the task was
 * not cancelled, onPostExecute sends what 18.
 */
package com.dalvivo.actibook.service.asynctask;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalvivo.actibook.entity.Text;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.xmlparser.TextXMLParser;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class SearchTask extends AsyncTask<Void, Void, Void> {

	private Handler mHandler;
	private String mKey;
	private String mBookUrl;
	private String mAuthorString;
	private int mPageCount;
	private Storage mStorage;
	private String mSearchWord;
	private boolean mIsDrm;

	/**
	 * Reassigned for every page, so it only ever holds the most recently parsed page.
	 */
	private ArrayList<Text> texts;

	public SearchTask(Handler mHandler, String mBookUrl, String mAuthorString,
					  String key, String mSearchWord, boolean mIsDrm, int mPageCount,
					  Storage mStorage) {
		this.mHandler = mHandler;
		this.mBookUrl = mBookUrl;
		this.mAuthorString = mAuthorString;
		this.mKey = key;
		this.mSearchWord = mSearchWord;
		this.mIsDrm = mIsDrm;
		this.mPageCount = mPageCount;
		this.mStorage = mStorage;
	}

	@Override
	protected Void doInBackground(Void... params) {

		for (int i = 1; i <= mPageCount; i++) {
			TreeMap<Integer, Text> textMap = new TreeMap<Integer, Text>();
			final String fileSavePath = mStorage.getCacheTextPath(i);
			final String fileFetchPath = mBookUrl + "text/" + i + ".xml"
					+ mAuthorString;
			// A page is fetched only when its cache file is missing; afterwards it is always
			// parsed from the local copy.
			if (!FileCache.isExists(fileSavePath)) {
				FileCache.saveXMLFile(fileSavePath, fileFetchPath, mKey, mIsDrm);
			}
			TextXMLParser textParser = new TextXMLParser(fileFetchPath);
			texts = textParser.parse(fileSavePath, mKey, mIsDrm);
			if (texts != null) {
				StringBuilder stringBuilder = new StringBuilder();
				// eachLength holds the cumulative end offset of each text in the joined string,
				// e.g. texts "ab" and "cd" give [2, 4].
				ArrayList<Integer> eachLength = new ArrayList<Integer>();
				for(int j = 0; j < texts.size(); j++) {
					stringBuilder.append(texts.get(j).getText());
					eachLength.add(stringBuilder.length());
				}
				for (int k = 0; k <= stringBuilder.toString().length()
						- mSearchWord.length(); k++) {
					if (!stringBuilder.toString()
							.substring(k, k + mSearchWord.length())
							.equals(mSearchWord)) {
						continue;
					}
					// A match belongs to the first text whose end offset reaches the match end;
					// "bc" in "abcd" ends at 3, which is past 2 but within 4, so text 1 is chosen
					// although the match starts in text 0.
					for (int l = 0; l < eachLength.size(); l++) {
						if (mSearchWord.length() + k <= eachLength.get(l)) {
							if (!textMap.containsKey(l)) {
								texts.get(l).setPageNum(i);
								textMap.put(l, texts.get(l));
							}
							break;
						}
					}
				}
				// Keying the map by text index drops repeat hits in one item and keeps the results
				// in text order.
				ArrayList<Text> perTexts = new ArrayList<Text>();
				for (Map.Entry<Integer, Text> entry : textMap.entrySet()) {
				     perTexts.add(entry.getValue());
				}
				// Cancellation is checked only here, so a cancelled task still walks the remaining
				// pages but sends nothing more.
				if (perTexts.size() > 0 && !isCancelled()) {
					Message msg = new Message();
					// 検索途中の結果
					msg.what = 17;
					Bundle bundle = new Bundle();
					bundle.putParcelableArrayList("result", perTexts);
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if(!isCancelled()){
			Message msg = new Message();
			// 検索終了
			msg.what = 18;
			mHandler.sendMessage(msg);	
		}
	}

	

}
