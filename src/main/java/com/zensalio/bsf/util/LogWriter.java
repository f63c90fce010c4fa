/*
 * Background thread that drains Logger.queue into Logger.writer, one line per entry, then sleeps
 * on Logger.lock until woken, repeating while running stays true.
 */
package com.zensalio.bsf.util;

import android.util.Log;

import java.io.IOException;

final class LogWriter extends Thread {

	boolean running = false;

	private LogWriter() {
	}

	LogWriter(byte b) {
		this();
	}

	@Override
	public final synchronized void start() {
		// The flag is set and the writer reopened before the thread begins, so the first pass of
		// run already has both.
		running = true;
		Logger.reopenWriter();
		super.start();
	}

	@Override
	public final void run() {
		String str = null;
		while (running) {
			if (Logger.writer != null) {
				for (;;) {
					if ((str = Logger.queue.poll()) == null)
						break;
					try {
						Logger.writer.write(str);
						Logger.writer.write("\r\n");
						// Each entry is followed by CRLF and flushed at once rather than buffered.
						Logger.writer.flush();
					} catch (IOException ex) {
						Log.e("LogUtil", ex.getMessage(), ex);
						// The failed entry is not requeued; writing resumes with the next entry on
						// the reopened writer.
						Logger.reopenWriter();
					}
				}
			} else
				Logger.reopenWriter();
			synchronized (Logger.lock) {
				try {
					// Queued entries wait until Logger.lock is notified; an interrupt is only
					// logged and the loop goes on.
					Logger.lock.wait();
				} catch (InterruptedException ex) {
					Log.e("LogUtil", ex.getMessage(), ex);
				}
			}
		}
	}

}
