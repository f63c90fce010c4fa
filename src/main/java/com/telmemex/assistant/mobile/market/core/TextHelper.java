/*
 * Small text helpers: a lenient integer parser and a market name lookup from string resources.
 */
package com.telmemex.assistant.mobile.market.core;

import android.content.Context;
import android.text.TextUtils;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.util.FormatUtils;

public class TextHelper {

    /**
     * Returns -1 when FormatUtils.emptyIfBlank(s) is empty or when s is not a plain integer. s
     * itself is parsed without trimming, so " 12" gives -1. A genuine "-1" looks the same as a
     * failure.
     */
    public static final int parseInt(String s) {
        try {
            if (TextUtils.isEmpty(FormatUtils.emptyIfBlank(s))) {
                return -1;
            }
            return Integer.parseInt(s);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Only marketType 1 has a name; any other type gives an empty string.
     */
    public static final String getMarketName(int marketType, Context context) {
        if (marketType == 1) {
            return context.getString(R.string.market_name_soft);
        } else {
            return "";
        }
    }
}
