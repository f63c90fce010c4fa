/*
 * Reads the integer act and sAct parameters from a UrlBuilder and returns -1 when a value cannot
 * be parsed. A missing act also gives -1, because Integer.valueOf(null) throws.
 */
package com.telmemex.assistant.mobile.market.core;

import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;

public class ServerActionParser {

    public static int parseAct(UrlBuilder url) {
        try {
            String act = url.getRawParam("act");
            return Integer.valueOf(act);
        } catch (Exception e) {
            Logger.debug("ServerAction", "无法解析act:" + url);
            return -1;
        }
    }

    /**
     * A missing sAct defaults to 2, while one that is present but not numeric, such as "x", gives
     * -1.
     */
    public static int parseSubAct(UrlBuilder url) {
        try {
            String subAct = url.getRawParam("sAct");
            if (subAct == null) {
                return 2;
            }
            return Integer.valueOf(subAct);
        } catch (Exception e) {
            Logger.debug("ServerAction", "无法解析sAct:" + url);
            return -1;
        }
    }
}
