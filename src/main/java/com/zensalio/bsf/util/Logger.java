/*
 * Writes each log line to logcat. Only when UrlConstant.DEBUG is set, it also queues a timestamped
 * copy for a LogWriter thread that starts on first use and is woken through lock after each line
 * is queued.
 */
package com.zensalio.bsf.util;

import android.os.Environment;
import android.util.Log;

import com.zensalio.bsf.common.UrlConstant;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Logs to logcat; in debug mode (UrlConstant.DEBUG) each line is also queued for LogWriter, which
 * appends it to a file on external storage.
 */
public final class Logger {
	static Writer writer;
	static final Queue<String> queue = new ConcurrentLinkedQueue<String>();
	static final Object lock = new Object();
	private static LogWriter logWriter;

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
		toFile("D", tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
		toFile("E", tag, msg);
	}

	public static void error(String tag, Throwable t, String msg) {
		Log.e(tag, msg, t);
		toFile("E", tag, msg + "\r\n" + Log.getStackTraceString(t));
	}

	private static void toFile(String level, String tag, String msg) {
		if (!UrlConstant.DEBUG) {
			return;
		}
		// Queued lines look like "<millis> E/Tag: text". The line is offered before the lock is
		// taken, so it is already in the queue when the writer is notified.
		queue.offer(System.currentTimeMillis() + " " + level + "/" + tag + ": " + msg);
		synchronized (lock) {
			if (logWriter == null) {
				logWriter = new LogWriter((byte) 0);
				logWriter.start();
			}
			lock.notifyAll();
		}
	}

	/**
	 * Closes any open writer, then reopens zensalio/bsf.log under external storage in append mode,
	 * creating its folder if needed. On any failure writer is left null.
	 */
	static void reopenWriter() {
		try {
			if (writer != null) {
				writer.close();
			}
			File file = new File(Environment.getExternalStorageDirectory(), "zensalio/bsf.log");
			file.getParentFile().mkdirs();
			writer = new FileWriter(file, true);
		} catch (Exception e) {
			Log.e("LogUtil", "cannot open the log file", e);
			writer = null;
		}
	}
}
