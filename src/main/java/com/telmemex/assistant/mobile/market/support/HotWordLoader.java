package com.telmemex.assistant.mobile.market.support;

import android.content.Context;

import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.AppTypeBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the hot words of the search screen's hot-word panel, taken from the lists and the
 * hot-word search as they load. App words and game words are kept apart.
 */
public class HotWordLoader {
	/** Words of all batches of the panel: three batches of 15. */
	public static int minWordCount = 45;

	private static List<AppBean> appWords = new ArrayList<AppBean>();
	private static List<AppBean> gameWords = new ArrayList<AppBean>();

	/**
	 * appMode true stores app words (list pages and the hot-word search), false the words of a
	 * game page. A null or empty list keeps the words stored before.
	 */
	public static void handleHotWordResponse(Context context, String url, List<AppBean> items, boolean appMode) {
		if (items == null || items.isEmpty()) {
			return;
		}
		if (appMode) {
			appWords = new ArrayList<AppBean>(items);
		} else {
			gameWords = new ArrayList<AppBean>(items);
		}
	}

	/**
	 * Returns fresh beans on each call, since the panel reorders them and marks some selected.
	 */
	public static ArrayList<AppTypeBean> loadHotWords(boolean gameMode) {
		ArrayList<AppTypeBean> words = new ArrayList<AppTypeBean>();
		for (AppBean app : gameMode ? gameWords : appWords) {
			words.add(new AppTypeBean(app));
		}
		return words;
	}
}
