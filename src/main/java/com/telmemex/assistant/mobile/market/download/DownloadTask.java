/*
 * Downloads one resource over HTTP into a local file, with resume, retries, speed and
 * remaining-time estimates and listener notifications. A task is built from a UrlBuilder or an
 * AppBean. startDownloadThread then runs a worker that calls downloadFile repeatedly. downloadFile
 * resolves the real address through resolveRealUrl (direct, signed, smart-update lookup or
 * redirect probe), resumes from the existing file length with a Range request and streams the body
 * into a RandomAccessFile. Most state changes go through changeState, which reports them to
 * listeners as message 2; on state 4 it strips the temporary suffix and hands the task to
 * DownloadMgr. The volatile downloading flag is the shared stop signal: pause clears it from any
 * thread and the read loop checks it before each block.
 */
package com.telmemex.assistant.mobile.market.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.AppInfo;
import com.telmemex.assistant.mobile.market.bean.StorageDir;
import com.telmemex.assistant.mobile.market.download.speed.SpeedRecord;
import com.telmemex.assistant.mobile.market.download.speed.SpeedRecordDao;
import com.telmemex.assistant.mobile.market.cache.InstalledMd5Cache;
import com.telmemex.assistant.mobile.market.cache.MarketDatabaseHelper;
import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.core.DeviceInfo;
import com.telmemex.assistant.mobile.market.core.TextHelper;
import com.telmemex.assistant.mobile.market.support.AppDetailParser;
import com.telmemex.assistant.mobile.market.support.InstalledAppUpdater;
import com.telmemex.assistant.mobile.market.support.RequestUrls;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;
import com.telmemex.assistant.mobile.market.util.install.SettingsPrefs;
import com.telmemex.assistant.mobile.market.util.install.StatisticsUtil;
import com.telmemex.assistant.mobile.market.util.install.ToastUtil;
import com.telmemex.assistant.mobile.market.util.net.HttpConnector;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;
import com.telmemex.assistant.mobile.market.util.FileUtils;
import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.FormatUtils;
import com.telmemex.assistant.mobile.market.util.crypto.SignHelper;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import com.telmemex.assistant.mobile.market.util.net.ServerSetting;

public class DownloadTask {
    static String TAG = "DownloadTask";
    /**
     * Time of the last progress message; fireProgressEvent uses it to send at most one message per
     * 500 ms.
     */
    long lastNotifyTime = System.currentTimeMillis();
    /**
     * Volatile because pause() clears it on the caller's thread while the worker thread reads it
     * before each block it reads.
     */
    public volatile boolean downloading = false;
    public int taskFlag = -2;
    public int taskType;
    public int downloadState = 0;
    public String resId;
    public String resName;
    public String icon;
    public String url;
    public String filePath = "";
    public long totalSize;
    public long loadedSize = 0;
    public int progress;
    public String identifier;
    public String coverUrl;
    public String headers = "";
    public String placeId = "";
    Thread worker;
    private long startTime;
    public long contentLength;
    String realUrl = null;
    int timeout = 19000;
    public String speed = "0KB/s";
    /**
     * Only a starting placeholder; the read loop overwrites it about once a second with a value
     * from FormatUtils.formatDuration.
     */
    public String remainTime = "剩" + 12 + "分钟";
    int resType = -1;
    /**
     * When true, the redirect probe in resolveRealUrl leaves "error=1" off only while no partial
     * file exists; a successful resolution resets it to false.
     */
    boolean errorMode;
    private int responseCode;
    private String serverIp;
    private String referer = "";
    private String requestMethod = "GET";
    private int mode = 1;
    private String cookie = "";
    private int retryCount = 0;
    private int errCode = -1;
    /**
     * When true, resolveSmartUrl may post a toast showing the bytes saved by a smart update.
     */
    public boolean smartSave = true;
    public String requestParams = "";
    public String extra = "";
    public int packType = DownloadTask.defaultPackType;
    public static int defaultPackType;
    /**
     * One listener per sender key; ConcurrentHashMap lets dispatchMessage iterate while other
     * threads add listeners, and it rejects null keys and values.
     */
    Map<Object, DownloadTaskListener> listeners = new ConcurrentHashMap<Object, DownloadTaskListener>();
    UrlBuilder urlParams = null;
    public String source = "";
    public String channel = "";
    public String adId = "";
    /**
     * Created lazily on the thread that calls startDownloadThread or resolveRealUrlAsync;
     * resolveSmartUrl posts its toast through it, so that thread must have a Looper.
     */
    Handler handler;
    public boolean useRedirect = true;
    String versionName;
    String versionCode;
    String cateName;
    /**
     * Details fetched by resolveSmartUrl; downloadFile checks sizes against it and startDirect
     * reads its url.
     */
    AppInfo bean = null;
    /**
     * Path of the installed package's file, set only when a smart lookup found the package
     * installed; cleared when the full download address is chosen.
     */
    String sourceDir;

    final int stepOne = 1;
    final int stepTwo = 2;
    /**
     * Network type seen on the previous shouldPauseOnMobile call; it starts false, so the first
     * call can never report a Wi-Fi loss.
     */
    boolean wasWifi = false;

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getReferer() {
        return referer;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setUseRedirect(boolean useRedirect) {
        this.useRedirect = useRedirect;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getResType() {
        return resType;
    }

    public void setResType(int resType) {
        this.resType = resType;
    }

    public DownloadTask() {
    }

    /**
     * Keeps the builder because resolveRealUrl later reads its "iv" parameter, and buildSignedUrl
     * adds signing parameters to it.
     */
    public DownloadTask(UrlBuilder params) {
        this.urlParams = params;
        loadFromParams(params);
    }

    /**
     * Starts with an empty UrlBuilder, so the signed-URL branch of resolveRealUrl depends only on
     * what that builder holds.
     */
    public DownloadTask(AppBean app) {
        this.urlParams = new UrlBuilder();
        loadFromBean(app);
    }

    protected void loadFromBean(AppBean source) {
        url = source.downloadUrl;
        resId = source.resId;
        cateName = source.sortKey;
        packType = DownloadTask.defaultPackType;
        resName = source.name;
        identifier = source.identifier;
        icon = source.iconUrl;
        versionName = source.versionName;
        versionCode = source.versionCode;
        placeId = "";
        adId = "";
    }

    protected void loadFromParams(UrlBuilder params) {
        // The task url is the builder's full string, query included; later fields are read from
        // the same query.
        url = params.toString();
        resId = params.getRawParam("resId");
        cateName = params.getParam("cateName");
        packType = params.getIntParam("packtype", DownloadTask.defaultPackType);
        // An explicit resType wins; otherwise "act" is mapped through
        // DownloadFileLocator.toResType. Integer.parseInt throws if "act" is present but not
        // numeric.
        if (params.hasParam("resType")) {
            resType = TextHelper.parseInt(params.getRawParam("resType"));
        } else if (params.getRawParam("act") != null) {
            resType = DownloadFileLocator.toResType(Integer.parseInt(params.getRawParam("act")));
        }
        resName = params.getParam("resName");
        // The misspelled key "identifer" is tried first; "identifier" is used only when it is
        // absent or empty.
        identifier = params.getRawParam("identifer");
        if (identifier == null || identifier.length() == 0) {
            identifier = params.getRawParam("identifier");
        }
        icon = params.getParam("icon");
        versionName = params.getParam("versionName");
        versionCode = params.getRawParam("versioncode");
        placeId = params.getRawParam("placeid");
        adId = params.getRawParam("adId");
    }

    void initFromUrl(String url) {
        this.urlParams = new UrlBuilder(url);
        loadFromParams(urlParams);
    }

    public void cancel() {
        // Stops the worker loop first, then removes both the download file and its copy under
        // AppConstants.rootDir.
        pause();
        deleteFiles();
    }

    public void pause() {
        // Sets state 3; changeState then ignores later attempts to set 5 or 6, so failures caused
        // by stopping the stream do not overwrite the paused state.
        downloading = false;
        changeState(3);
    }

    public void start() {
        // Only records state 0 and notifies listeners; the worker itself is launched by
        // startDownloadThread.
        changeState(0);
    }

    public void startDirect() {
        // Requires bean to be set, which only resolveSmartUrl does; with bean null this throws
        // NullPointerException.
        realUrl = bean.url;
        changeState(0);
    }

    /**
     * 添加状态变更和下载进度监听器
     *
     * @param downloadListener
     */

    public void addListener(DownloadTaskListener downloadListener, Object sender) {
        // put alone would replace the entry; each sender keeps exactly one listener, and a null
        // sender or listener throws in ConcurrentHashMap.
        listeners.remove(sender);
        listeners.put(sender, downloadListener);
    }


    public void notifyStateChanged() {
        dispatchMessage(2);
    }

    void fireProgressEvent() {
        long now = System.currentTimeMillis();
        // Throttles progress messages to one per 500 ms, except that reaching 100 is always sent
        // so listeners see completion.
        if (now - lastNotifyTime > 500 || progress == 100) {
            lastNotifyTime = now;
            Logger.debug(TAG, Thread.currentThread().getId() + ":fireProgressChangeEvent:" + progress);
            dispatchMessage(1);
        }
    }

    public boolean isSmartType() {
        // resType 1 or 9 selects the smart path: background address resolution, content-type and
        // size checks, and speed recording.
        return resType == 1 || resType == 9;
    }

    void dispatchMessage(int what) {
        Set<Map.Entry<Object, DownloadTaskListener>> entries = listeners.entrySet();
        for (Map.Entry<Object, DownloadTaskListener> entry : entries) {
            DownloadTaskListener listener = entry.getValue();
            if (listener != null) {
                // A fresh Message for each listener, because one Message can be queued only once.
                Message msg = Message.obtain();
                msg.what = what;
                listener.sendMessage(msg);
            } else {
                Logger.debug(TAG, "sendMsg is listener is null");

            }

        }
    }


    void deleteFiles() {
        File destFile = new File(filePath);
        // Also removes a file with the same name under AppConstants.rootDir, so both copies go
        // when a task is cancelled.
        File tmpFile = new File(AppConstants.rootDir + destFile.getName());
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
        if (destFile.exists()) {
            destFile.delete();
        }
    }

    boolean shouldPauseOnMobile(Context context) {
        boolean isWifi = DeviceUtil.isWifiConnected(context);
        boolean notify = SettingsPrefs.getBooleanOrDefault(context, "NOTIFY_LARGE_WITHOUT_WIFI", SettingsPrefs.showTips);
        // Reports only a change from Wi-Fi to non-Wi-Fi while the NOTIFY_LARGE_WITHOUT_WIFI
        // setting is on; the task is posted to DownloadMgr.wifiChangeHandler and wasWifi is
        // updated so the same loss is reported once.
        if (wasWifi && !isWifi && notify) {
            Message msg = Message.obtain();
            msg.obj = this;
            DownloadMgr.wifiChangeHandler.sendMessage(msg);
            wasWifi = isWifi;
            return false;
        }
        // The worker loop calls this only for its side effect; the boolean result is not used
        // there.
        wasWifi = isWifi;
        return true;
    }

    void startDownloadThread(final Context context) {
        // Set before the thread starts so the loop condition holds on its first check.
        downloading = true;
        if (handler == null) {
            handler = new Handler();
        }
        changeState(1);
        worker = new Thread() {
            public void run() {
                try {
                    Logger.debug(TAG, Thread.currentThread().getId() + ":名称:" + resName);
                    Logger.debug(TAG, Thread.currentThread().getId() + ":downloadFlag:" + downloading);
                    // Up to 10 attempts; every pass increments i, including passes spent waiting
                    // for the network.
                    int retry = 10;
                    int i = 0;
                    boolean waitNet = false;
                    // Reads as (i < retry && downloading) || waitNet: while waiting for the
                    // network the loop keeps going even though pause() cleared downloading.
                    for (; i < retry && downloading || waitNet; ++i) {
                        Logger.debug(TAG, Thread.currentThread().getId() + ":循环下载:" + i);
                        changeState(1);
                        if (DeviceUtil.isNetworkAvailable(context)) {
                            if (waitNet) {
                                // After the network comes back, the task resumes only if
                                // DownloadMgr still lists it, because it may have been cancelled
                                // or released while waiting.
                                if (!DownloadMgr.getTasks().contains(DownloadTask.this)) {
                                    return; // cancelled or released while waiting for the network
                                }
                                downloading = true;
                            }
                            shouldPauseOnMobile(context);
                            // downloadFile returns true on completion and also after a pause in
                            // mid-stream, so either case ends the worker and lets DownloadMgr
                            // check the next task.
                            if (downloadFile(context, i)) {
                                downloading = false;
                                DownloadMgr.postNextCheck(DownloadTask.this);
                                return;
                            }
                            waitNet = false;
                        } else {
                            // With no network the task is paused; the wait ends early if other
                            // tasks are pending, leaving the slot to them.
                            pause();
                            if (DownloadMgr.countPending() != 0) {
                                break;
                            }
                            // After nine 600 ms waits (i from 0 to 8) the tenth pass posts a toast
                            // message and gives up.
                            if (i >= 9) {
                                Message msg = Message.obtain();
                                DownloadMgr.toastHandler.sendMessage(msg);
                                break;
                            }
                            // Sleeps 600 ms between network checks; waitNet keeps the loop alive
                            // on the next pass.
                            sleep(600);
                            waitNet = true;
                        }
                    }
                    // Reached when attempts run out or the wait was abandoned; failure is reported
                    // only if the last state is one that isFinished accepts (5 to 8).
                    downloading = false;
                    DownloadMgr.postNextCheck(DownloadTask.this);
                    if (isFinished()) {
                        StatisticsUtil.reportFailure(context, DownloadTask.this);
                        DownloadNotifier.onTaskStateChanged(context, resName, 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        worker.start();
    }

    boolean isValidContentType(String contentType) {
        // Rejects a missing type and any XML, JSON or HTML type, so a server error page is not
        // saved as the file.
        return contentType != null && !contentType.contains("xml")
                && !contentType.contains("json") && !contentType.contains("html");
    }

    public void resolveRealUrlAsync(final Context context) {
        if (handler == null) {
            handler = new Handler();
        }
        if (isSmartType()) {
            new Thread() {
                public void run() {
                    synchronized (DownloadTask.this) {
                        // Runs under the task's monitor, which downloadFile releases only by
                        // waiting; notifyAll then wakes that wait whether or not an address was
                        // found.
                        if (realUrl == null && url != null) {
                            realUrl = resolveRealUrl(context, url);
                        }
                        DownloadTask.this.notifyAll();
                    }
                }
            }.start();
        }
    }

    /**
     * 下载
     *
     * @param tryCount
     */
    synchronized boolean downloadFile(Context context, int tryCount) {
        // Synchronized so the resolver thread started below cannot run its locked block until
        // wait() releases the monitor; its notifyAll therefore cannot happen before the wait.
        if (isSmartType() && realUrl == null) {
            resolveRealUrlAsync(context);
            try {
                // Wakes only when the resolver thread finishes; pause() does not notify, so a
                // pause during resolution is noticed only after it.
                wait();
                // Abandons the attempt when the task was paused while the address was being
                // resolved.
                if (!downloading) {
                    return false;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        long start = System.currentTimeMillis();
        contentLength = 0;
        HttpURLConnection conn = null;
        InputStream responseStream;
        try {
            // Covers non-smart tasks and smart ones whose background resolution returned null;
            // spaces are escaped as %20 before resolving.
            if (realUrl == null) {
                url = url.replaceAll(" ", "%20");
                realUrl = resolveRealUrl(context, url);
            }
            if (realUrl == null) {
                changeState(5);
                Logger.debug(TAG, Thread.currentThread().getId() + ":获取不到真实下载地址  downloadUrl=" + url);
                return false;
            }
            realUrl = realUrl.replaceAll(" ", "%20");
            URL serverUrl = new URL(realUrl);
            // Resuming starts from the length of the file on disk, not from the stored loadedSize.
            loadedSize = getLoadedFileLength();
            // With a partial file on disk, a plain request first compares the server's full length
            // with the saved totalSize; on a mismatch the partial file is deleted and the download
            // restarts from byte 0.
            if (loadedSize != 0) {
                HttpURLConnection checkConn = HttpConnector.openConnection(context, serverUrl);
                try {
                    checkConn.setConnectTimeout(20 * 1000);
                    checkConn.setReadTimeout(20 * 1000);
                    checkConn.connect();
                    if (checkConn.getContentLength() != totalSize) {
                        new File(filePath).delete();
                        loadedSize = 0L;
                    }
                } finally {
                    checkConn.disconnect();
                }
            }
            // A partial file that already has every byte counts as finished without another
            // request.
            if (loadedSize != 0 && loadedSize == totalSize) {
                changeState(4);// 需要更新状态
                return true;
            }
            Logger.debug(TAG, Thread.currentThread().getId() + ":getCurrentSize:" + loadedSize);
            // Open-ended range: resuming at 1000 bytes sends "bytes=1000-".
            String range = "bytes=" + loadedSize + "-";
            conn = HttpConnector.openConnection(context, serverUrl);
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(20 * 1000);
            // The header is sent only when resuming, so a new download asks for the whole body.
            if (loadedSize > 0) {
                conn.setRequestProperty("RANGE", range);
            }
            conn.connect();
            startTime = System.currentTimeMillis();
            responseCode = conn.getResponseCode();
            // Resolves the final host to an IP address only for the speed record; a failed lookup
            // throws and is handled as a connection failure.
            serverIp = InetAddress.getByName(conn.getURL().getHost()).getHostAddress();
            if (loadedSize > 0) {
                String range2 = conn.getHeaderField("Content-Range");
                // When resuming, 200 means the whole body is coming and writing restarts at 0
                // (totalSize and filePath are then reset below); any status other than 200 or 206
                // fails with code 19003.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // the server ignored the range and sends the whole file: write it again from byte 0
                    loadedSize = 0L;
                } else if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    changeState(5);
                    setTimeout(19003);
                    Logger.error(TAG, "RANGE 出错：" + range2);
                    return false;
                }
            }
            // For smart tasks a text-like body is rejected with code 19005 before anything is
            // written.
            if (isSmartType()) {
                String contentType = conn.getContentType();
                if (!isValidContentType(contentType)) {
                    changeState(5);
                    setTimeout(19005);
                    Logger.error(TAG, "contentType 出错：" + contentType);
                    return false;
                }
            }
            contentLength = conn.getContentLength();
            Logger.debug(TAG, Thread.currentThread().getId() + ":getContentLength:" + contentLength);
            if (contentLength <= 0) {
                changeState(5);
                setTimeout(19004);
                Logger.debug(TAG, Thread.currentThread().getId() + ":获取到的文件长度小于0  fileSize=" + contentLength);
                return false;
            }
            // Only a download from byte 0 sets totalSize and a fresh temporary path and saves them
            // through DownloadDao; a resumed download keeps both.
            if (loadedSize == 0) {
                totalSize = contentLength;
                filePath = DownloadFileLocator.buildFilePath(this, realUrl) + DownloadFileLocator.TEMP_SUFFIX;
                DownloadDao.updateTask(context, this);
            }
            // Smart tasks check that bytes on disk plus bytes announced match bean.size or
            // bean.downloadedSize, for example 1000 + 4000 against 5000. The check is skipped when
            // bean.noRetry is set or from the fifth attempt (tryCount 5) on, so a persistent
            // mismatch does not block the download forever.
            if (isSmartType() && bean != null && !bean.noRetry && tryCount < 5 && (bean.size != (loadedSize + contentLength)) && (
                    bean.downloadedSize != (loadedSize + contentLength))) {
                changeState(5);
                setTimeout(19004);
                Logger.error(TAG, "bean.size !=(loadSize+fileSize) ,bean.size:"
                        + bean.size + ",loadSize:" + loadedSize + ",fileSize:" + contentLength);
                return false;
            }
            responseStream = conn.getInputStream();
            recordHeaders(conn);
        } catch (Exception e) {
            if (conn != null) {
                conn.disconnect();
            }
            e.printStackTrace();
            changeState(5);
            setTimeout(19003);

            Logger.debug(TAG, Thread.currentThread().getId() + ":获取真实下载或获取下载大小异常");
            return false;
        }

        RandomAccessFile out = null;
        try {
            byte[] buf = new byte[4096];
            // Opened read-write and positioned at loadedSize so resumed bytes are appended after
            // the existing ones, and a 200 restart overwrites from 0.
            out = new RandomAccessFile(filePath, "rw");
            out.seek(loadedSize);
            long tempTime = 0, dlTotal = 0, tempSpeed = 0;
            float prevSpeed = 0;
            changeState(2);
            // Each pass reads up to 4096 bytes; the downloading flag is checked first, so a pause
            // takes effect within one block.
            while (true) {
                if (!downloading) {
                    break;
                }
                downloadState = 2;
                if (tempTime == 0) {
                    tempTime = System.currentTimeMillis();
                }
                // A return of -1 (end of stream) before totalSize bytes is turned into an
                // exception, which ends in the failure branch below.
                int length = responseStream.read(buf, 0, buf.length);
                if (length <= 0) {
                    if (loadedSize != totalSize) {
                        throw new Exception();
                    }
                    break;
                }
                out.write(buf, 0, length);
                // loadedSize counts bytes in the file; dlTotal counts only bytes from this
                // connection and feeds the speed record.
                loadedSize += length;
                dlTotal += length;
                long thisTime = System.currentTimeMillis();
                tempSpeed += length;
                long gap = thisTime - tempTime;
                // Speed is recomputed once at least 1000 ms of reading has gone by, for example
                // 300000 bytes in 1200 ms giving 250000 bytes per second.
                if (gap >= 1000) {
                    float lastSpeed = 0; // 最后的速度
                    if (thisTime > tempTime) {
                        lastSpeed = 1000 * tempSpeed / gap;
                    }
                    // 与上一秒的速度取平均
                    float lastSpeed2 = (prevSpeed + lastSpeed) / 2;
                    // The shown speed averages this window and the previous one: 250000 and 150000
                    // display as 200000 per second.
                    speed = FormatUtils.formatBytes((long) lastSpeed2) + "/s";
                    // Remaining time is the bytes left divided by the averaged speed, for example
                    // 2000000 / 200000 = 10 seconds; it is empty when the speed is 0.
                    remainTime =
                            lastSpeed2 == 0 ? ""
                                    : "剩"
                                    + FormatUtils.formatDuration((int) ((totalSize - loadedSize) / lastSpeed2));
                    // The next average uses this window's raw speed, not the averaged value.
                    prevSpeed = lastSpeed;
                    // Zero tells the next pass to start a new timing window.
                    tempTime = 0;
                    tempSpeed = 0;
                }
                // Listeners hear only whole-percent changes, for example 2500 of 10000 bytes is
                // 25.
                int tempProgress = getProgressPercent();
                if (tempProgress != progress) {
                    setProgress(tempProgress);
                }

                // Stops on an exact size match even if the server keeps the stream open.
                if (loadedSize == totalSize) {
                    break;
                }
                // Receiving more bytes than expected means the file cannot be trusted; it is
                // deleted and the attempt fails with code 19006.
                if (loadedSize > totalSize) {
                    changeState(6);
                    setTimeout(19006);
                    Logger.debug(TAG, Thread.currentThread().getId()
                            + ":下载文件长度不匹配  loadSize=" + loadedSize + " size=" + totalSize);
                    downloading = false;
                    new File(filePath).delete();
                    return false;
                }
            }
            // Closed here as well as in finally; closing again there is caught and only logged.
            responseStream.close();
            out.close();
            conn.disconnect();
            if (isSmartType()) {
                SpeedRecord record = new SpeedRecord();
                long end = System.currentTimeMillis();
                Logger.debug(TAG, Thread.currentThread().getId() + ":名称:" + resName);
                Logger.debug(TAG, Thread.currentThread().getId() + ":本次请求文件大小 ：" + contentLength + "字节");
                Logger.debug(TAG, Thread.currentThread().getId() + ":下载的文件大小 ：" + loadedSize + "字节");
                Logger.debug(TAG, Thread.currentThread().getId() + ":下载完成的文件大小 ：" + getLoadedFileLength() + "字节");
                Logger.debug(TAG, Thread.currentThread().getId() + ":耗时  ：" + (end - start) / 1000 + "秒");
                if (end != start) {
                    Logger.debug(TAG, Thread.currentThread().getId() + ":速度 ：" + contentLength / (end - start) + "KB/秒");
                }

                record.resourceType = resType;
                // The numeric id is the part of resId after its last '_', for example "app_123"
                // gives 123; without '_' the whole string is parsed.
                record.resourceId = Long.valueOf(resId.substring(resId.lastIndexOf('_') + 1));
                record.resourceVersion = versionName;
                record.mode = 1;
                record.timestamp = startTime;
                record.endTime = end;
                record.url = realUrl;
                // Bytes per second measured from the moment the connection was made, with the
                // divisor clamped to at least 1 ms.
                record.speed = 1000 * dlTotal / Math.max(1L, end - startTime);
                record.httpHeaders = headers;
                record.sourceBytes = dlTotal;
                record.httpCode = responseCode;
                record.netMode = Integer.parseInt(DeviceInfo.operatorCode);
                record.serverIp = serverIp;
                // Time from the start of this attempt to the connection, which includes address
                // resolution and the size check.
                record.responseTime = startTime - start;
                record.appVersion = DeviceUtil.getVersionName(context);
                // Records with zero speed are not stored.
                if (record.speed > 0) {
                    SpeedRecordDao.insertRecord(MarketDatabaseHelper.getInstance(context).getDb(), record);
                }

                // Records whose speed is below SpeedRecord.MAX_CACHE_SIZE get extra network probes
                // on a separate thread.
                if (record.speed < SpeedRecord.MAX_CACHE_SIZE) {
                    analyzeLowSpeed(context, record);
                }
            }
            // A pause during the read loop ends it with the flag cleared, so the task is marked
            // paused (3) rather than completed (4).
            if (downloading) {// 当前下载标志是不是正确，可能被设置为false
                changeState(4);// 需要更新状态
            } else {
                changeState(3);
            }
            // true also after a pause, so the worker loop does not retry a task the user stopped.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // If the bytes still missing exceed the free space in the apps directory, the failure
            // is reported as 7 (code 19007), otherwise as 6 (code 19006).
            if (totalSize - loadedSize > FileUtils.getAvailableSpace(StorageDir.SOFT.getAppsDir())) {
                changeState(7);
                setTimeout(19007);
            } else {
                changeState(6);
                setTimeout(19006);
            }
            Logger.debug(TAG, Thread.currentThread().getId() + ":下载文件过程异常");
        } finally {
            try {
                responseStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            conn.disconnect();
        }
        return false;
    }

    /**
     * Probes run on their own thread so the download worker is not delayed; the same record object
     * is updated in the database once they finish.
     */
    private void analyzeLowSpeed(final Context context, final SpeedRecord record) {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Pings the download host and a second reference host; a trace route runs only
                    // when the server ping is more than twice the reference.
                    record.pingServerIp = SpeedRecord.pingHost(record.url);
                    record.pingOtherIp = SpeedRecord.pingBaidu();
                    if (isSpeedRatioHigh(record.pingServerIp, record.pingOtherIp)) {
                        record.traceResult = SpeedRecord.traceRoute(record.url);
                    }
                    SpeedRecordDao.updatePingAndTrace(MarketDatabaseHelper.getInstance(context).getDb(), record);
                }
            }, "reason for low download speed");
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String resolveSmartUrl(final Context context, String url) {
        // A partial file with errorMode off adds "error=1" to the lookup request.
        if (!errorMode && getLoadedFileLength() > 0) {
            url = url + "&" + "error=1";
        }
        UrlBuilder urlParams_tmp = new UrlBuilder(url);
        String iv = urlParams_tmp.getRawParam("iv");
        // No iv becomes 4 and iv "2" becomes 5; any other value fails with code 19001 and no
        // address.
        if (iv == null) {
            urlParams_tmp.putParam("iv", "4");
        } else if (iv.equals("2")) {
            urlParams_tmp.putParam("iv", "5");
        } else {
            Logger.debug(TAG, "iv的值出错，url:" + url);
            setTimeout(19001);
            return null;
        }
        String trueUrl = null;
        sourceDir = null;
        try {
            PackageManager pm = context.getPackageManager();
            // The same misspelled key is tried first, as in loadFromParams; a blank name ends the
            // lookup with null.
            String packageName = urlParams_tmp.getRawParam("identifer");
            if (packageName == null || packageName.length() == 0) {
                packageName = urlParams_tmp.getRawParam("identifier");
            }
            if (FormatUtils.isBlank(packageName)) {
                return null;
            }
            // Throws NameNotFoundException when the package is not installed; the catch then
            // leaves sourceDir null and none of the local-version parameters below are added.
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            urlParams_tmp.putParam("localVersionName", info.versionName);
            urlParams_tmp.putParam("localVersionCode", Integer.toString(info.versionCode));
            urlParams_tmp.putParam("increment", String.valueOf("2"));

            urlParams_tmp.putParam("nt", DeviceInfo.operatorCode);
            urlParams_tmp.putParam("md5", InstalledMd5Cache.getMd5(context, packageName));
            bean = AppDetailParser.parseAppDetail(context, urlParams_tmp.toString());
            sourceDir = info.applicationInfo.sourceDir;
            requestParams = urlParams_tmp.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A package that is not installed is looked up without local version, md5 or increment
        // parameters.
        if (sourceDir == null) {
            bean = AppDetailParser.parseAppDetail(context, urlParams_tmp.toString());
        }

        // A null bean leaves trueUrl null, which records code 19001 below.
        if (bean != null) {
            if (!TextUtils.isEmpty(bean.packType)) {
                packType = Integer.valueOf(bean.packType);
            }
            errorMode = false;
            String packageName = bean.packageName;
            // The smart address is used only when the details offer one and the package is
            // installed; otherwise the full address is used and sourceDir is cleared.
            if (TextUtils.isEmpty(bean.smartUrl) || sourceDir == null) {
                trueUrl = bean.url;
                sourceDir = null;
            } else {
                trueUrl = bean.smartUrl;
                // The toast is posted to handler, on the thread that created it, because this code
                // runs on a worker thread.
                if (smartSave && InstalledAppUpdater.hasUpdate(packageName)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The first smart update shows a different message and clears the
                            // flag, so later updates use the size-only message; both show
                            // bean.size minus bean.downloadedSize.
                            if (SettingsPrefs.getBooleanOrDefault(context, "KEY_FIRST_SMART_UPDATE_TIP", true)) {
                                ToastUtil.showToast(context, context.getString(R.string.market_smart_save_first_time,
                                        Formatter.formatFileSize(context, bean.size - bean.downloadedSize)));
                                SettingsPrefs.putBoolean(context, "KEY_FIRST_SMART_UPDATE_TIP", false);
                            } else {
                                ToastUtil.showToast(context, context.getString(R.string.market_smart_save_size,
                                        Formatter.formatFileSize(context, bean.size - bean.downloadedSize)));
                            }
                        }
                    });
                }
            }
            // A newer version makes the old partial file useless, so it is deleted before bytes of
            // a different build could be appended to it.
            if (versionName != null && bean.versionName != null && !versionName.equals(bean.versionName)) { // 把下载任务的版本号更新为新版本
                // 如果版本有更新，总是要清除掉下的apk
                versionName = bean.versionName;
                deleteTempFile();
            }
        }
        Logger.debug(TAG, "trueUrl=" + trueUrl);
        if (trueUrl == null) {
            setTimeout(19001);
        }
        return trueUrl;
    }

    public String resolveRealUrl(Context context, String url) {
        // With redirects off the given address is downloaded as is.
        if (!useRedirect) {
            return url;
        }
        // A null context or blank url gives no address; downloadFile then fails with state 5.
        if (context == null || FormatUtils.isBlank(url)) {
            return null;
        }
        // Only the part before '?' is checked against file extensions.
        int pos = url != null ? url.indexOf("?") : -1;
        String pathname = pos != -1 ? url.substring(0, pos) : url;
        // Plain .apk links (any letter case) need no redirect for non-smart tasks; smart tasks
        // still go through the detail lookup.
        if (pathname.toLowerCase().endsWith(".apk") && !isSmartType()) {
            return url;
        }
        if (pathname.endsWith(".mp3")) {
            return url;
        }
        // .xdt links also record the installed package's path for identifier and return the
        // address without its query.
        if (pathname.endsWith(".xdt")) {
            try {
                sourceDir = context.getPackageManager().getPackageInfo(identifier, 0).applicationInfo.sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return pathname;
        }
        // iv=2 时对资源ID和设备相关参数做签名
        String iv = urlParams.getRawParam("iv");
        // Only iv equal to "2" replaces the url with a signed one built from urlParams, not from
        // the url argument.
        if (iv != null && iv.equals("2")) {
            url = buildSignedUrl();
        }

        // Smart tasks are resolved through the app-detail lookup instead of a redirect probe.
        if (isSmartType()) {
            return resolveSmartUrl(context, url);
        }

        Logger.debug(TAG, Thread.currentThread().getId() + ",重定向前url：" + url);
        String location = null;
        try {
            // Otherwise the address is found by one GET with automatic redirects disabled, reading
            // the Location header.
            HttpParams httpParams = new BasicHttpParams();
            // 当不使用wifi时
            if (!DeviceUtil.isWifiConnected(context)) {
                String host = Proxy.getDefaultHost();
                if (host != null && !host.equals("")) {
                    httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY,
                            new HttpHost(host, Proxy.getDefaultPort()));
                }
            }
            HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
            HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
            // Redirects are turned off so the Location header can be read instead of being
            // followed.
            HttpClientParams.setRedirecting(httpParams, false);
            ServerSetting.route(httpParams);
            HttpClient httpclient = new DefaultHttpClient(httpParams);
            try {
                // "error=1" is added unless errorMode is on and no partial file exists.
                if (errorMode && getLoadedFileLength() <= 0) {
                    url = url;
                } else {
                    url = url + "&" + "error=1";
                }
                HttpGet request = new HttpGet(url);
                HttpResponse response = httpclient.execute(request);
                // No Location header gives null, which downloadFile treats as a failure with state
                // 5.
                Header header = response.getFirstHeader("Location");
                if (header != null) {
                    location = header.getValue();
                    Logger.debug(TAG, Thread.currentThread().getId() + ",重定向后url：" + location);
                    errorMode = false;
                }
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            setTimeout(19002);
            Logger.debug(TAG, "get real Address fail");
        }
        return location;
    }

    /**
     * Adds sign, ts, imei and imsi parameters to urlParams and then the common parameters; the
     * builder keeps them for later calls.
     */
    private String buildSignedUrl() {
        String imsi = DeviceInfo.imsi;
        String imei = DeviceInfo.imei;
        String resId = urlParams.getRawParam("resId");
        String orderId = urlParams.getRawParam("orderId");
        // StringBuilder.append writes a null value as "null", so missing parameters still give a
        // string to sign.
        String u = new StringBuilder().append(orderId).append(resId).append(imei).append(imsi).toString();
        StringBuilder saltUsed = new StringBuilder();
        // Returns the timestamp and fills saltUsed with the signature text used for "sign".
        int ts = SignHelper.signWithTimestamp(u, saltUsed);
        String sign = saltUsed.toString();
        urlParams.putParam("sign", sign);
        urlParams.putParam("ts", "" + ts);
        urlParams.putParam("imei", imei);
        urlParams.putParam("imsi", imsi);
        RequestUrls.addCommonParams(urlParams);
        return urlParams.toString();
    }

    int getProgressPercent() {
        // Integer percentage with both sizes as longs, so large files do not overflow before the
        // division; zero sizes give 0.
        return totalSize == 0 || loadedSize == 0 ? 0
                : (Long.valueOf(loadedSize * 100L / totalSize)).intValue();
    }

    public int getProgress() {
        return (progress);
    }

    /**
     * Removes only filePath, unlike deleteFiles, which also removes the copy under rootDir.
     */
    void deleteTempFile() {
        File destFile = new File(filePath);
        if (destFile.exists()) {
            destFile.delete();
        }
    }


    // 当前文件长度
    long getLoadedFileLength() {
        // This length, not loadedSize, decides where a download resumes.
        File file = new File(filePath);
        if (file.exists()) {
            return file.length();
        } else {
            return 0;
        }
    }

    public boolean isDownloading() {
        return (downloading);
    }

    public boolean isFinished() {
        // These four states end the worker with a failure report; 3 (paused) and 4 (completed) are
        // not included.
        return downloadState == 5
                || downloadState == 6
                || downloadState == 8
                || downloadState == 7;
    }

    public String getResId() {
        return resId;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    public long getLoadedSize() {
        return loadedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setProgress(int progress) {
        // Each change goes through fireProgressEvent, which applies the 500 ms throttle.
        this.progress = progress;
        fireProgressEvent();
    }

    public int getDownloadState() {
        return (downloadState);
    }

    void renameTempFile() {
        // Cuts the path at the first occurrence of TEMP_SUFFIX; filePath takes the new name even
        // though the result of renameTo is not checked.
        if (filePath.indexOf(DownloadFileLocator.TEMP_SUFFIX) >= 0) {
            String path = filePath.substring(0, filePath.indexOf(DownloadFileLocator.TEMP_SUFFIX));
            new File(filePath).renameTo(new File(path));
            filePath = path;
        }
    }

    void changeState(int state) {
        // A paused task keeps state 3 when a failure state (5 or 6) follows, because stopping the
        // stream itself causes such failures.
        if (this.downloadState == 3
                && (state == 6 || state == 5)) {
            return;
        }

        downloadState = state;

        // State 4 finalizes the file and goes to DownloadMgr.postFinished instead of the listener
        // message; every other state sends message 2.
        if (4 == state) {
            renameTempFile();
            DownloadFileLocator.finalizeFile(filePath);
            checkCompletion();
            DownloadMgr.postFinished(this);
        } else {
            notifyStateChanged();
        }

        // Whenever no transfer is active, DownloadMgr is asked to check the next task, including
        // on completion and pause.
        if (!isDownloading()) {
            DownloadMgr.postNextCheck(this);
        }

    }

    /**
     * Returns without doing anything for non-smart tasks.
     */
    private void checkCompletion() {

        if (!isSmartType()) {
            return;
        }
    }

    // 记录头信息
    public void recordHeaders(HttpURLConnection conn) {
        // Builds one line per header name with "name:value" entries separated by two spaces and
        // lines ending in tab and newline; the result is stored in headers for the speed record.
        if (conn != null) {
            StringBuffer sb = new StringBuffer();
            Map<String, List<String>> map = conn.getHeaderFields();
            Set<String> set = map.keySet();
            for (String header : set) {

                List<String> values = map.get(header);
                StringBuffer valueSb = new StringBuffer();
                for (String value : values) {
                    // The status line comes back under a null key, so it is written with an empty
                    // name.
                    if (header == null) {
                        header = "";
                    }
                    valueSb.append(header + ":" + value);

                    valueSb.append("  ");
                }
                sb.append(valueSb);
                sb.append("\t\n");
                Logger.debug(TAG, "key=" + header + "  value=" + valueSb.toString());
            }
            headers = sb.toString();
            Logger.debug(TAG, "header=" + headers);

        }
    }

    public String getHeaders() {
        return headers;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUrl() {
        return url;
    }

    public String getResName() {
        return resName;
    }

    public void setResName(String resName) {
        this.resName = resName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getRealUrl() {
        return realUrl;
    }

    public String getPlaceId() {
        return placeId;
    }

    private boolean isSpeedRatioHigh(String ipA, String ipB) {
        try {
            // Needs both strings to contain "/avg/"; the fifth '/'-separated field is read as a
            // number, for example "x/avg/y/z/40" against "x/avg/y/z/15" gives 40 > 30 and true. A
            // parse failure returns false.
            if (ipA.indexOf("/avg/") > 0 && ipB.indexOf("/avg/") > 0) {
                ipA = ipA.split("/")[4];
                ipB = ipB.split("/")[4];
                return Float.valueOf(ipA) > 2 * Float.valueOf(ipB);
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
