/*
 * Posts a user's score and comment for an app as a form to a fixed comment service and reports the
 * outcome through a Handler. submitComment waits for the response string from HttpHelper.postForm
 * and then parses it. A message with what 1 means success. A message with what 2 means failure,
 * carrying the service's description as obj when a parsed result is not accepted.
 */
package com.telmemex.assistant.mobile.market.util;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.telmemex.assistant.mobile.market.web.HttpHelper;

import java.util.ArrayList;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CommentSubmitter {

    public static void submitComment(Handler handler, String userName,
            String appId, String comment, String score) {
        String apiPath = "http://comment.example/Service/NewComment.aspx";

        // client params
        ArrayList params = new ArrayList();

        // A fresh random number for each call, converted to a string and sent as SACCOUNT.
        String saccount = Math.abs(new Random().nextInt()) + "";
        
        // The security code is the MD5 hex of the account string written twice; for example, an
        // account of "42" hashes "4242".
        String securitycode = saccount + saccount + "";
        securitycode = DigestUtils.md5Hex(securitycode);

        params.add(new BasicNameValuePair("act", "201"));
        params.add(new BasicNameValuePair("ResourceType", "1"));
        params.add(new BasicNameValuePair("ResourceID", appId));
        params.add(new BasicNameValuePair("", saccount));
        params.add(new BasicNameValuePair("UserName", userName));
        params.add(new BasicNameValuePair("SACCOUNT", saccount));
        params.add(new BasicNameValuePair("Content", comment + ""));
        params.add(new BasicNameValuePair("Score", score));
        params.add(new BasicNameValuePair("PlatformID", "4"));
        params.add(new BasicNameValuePair("", securitycode));
        params.add(new BasicNameValuePair("Format", "json"));

        String encoding = "utf-8";
        String resJson = HttpHelper.postForm(apiPath, params, encoding);

        // A null response is reported as failure, what 2, with no description.
        if (resJson == null) {
            handler.sendEmptyMessage(2);
            return;
        }

        int code = 1;
        String desc = "";
        String resultJson = null;
        JSONObject resJsonObject = null;

        try {
            // The response must hold a "result" object with an integer "code"; a missing key or
            // malformed JSON throws and is reported as what 2.
            resJsonObject = new JSONObject(resJson);
            resultJson = resJsonObject.getJSONObject("result").toString();
            resJsonObject = new JSONObject(resultJson);
            code = resJsonObject.getInt("code");
            desc = resJsonObject.getString("");
            if (TextUtils.isEmpty(desc)) {
                desc = "";
            }
            // Success needs both code 0 and an exact match of the description text. A code of 0
            // with any other text is still sent as what 2 with that text as obj.
            if (code == 0 && desc.equals("评论发表成功")) {
                handler.sendEmptyMessage(1);
            } else {
                Message msg = new Message();
                msg.what = 2;
                if (!TextUtils.isEmpty(desc)) {
                    msg.obj = desc;
                } else {
                    msg.obj = "";
                }
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(2);
            return;
        }
    }
}
