/*
 * Returns today's date as yyyy-MM-dd in the default time zone. Locale.US keeps the digits ASCII.
 */
package com.telmemex.assistant.mobile.market.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 系统时间等信息
 */
public class SystemInfo {

    /**
     * 今天的日期，如 "2014-12-31"
     */
    public static String getToday() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
