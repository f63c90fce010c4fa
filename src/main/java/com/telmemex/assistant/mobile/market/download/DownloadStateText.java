/*
 * Maps a download state code to its localized label: 0 to 4 are wait, connecting, downloading,
 * paused and finished, and 5 to 8 are the network, file, storage-space and package errors. A null
 * context gives an empty string. Any other code, such as 9 or 10 used during patching or
 * unpacking, gives null.
 */
package com.telmemex.assistant.mobile.market.download;

import android.content.Context;

import com.telmemex.assistant.mobile.market.R;

public class DownloadStateText {
	public static String stateText(Context context, int downloadState) {
		if (context == null) {
			return "";
		}

		String txt = null;
		switch (downloadState) {
		case 0:
			txt = context.getString(R.string.market_state_wait);
			break;
		case 1:
			txt = context.getString(R.string.market_state_conneting);
			break;
		case 2:
			txt = context.getString(R.string.market_state_downloading);
			break;
		case 3:
			txt = context.getString(R.string.market_state_paused);
			break;
		case 4:
			txt = context.getString(R.string.market_state_finished);
			break;
		case 5:
			txt = context.getString(R.string.market_state_net_error);
			break;
		case 6:
			txt = context.getString(R.string.market_state_file_error);
			break;
		case 7:
			txt = context.getString(R.string.market_state_no_space_error);
			break;
		case 8:
			txt = context.getString(R.string.market_state_apk_error);// 安装包文件下载错误
			break;
		}

		return txt;
	}
}
