/*
 * Blocking HTTP helpers built on Apache HttpClient: they GET a page as text, POST a URL-encoded
 * form, and download an image as a Bitmap. The text and form calls each build their own client,
 * pass its params through ServerSetting.route, and shut the connection manager down afterwards.
 * Failures are printed and turned into a null, empty-string or null-bitmap result rather than
 * thrown, so callers must check the return value.
 */
package com.telmemex.assistant.mobile.market.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import com.telmemex.assistant.mobile.market.util.net.ServerSetting;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * http 请求帮助类
 * 
 */
public class HttpHelper {

	public static String fetchText(String url) {
		// A null or empty url returns null, and any exception also returns null. A non-null result
		// is the response body whatever its status code.
		String content = "";
		try {
			if (TextUtils.isEmpty(url)) {
				return null;
			}

			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			ClientConnectionManager ccm = client.getConnectionManager();
			HttpParams params = client.getParams();
			ServerSetting.route(params);
			SchemeRegistry schemeRegistry = ccm.getSchemeRegistry();
			// A second client is built on a thread-safe manager that reuses the first client's
			// routed params and its scheme registry.
			ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			HttpResponse res;

			DefaultHttpClient clientTs = new DefaultHttpClient(cm, params);

			try {
				res = clientTs.execute(get);
				content = EntityUtils.toString(res.getEntity());
			} finally {
				cm.shutdown();
				ccm.shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return content;
	}

	/**
	 * 以表单的形式发送post
	 * 
	 * @param url
	 *            备发往的地址
	 * @param param
	 *            表单内容
	 * @param charset
	 *            编码方式
	 */
	public static String postForm(String url, ArrayList<NameValuePair> param,
			String charset) {
		HttpPost httpPost = new HttpPost(url);
		HttpClient httpclient = null;
		try {
			// 设置参数的编码
			httpPost.setEntity(new UrlEncodedFormEntity(param, charset));
			// 取得HttpClient对象
			httpclient = new DefaultHttpClient();
			ServerSetting.route(httpclient.getParams());
			// 请求httpClient，取得HttpResponse
			HttpResponse res = httpclient.execute(httpPost);
			// Only a 200 response returns the body. Any other status or exception falls through to
			// the empty string, so an error looks the same as an empty 200 body.
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toString(res.getEntity());
			} else {
				// 如果Status错误,则打印错误信息到控制台
				System.out.println("Error Response"
						+ res.getStatusLine().toString());
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// httpclient is still null if building the form entity throws, hence the check.
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		return "";
	}

	/**
	 * Fetch Image Bitmap,if bitmap is null or error, return null.
	 * 
	 * @return the bitmap maybe null.
	 */
	public static Bitmap fetchBitmap(String url) {
		InputStream is = null;
		Bitmap bitmap = null;
		try {
			WebRequest req = new WebRequest(url);
			// The null params are cast to HashMap to pick that execute overload. A null entity
			// returns null, and a stream that does not decode leaves bitmap null.
			HttpEntity entity = req.execute((HashMap) null);
			if (entity == null) {
				return null;
			}
			is = entity.getContent();
			bitmap = BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return bitmap;
	}

}
