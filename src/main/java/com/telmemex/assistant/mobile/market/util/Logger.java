/*
 * Sends messages to the Android log at five levels and, when enabled is set, also appends them to
 * log.txt under AppConstants.rootDir. Each level method returns early when level is above its own
 * constant, so level sets the lowest level that gets through. The WithCaller variants take their
 * tag from the calling stack frame, found by getCallerInfo, which also stores that frame's class
 * name in callerClass.
 */
package com.telmemex.assistant.mobile.market.util;

import android.util.Log;

import com.telmemex.assistant.mobile.market.core.AppConstants;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	private static final int VERBOSE = 0;
	private static final int DEBUG = 1;
	private static final int INFO = 2;
	private static final int WARNING = 3;
	private static final int ERROR = 4;

	private static int level = 5; //高于ERROR，关闭所有日志输出
    public static String callerClass ="";//调用类名

	private static Logger instance;
	
	public static boolean enabled = false;

    /**
     * A new formatter is made on each call, and the output holds the time only, for example
     * "14:05:09".
     */
    private static String currentTime() {
        return new SimpleDateFormat("HH:mm:ss")
                .format(new Date(System.currentTimeMillis()));
    }

    /**
     * Opens the file in append mode and closes it on each call. Callers pass the level name as
     * tag, so a line reads like "14:05:09:DEBUG:hello" and carries no caller info.
     */
    public static void writeToFile(String tag, String message) {
        if (!enabled) {
            return;
        }
        try {
            String file = AppConstants.rootDir + "/log.txt";
            FileWriter fw = new FileWriter(file, true);
            fw.write(currentTime() + ":" + tag + ":" + message + "\n");
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Created on first use, and used only to reach getCallerInfo.
	 */
	private static Logger getInstance() {
		if (instance == null) {
			instance = new Logger();
		}
		return instance;
	}
	
	/**
	 * Walks the current stack from the top, skipping native frames, Thread frames and frames of
	 * this class, so the first remaining frame is the code that called the logger. Returns text
	 * like "[ main: Shop.java:42 onCreate ]", or null when no such frame exists.
	 */
	private String getCallerInfo() {
        StackTraceElement[] calls = Thread.currentThread().getStackTrace();
		if (calls == null) {
			return null;
		}
		for(StackTraceElement call : calls) {
			if (!call.isNativeMethod()                   //本地方法
                    && !call.getClassName().equals(Thread.class.getName())
                    && !call.getClassName().equals(getClass().getName())) {
                callerClass = call.getClassName();   //调用类名
				return "[ " 
                        + Thread.currentThread().getName() + ": "               //线程名
                        + call.getFileName() + ":"                              //文件名
                        + call.getLineNumber() + " "                            //行号
                        + call.getMethodName() + " ]";                          //方法名
			}
		}
		return null;
	}

	public static void verbose(String tag, String msg) {
		// For example, with level 2, verbose (0) and debug (1) return here, while info, warning
		// and error are logged.
		if (level > VERBOSE) {
			return;
		}
		Log.v(tag, msg);
		writeToFile("VERBOSE", msg);
	}

	public static void debug(String tag, String msg) {
		if (level > DEBUG) {
			return;
		}
		Log.d(tag, msg);
		writeToFile("DEBUG", msg);
	}

    public static void debugWithCaller(String msg) {
        // Caller info is gathered before debug checks the level, even when the message is then
        // dropped.
        String tag = getInstance().getCallerInfo();
        debug(tag, msg);
    }

	public static void info(String tag, String msg) {
		if (level > INFO) {
			return;
		}
		Log.i(tag, msg);
		writeToFile("INFO", msg);
	}

	public static void warning(String tag, String msg) {
		if (level > WARNING) {
			return;
		}
		Log.w(tag, msg);
		writeToFile("WARNING", msg);
	}

	public static void error(String tag, String msg) {
		if (level > ERROR) {
			return;
		}
		Log.e(tag, msg);
		writeToFile("ERROR", msg);
	}

    public static void errorWithCaller(String msg) {
        String tag = getInstance().getCallerInfo();
        error(tag, msg);
    }
}
