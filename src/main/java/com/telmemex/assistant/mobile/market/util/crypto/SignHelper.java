package com.telmemex.assistant.mobile.market.util.crypto;

import java.security.MessageDigest;

/**
 * Signs the parameters of a paid download with the current time.
 */
public class SignHelper {

    /**
     * Writes md5(data + ts) as hex into outSign and returns ts (seconds).
     */
    public static int signWithTimestamp(String data, StringBuilder outSign) {
        int ts = (int) (System.currentTimeMillis() / 1000);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((data + ts).getBytes("UTF-8"));
            for (byte b : digest) {
                outSign.append(String.format("%02x", b & 0xFF));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ts;
    }
}
