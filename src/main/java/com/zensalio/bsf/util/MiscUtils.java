/*
 * Static Android helpers that build a device identifier string, AES-encrypt text to Base64, list a
 * class's interfaces, and close or copy files. No state is kept between calls. The identifier,
 * encryption and file helpers swallow their exceptions, logging or printing them and falling back
 * to an empty result.
 */
package com.zensalio.bsf.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings({ "unused", "unchecked" })
public final class MiscUtils {

	static final Class<?>[] EMPTY_TYPES = new Class<?>[0];

	static final Object[] EMPTY_ARGS = new Object[0];

	// Non-empty values are prefixed and joined with "|" in a fixed order; for example, only an
	// Android ID "x1" and serial "s9" give "device.adid.x1|device.serial.s9", and nothing found
	// gives "".
	public static String getDeviceIdentifier(Context context) {
		String deviceId = "";
		String simSerialNumber = "";
		String subscriberId = "";
		String macWifi = "";
		String adId = "";
		String serial = "";
		// An exception stops collection, but values read before it are still used; telephony and
		// Wi-Fi values are read only when their permission is granted.
		try {
			adId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = telephonyManager.getDeviceId();
				simSerialNumber = telephonyManager.getSimSerialNumber();
				subscriberId = telephonyManager.getSubscriberId();
			}
			if (hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
				WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifi.getConnectionInfo();
				macWifi = info.getMacAddress();
			}
			serial = Build.SERIAL;
		} catch (Exception ignored) {
		}
		ArrayList<String> l = new ArrayList<String>();
		if (adId != null && "" != adId)
			l.add("device.adid." + adId);
		if (deviceId != null && "" != deviceId)
			l.add("phone.deviceid." + deviceId);
		if (macWifi != null && "" != macWifi)
			l.add("device.mac." + macWifi);
		if (serial != null && "" != serial)
			l.add("device.serial." + serial);
		if (simSerialNumber != null && "" != simSerialNumber)
			l.add("sim.serial." + simSerialNumber);
		if (subscriberId != null && "" != subscriberId)
			l.add("sim.imsi." + subscriberId);

		String ss = "";
		for (int i = 0; i < l.size(); i++) {
			// The separator is appended after every element except the last.
			ss = ss + l.get(i) + (l.size() - 1 == i ? "" : "|");
		}

		return ss;
	}

	private static boolean hasPermission(Context context, String permission) {
		PackageManager pm = context.getPackageManager();
		return pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	public static String encrypt(String key, String st) {
		try {

			// The key's UTF-8 bytes are zero-padded or truncated to 32 bytes, so the AES key is
			// always 32 bytes long.
			byte[] keyBytes = new byte[32];
			Arrays.fill(keyBytes, (byte) 0);
			byte[] bb = key.getBytes("UTF-8");
			int len = bb.length;
			if (len > keyBytes.length) {
				len = keyBytes.length;
			}
			System.arraycopy(bb, 0, keyBytes, 0, len);
			SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");

			byte[] srcBytes = st.getBytes("UTF8");

			// the IV is taken from the first 16 characters of the key
			String vStr = key.substring(0, 16);
			// A key shorter than 16 characters makes substring throw, so the method logs and
			// returns "".
			bb = vStr.getBytes("UTF-8");
			byte[] ivBytes = new byte[16];
			Arrays.fill(ivBytes, (byte) 0);
			System.arraycopy(bb, 0, ivBytes, 0, ivBytes.length);
			IvParameterSpec iv = new IvParameterSpec(ivBytes);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			byte[] byteResult = cipher.doFinal(srcBytes);
			// Base64.DEFAULT output may contain line breaks.
			return Base64.encodeToString(byteResult, Base64.DEFAULT);
		} catch (Exception ex) {
			Log.e("Util", "encode", ex);
			return "";
		}
	}

	// Only interfaces are added for a class, never the superclasses themselves; recursion walks
	// the superclass chain, and LinkedHashSet drops repeats while keeping first-seen order. A null
	// type gives an empty list.
	public static List<Class<?>> getAllSupertypes(Class<?> type) {
		final LinkedHashSet<Class<?>> result = new LinkedHashSet<Class<?>>();

		if (type != null) {
			if (type.isInterface()) {
				result.add(type.getSuperclass());
			} else {
				result.addAll(Arrays.asList(type.getInterfaces()));
				result.addAll(getAllSupertypes(type.getSuperclass()));
			}
		}

		return new ArrayList<Class<?>>(result);
	}

	// A null argument is ignored, and an IOException is printed rather than rethrown.
	public static void closeQuietly(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void copyFile(File source, File dest) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel source_channel = null;
		FileChannel destination_channel = null;
		try {
			fis = new FileInputStream(source);
			fos = new FileOutputStream(dest);
			source_channel = fis.getChannel();
			destination_channel = fos.getChannel();
			// The whole source is copied from position 0; FileOutputStream truncates any existing
			// destination first.
			source_channel.transferTo(0, source_channel.size(), destination_channel);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing happens in finally; fields still null because opening failed are tolerated
			// by closeQuietly.
			closeQuietly(fis);
			closeQuietly(fos);
			closeQuietly(source_channel);
			closeQuietly(destination_channel);
		}
	}

}
