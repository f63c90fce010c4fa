/*
 * Rewrites a URL by finding substrings with a regular expression and replacing each one with its
 * URLEncoder.encode form, leaving the rest of the text as it is.
 */
package com.telmemex.assistant.mobile.market.util;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 特殊版本的Url Encode
 *
 */
public class UrlEncoder {
    
    public static String encodeUrl(String url){
        Pattern p = Pattern.compile("");
        Matcher m = p.matcher(url);
        while (m.find()) {
            String find = m.group();
            // replace swaps every occurrence of the matched text in the whole string, not just the
            // match position, and the one-argument encode uses the platform default charset.
            url = url.replace(find, URLEncoder.encode(find));
        }
        return url;
    }

}
