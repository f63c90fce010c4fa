/*
 * Static text helpers: null and blank checks, byte sizes, download counts in 万 and 亿, durations,
 * size text parsed back to bytes, truncation and HTML stripping. Numbers are formatted with
 * Locale.US, so the decimal separator is always '.'.
 */
package com.telmemex.assistant.mobile.market.util;

import android.text.Html;

import java.util.Locale;

/**
 * 文本与大小的格式化
 */
public class FormatUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * null 或只含空白
     */
    public static boolean isBlank(String s) {
        // trim removes every character up to a space, so "\t\n" counts as blank.
        return s == null || s.trim().length() == 0;
    }

    public static String emptyIfBlank(String s) {
        return isBlank(s) ? "" : s;
    }

    /**
     * 字节数显示为 "512B"、"12.3K"、"12.3M"、"1.2G"
     */
    public static String formatBytes(long bytes) {
        // Negative values also take this branch, so -5 gives "-5B".
        if (bytes < 1024) {
            return bytes + "B";
        }
        double size = bytes / 1024.0;
        String unit = "K";
        // For example, 1,572,864 bytes is 1536.0 K and then becomes "1.5M". G is the last unit, so
        // 2^41 bytes shows as "2048.0G".
        if (size >= 1024) {
            size /= 1024;
            unit = "M";
        }
        if (size >= 1024) {
            size /= 1024;
            unit = "G";
        }
        // Rounding happens only here, so 1,048,535 bytes (1023.96 K) prints as "1024.0K" rather
        // than moving up to M.
        return String.format(Locale.US, "%.1f", size) + unit;
    }

    /**
     * 下载次数：一万以上以 "万"、一亿以上以 "亿" 计，非数字原样返回
     */
    public static String formatCount(String count) {
        // Null gives "", and a whitespace-only string comes back unchanged.
        if (isBlank(count)) {
            return count == null ? "" : count;
        }
        long n;
        try {
            n = Long.parseLong(count.trim());
        } catch (NumberFormatException e) {
            // Non-integer text such as "1.5万" or "12.3" is returned as it was passed.
            return count;
        }
        // For example, 123456789 gives "1.2亿", 15000 gives "1.5万" and 9999 stays "9999". Negative
        // numbers are below both limits and print plainly.
        if (n >= 100000000L) {
            return String.format(Locale.US, "%.1f", n / 100000000.0) + "亿";
        }
        if (n >= 10000L) {
            return String.format(Locale.US, "%.1f", n / 10000.0) + "万";
        }
        return String.valueOf(n);
    }

    /**
     * 剩余秒数显示为 "m:ss" 或 "h:mm:ss"
     */
    public static String formatDuration(int seconds) {
        // Negative input is shown as "0:00".
        if (seconds < 0) {
            seconds = 0;
        }
        // For example, 3725 s gives h=1, m=2, s=5, printed as "1:02:05", while 65 s gives "1:05".
        int h = seconds / 3600;
        int m = seconds % 3600 / 60;
        int s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * 大小文本转字节数(1024 进制)，如 "10MB"、"10.00 MB"、"12.5M"、"300K"；无法解析时为 0
     */
    public static long parseSize(String text) {
        if (isBlank(text)) {
            return 0;
        }
        // Commas are dropped, so "1,024K" parses as 1024×1024 = 1,048,576.
        String t = text.trim().toUpperCase(Locale.US).replace(",", "");
        int i = 0;
        // Only a leading run of digits and dots is taken as the number, so "-5M" or "M5" gives an
        // empty number and returns 0, as does "1.2.3M".
        while (i < t.length() && (Character.isDigit(t.charAt(i)) || t.charAt(i) == '.')) {
            i++;
        }
        double value;
        try {
            value = Double.parseDouble(t.substring(0, i));
        } catch (NumberFormatException e) {
            return 0;
        }
        String unit = t.substring(i).trim();
        // Only the first letter of the unit counts, so "MB", "M" and " M" are the same. Any other
        // unit, or none, is taken as bytes. "12.5M" gives 13,107,200.
        if (unit.startsWith("K")) {
            value *= 1024;
        } else if (unit.startsWith("M")) {
            value *= 1024 * 1024;
        } else if (unit.startsWith("G")) {
            // 1024×1024×1024 is 2^30, which still fits in an int, so the product does not
            // overflow.
            value *= 1024 * 1024 * 1024;
        }
        // The cast drops any fraction of a byte.
        return (long) value;
    }

    /**
     * 超过 max 个字符时截断并以 "..." 结尾
     */
    public static String truncate(String s, int max) {
        if (s == null) {
            return "";
        }
        // The result can be max+3 characters long, for example ("abcdef", 3) gives "abc...". max
        // must not be negative, or substring throws.
        if (s.length() <= max) {
            return s;
        }
        return s.substring(0, max) + "...";
    }

    /**
     * 去掉 HTML 标签，保留文本
     */
    public static String stripHtml(String html) {
        if (html == null) {
            return "";
        }
        // fromHtml also turns entities into characters, and trim removes whitespace left at the
        // ends.
        return Html.fromHtml(html).toString().trim();
    }
}
