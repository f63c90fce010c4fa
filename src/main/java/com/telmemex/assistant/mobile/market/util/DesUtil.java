/*
 * Turns an encrypted text into plain text. decrypt trims it, strips spaces and passes it to
 * DesCipher, which Base64-decodes it and decrypts it with a DES key. If that whole-text attempt
 * yields an empty result, decrypt splits the text and decrypts the pieces one by one, keeping the
 * first non-empty result. The returned text is trimmed and is empty when no attempt produced
 * anything; exceptions from the cipher propagate to the caller.
 */
package com.telmemex.assistant.mobile.market.util;

import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesUtil {

    public static String decrypt(String str) throws Exception {
        // str.trim() throws NullPointerException on null input, so callers must pass a non-null
        // string.
        String strContent = str.trim().toString();
        String desPwd = "";
        if (!TextUtils.isEmpty(strContent) && strContent != "") {
            if (!strContent.matches("")) {
                // 解密
                desPwd = DesCipher.desDecrypt(strContent.replace(" ", ""), "",
                        "");
                // 整体解密失败时逐段尝试
                if (TextUtils.isEmpty(desPwd) && strContent.indexOf("") > -1) {
                    String[] arrayContent = strContent.replace(" ", "").split(
                            "");
                    // Empty pieces are skipped and the loop stops at the first piece that decrypts
                    // to non-empty text; a piece that fails to decrypt throws out of decrypt
                    // rather than moving on.
                    for (String strItemJson : arrayContent) {
                        if (!TextUtils.isEmpty(strItemJson)) {
                            desPwd = DesCipher.desDecrypt(strItemJson, "", "");
                            if (!TextUtils.isEmpty(desPwd)) {
                                break;
                            }
                        }
                    }
                }
                desPwd = TextUtils.isEmpty(desPwd) ? "" : desPwd;
                strContent = desPwd.trim().toString();
            }
        } else {
            strContent = "";
        }

        return strContent;
    }

    /**
     * Builds the key and IV from the platform-default bytes of the given strings, decrypts the
     * Base64.DEFAULT-decoded input, and turns the plain bytes back into a String with the default
     * charset.
     */
    private static class DesCipher {
        public static String desDecrypt(String crypt, String keyValue,
                String ivValue) throws Exception {
            IvParameterSpec iv = new IvParameterSpec(ivValue.getBytes());
            SecretKeySpec key = new SecretKeySpec(keyValue.getBytes(), "DES");
            // 加密解密算法/加密模式/填充方式
            Cipher cipher = Cipher.getInstance("");
            // 解密
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            return new String(cipher.doFinal(Base64.decode(crypt,
                    Base64.DEFAULT)));
        }
    }

}
