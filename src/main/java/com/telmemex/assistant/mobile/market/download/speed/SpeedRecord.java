/*
 * Holds the fields of one speed row and offers helpers that run ping and traceroute as processes
 * and return their text output. pingHost and traceRoute take the host out of a url, and run
 * collects standard output line by line.
 */
package com.telmemex.assistant.mobile.market.download.speed;

import android.net.Uri;

import com.telmemex.assistant.mobile.market.core.AppConstants;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * One row of download_speed_table: how fast a download ran, and ping/trace results when it was slow.
 */
public class SpeedRecord {
    // 低于此速度（字节/秒）时分析原因
    public static long MAX_CACHE_SIZE = 20 * 1024;

    public int resourceType;
    public long resourceId;
    public String resourceVersion;
    public int mode;
    public long timestamp;
    public long endTime;
    public String url;
    public long speed;
    public String httpHeaders;
    public long sourceBytes;
    public int httpCode;
    public int netMode;
    public String serverIp;
    public long responseTime;
    public String appVersion;
    public String pingServerIp;
    public String pingOtherIp;
    public String traceResult;

    /**
     * The ping summary line ("rtt min/avg/max/mdev = a/b/c/d ms") for the url's host, or "".
     */
    public static String pingHost(String url) {
        String result = "";
        // Sends three echo requests and keeps the last line that has /avg/ after its first
        // character; if no line has it, the result is "".
        for (String line : run("ping", "-c", "3", Uri.parse(url).getHost()).split("\n")) {
            if (line.indexOf("/avg/") > 0) {
                result = line;
            }
        }
        return result;
    }

    // 对比用：ping 市场服务器
    public static String pingBaidu() {
        return pingHost(AppConstants.bbxHost);
    }

    public static String traceRoute(String url) {
        // Returns the whole output, which is empty when the command cannot start.
        return run("traceroute", Uri.parse(url).getHost());
    }

    /**
     * exec throws NullPointerException when an element is null, as for a url with no host, and the
     * catch then yields "". Output read before a failure is kept, with each line ending in a
     * newline.
     */
    private static String run(String... command) {
        StringBuilder sb = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Blocks until the command closes its output; only standard output is read.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
