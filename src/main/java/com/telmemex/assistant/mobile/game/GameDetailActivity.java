/*
 * Shows a game's detail page and its download button. onCreate works out the detail URL from
 * intent extras, fills any empty DeviceInfo fields, shows a loading panel and calls loadDetail. On
 * success, onLoaded stores the parsed AppBean2, builds downloadBean from the query of its download
 * URL, binds the button and adds the detail view. On failure, the page shows a retry panel, shows
 * a toast or finishes. The button is refreshed from the progress broadcast (only while resumed),
 * from EventCenter events 1, 2 and 4, from package-change messages and from its own state
 * listener. Sharing calls requestInfo on a worker thread and then opens a chooser.
 */
package com.telmemex.assistant.mobile.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.felink.market91.R;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.DownloadHelp;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.api.ApiException;
import com.telmemex.assistant.mobile.market.api.JsonResponseHandler;
import com.telmemex.assistant.mobile.market.api.RequestHelper;
import com.telmemex.assistant.mobile.market.bean.ApkBean;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.AppBean2;
import com.telmemex.assistant.mobile.market.bean.InfoBean;
import com.telmemex.assistant.mobile.market.common.ActivityTopBarHelper;
import com.telmemex.assistant.mobile.market.common.LoadingPanel;
import com.telmemex.assistant.mobile.market.core.DeviceInfo;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.core.TextHelper;
import com.telmemex.assistant.mobile.market.detail.GameDetailView;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.receiver.PackageChangeReceiver;
import com.telmemex.assistant.mobile.market.support.InstalledAppUpdater;
import com.telmemex.assistant.mobile.market.support.RequestUrls;
import com.telmemex.assistant.mobile.market.util.ActivityTracker;
import com.telmemex.assistant.mobile.market.util.FormatUtils;
import com.telmemex.assistant.mobile.market.util.LauncherConfig;
import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.install.AppInstaller;
import com.telmemex.assistant.mobile.market.util.install.SettingsPrefs;
import com.telmemex.assistant.mobile.market.util.install.ToastUtil;
import com.telmemex.assistant.mobile.market.util.net.HttpClient2;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;
import com.telmemex.assistant.mobile.market.viewpager.CustomViewPager;
import com.telmemex.assistant.mobile.market.widget.ProgressButton;
import com.telmemex.assistant.mobile.market.widget.WaitingView;

import org.json.JSONException;
import org.json.JSONObject;

public class GameDetailActivity extends NdAnalyticsActivity implements EventCenter.EventListener2 {

    /**
     * The activity itself, set first in onCreate. It is used for strings, toasts and receiver
     * registration.
     */
    private Context context;
    private RelativeLayout contentLayout;
    private LoadingPanel loadingPanel;
    private ProgressButton downloadButton;
    public CustomViewPager viewPager = null;
    /**
     * The detail request URL, taken from extras or built in onCreate. The retry panel reuses the
     * same value.
     */
    private String url;
    private String resId;
    private String identifier;
    /**
     * Null until onLoaded runs, so the receivers, onDestroy and refreshIcon check it before use.
     */
    private AppBean2 appBean;
    /**
     * Never null: fillDownloadBean fills it in place. ServerUtil and DownloadHelp read it to
     * decide the button's text, action and progress.
     */
    private AppBean downloadBean = new AppBean();
    /**
     * Holds the parsed download URL whose query parameters fill downloadBean.
     */
    private UrlBuilder appJson = new UrlBuilder();
    private GameDetailView detailView;
    private boolean autoDownload;
    int downloadState = -1;
    /**
     * True only after the first-time smart-update tip has been shown in bindButton. It changes
     * what a button click does.
     */
    private boolean smartUpdateTip = false;
    private View smartTipLayout;
    /**
     * Copied onto appBean in onLoaded, then into downloadBean.extra by fillDownloadBean.
     */
    private String callbackTag = "0";
    /**
     * Lets onResume reload the icon only when returning from a pause, not on the first resume
     * after onCreate.
     */
    private boolean paused = false;
    private InfoBean infoBean;

    private BroadcastReceiver imageDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before the detail has loaded and the view exists are ignored.
            if (appBean == null || detailView == null || intent == null) {
                return;
            }

            detailView.setShowInfo(true);
            // The wideMode extra, which defaults to false, chooses the gallery mode before the
            // gallery is shown.
            detailView.setUseViewPager(intent.getBooleanExtra("wideMode", false));
            detailView.showGallery();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.market_detail_soft_page);
        Intent intent = this.getIntent();

        if (intent != null) {
            url = intent.getExtras().getString("URL");
            resId = intent.getExtras().getString("RESID");
            identifier = intent.getExtras().getString("IDENTIFIER");
            // URL fallback order: an explicit URL, then one built from the resource id, then one
            // built from the identifier. DeviceInfo.init runs only on the identifier path.
            if (url == null) {
                if (resId != null) {
                    url = RequestUrls.buildDetailByResIdUrl(resId);
                } else {
                    DeviceInfo.init(context);
                    url = RequestUrls.buildDetailUrl(identifier);
                }
            }
            // Each DeviceInfo field is replaced only when it is null or empty, so values already
            // set elsewhere are kept. Channel is also replaced only when the chl extra is present.
            if ("".equals(DeviceInfo.cuid) || DeviceInfo.cuid == null) {
                DeviceInfo.cuid = getIntent().getStringExtra("baidu_launcher_cuid");
            }
            if ("".equals(DeviceInfo.actId) || DeviceInfo.actId == null) {
                DeviceInfo.actId = getIntent().getStringExtra("act_id");
            }
            String chl = getIntent().getStringExtra("chl");
            if (chl != null && ("".equals(DeviceInfo.channel) || DeviceInfo.channel == null)) {
                DeviceInfo.channel = chl;
            }
            // Density is always refreshed, unlike the fields above.
            DeviceInfo.density = context.getResources().getDisplayMetrics().density;
        }

        // contentLayout must be found before the loading panel is added. The panel must be in
        // place before loadDetail, because onLoaded removes it.
        initViews();
        loadingPanel = new LoadingPanel(this);
        contentLayout.addView(loadingPanel.getLayout());
        loadDetail(url);
        registerReceiver(imageDoneReceiver, new IntentFilter("com.nd.pandahome2.appstore.firstimagedone"));
        // Listens for event types 1, 2 and 4. onDestroy removes the same three.
        EventCenter.addListener(1, this);
        EventCenter.addListener(2,
                this);
        EventCenter.addListener(4, this);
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
        // Pairs with the registration in onResume, so progress broadcasts are handled only while
        // the activity is in the foreground.
        context.unregisterReceiver(progressReceiver);
        paused = true;
    }

    @Override
    protected void onResume() {
        // Reloads the icon and gallery only after a real pause. The first resume skips this
        // because paused is still false.
        if (paused) {
            refreshIcon();
            paused = false;
        }
        context.registerReceiver(progressReceiver, new IntentFilter(
                LauncherConfig.downloadStateAction));
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(imageDoneReceiver);
        // The package handler is registered in onLoaded, so it is removed only when a detail was
        // loaded.
        if (appBean != null) {
            PackageChangeReceiver.unregisterHandler(appBean.identifier);
        }
        EventCenter.removeListener(1, this);
        EventCenter.removeListener(4, this);
        EventCenter.removeListener(2, this);
    }

    void addDetailView() {
        // The detail view fills the width and takes the height of its content.
        ViewGroup.LayoutParams linearParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(createDetailView(), linearParams);
    }

    void initViews() {
        contentLayout = (RelativeLayout) findViewById(R.id.market_content);
        downloadButton = (ProgressButton) findViewById(R.id.market_detailstate);
        initTitleBar("");
    }

    void initTitleBar(String title) {
        ActivityTopBarHelper.setTitleTextWithAction(this, title, new ActivityTopBarHelper.TitleAction() {

            @Override
            public void perform() {
                finish();
            }
        });

        ActivityTopBarHelper.setShareListener(this, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startShare();
            }
        });

        // The share action stays hidden until dialogHandler receives message 10 from parseAppBean
        // or onLoaded.
        ActivityTopBarHelper.hideShare(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.verbose("DetailActivity", "keyCode=" + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets the button's shape and pause text, then its text from downloadBean, its click path and
     * its state listener. It runs from onLoaded and again whenever bindHandler gets a
     * package-change message.
     */
    void bindButton() {
        downloadButton.roundrect_x = 15;
        downloadButton.roundrect_y = 15;
        downloadButton.pay_drawable_padding = 45;
        downloadButton.resetButton();
        downloadButton.pauseText = context.getString(R.string.market_download_tip_pause);
        downloadButton.setTag(downloadBean.resId);
        ServerUtil.setBtnText(context, downloadBean, downloadButton);
        downloadButton.setButtonStateListener(new ProgressButton.ButtonStateListener() {
            @Override
            public void onButtonStateChanged() {
                refreshButtonState();
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the smart-update tip is showing and position is 14, a click hides the tip
                // and starts the download directly. Otherwise ServerUtil chooses the action from
                // the bean's state.
                if (smartUpdateTip && downloadBean.position == 14) {
                    smartTipLayout.setVisibility(View.GONE);
                    ServerUtil.startDownloadTask(context, downloadBean);
                } else {
                    ServerUtil.setBtnAction(context, downloadBean, downloadButton);
                }
                refreshButtonState();
            }
        });
        // The tip needs position 14, a preference that is still true (the default) and an
        // installed-app record for the identifier. Without that record the method returns before
        // refreshButtonState and leaves the preference true.
        if (downloadBean.position == 14
                && SettingsPrefs.getBooleanOrDefault(this, "KEY_FIRST_SMART_UPDATE_DETAIL",
                true)) {
            ApkBean installedApk = InstalledAppUpdater.getInstalledApps().get(downloadBean.identifier);
            if (installedApk == null) {
                return;
            }
            smartUpdateTip = true;
            smartTipLayout = findViewById(R.id.market_smart_up_tip_layout);
            smartTipLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.market_smart_up_tip_btn).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    smartTipLayout.setVisibility(View.GONE);
                }
            });
            ((TextView) findViewById(R.id.market_smart_up_tip_txt)).setText(getString(R.string.market_smart_save_first_time, Formatter.formatFileSize(this, FormatUtils.parseSize(installedApk.signature) - FormatUtils.parseSize(installedApk.savePath))));
            // Clearing the preference means later opens skip the tip.
            SettingsPrefs.putBoolean(this, "KEY_FIRST_SMART_UPDATE_DETAIL", false);
        }
        refreshButtonState();
    }

    /**
     * Registered with PackageChangeReceiver under the app's identifier. Any message it receives
     * rebinds the button.
     */
    protected Handler bindHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            bindButton();
        }
    };

    /**
     * appBean.downloadUrl is a URL whose query is parsed into appJson and read field by field. The
     * key "identifer" is used as spelled. The bean's downloadUrl becomes the rebuilt URL.
     */
    private void fillDownloadBean() {
        appJson.parseUrl(appBean.downloadUrl);
        downloadBean.price = appJson.getRawParam("price");
        downloadBean.name = appJson.getParam("resName");
        downloadBean.identifier = appJson.getRawParam("identifer");
        downloadBean.versionName = appJson.getParam("versionName");
        downloadBean.resId = appJson.getRawParam("resId");
        // Taken from appJson after parsing, not copied from appBean.downloadUrl.
        downloadBean.downloadUrl = appJson.toString();
        downloadBean.warning = appBean.warn;
        downloadBean.versionCode = appBean.versionCode;
        downloadBean.score = appBean.score;
        downloadBean.speciesType = appBean.speciesType;
        downloadBean.extra = appBean.callbackTag;
        // Parses the same URL again, leaving appJson holding appBean.downloadUrl's parameters.
        appJson.parseUrl(appBean.downloadUrl);
    }

    private View createDetailView() {
        // Sets the detailView field before returning. imageDoneReceiver and refreshIcon depend on
        // it being non-null.
        detailView = new GameDetailView(this);
        detailView.bindData(appBean);
        return detailView.getScrollView();
    }

    /**
     * Created on the thread that builds the activity, so showShare runs on that looper whichever
     * thread sends message 10. Every other message value is ignored.
     */
    private Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10) {
                ActivityTopBarHelper.showShare(GameDetailActivity.this);
            }
        }

    };

    /**
     * Parsing goes through parseAppBean and success through onLoaded. Failure codes -100 and -98
     * show a retry panel that calls loadDetail again with the same url. Code -99 treats the error
     * as an ApiException and picks a message from its error code. Any other code only cancels the
     * waiting progress.
     */
    private void loadDetail(final String url) {
        loadingPanel.showLoading();
        RequestHelper.sendRequest(context, url, new JsonResponseHandler() {
            @Override
            protected Object parseJson(JSONObject json) throws JSONException {
                return parseAppBean(json);
            }

            @Override
            protected void handleData(Object result) {
                onLoaded((AppBean2) result);
            }

            @Override
            protected void onFailure(int code, Throwable error) {
                WaitingView.cancelProgress();
                switch (code) {
                    case -100:
                    case -98:
                        loadingPanel.showFailed(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadDetail(url);
                            }
                        });
                        break;
                    case -99:
                        ApiException ae = (ApiException) error;
                        String msg = null;
                        switch (ae.getErrorCode()) {
                            case -100:
                                msg = context.getString(R.string.market_detail_network_unkown);
                                break;
                            case 1001:
                                // For error 1001, the activity finishes after 1000 ms and shows a
                                // toast. The isFinishing check skips both if the activity is
                                // already closing.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing()) {
                                            finish();
                                            String msg = context
                                                    .getString(R.string.market_detail_soft_unkown);
                                            ToastUtil.showToast(context, msg);
                                        }
                                    }
                                }, 1000L);
                                // Returning here skips the shared toast below, since msg is still
                                // null on this path.
                                return;
                            default:
                                msg = context.getString(R.string.market_stop_status_net_link_error);
                                break;
                        }
                        ToastUtil.showToast(context, msg);
                        break;
                }
            }
        });
    }

    /**
     * Message 10 is sent before parsing, so the share action appears even if parseAdJson throws.
     */
    protected AppBean2 parseAppBean(JSONObject json) throws JSONException {
        Message msg = new Message();
        msg.what = 10;
        dialogHandler.sendMessage(msg);
        AppBean2 bean = new AppBean2();
        bean.parseAdJson(json);

        return bean;
    }

    /**
     * Order matters here: callbackTag must be on appBean before fillDownloadBean copies it, and
     * downloadBean must be filled before bindButton reads it.
     */
    protected void onLoaded(AppBean2 result) {
        Message msg = new Message();
        msg.what = 10;
        dialogHandler.sendMessage(msg);

        contentLayout.removeView(loadingPanel.getLayout());
        appBean = result;
        appBean.callbackTag = callbackTag;
        initTitleBar(appBean.resName);
        PackageChangeReceiver.registerHandler(appBean.identifier, bindHandler);
        fillDownloadBean();
        bindButton();
        addDetailView();
        autoDownload = getIntent().getBooleanExtra(
                "AUTODOWNLOAD", false);

        // With AUTODOWNLOAD set, only positions 14, 4 and 1 trigger a click. performClick follows
        // the same click path a user tap would.
        if (autoDownload && (downloadBean.position == 14 || downloadBean.position == 4 || downloadBean.position == 1)) {
            downloadButton.performClick();
        }
    }

    /**
     * Rebuilds the button from downloadBean: it resets it, applies the text and then the current
     * download progress from DownloadHelp.
     */
    private void refreshButtonState() {
        if (downloadBean == null || downloadButton == null)
            return;

        downloadButton.resetButton();
        downloadButton.pauseText = context.getString(R.string.market_download_tip_pause);
        downloadButton.setTag(downloadBean.resId);
        ServerUtil.setBtnText(context, downloadBean, downloadButton);
        DownloadHelp.updateProgress(context, downloadButton, downloadBean);
    }

    /**
     * Gets a package name from each event type. Only type 4 can carry a flag, and that flag forces
     * a refresh whatever the name is.
     */
    @Override
    public void onEvent(int what, EventCenter.Event2 event) {
        String packageName = null;
        boolean finished = false;
        switch (what) {
            case 1:
                EventCenter.PathEvent pathEvent = (EventCenter.PathEvent) event;
                packageName = pathEvent.path;
                break;
            case 2:
                EventCenter.NameEvent nameEvent = (EventCenter.NameEvent) event;
                packageName = nameEvent.name;
                break;
            case 4:
                EventCenter.StatusEvent statusEvent = (EventCenter.StatusEvent) event;
                packageName = statusEvent.status;
                finished = statusEvent.flag;
                break;
        }
        // For example, a type 2 event whose name equals appBean.identifier refreshes the button,
        // while events for other packages are ignored unless flagged.
        if ((what == 1
                || what == 2 || what == 4)
                && (finished || (appBean != null && packageName != null && packageName
                .equals(appBean.identifier)))) {
            refreshButtonState();
        }
        // When the page was opened with AUTODOWNLOAD and a type 1 event names this app, the button
        // is refreshed above and the app is then launched.
        if (what == 1 && autoDownload
                && packageName != null
                && packageName.equals(appBean.identifier)) {
            AppInstaller.launchApp(context, packageName);
        }
    }

    /**
     * The progress dialog shown here is cancelled by requestInfo's finally block.
     * HttpClient2.getJson returns its result directly, so the request runs on a new thread.
     */
    private void startShare() {
        WaitingView.showProgress(context);
        new Thread(shareRunnable).start();
    }

    Runnable shareRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // A null result means no chooser is shown. Any exception here is only logged.
                infoBean = GameDetailActivity.this.requestInfo(downloadBean.resId);
                if (infoBean != null) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                            context.getString(R.string.market_common_share_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.market_common_share_text,
                            infoBean.getName(), infoBean.getVersion()));
                    startActivity(Intent.createChooser(intent, context.getString(R.string.market_common_share)));
                }
            } catch (Exception e) {
                Logger.error("DetailActivity", e.getMessage());
            }
        }
    };

    /**
     * Returns null without a request when resId is null or empty. A response Code of "0" builds an
     * InfoBean whose version comes from the result's downloadUrl field, whose url comes from
     * previewUrl, and whose remark is the market name. Any other code shows an error toast and
     * returns null.
     */
    public InfoBean requestInfo(String resId) {
        InfoBean retBean = null;
        try {
            if (resId != null && !resId.equals("")) {
                String download_url = RequestUrls.buildDownloadUrl(resId);
                Logger.verbose("DetailActivity", "url=" + download_url);
                JSONObject json = HttpClient2.getJson(this, download_url);
                if ("0".equals(json.getString("Code"))) {
                    retBean = new InfoBean();
                    JSONObject resultJOb = json
                            .getJSONObject("Result");
                    String name = resultJOb.getString("name");
                    String url = resultJOb
                            .getString("previewUrl");
                    String remark = resultJOb
                            .getString("downloadUrl");
                    retBean.setRemark(TextHelper.getMarketName(1, context));
                    retBean.setName(name);
                    retBean.setVersion(remark);
                    retBean.setUrl(url);
                } else {
                    ToastUtil.showToast(context, R.string.market_common_request_error);
                }
            }
            return retBean;
        } catch (Exception e) {
            if (context != null) {
                ToastUtil.showToast(context,
                        R.string.market_common_request_error);
            }
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early null return, so the progress from startShare
            // is always cancelled.
            WaitingView.cancelProgress();
        }
    }

    /**
     * 接收下载进度广播
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts whose identification starts with the shown prefix are handled.
            // Others, or ones with no identification, are dropped.
            String theResId = intent.getStringExtra("identification");
            if (theResId == null || !theResId.startsWith("91MARKET_RESID_")) {
                return;
            }
            // A missing state defaults to 6 and a missing progress to 0.
            int state = intent.getIntExtra("state", 6);
            int progress = intent.getIntExtra("progress", 0);
            String packName = intent.getStringExtra("packageName");

            String downloadSize = intent.getStringExtra("download_size");
            String totalSize = intent.getStringExtra("total_size");
            String TextSize = "";
            // The size label is set only when both sizes are present. For example, "3" and "10"
            // give "3/10"; otherwise it stays empty.
            if (!TextUtils.isEmpty(downloadSize) && !TextUtils.isEmpty(totalSize)) {
                TextSize = downloadSize + "/" + totalSize;
            }

            // The update goes to whichever activity ActivityTracker reports as active, with this
            // activity passed alongside it.
            ServerUtil.updateProgressUI(ActivityTracker.getActiveActivity(),
                    theResId, state, progress, packName, GameDetailActivity.this, TextSize);
        }
    };

    private void refreshIcon() {
        // Reloads the icon into market_icon with a default placeholder. This happens only when
        // that view exists and the detail has loaded.
        ImageView imageView = (ImageView) contentLayout.findViewById(R.id.market_icon);
        if (imageView != null && appBean != null) {
            ViewImageLoader vil = new ViewImageLoader(context, imageView,
                    R.drawable.market_icon_default);
            vil.loadUrl(context, appBean.icon);
        }
        if (detailView != null) {
            detailView.showGallery();
        }
    }
}
