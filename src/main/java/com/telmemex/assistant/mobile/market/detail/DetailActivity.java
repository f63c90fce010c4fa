/*
 * Shows the detail page for one app and drives its download button. onCreate reads the target app
 * from a deep-link Uri or from intent extras and calls loadAppDetail. That method gets an AppBean2
 * from embedded JSON, from an HTTP request (version 1) or from a package-info query on a pooled
 * thread (version 2), then posts message 10 to messageHandler2. On the main thread that message
 * copies appDetail into downloadInfo, builds the GameDetailView and sets up the ProgressButton,
 * which download broadcasts, EventCenter events and the package-change handler later refresh.
 * appDetail, downloadInfo and gifts are written by background threads and read by the main-thread
 * handlers, and message 10 does little until appDetail is set.
 */
package com.telmemex.assistant.mobile.market.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensalio.ads.ZensaLioAdHelper;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.DownloadHelp;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.PandaSpace;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.api.ApiException;
import com.telmemex.assistant.mobile.market.api.JsonResponseHandler;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.api.RequestHelper;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.AppBean2;
import com.telmemex.assistant.mobile.market.bean.ApkBean;
import com.telmemex.assistant.mobile.market.bean.GameBean;
import com.telmemex.assistant.mobile.market.bean.GameGiftBean;
import com.telmemex.assistant.mobile.market.bean.InfoBean;
import com.telmemex.assistant.mobile.market.common.ActivityTopBarHelper;
import com.telmemex.assistant.mobile.market.common.LoadingPanel;
import com.telmemex.assistant.mobile.market.core.DeviceInfo;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.core.TextHelper;
import com.telmemex.assistant.mobile.market.core.UploadRecordReporter;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.receiver.PackageChangeReceiver;
import com.telmemex.assistant.mobile.market.support.CompaignClient;
import com.telmemex.assistant.mobile.market.support.InstalledAppUpdater;
import com.telmemex.assistant.mobile.market.support.RequestUrls;
import com.telmemex.assistant.mobile.market.util.ActivityTracker;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.util.FileUtils;
import com.telmemex.assistant.mobile.market.util.FormatUtils;
import com.telmemex.assistant.mobile.market.util.LauncherConfig;
import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;
import com.telmemex.assistant.mobile.market.util.install.AppInstaller;
import com.telmemex.assistant.mobile.market.util.install.SettingsPrefs;
import com.telmemex.assistant.mobile.market.util.install.ToastUtil;
import com.telmemex.assistant.mobile.market.util.net.HttpClient2;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;
import com.telmemex.assistant.mobile.market.viewpager.CustomViewPager;
import com.telmemex.assistant.mobile.market.widget.ProgressButton;
import com.telmemex.assistant.mobile.market.widget.WaitingView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements EventListener2 so that onEvent receives events 1, 2, 4 and 18, registered in onCreate
 * and removed in onDestroy.
 */
public class DetailActivity extends NdAnalyticsActivity implements EventCenter.EventListener2 {
    private Context appContext;
    private ListView commentList;
    private View smartTipLayout;
    /**
     * Copied into appDetail.channelId by the version 1 showDetail, replacing whatever the parsed
     * JSON held; nothing shown here assigns it.
     */
    private String channel = "0";
    /**
     * Set in onPause so that onResume reloads the icon and gallery only after a real pause, not on
     * the first resume after onCreate.
     */
    private boolean paused = false;
    /**
     * True while the comment list replaces contentLayout; both back paths then restore the content
     * instead of finishing.
     */
    private boolean showingComments = false;
    /**
     * Replaced with the gift list that MarketApi.prepareGame fills on a background thread before
     * message 10 is posted; createScreenshotView hands it to GameDetailView.
     */
    private ArrayList<GameGiftBean> gifts = new ArrayList<GameGiftBean>();
    private LoadingPanel statusView;
    /**
     * Static, so it is shared by every instance; isAppCenter compares it with "APP_CENTER".
     */
    public static String appSource="";
    public CustomViewPager viewPager = null;
    /**
     * 应用Bean
     */
    private AppBean2 appDetail;
    /**
     * Starts as an empty bean so refreshButtonState can run before the detail arrives;
     * fillDownloadInfo fills it, and ServerUtil and DownloadHelp read it to decide the button's
     * text, action and progress.
     */
    private AppBean downloadInfo = new AppBean();

    /**
     * 版本
     */
    private int version = 1;

    /**
     * URL处理工具
     */
    private UrlBuilder propertyParser = new UrlBuilder();

    int sourceIndex = -1;

    /**
     * 分享信息
     */
    private InfoBean shareInfo;

    /**
     * beanJson
     */
    private String beanJson = "";

    private RelativeLayout contentLayout;
    private ProgressButton downloadButton;
    /**
     * Set only when the first-time smart-update tip is shown; while it is true and position is 14,
     * a button click hides the tip and starts the download task directly instead of going through
     * setBtnAction.
     */
    private boolean smartTipShown = false;
    /**
     * Resolved in onCreate in this order: the URL extra, then a URL built from resId, then one
     * built from packageName.
     */
    private String detailUrl;
    private String resId;
    private String extraId;
    /**
     * Read from the AUTODOWNLOAD extra when message 10 is handled; it also decides whether event 1
     * for this app's identifier launches the app.
     */
    private boolean autoDownload;
    private boolean fromSearch = false;
    private boolean isAppStore = false;
    private int fromType = 1;
    private int spType = -1;
    private GameDetailView gameDetailView;

    /**
     * Registered in onCreate for the first-image-done broadcast and unregistered in onDestroy.
     * Missing width or height extras default to 1, and the gallery is resized and shown only after
     * both the detail and its view exist.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (appDetail == null || gameDetailView == null || intent == null) {
                return;
            }
            int width = intent.getIntExtra("width", 1);
            int height = intent.getIntExtra("height", 1);
            gameDetailView.setShowInfo(true);
            gameDetailView.setUseViewPager(intent.getBooleanExtra("wideMode", false));
            gameDetailView.updateGalleryWidth(width, height);
            gameDetailView.showGallery();
        }
    };

    /**
     * Preferred over packageName as the package queried in version 2 whenever it is non-empty.
     */
    private String dataPackageName = null;

    /**
     * The default 35 survives only on the deep-link path; the extras path overwrites it with
     * getInt, which gives 0 when SOURCEID is missing.
     */
    private int sourceId = 35;

    // 更新的Handler
    protected Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refreshDownloadButton();
        }
    };

    // 显示详情、评论及下载按钮动作的Handler
    private Handler messageHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    // 显示
                    ActivityTopBarHelper.setShareListener(DetailActivity.this, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The share request does network I/O in requestShareInfo, so it runs
                            // on a new thread rather than in the click handler.
                            new Thread(shareRunnable).start();
                        }
                    });
                    if (appDetail == null) {
                        return;
                    }
                    // Removing the loading panel here reveals the detail content that
                    // loadUpdateInfo adds a few steps later.
                    contentLayout.removeView(statusView.getLayout());
                    // Must run before refreshDownloadButton, because the button's tag, text and
                    // click action all read downloadInfo.
                    fillDownloadInfo();
                    initTitleBar(appDetail.resName);

                    // Keyed by package name. onDestroy unregisters with the same
                    // appDetail.identifier.
                    PackageChangeReceiver.registerHandler(appDetail.identifier, updateHandler);

                    refreshDownloadButton();

                    loadUpdateInfo();

                    autoDownload = getIntent().getBooleanExtra("AUTODOWNLOAD", false);
                    // Auto-download clicks the button only when downloadInfo.position is 14, 4 or
                    // 1; for any other position, AUTODOWNLOAD has no effect here.
                    if (autoDownload && (downloadInfo.position == 14
                            || downloadInfo.position == 4
                            || downloadInfo.position == 1)) {
                        downloadButton.performClick();
                    }
                    break;
                case 11:
                    showComments();
                    break;
                case 12:
                    // Mirrors the button's click path: with the smart tip shown and position 14 it
                    // hides the tip and starts the task, otherwise ServerUtil decides the action.
                    if (smartTipShown && downloadInfo.position == 14) {
                        smartTipLayout.setVisibility(View.GONE);
                        ServerUtil.startDownloadTask(appContext, downloadInfo);
                        break;
                    }
                    ServerUtil.setBtnAction(appContext, downloadInfo, downloadButton);
                    break;
                default:
                    break;
            }
        }
    };
    Runnable shareRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // requestShareInfo returns null on an empty resId, a non-zero Code or any
                // exception, and then no chooser is shown.
                shareInfo = requestShareInfo(downloadInfo.resId);
                if (shareInfo != null) {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, appContext.getString(R.string.market_common_share_subject));
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, appContext.getString(R.string.market_common_share_text, shareInfo.getName(), shareInfo.getVersion()));
                    startActivity(Intent.createChooser(sharingIntent, appContext.getString(R.string.market_common_share)));
                }
            } catch (Exception e) {
                Logger.verbose("DetailActivity", e.getMessage());
            }
        }
    };

    private String packageName;

    /**
     * VERSION 2 sends onCreate down the package-info query path; isAppStore, SOURCEID and SP are
     * passed on to MarketApi.getPackageInfos.
     */
    public static void startFromPackage(Context context, String packageName, int sourceID, boolean isAppStore, int fromType, int spType) {
        try {
            Intent intent = new Intent(context, DetailActivity.class);
            intent.putExtra("PACKAGENAME", packageName);
            intent.putExtra("VERSION", 2);
            intent.putExtra("ISAPPSTORE", isAppStore);
            intent.putExtra("SOURCEID", sourceID);
            intent.putExtra("SP", spType);
            intent.putExtra("FROM_TYPE", fromType);

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the package under IDENTIFIER, which onCreate stores in packageName, and also sets
     * VERSION 2 so the package-info query is used.
     */
    public static void startFromId(Context context, String packageName, int fromType, int spType) {
        try {
            Intent intent = new Intent(context, DetailActivity.class);
            intent.putExtra("VERSION", 2);
            intent.putExtra("IDENTIFIER", packageName);
            intent.putExtra("FROM_TYPE", fromType);
            intent.putExtra("SP", spType);
            intent.putExtra("PACKAGENAME", spType);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so progress updates arrive only while
     * the page is in the foreground. Only identifications with the "91MARKET_RESID_" prefix are
     * handled. state defaults to 6 and progress to 0, and the size text is "downloaded/total" only
     * when both strings are non-empty, otherwise "".
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String identification = intent.getStringExtra("identification");
            Log.e("====", "====dtail--id:" + identification);
            if (identification != null && identification.startsWith("91MARKET_RESID_")) {
                int state = intent.getIntExtra("state", 6);
                int progress = intent.getIntExtra("progress", 0);
                String pname = intent.getStringExtra("packageName");
                Log.e("====", "====dtail--progress:" + progress);
                String currentDownload = intent.getStringExtra("download_size");
                String totalSize = intent.getStringExtra("total_size");
                String currentProgress = "";
                if (!TextUtils.isEmpty(currentDownload) && !TextUtils.isEmpty(totalSize)) {
                    currentProgress = currentDownload + "/" + totalSize;
                }

                // Forwards to the activity ActivityTracker reports as active, passing this one as
                // well.
                ServerUtil.updateProgressUI(ActivityTracker.getActiveActivity(), identification, state, progress, pname, DetailActivity.this, currentProgress);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself serves as the context, so strings, receivers and toasts are tied to
        // this page's lifetime.
        appContext = this;
        setContentView(R.layout.market_detail_soft_page);
        Intent intent = getIntent();
        if (intent != null) {
        	// A deep link supplies only PACKAGENAME. version stays 1 and detailUrl and resId stay
        	// null, so detailUrl is built from packageName and loaded through the version 1 HTTP
        	// path.
        	Uri uri = getIntent().getData();
        	if(uri != null){
        		dataPackageName = uri.getQueryParameter("PACKAGENAME");
        		packageName = uri.getQueryParameter("PACKAGENAME");
        	}else{
                dataPackageName = intent.getExtras().getString("PACKAGENAME");
                sourceId = intent.getExtras().getInt("SOURCEID");
                fromSearch = intent.getBooleanExtra("FROMSEARCH",false);
                // Here a missing ISAPPSTORE counts as true, while the field default and the
                // deep-link path leave it false.
                isAppStore = intent.getBooleanExtra("ISAPPSTORE",true);
                detailUrl = intent.getExtras().getString("URL");
                resId = intent.getExtras().getString("RESID");
                packageName = intent.getExtras().getString("IDENTIFIER");
                beanJson = intent.getExtras().getString("BEAN");
                fromType= intent.getIntExtra("FROM_TYPE",1);
                version = intent.getIntExtra("VERSION", 1);
                extraId = intent.getStringExtra("ID");
                spType = intent.getIntExtra("SP",-1);
            }
            // Example: with no URL extra and RESID "123", detailUrl comes from
            // buildDetailByResIdUrl("123"); with neither, it is built from packageName after
            // DeviceInfo and PandaSpace are initialised.
            if (detailUrl == null) {
                if (resId != null) {
                    detailUrl = RequestUrls.buildDetailByResIdUrl(resId);
                } else {
                    DeviceInfo.init(appContext);
                    PandaSpace.init(appContext);
                    detailUrl = RequestUrls.buildDetailUrl(packageName);
                }
            }
            // The intent fills these shared DeviceInfo values only while they are null or empty,
            // so values set earlier are kept.
            if ("".equals(DeviceInfo.cuid) || null == DeviceInfo.cuid) {
                DeviceInfo.cuid = getIntent().getStringExtra("baidu_launcher_cuid");
            }

            if ("".equals(DeviceInfo.actId) || null == DeviceInfo.actId) {
                DeviceInfo.actId = getIntent().getStringExtra("act_id");
            }
            String currentChl = getIntent().getStringExtra("chl");
            // The channel is taken only when the extra is present and the global value is still
            // unset.
            if (null != currentChl && ("".equals(DeviceInfo.channel) || null == DeviceInfo.channel)) {
                DeviceInfo.channel = currentChl;
            }
            DeviceInfo.density = appContext.getResources().getDisplayMetrics().density;
        }
        // initViews must come first, because it looks up contentLayout, which the loading panel is
        // then added to.
        initViews();
        statusView = new LoadingPanel(this);
        contentLayout.addView(statusView.getLayout());
        commentList = (ListView) findViewById(R.id.market_comment_all);
        // Called after statusView exists, because loadAppDetail starts by showing the loading
        // state.
        loadAppDetail(detailUrl);
        registerReceiver(progressReceiver, new IntentFilter("com.nd.pandahome2.appstore.firstimagedone"));
        EventCenter.addListener(1, this);
        EventCenter.addListener(2, this);
        EventCenter.addListener(4, this);
        EventCenter.addListener(18, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so each foreground period registers
        // statusReceiver exactly once.
        appContext.unregisterReceiver(statusReceiver);
        paused = true;
    }

    @Override
    protected void onResume() {
        // Skipped on the first resume after onCreate, because paused starts false.
        if (paused) {
            refreshIcon();
            paused = false;
        }
        if (gameDetailView != null) {
            gameDetailView.updateHeaderState();
        }
        appContext.registerReceiver(statusReceiver, new IntentFilter(LauncherConfig.downloadStateAction));
        CompaignClient.bindCompaignService(appContext);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(progressReceiver);
        if (appDetail != null) {
            // Uses the same appDetail.identifier key that message 10 registered updateHandler
            // under.
            PackageChangeReceiver.unregisterHandler(appDetail.identifier);
        }
        CompaignClient.unbindCompaignService(appContext);
        EventCenter.removeListener(1, this);
        EventCenter.removeListener(4, this);
        EventCenter.removeListener(2, this);
        EventCenter.removeListener(18, this);
        PandaSpace.unregisterReceiver(this);
    }

    /**
     * Builds the GameDetailView through createScreenshotView and adds its scroll view to
     * contentLayout at full width and wrapped height.
     */
    void loadUpdateInfo() {
        android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View updateLayout = createScreenshotView();
        contentLayout.addView(updateLayout, lp);
    }

    void initViews() {
        contentLayout = (RelativeLayout) findViewById(R.id.market_content);
        downloadButton = (ProgressButton) findViewById(R.id.market_detailstate);
        initTitleBar("");
        ActivityTopBarHelper.hideShare(this);
    }

    /**
     * Called with "" from initViews and again with the app name from message 10; each call
     * replaces the back button's listener with the same comment-aware behaviour.
     */
    void initTitleBar(String p) {
        Button backBtn = (Button) findViewById(R.id.market_nav_back);
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Leaving the comment view restores contentLayout and hides the list, matching
                    // onBackPressed.
                    if (showingComments) {
                        showingComments = false;
                        contentLayout.setVisibility(View.VISIBLE);
                        commentList.setVisibility(View.GONE);
                    } else {
                        finish();
                    }
                }
            });
        }
        TextView title = (TextView) findViewById(R.id.market_nav_title);
        if (title != null) {
            title.setText(p);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.debug("DetailActivity", "keyCode=" + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Full setup of the download button: shape values 80, 80 and 45, the progress drawable, text,
     * click handler and, the first time for a position 14 app, the smart-update tip. Both message
     * 10 and updateHandler call it.
     */
    void refreshDownloadButton() {
        downloadButton.roundrect_x = 80;
        downloadButton.roundrect_y = 80;
        downloadButton.pay_drawable_padding = 45;
        downloadButton.setProgressDrawalbe(appContext.getResources().getDrawable(R.drawable.btn_download_process));
        downloadButton.resetButton();
        downloadButton.pauseText = appContext.getString(R.string.market_download_tip_pause);
        downloadButton.setTag(downloadInfo.resId);
        ServerUtil.setBtnText(appContext, downloadInfo, downloadButton);
        downloadButton.setButtonStateListener(new ProgressButton.ButtonStateListener() {
            @Override
            public void onButtonStateChanged() {
                refreshButtonState();
            }
        });
        // Captured once per setup, so a click sends the download report whenever the label at
        // setup time was the plain download text, even after earlier clicks, until this method
        // runs again.
        final CharSequence originalText = downloadButton.getText();
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only in button state 1 is the bidding ad click reported for a detail that came
                // from ZensaLio, using its biddingAdId.
                if (ServerUtil.getBtnState(appContext, downloadInfo) == 1 && appDetail != null && appDetail.fromZensaLio) {
                    ZensaLioAdHelper.notifyClick("market_91launcher_search", appDetail.biddingAdId);
                }

                if (smartTipShown && downloadInfo.position == 14) {
                    smartTipLayout.setVisibility(View.GONE);
                    ServerUtil.startDownloadTask(appContext, downloadInfo);
                } else {
                    ServerUtil.setBtnAction(appContext, downloadInfo, downloadButton);
                }
                if (appContext.getString(R.string.market_common_download).equals(originalText)) {
                    if (isAppStore) {
                        // The upload file is built and the report sent on a pooled thread, keeping
                        // I/O off the click handler.
                        ThreadUtils.executeCached(new Runnable() {

                            @Override
                            public void run() {
                                AppBean bean = new AppBean();
                                bean.apkId = appDetail.apkId;
                                bean.appId = appDetail.appIdLong;
                                bean.identifier = appDetail.identifier;
                                bean.name = appDetail.resName;
                                bean.versionCode = appDetail.versionCode;
                                bean.source = appDetail.source;
                                bean.sourceId = appDetail.sourceId;
                                bean.recommendId = appDetail.recommendId;
                                bean.channelId = appDetail.channelId;
                                bean.interfaceName = appDetail.interfaceName;
                                bean.dataAnalysisId = appDetail.dataAnalysisId;
                                FileUtils.buildUploadFile(bean);
                                MarketApi.reportAction(appContext, UploadRecordReporter.typeTwo, bean);
                            }
                        });
                    }
                }
                refreshButtonState();
            }
        });
        // The tip appears at most once per install of the preference: only for position 14 while
        // KEY_FIRST_SMART_UPDATE_DETAIL is still true, and that key is set to false once the tip
        // is shown.
        if (downloadInfo.position == 14
                && SettingsPrefs.getBooleanOrDefault(this, "KEY_FIRST_SMART_UPDATE_DETAIL", true)) {
            // The saved size needs the installed app's entry; without one, no tip is shown.
            final ApkBean apk = InstalledAppUpdater.getInstalledApps().get(downloadInfo.identifier);
            if (apk == null) {
                return;
            }

            smartTipShown = true;
            smartTipLayout = findViewById(R.id.market_smart_up_tip_layout);
            smartTipLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.market_smart_up_tip_btn).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            smartTipLayout.setVisibility(View.GONE);
                        }
                    });
            TextView tipTxt = (TextView) findViewById(R.id.market_smart_up_tip_txt);
            // The size shown is parseSize(signature) minus parseSize(savePath); for example
            // 10,000,000 minus 4,000,000 gives 6,000,000 bytes, which Formatter.formatFileSize
            // turns into readable text.
            tipTxt.setText(getString(R.string.market_smart_save_first_time,
                    Formatter.formatFileSize(this, FormatUtils.parseSize(apk.signature) - FormatUtils.parseSize(apk.savePath))));
            SettingsPrefs.putBoolean(this, "KEY_FIRST_SMART_UPDATE_DETAIL", false);
        }
        refreshButtonState();
    }

    /**
     * 根据appDetail填充downloadInfo
     */
    private void fillDownloadInfo() {
        // Bidding details fill themselves; otherwise the version decides whether fields come from
        // the download URL's query (1) or straight from appDetail (2).
        if (appDetail.fromZensaLio) {
            downloadInfo.fillFromBidding(appDetail);
        } else if (version == 1) {
            // Name, identifier, version name, resId and price are read from the query of
            // appDetail.downloadUrl, so they match what the server put in that link.
            propertyParser.parseUrl(appDetail.downloadUrl);
            downloadInfo.price = propertyParser.getRawParam("price");
            downloadInfo.name = propertyParser.getParam("resName");
            if (downloadInfo.name != null) {
                // The name may hold HTML, so it is reduced to plain text before display.
                Spanned spanned = Html.fromHtml(downloadInfo.name);
                downloadInfo.name = spanned.toString();
            }
            downloadInfo.identifier = propertyParser.getRawParam("identifer");
            downloadInfo.versionName = propertyParser.getParam("versionName");
            downloadInfo.resId = propertyParser.getRawParam("resId");
            // Search launches get a distinct resId; for example "123" becomes "FROMSEARCH_123",
            // which is also the tag the button and progress updates use.
            if (fromSearch) {
                downloadInfo.resId = "FROMSEARCH_" + downloadInfo.resId;
            }
            downloadInfo.downloadUrl = propertyParser.toString();
            downloadInfo.fileSize = appDetail.fileSize;
            // score2 holds the file size cast to int, so it wraps for sizes above
            // Integer.MAX_VALUE bytes.
            downloadInfo.score2 = (int) appDetail.fileSize;
            downloadInfo.versionCode = "" + appDetail.versionCode;
            downloadInfo.channelId = appDetail.channelId;
            propertyParser.parseUrl(appDetail.downloadUrl);
        } else if (version == 2) {
            downloadInfo.name = appDetail.resName;
            downloadInfo.iconUrl = appDetail.icon;
            downloadInfo.star = appDetail.star;
            downloadInfo.downloadCount = "" + appDetail.downloadCount;
            downloadInfo.downloadUrl = appDetail.downloadUrl;
            downloadInfo.resId = "" + appDetail.resId;
            downloadInfo.identifier = appDetail.identifier;
            downloadInfo.sortKey = appDetail.category;
            downloadInfo.author = appDetail.author;
            downloadInfo.versionName = appDetail.version;
            downloadInfo.versionCode = "" + appDetail.versionCode;
            downloadInfo.desc = appDetail.desc;
            downloadInfo.sortKey = appDetail.category;
            downloadInfo.fileSize = appDetail.fileSize;
            downloadInfo.score2 = (int) appDetail.fileSize;
            // Even in version 2, the price still comes from the download URL's query.
            downloadInfo.price = new UrlBuilder(appDetail.downloadUrl).getRawParam("price");
        }
    }


    /**
     * The view receives the shared handler and the current gifts list before binding appDetail, so
     * the data must be loaded before this is called.
     */
    private View createScreenshotView() {
        gameDetailView = new GameDetailView(this, gifts);
        gameDetailView.handler = messageHandler2;
        gameDetailView.bindData(appDetail);
        return gameDetailView.getScrollView();
    }


    /**
     * 加载应用详情
     */
    private void loadAppDetail(final String url) {
        // Shown again on each retry, since the failure panels call this method back with the same
        // URL.
        statusView.showLoading();
        // Embedded BEAN JSON skips all network loading. A parse error leaves a partly filled bean,
        // and message 10 is still posted.
        if (!TextUtils.isEmpty(beanJson)) {
            appDetail = new AppBean2();
            try {
                appDetail.parseAdJson(new JSONObject(beanJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Message message = new Message();
            message.what = 10;
            messageHandler2.sendMessage(message);
            return;
        }

        if (version==1) {
            RequestHelper.sendRequest(appContext, url, new JsonResponseHandler() {
                @Override
                protected void handleData(Object object) {
                    showDetail((AppBean2) object);
                }

                @Override
                protected Object parseJson(JSONObject json) throws JSONException {
                    return parseDetail(json);
                }

                /**
                 * 解析得到Detail对象
                 * @param json
                 * @return
                 * @throws JSONException
                 */
                protected AppBean2 parseDetail(JSONObject json) throws JSONException {
                    // The message is posted before parsing finishes and before showDetail assigns
                    // appDetail; if it is handled first, message 10 stops at the null check, and
                    // showDetail posts it again once the gifts are loaded.
                    Message _message = new Message();
                    _message.what = 10;
                    messageHandler2.sendMessage(_message);
                    //解析
                    AppBean2 detail_1 = new AppBean2();
                    detail_1.parseAdJson(json);
                    return detail_1;
                }

                /**
                 * 把解析得到的AppBean2设为当前详情，并在后台加载礼包
                 */
                protected void showDetail(AppBean2 detail) {
                    // The parsed detail takes this page's channel value in place of its own
                    // channelId.
                    appDetail = detail;
                    appDetail.channelId = channel;
                    // Gifts are fetched on a new thread because MarketApi.prepareGame is a
                    // blocking call; message 10 follows once gifts is replaced.
                    new Thread() {
                        @Override
                        public void run() {
                            GameBean bean = new GameBean();
                            bean.identifier = detail.identifier;
                            MarketApi.prepareGame(appContext, bean);
                            gifts = bean.giftList;
                            Message message = new Message();
                            message.what = 10;
                            messageHandler2.sendMessage(message);
                        }
                    }.start();
                }

                @Override
                protected void onFailure(int errorCode, Throwable cause) {
                    WaitingView.cancelProgress();
                    switch (errorCode) {
                        // Codes -100 and -98 show a failure panel whose click retries the same
                        // URL.
                        case -100:
                        case -98:
                            statusView.showFailed(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadAppDetail(url);
                                }
                            });
                            break;
                        case -99:
                            // For -99 the cause is cast to ApiException. Its code -100 shows a
                            // network toast, 1001 closes the page, and any other code shows the
                            // link-error toast.
                            final int statusCode = ((ApiException) cause).getErrorCode();
                            String title = "";
                            if (statusCode == -100) {
                                title = appContext.getString(R.string.market_detail_network_unkown);
                            } else if (statusCode == 1001) {
                                // After 1000 ms the page finishes and an unknown-app toast is
                                // shown, unless the page is already finishing.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing()) {
                                            finish();
                                            String string = appContext.getString(R.string.market_detail_soft_unkown);
                                            ToastUtil.showToast(appContext, string);
                                        }
                                    }
                                }, 1000);
                                return;
                            } else {
                                title = appContext.getString(R.string.market_stop_status_net_link_error);
                            }
                            ToastUtil.showToast(appContext, title);
                    }
                }
            });
        } else if (version==2) {
            // The package-info query blocks, so it runs on a pooled thread; results reach the UI
            // through message 10 or postToMainThread.
            ThreadUtils.executeCached(new Runnable() {
                @Override
                public void run() {
                    List<ApkBean> lists = new ArrayList<ApkBean>();
                    final ApkBean apk = new ApkBean();
                    // Falls back to packageName, taken from the IDENTIFIER extra or the deep link,
                    // whenever the PACKAGENAME string is empty or absent.
                    if(!TextUtils.isEmpty(dataPackageName)){
                        apk.pkgName = dataPackageName;
                    }else{
                        apk.pkgName = packageName;
                    }
                    lists.add(apk);
                    List<AppBean2> beans = MarketApi.getPackageInfos(DetailActivity.this, lists, sourceId, isAppStore,spType);
                    // A null result means the query failed and shows the retry panel on the main
                    // thread. An empty list matches neither branch, so the loading panel stays up.
                    if (null == beans) {
                        AppGlobals.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                WaitingView.cancelProgress();
                                statusView.showFailed(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loadAppDetail(url);
                                    }
                                });

                            }
                        });

                    } else if (null != beans && beans.size() > 0) {
                        // Only the first returned bean is used, since exactly one package was
                        // asked for.
                        appDetail = beans.get(0);
                        GameBean bean = new GameBean();
                        bean.identifier = appDetail.identifier;
                        MarketApi.prepareGame(appContext, bean);
                        gifts = bean.giftList;
                        Message message = new Message();
                        message.what = 10;
                        messageHandler2.sendMessage(message);

                        // Store launches also send a typeFive report with the same fields the
                        // click handler copies, on a separate pooled task.
                        if (isAppStore) {
                            final AppBean bean_ = new AppBean();
                            bean_.apkId = appDetail.apkId;
                            bean_.appId = appDetail.appIdLong;
                            bean_.identifier = appDetail.identifier;
                            bean_.name = appDetail.resName;
                            bean_.versionCode = appDetail.versionCode;
                            bean_.source = appDetail.source;
                            bean_.sourceId = appDetail.sourceId;
                            bean_.recommendId = appDetail.recommendId;
                            bean_.channelId = appDetail.channelId;
                            bean_.interfaceName = appDetail.interfaceName;
                            bean_.dataAnalysisId = appDetail.dataAnalysisId;
                            ThreadUtils.executeCached(new Runnable() {
                                @Override
                                public void run() {
                                    MarketApi.reportAction(appContext, UploadRecordReporter.typeFive, bean_);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Hides contentLayout and lets the detail view's basic-info section fill commentList; the back
     * handlers reverse this.
     */
    protected void showComments() {
        showingComments = true;
        contentLayout.setVisibility(View.GONE);
        if (gameDetailView != null) {
            gameDetailView.basicInfoView.setupListView(commentList);
        }
    }

    @Override
    public void onBackPressed() {
        if (showingComments) {
            showingComments = false;
            contentLayout.setVisibility(View.VISIBLE);
            commentList.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 刷新状态
     */
    private void refreshButtonState() {
        if (downloadInfo == null || downloadButton == null) {
            return;
        }
        downloadButton.resetButton();
        downloadButton.pauseText = appContext.getString(R.string.market_download_tip_pause);
        downloadButton.setTag(downloadInfo.resId);
        ServerUtil.setBtnText(appContext, downloadInfo, downloadButton);
        DownloadHelp.updateProgress(appContext, downloadButton, downloadInfo);
    }

    /**
     * Called from onResume after a pause so the icon and gallery images load again.
     */
    private void refreshIcon() {
        ImageView iconView = (ImageView) contentLayout.findViewById(R.id.market_icon);
        if (iconView != null && appDetail != null) {
            new ViewImageLoader(appContext, iconView, R.drawable.market_icon_default).loadUrl(appContext, appDetail.icon);
        }
        if (gameDetailView != null) {
            gameDetailView.showGallery();
        }
    }

    /**
     * Events 1, 2 and 4 carry a package name in different fields and refresh the button when it
     * matches appDetail.identifier. Event 4 can also force a refresh through its flag, and event
     * 18 may click the button.
     */
    @Override
    public void onEvent(int event, EventCenter.Event2 data) {
        boolean change = false;
        String packageName = null;
        switch (event) {
            case 1:
                packageName = ((EventCenter.PathEvent) data).path;
                break;
            case 2:
                packageName = ((EventCenter.NameEvent) data).name;
                break;
            case 4:
                EventCenter.StatusEvent event1 = (EventCenter.StatusEvent) data;
                change = event1.flag;
                packageName = event1.status;
                break;
            case 18:
                EventCenter.TextEvent event2 = (EventCenter.TextEvent) data;
                packageName = event2.text;
                // Event 18 compares with getPackageName() and clicks the button only in states 9,
                // 1 or 4, so other states leave the download untouched.
                if (null != packageName && appDetail != null && packageName.equals(appDetail.getPackageName()) && downloadButton != null) {
                    int btnState = ServerUtil.getBtnState(appContext, downloadInfo);
                    if (btnState == 9 || btnState == 1 || btnState == 4) {
                        downloadButton.performClick();
                    }
                }
                break;
            default:
                break;
        }
        if ((event == 1
                || event == 2
                || event == 4)) {
            // With the event 4 flag set, the button refreshes even when the package does not match
            // or the detail is not loaded yet.
            if (change || (appDetail != null && packageName != null && packageName.equals(appDetail.identifier))) {
                refreshButtonState();
            }
        }
        // After event 1 for this app, a page opened with AUTODOWNLOAD launches the app.
        if (event == 1 && autoDownload && packageName != null && appDetail != null && packageName.equals(appDetail.identifier)) {
            AppInstaller.launchApp(appContext, packageName);
        }
    }

    /**
     * True only when the static appSource is "APP_CENTER"; null or any other value gives false.
     */
    public static boolean isAppCenter(){
        if("APP_CENTER".equals(appSource)){
            return true;
        }
        return false;
    }

    /**
     * 请求分享信息
     *
     * @param resId
     * @return
     */
    public InfoBean requestShareInfo(String resId) {
        InfoBean deteailInfo = null;
        try {
            if (resId != null && !resId.equals("")) {
                String url = RequestUrls.buildDownloadUrl(resId);
                Logger.debug("DetailActivity", "url=" + url);
                JSONObject responseJsonObject = HttpClient2.getJson(this, url);
                WaitingView.cancelProgress();
                // Only a Code of "0" counts as success; any other code shows the request-error
                // toast and returns null.
                if ("0".equals(responseJsonObject.getString("Code"))) {
                    deteailInfo = new InfoBean();
                    JSONObject resultObject = responseJsonObject.getJSONObject("Result");
                    String name = resultObject.getString("name");
                    String previewUrl = resultObject.getString("previewUrl");
                    String downloadUrl = resultObject.getString("downloadUrl");

                    // The remark is the market name from TextHelper, and the bean's version field
                    // gets the result's downloadUrl, which the share text then shows.
                    deteailInfo.setRemark(TextHelper.getMarketName(1, appContext));
                    deteailInfo.setName(name);
                    deteailInfo.setVersion(downloadUrl);
                    deteailInfo.setUrl(previewUrl);
                } else {
                    ToastUtil.showToast(appContext, R.string.market_common_request_error);
                }
            }
        } catch (Exception e) {
            if (appContext != null) {
                ToastUtil.showToast(appContext, R.string.market_common_request_error);
            }
            e.printStackTrace();
            return null;
        }
        return deteailInfo;
    }
}
