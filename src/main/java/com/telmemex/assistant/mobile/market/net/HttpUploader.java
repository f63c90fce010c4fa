/*
 * Posts a string to a URL as a gzip-compressed, Triple DES-encrypted body and returns only the
 * HTTP status code. postEncrypted compresses and encrypts the body. execute then builds a fresh
 * HttpClient with 30-second timeouts, adds the system proxy when not on Wi-Fi, applies
 * ServerSetting.route, and shuts the client down after the request.
 */
package com.telmemex.assistant.mobile.market.net;

import android.content.Context;
import android.net.Proxy;

import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;
import com.telmemex.assistant.mobile.market.util.net.ServerSetting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;

public class HttpUploader {

	/**
	 * 传输加密数据
	 * @return http response code
	 */
	public static int postEncrypted(Context context, String url, String post,
			byte[] key, byte[] iv)
			throws ClientProtocolException, IOException, JSONException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException {
		// compress with gzip
		HttpPost request = new HttpPost(url);
		// getBytes uses the platform default charset. Compression runs before encryption because
		// ciphertext barely compresses.
		byte[] data = gzip(post.getBytes());
		// encrypt with 3des
		TripleDesCipher desCipher = new TripleDesCipher(key);
		// iv needs at least 8 bytes and only the first 8 are used. PKCS7 pads to a multiple of 8,
		// so 20 gzip bytes become 24.
		byte[] desinfo = desCipher.encrypt(iv, data);

		HttpEntity entity = new ByteArrayEntity(desinfo);
		request.setEntity(entity);
		// The response body is never read; callers get only the status code.
		return execute(context, url, request);
	}

	/**
	 * Returns null on an IOException instead of throwing.
	 */
	private static byte[] gzip(byte[] b) {
		byte[] gzipData = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(bos);
			gos.write(b);
			gos.flush();
			// finish writes the remaining compressed data and the gzip trailer; without it, the
			// bytes read from bos below could not be decompressed.
			gos.finish();
			gos.close();
			gzipData = bos.toByteArray();
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return gzipData;
	}

	private static int execute(Context context, String url, HttpRequestBase request)
			throws IOException, ClientProtocolException {
		HttpParams parems = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(parems, 30000);
		HttpConnectionParams.setSoTimeout(parems, 30000);
		// On mobile data, uses the system default proxy if one is configured; on Wi-Fi, the direct
		// route is kept.
		if (!DeviceUtil.isWifiConnected(context)){
			String proxyHost = Proxy.getDefaultHost();
			if ((proxyHost != null) && !proxyHost.equals("")) {
				int proxyPort = Proxy.getDefaultPort();
				HttpHost proxy = new HttpHost(proxyHost, proxyPort);
				parems.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
		}
		// Called after the proxy setting, on the same params the client is built from.
		ServerSetting.route(parems);
		HttpClient client = new DefaultHttpClient(parems);
		try {
			HttpResponse httpResponse = client.execute(request);
			return httpResponse.getStatusLine().getStatusCode();
		} finally {
			// The finally block releases the connection even when execute throws, since each call
			// builds its own client.
			client.getConnectionManager().shutdown();
		}
	}
}
