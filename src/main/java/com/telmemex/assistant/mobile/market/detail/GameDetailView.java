/*
 * Builds the app or game detail page. It inflates one content layout and wraps it in a
 * pull-to-refresh scroll view with pulling turned off. bindData then fills the page from an
 * AppBean2 through setupViews: basic info, the security panel, the screenshot gallery, the comment
 * and developer-apps sections, and the gift panel, in that order. Gift rows are rebuilt through
 * refreshHandler whenever the gift list is reordered, and EventCenter events refresh the recommend
 * grid adapter. Gallery settings such as setUseViewPager and updateGalleryWidth are read only by
 * showGallery, which bindData runs once, so set them before bindData.
 */
package com.telmemex.assistant.mobile.market.detail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.DownloadHelp;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.activity.customdialog.CustomDialog;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.AppBean2;
import com.telmemex.assistant.mobile.market.bean.GameBean;
import com.telmemex.assistant.mobile.market.bean.GameGiftBean;
import com.telmemex.assistant.mobile.market.bean.SafeInfoBean;
import com.telmemex.assistant.mobile.market.common.CommonLightbar;
import com.telmemex.assistant.mobile.market.common.CommonListActivity;
import com.telmemex.assistant.mobile.market.common.UiHelper;
import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.core.DeviceInfo;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.core.EventCenter.Event2;
import com.telmemex.assistant.mobile.market.core.EventCenter.EventListener2;
import com.telmemex.assistant.mobile.market.core.EventCenter.NameEvent;
import com.telmemex.assistant.mobile.market.core.EventCenter.PathEvent;
import com.telmemex.assistant.mobile.market.core.EventCenter.StatusEvent;
import com.telmemex.assistant.mobile.market.gift.GameGiftAdapter;
import com.telmemex.assistant.mobile.market.gift.GameGiftDetailActivity;
import com.telmemex.assistant.mobile.market.gift.GameGiftAdapter2.ActionCallback;
import com.telmemex.assistant.mobile.market.gift.GiftDownloadDialog;
import com.telmemex.assistant.mobile.market.image.NetworkImageSource;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.support.BadgeHelper;
import com.telmemex.assistant.mobile.market.support.RequestUrls;
import com.telmemex.assistant.mobile.market.util.AsyncImageLoader;
import com.telmemex.assistant.mobile.market.util.FormatUtils;
import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.install.ScreenUtil;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;
import com.telmemex.assistant.mobile.market.web.JavaScriptIFC;
import com.telmemex.assistant.mobile.market.web.ProgressWebViewClient;
import com.telmemex.assistant.mobile.market.widget.ProgressButton;
import com.telmemex.assistant.mobile.market.widget.pulltorefresh.PullToRefreshScrollView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks only for the more-apps link and receives EventCenter events. One instance owns
 * contentView and every view looked up from it, so each method needs a constructor that inflated
 * the layout without error.
 */
public class GameDetailView implements OnClickListener, EventListener2 {

	/**
	 * Fixed RGB colours. getStateColor returns the orange one for state 2 and the red one for
	 * state 3.
	 */
	static final int colorGreen = Color.rgb(0x71, 0xA7, 0x01);
	static final int colorOrange = Color.rgb(0xF8, 0x69, 0x00);
	static final int colorRed = Color.rgb(0xDD, 0x03, 0x03);
	static final int colorGray = Color.rgb(0x76, 0x76, 0x76);

	// 记录页面信息
	AppBean2 appInfo;
	public AsyncImageLoader helper;
	// 记录Activity
	NdAnalyticsActivity activity;
	// 下边的属性与页面中的视图对象对应
	// 顶层内容视图
	View contentView;

	/**
	 * A new adapter is created each time showGallery takes the ViewPager path. It stays null until
	 * then.
	 */
	SnapshotPagerAdapter galleryAdapter;

	// 使用一个PullToRefreshScrollView包含ContentView
	PullToRefreshScrollView scrollView;

	// 子视图对象：相关应用
	RecommendAdapter recommendAdapter;

	/**
	 * Created in setupViews. updateHeaderState dereferences it, so the comment section must exist
	 * before that call.
	 */
	public CommentSection basicInfoView;

	public DeveloperAppsSection detailInfoView;

	/**
	 * Public handler that the gift dialog callback sends message 12 to on action code 1000. The
	 * owner must set it before that callback fires.
	 */
	public Handler handler;

	/**
	 * Hidden ImageView made in loadGameIcon as the target for the first snapshot. It is not added
	 * to any layout.
	 */
	private ImageView placeholderView;

	private ViewImageLoader imageLoader;

	// 屏幕截图滑动列表
	private ViewPager viewPager;

	/**
	 * Pixel size of one screenshot cell, from 155 by 235 dp. updateGalleryWidth recomputes the
	 * width from an image's aspect ratio, and showGallery reads only the width.
	 */
	int galleryItemWidth = ScreenUtil.dpToPxScaled(155.0F);
	int galleryItemHeight = ScreenUtil.dpToPxScaled(235.0F);

	// 屏幕截图滚动控件
	private HorizontalScrollView galleryScroll;

	// 引导点控件
	private CommonLightbar lightbar;

	// 截图区域
	private LinearLayout galleryLayout;

	// 升级信息行数
	private int updateInfoLines = 0;
	// 描述信息行数
	private int descriptionLines = 0;
	private boolean showInfo = false;

	// 是否使用ViewPager作为截屏列表
	private boolean useViewPager = false;

	/**
	 * 设置描述标题
	 */
	public void setDescriptTitle() {
		((TextView) contentView.findViewById(R.id.market_detail_title))
				.setText(R.string.game_detail_descript_title);
	}

	public void setShowInfo(boolean show) {
		showInfo = show;
	}

	/**
	 * Read only by showGallery. Set it before bindData, or call showGallery again, to use the
	 * ViewPager instead of the horizontal strip.
	 */
	public void setUseViewPager(boolean use) {
		useViewPager = use;
	}

	/**
	 * Keeps the 235 dp height and scales the width by the image aspect ratio in integer maths. For
	 * example, a 720 by 1280 image gives 235*720/1280 = 132 dp, which is then converted to pixels.
	 */
	public void updateGalleryWidth(int imageWidth, int imageHeight) {
		int w = 235;
		// A zero dimension is replaced by 1 so the division never divides by zero. With height 0
		// and width 720 this gives 235*720 dp.
		if (imageWidth == 0) {
			imageWidth = 1;
		}
		if (imageHeight == 0) {
			imageHeight = 1;
		}
		galleryItemWidth = ScreenUtil.dpToPxScaled(w * imageWidth / imageHeight);
	}

	/**
	 * Returns at once for a null or empty list. Otherwise it loads the first URL into a new hidden
	 * ImageView and replaces any earlier placeholderView and imageLoader.
	 */
	private void loadGameIcon(ArrayList<String> urls) {
		if (urls == null || urls.size() == 0) {
			return;
		}
		String first = urls.get(0);
		placeholderView = new ImageView(activity);
		placeholderView.setVisibility(View.GONE);
		imageLoader = new ViewImageLoader(activity, placeholderView, -1);
		NetworkImageSource source = NetworkImageSource.createScaled(first,
				true);
		imageLoader.setSkipNetworkCheck(false);
		imageLoader.load(activity, source);
	}

	/**
	 * Loads an icon URL with market_icon_default as the placeholder. Each call makes a new loader.
	 */
	void loadImage(ImageView view, String url) {
		ViewImageLoader loader = new ViewImageLoader(activity, view,
				R.drawable.market_icon_default);
		loader.loadUrl(activity, url);

	}

	private ArrayList<GameGiftBean> gifts;

	/**
	 * Runs the one-argument constructor first, then reorders the gift list in place and queues a
	 * refresh message. refreshGifts therefore runs later on refreshHandler's looper, and it reads
	 * appInfo for the titles when gifts exist.
	 */
	public GameDetailView(NdAnalyticsActivity activity, ArrayList<GameGiftBean> gifts) {
		this(activity);
		this.gifts = gifts;
		GameGiftAdapter.reorderGifts(this.activity, this.gifts);
		refreshHandler.sendEmptyMessage(0);
	}

	/**
	 * Inflates the base layout. If inflation throws, the stack trace is printed and the instance
	 * is left without contentView, a scroll view or event listeners.
	 */
	public GameDetailView(NdAnalyticsActivity activity) {

		this.activity = activity;

		try {
			contentView = View.inflate(this.activity,
					R.layout.market_detail_base_content, null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		helper = new AsyncImageLoader();

		// 为整个内容添加下拉刷新
		scrollView = new PullToRefreshScrollView(this.activity);
		// With pulling turned off, the pull-to-refresh view acts only as a scroll container around
		// contentView.
		scrollView.addChild(contentView);
		scrollView.setPullEnable(false);

		// 注册事件
		EventCenter.addListener(1, this);
		EventCenter.addListener(2, this);
		EventCenter.addListener(4, this);
		EventCenter.addListener(6, this);
		EventCenter.addListener(9, this);

	}

	/**
	 * Stores the bean and builds every section from it. Call it only after the constructor has
	 * succeeded, because setupViews looks up views in contentView.
	 */
	public void bindData(AppBean2 info) {
		this.appInfo = info;
		// 设置各类视图
		setupViews();

	}

	/**
	 * Order matters: initGallery and loadGameIcon read appInfo.snapshots, and updateHeaderState
	 * needs basicInfoView, so the comment section must be created before it.
	 */
	private void setupViews() {

		setBaseInfo();
		setPowerInfo();
		initGallery();
		loadGameIcon(appInfo.snapshots);

		basicInfoView = new CommentSection(this, activity, contentView, appInfo);

		detailInfoView = new DeveloperAppsSection(this, activity, contentView, appInfo);
		updateHeaderState();

		// 更新礼包状态
		refreshGifts();
	}

	/**
	 * Every message rebuilds the gift panel, whatever its what value. The handler is bound to the
	 * looper of the thread that built this view.
	 */
	Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			refreshGifts();
		};
	};

	/**
	 * Rebuilds the gift panel from gifts. It hides the panel for a null or empty list, shows one
	 * row for a single gift, and shows two rows plus a show-more link when there are more.
	 * Listeners are created anew on each call, so repeated calls replace the earlier ones.
	 */
	public void refreshGifts() {
		// 内容
		View giftContent = contentView
				.findViewById(R.id.market_game_detail_gift);
		// 子内容项
		View giftItem1 = giftContent.findViewById(R.id.gift1);
		View giftItem2 = giftContent.findViewById(R.id.gift2);
		// 分割线
		View giftDivider = giftContent
				.findViewById(R.id.market_game_detail_gift_divider);
		// 其他按钮
		View showMore = giftContent.findViewById(R.id.gift_showmore);

		// Callback passed to the claim dialog. Code 1000 forwards message 12 to the public
		// handler; code 1001 reorders the gifts and schedules another refreshGifts. Other codes
		// are ignored.
		ActionCallback action = new ActionCallback() {
			@Override
			public void onAction(int code) {
				if (code == 1000) {
					handler.sendEmptyMessage(12);
				} else if (code == 1001) {
					GameGiftAdapter.reorderGifts(activity, gifts);
					refreshHandler.sendEmptyMessage(0);
				}
			}
		};

		// Opens the gift detail screen with the current app converted to a GameBean and serialized
		// as JSON under the game_json extra.
		class GiftDetailClickListener implements OnClickListener {
			@Override
			public void onClick(View v) {
				AppBean appBean = convertToBean(appInfo);
				GameBean gameBean = new GameBean();
				gameBean.copyFrom(appBean);
				Intent intent = new Intent(activity, GameGiftDetailActivity.class);
				String json = gameBean.toJson();
				intent.putExtra("game_json", json);
				activity.startActivity(intent);
			}
		}

		GiftDetailClickListener detailClick = new GiftDetailClickListener();

		if (gifts == null || gifts.size() == 0) {
			giftContent.setVisibility(View.GONE);
		} else {
			// 有礼包信息
			class GiftCopyClickListener implements OnClickListener {

				/**
				 * The gift this listener acts on. setGift must be called before the button can be
				 * tapped, because onClick dereferences it.
				 */
				GameGiftBean gift;

				public void setGift(GameGiftBean giftBean) {
					gift = giftBean;
				}

				@Override
				public void onClick(View v) {
					// A claimed gift copies its value to the clipboard and shows a custom toast
					// layout. An unclaimed gift opens GiftDownloadDialog, filled from appInfo and
					// given the action callback.
					if (gift.checked) {
						// 复制
						ClipboardManager clipboard = (ClipboardManager) activity
								.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("mygift_copy",
								gift.value);
						clipboard.setPrimaryClip(clip);
						// 提示
						Toast toast = new Toast(activity);
						toast.setDuration(Toast.LENGTH_SHORT);
						LayoutInflater inflater = LayoutInflater.from(activity);
						View toastView = inflater.inflate(R.layout.market_gift_copy_toast,
								null);
						toast.setView(toastView);
						toast.show();
					} else {
						// 显示领取对话框
						GiftDownloadDialog dialog = new GiftDownloadDialog(activity);
						AppBean appBean = convertToBean(appInfo);
						dialog.setState(ServerUtil.getBtnState(activity, appBean));
						dialog.setGameName(appInfo.resName);
						dialog.setSizeText(appInfo.size);
						dialog.setGameId(gift.giftId);
						dialog.setGift(gift);
						dialog.setIconUrl(appInfo.icon);
						dialog.setListener(action);
						dialog.show();
					}
				}
			}

			// Every 《resName》 in the title is removed. With resName Foo, the title 《Foo》Starter
			// pack is shown as Starter pack.
			if (gifts.size() == 1) {
				giftItem1.setVisibility(View.VISIBLE);
				((TextView) giftItem1.findViewById(R.id.market_gift_name))
						.setText(gifts
								.get(0).title
										.replace("《"
												+ appInfo.resName
												+ "》",
												""));
				TextView giftMessage = (TextView) giftItem1
						.findViewById(R.id.market_gift_content);
				TextView getBtn = (TextView) giftItem1
						.findViewById(R.id.market_gift_getgift);
				GiftCopyClickListener listener = new GiftCopyClickListener();
				listener.setGift(gifts.get(0));
				getBtn.setOnClickListener(listener);

				// The code itself is shown only when the gift is claimed and has a non-empty
				// value. Otherwise the row shows cardInfo and the claim label.
				if (gifts.get(0).checked
						&& !TextUtils.isEmpty(gifts.get(0).value)) {
					giftMessage.setText(gifts.get(0).value);
					getBtn.setText(activity.getString(R.string.market_gift_copy));
				} else {
					giftMessage.setText(gifts.get(0).cardInfo);
					getBtn.setText(activity
							.getString(R.string.market_gift_gift_get));
				}

				// Tapping the row, not its button, opens the gift detail screen. The second row,
				// the divider and show-more are hidden.
				giftItem1.setOnClickListener(detailClick);
				giftItem2.setVisibility(View.GONE);
				giftDivider.setVisibility(View.GONE);
				showMore.setVisibility(View.GONE);

			} else if (gifts.size() >= 2) {
				giftItem1.setVisibility(View.VISIBLE);
				giftItem2.setVisibility(View.VISIBLE);
				giftDivider.setVisibility(View.VISIBLE);
				showMore.setVisibility(View.VISIBLE);

				TextView name1 = (TextView) giftItem1
						.findViewById(R.id.market_gift_name);
				name1.setText(gifts
						.get(0).title
								.replace("《" + appInfo.resName
										+ "》",
										""));
				TextView info1 = (TextView) giftItem1
						.findViewById(R.id.market_gift_content);
				// This cardInfo text is replaced further down when the gift is claimed and has a
				// value.
				info1.setText(gifts
						.get(0).cardInfo);

				TextView name2 = (TextView) giftItem2
						.findViewById(R.id.market_gift_name);
				name2.setText(gifts
						.get(1).title
								.replace("《" + appInfo.resName
										+ "》",
										""));
				TextView info2 = (TextView) giftItem2
						.findViewById(R.id.market_gift_content);
				info2.setText(gifts
						.get(1).cardInfo);

				TextView btn1 = (TextView) giftItem1
						.findViewById(R.id.market_gift_getgift);
				GiftCopyClickListener listener1 = new GiftCopyClickListener();
				listener1.setGift(gifts.get(0));
				btn1.setOnClickListener(listener1);

				TextView btn2 = (TextView) giftItem2
						.findViewById(R.id.market_gift_getgift);
				GiftCopyClickListener listener2 = new GiftCopyClickListener();
				listener2.setGift(gifts.get(1));
				btn2.setOnClickListener(listener2);

				if (gifts.size() == 2) {
					showMore.setVisibility(View.GONE);
				} else {
					showMore.setVisibility(View.VISIBLE);
					showMore.setOnClickListener(detailClick);
				}
				if (gifts.get(0).checked
						&& !TextUtils.isEmpty(gifts.get(0).value)) {
					info1.setText(gifts.get(0).value);
					btn1.setText(activity.getString(R.string.market_gift_copy));
				} else {
					btn1.setText(activity
							.getString(R.string.market_gift_gift_get));
					info1.setText(gifts.get(0).cardInfo);
				}
				if (gifts.get(1).checked
						&& !TextUtils.isEmpty(gifts.get(1).value)) {
					info2.setText(gifts.get(1).value);
					btn2.setText(activity.getString(R.string.market_gift_copy));
				} else {
					btn2.setText(activity
							.getString(R.string.market_gift_gift_get));
					info2.setText(gifts.get(1).cardInfo);
				}

				giftItem1.setOnClickListener(detailClick);
				giftItem2.setOnClickListener(detailClick);

			}
		}

	}

	/**
	 * 设置安全信息。
	 */
	private void setPowerInfo() {
		// Does nothing when safeInfo is null. Each group found under scanProvider, ad or privacy
		// with a non-zero state adds a header to warnIconLayout, and a header, a divider and its
		// item rows to powerLayout. Views are appended, not replaced.
		SafeInfoBean safeInfo = appInfo.safeInfo;
		if (safeInfo != null) {
			RelativeLayout briefLayout = (RelativeLayout) contentView
					.findViewById(R.id.market_power_brief);
			final LinearLayout powerLayout = (LinearLayout) contentView
					.findViewById(R.id.market_power);
			LinearLayout warnIconLayout = (LinearLayout) contentView
					.findViewById(R.id.market_warn_icon_layout);
			final ImageView briefIcon = (ImageView) contentView
					.findViewById(R.id.market_power_brief_icon);
			SafeInfoBean.SafeGroupBean scanGroup = safeInfo.safeItems
					.get("scanProvider");
			// A missing group or a group with state 0 produces no section.
			if (scanGroup != null && scanGroup.state != 0) {
				// 增加表头
				TextView headerView = new TextView(activity);
				setWarnViewDefault(headerView, scanGroup);
				warnIconLayout.addView(headerView);

				// 增加表项
				TextView itemHeader = new TextView(activity);
				// The scan header uses 18sp text and a 20 dp left margin. The ad and privacy
				// headers use 12sp text and raw 10 px margins.
				setWarnView(itemHeader, scanGroup, 18, ScreenUtil.dpToPxScaled(20.0F), 10, 0, 5);
				powerLayout.addView(itemHeader);
				powerLayout.addView(createDividerLine(activity));

				for (SafeInfoBean.SafeItemBean item : scanGroup.items) {
					// Items that are null, have state 0 or have an empty title produce no row.
					if (item == null || item.state == 0)
						continue;

					String title = item.title;
					if (TextUtils.isEmpty(title))
						continue;

					// 单独某行
					LinearLayout row = new LinearLayout(activity);
					row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
					row.setOrientation(LinearLayout.HORIZONTAL);
					row.setGravity(Gravity.CENTER_VERTICAL);
					powerLayout.addView(row);

					// 图标
					ImageView icon = new ImageView(activity);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.setMargins(40, 0, 12, 0);
					icon.setLayoutParams(params);

					// The placeholder drawable is chosen from substrings of the title, with the
					// 360 drawable as the fallback. It shows until item.icon has loaded.
					int defaultIcon = R.drawable.market_warn_360;

					int iconRes;
					if (TextUtils.isEmpty(title)) {
						iconRes = 0;
					} else if (title.contains("qq")) {
						iconRes = R.drawable.market_warn_qq;
					} else if (title.contains("金山")) {
						iconRes = R.drawable.market_warn_kingsoft;
					} else if (title.contains("安全管家")) {
						iconRes = R.drawable.market_warn_lbe;
					} else {
						iconRes = R.drawable.market_warn_360;
					}
					if (iconRes == 0)
						iconRes = defaultIcon;

					ViewImageLoader loader = new ViewImageLoader(activity, icon, iconRes);
					loader.loadUrl(activity, item.icon);
					row.addView(icon);

					// 文字
					TextView resultView = new TextView(activity);
					resultView.setTextColor(Color.BLACK);
					resultView.setTextSize(14.0F);
					// Only state 1 reads as passed; any other non-zero state is labelled as not
					// checked. The colour still follows getStateColor.
					String text = title
							+ " 扫描结果 :"
							+ (item.state == 1 ? " 通过"
									: " 未检测");
					SpannableStringBuilder builder = new SpannableStringBuilder(text);
					// 扫描结果部分按状态着色
					int start = title.length() + " 扫描结果 :".length();
					builder.setSpan(new ForegroundColorSpan(getStateColor(item.state)),
							start, text.length(), 33);

					resultView.setText(builder);
					row.addView(resultView);
				}
			}

			SafeInfoBean.SafeGroupBean adGroup = safeInfo.safeItems.get("ad");
			if (adGroup != null && adGroup.state != 0) {
				// 增加表头
				TextView headerView = new TextView(activity);
				setWarnViewDefault(headerView, adGroup);
				warnIconLayout.addView(headerView);

				// 增加表项
				TextView itemHeader = new TextView(activity);
				setWarnView(itemHeader, adGroup, 12, 10, 10, 0, 5);
				powerLayout.addView(itemHeader);
				powerLayout.addView(createDividerLine(activity));

				for (SafeInfoBean.SafeItemBean item : adGroup.items) {
					if (item == null || item.state == 0)
						continue;
					String title = item.title;
					// Ad items with a title become plain 14sp text rows indented 40 px.
					if (!TextUtils.isEmpty(title)) {

						TextView textView = new TextView(activity);
						textView.setText(title);
						textView.setTextColor(Color.BLACK);
						textView.setTextSize(14.0F);

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.setMargins(40, 0, 0, 0);
						textView.setLayoutParams(params);
						powerLayout.addView(textView);
					}
				}
			}

			SafeInfoBean.SafeGroupBean privacyGroup = safeInfo.safeItems
					.get("privacy");
			if (privacyGroup != null && privacyGroup.state != 0) {
				// 增加表头
				TextView headerView = new TextView(activity);
				setWarnViewDefault(headerView, privacyGroup);
				warnIconLayout.addView(headerView);

				// 增加表项
				TextView itemHeader = new TextView(activity);
				setWarnView(itemHeader, privacyGroup, 12, 10, 10, 0, 5);
				powerLayout.addView(itemHeader);
				powerLayout.addView(createDividerLine(activity));

				for (SafeInfoBean.SafeItemBean item : privacyGroup.items) {
					if (item == null || item.state == 0)
						continue;
					// A privacy item can add up to two rows: the title at 14sp and the context at
					// 13sp. Both share one LayoutParams object with a 40 px left indent.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.setMargins(40, 0, 0, 0);
					if (!TextUtils.isEmpty(item.title)) {

						TextView titleView = new TextView(activity);
						titleView.setTextColor(Color.BLACK);
						titleView.setTextSize(14.0F);
						titleView.setText(item.title);

						titleView.setLayoutParams(params);
						powerLayout.addView(titleView);
					}

					if (!TextUtils.isEmpty(item.context)) {

						TextView contextView = new TextView(activity);
						contextView.setText(item.context);
						contextView.setTextColor(Color.BLACK);
						contextView.setTextSize(13.0F);

						contextView.setLayoutParams(params);
						powerLayout.addView(contextView);
					}
				}
			}

			// When no group has a non-zero state, the brief row and its icon are hidden. Otherwise
			// tapping the row toggles powerLayout.
			if ((scanGroup == null || scanGroup.state == 0)
					&& (adGroup == null || adGroup.state == 0)
					&& (privacyGroup == null || privacyGroup.state == 0)) {
				briefLayout.setVisibility(View.GONE);
				briefIcon.setVisibility(View.GONE);
			} else {
				briefLayout.setOnClickListener(new OnClickListener() {

					// The toggle starts collapsed, so the first tap shows powerLayout and switches
					// the icon to the shrink drawable.
					private boolean expanded = false;

					@Override
					public void onClick(View v) {
						if (expanded) {
							briefIcon.setImageResource(R.drawable.market_detail_power_expand);
							powerLayout.setVisibility(View.GONE);
							expanded = false;
						} else {
							briefIcon.setImageResource(R.drawable.market_detail_power_shrink);
							powerLayout.setVisibility(View.VISIBLE);
							expanded = true;
						}
					}

				});

				briefLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Maps a state to a text colour: 0 and 1 give green, 2 orange, 3 red, and any other value gray
	 * #666666.
	 */
	private static int getStateColor(int state) {
		if (state == 1) {
			return Color.parseColor("#71bd20");
		} else if (state == 0) {
			return Color.parseColor("#71bd20");

		} else if (state == 2) {
			return colorOrange;

		} else if (state == 3) {
			return colorRed;

		} else {
			return Color.parseColor("#666666");
		}
	}

	/**
	 * Hides the view for a null group or state 0. States 1 to 4 add a green, yellow, red or gray
	 * left drawable; any other state gets the same styling with no drawable. Margins are applied
	 * in pixels as given.
	 */
	public static void setWarnView(TextView view,
			SafeInfoBean.SafeGroupBean group, int textSize,
			int left, int top, int right, int bottom) {
		if (group == null || group.state == 0) {
			view.setVisibility(View.GONE);
		} else {
			if (group.state == 1) {
				view.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.market_warn_green, 0, 0, 0);
			} else if (group.state == 2) {
				view.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.market_warn_yellow, 0, 0, 0);
			} else if (group.state == 3) {
				view.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.market_warn_red, 0, 0, 0);
			} else if (group.state == 4) {
				view.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.market_warn_gray, 0, 0, 0);
			}
			view.setCompoundDrawablePadding(8);
			view.setHeight(ScreenUtil.dpToPxScaled(41.0F));
			view.setTextColor(Color.parseColor("#666666"));
			view.setText(group.title);
			view.setGravity(Gravity.CENTER);
			view.setTextSize(textSize);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(left, top, right, bottom);
			view.setLayoutParams(params);
		}
	}

	/**
	 * Header style for warnIconLayout: 16sp text and a 20 px left margin.
	 */
	private void setWarnViewDefault(TextView view, SafeInfoBean.SafeGroupBean group) {
		setWarnView(view, group, 16, 20, 0, 0, 0);
	}

	/**
	 * 设置基本信息，如名字等等
	 */
	private void setBaseInfo() {

		// 软件名称
		TextView nameView = (TextView) contentView
				.findViewById(R.id.market_name);
		nameView.setText(appInfo.resName);

		// 其他信息
		TextView otherView = (TextView) this.contentView
				.findViewById(R.id.market_other);
		// Fills the market_detail_other_str format with the formatted download count and the
		// formatted file size, in that argument order.
		otherView.setText(String.format(
				activity.getString(R.string.market_detail_other_str),
				FormatUtils.formatCount(appInfo.downloadCount),
				FormatUtils.formatBytes(appInfo.fileSize)));

		// 版本号
		TextView versionView = (TextView) contentView
				.findViewById(R.id.market_detail_version_name);
		versionView.setText("版本号: " + appInfo.version);

		// 分类
		TextView cateView = (TextView) contentView
				.findViewById(R.id.market_detail_cate);
		cateView.setText(appInfo.category);

		// 时间
		TextView timeView = (TextView) contentView
				.findViewById(R.id.market_detail_update_time);
		// An updateTime longer than five characters loses its first five, so YYYY-MM-DD becomes
		// MM-DD. Shorter or empty values are shown unchanged.
		String time = appInfo.updateTime;
		if (!TextUtils.isEmpty(time) && time.length() > 5) {
			time = time.substring(5);
		}
		timeView.setText("更新时间: " + time);

		// 星级
		UiHelper.hideLayout(
				activity,
				(LinearLayout) contentView
						.findViewById(R.id.market_star_v),
				appInfo.star, R.drawable.market_star_choose,
				R.drawable.market_star_unchoose);

		// 举报
		TextView reportView = (TextView) contentView
				.findViewById(R.id.market_other_report);
		// Wraps the layout's existing text in u tags so it renders underlined. The more-apps link
		// is treated the same way.
		String reportText = reportView.getText().toString();
		CharSequence reportHtml = Html.fromHtml("<u>" + reportText + "</u>");
		reportView.setText(reportHtml);
		// Each tap inflates a new report layout and WebView. It loads the report page with resid
		// and the common request parameters, then shows it in a dialog at 96% width.
		reportView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				View reportLayout = View.inflate(activity,
						R.layout.market_detail_report, null);
				WebView webView = (WebView) reportLayout
						.findViewById(R.id.market_webview);
				String url = AppConstants.bbxHost
						+ "/soft/phone/Report.aspx?act=265";
				UrlBuilder urlBuilder = new UrlBuilder(url);
				urlBuilder.putParam("resid", "" + appInfo.resId);
				RequestUrls.addCommonParams(urlBuilder);

				WebSettings settings = webView.getSettings();
				settings.setJavaScriptEnabled(true);
				webView.setWebViewClient(new ProgressWebViewClient(activity));
				webView.loadUrl(urlBuilder.toString());

				// The dialog is built before addJavascriptInterface so that the page callback can
				// capture it and dismiss it.
				final CustomDialog dialog = new CustomDialog.Builder(
						activity)
						.setTitleRes(R.string.market_detail_report)
						.setCustomView(reportLayout).setWidthRatio(0.96f).create();
				// Exposed to page JavaScript under the name Android. closeReportWindow(true)
				// dismisses the dialog and shows the success toast; false only dismisses it.
				webView.addJavascriptInterface(
						new JavaScriptIFC() {
							@JavascriptInterface
							public void closeReportWindow(boolean success) {
								dialog.dismiss();
								if (success) {
									Toast.makeText(
											activity,
											R.string.market_detail_report_tip_success,
											Toast.LENGTH_SHORT).show();
								}
							}
						}, "Android");
				dialog.show();
			}

		});

		// 设置图标
		ImageView iconView = (ImageView) contentView
				.findViewById(R.id.market_icon);
		loadImage(iconView, appInfo.icon);

		// 加载星级
		LinearLayout starLayout = (LinearLayout) contentView
				.findViewById(R.id.market_star_linear);
		StarRatingHelper.showStars(starLayout, appInfo.star, activity);

		// 更多应用
		TextView moreAppView = (TextView) contentView
				.findViewById(R.id.market_more_app);
		String moreText = moreAppView.getText().toString();
		CharSequence moreHtml = Html.fromHtml("<u>" + moreText + "</u>");
		moreAppView.setText(moreHtml);
		moreAppView.setOnClickListener(this);

		// A null or empty author hides the more-apps link, because the link's list URL and its
		// screen title both use the author.
		if (appInfo.author == null || appInfo.author.equals("")) {
			hideMoreApp();
		}

		if (BadgeHelper.containsOfficialFlag(appInfo.markType)) {
			ImageView typeView = (ImageView) contentView
					.findViewById(R.id.market_app_type);
			typeView.setVisibility(View.VISIBLE);
			typeView.setImageResource(R.drawable.market_ic_app_offical);
		}

		// 设置详细信息
		final ExpandToggleListener expandListener1 = new ExpandToggleListener(
				R.id.market_descrption);
		final TextView description = (TextView) contentView
				.findViewById(R.id.market_descrption);
		final TextView expandHint1 = (TextView) contentView
				.findViewById(R.id.market_detail_expand_title);
		final ImageView expandIcon1 = (ImageView) contentView
				.findViewById(R.id.market_detail_expand);

		// The description, plus any update notes appended after two line breaks, is parsed as HTML
		// into one text. It starts capped at 3 lines.
		String des = appInfo.getDesc();
		String update = appInfo.updateInfo;
		if (!TextUtils.isEmpty(update)) {
			des += "<br/><br/>更新说明<br/>" + update;
		}

		description
				.setText(Html
						.fromHtml(des));
		description.setMaxLines(3);
		// Runs once, just before the first draw, when the line count is known, and then removes
		// itself. More than 3 lines turns on tap-to-expand for the text, the icon and the hint,
		// and the count is kept in descriptionLines for expand().
		final ViewTreeObserver.OnPreDrawListener descPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				descriptionLines = description.getLineCount();
				if (descriptionLines > 3) {// 设置为展开模式
					description.setOnClickListener(expandListener1);
					expandIcon1.setOnClickListener(expandListener1);
					expandIcon1.setImageResource(R.drawable.icon_more);
					expandIcon1.setVisibility(View.VISIBLE);
					expandHint1.setText("展开全文");
					expandHint1.setVisibility(View.VISIBLE);
					expandHint1.setOnClickListener(expandListener1);
				} else {
					expandIcon1.setVisibility(View.GONE);
					expandHint1.setVisibility(View.GONE);
				}
				description.getViewTreeObserver()
						.removeOnPreDrawListener(this);
				// Returning true lets this draw go ahead.
				return true;
			}
		};
		description.getViewTreeObserver().addOnPreDrawListener(descPreDrawListener);
		Logger.debug("SoftBaseInfoView", "count=" + description.getLineCount());

		// 设置升级信息
		final ExpandToggleListener expandListener2 = new ExpandToggleListener(
				R.id.market_update_info);
		RelativeLayout updateLayout = (RelativeLayout) contentView
				.findViewById(R.id.market_update_info_layout);
		final ImageView expandIcon2 = (ImageView) contentView
				.findViewById(R.id.market_update_expand);
		// When update notes exist, the update section is filled and measured the same way, with
		// its own toggle listener and its own updateInfoLines.
		if (!TextUtils.isEmpty(update)) {
			updateLayout.setVisibility(View.GONE);

			final TextView updateView = (TextView) contentView
					.findViewById(R.id.market_update_info);
			updateView.setText(Html
					.fromHtml(appInfo.updateInfo));
			updateView.setMaxLines(3);
			final ViewTreeObserver.OnPreDrawListener updatePreDrawListener = new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					updateInfoLines = updateView.getLineCount();
					if (updateInfoLines > 3) {// 设置为展开模式
						updateView.setOnClickListener(expandListener2);
						expandIcon2.setOnClickListener(expandListener2);
						expandIcon2
								.setImageResource(R.drawable.market_detail_power_expand);
						expandIcon2.setVisibility(View.VISIBLE);
					} else {
						expandIcon2.setVisibility(View.GONE);
					}
					updateView.getViewTreeObserver().removeOnPreDrawListener(
							this);
					return true;
				}
			};
			updateView.getViewTreeObserver().addOnPreDrawListener(updatePreDrawListener);

			// 按钮状态为4或14时，把升级信息放到第一行
			AppBean appBean = convertToBean(appInfo);
			if (appBean != null) {
				int btnState = ServerUtil.getBtnState(activity, appBean);
				if (btnState == 4 || btnState == 14) {
					LinearLayout contentLinear = (LinearLayout) contentView
							.findViewById(R.id.market_content_linear);
					contentLinear.removeView(updateLayout);
					contentLinear.addView(updateLayout, 0);
				}
			}
		} else {
			updateLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 隐藏更多应用
	 */
	void hideMoreApp() {
		// The lookup is null-checked, so a layout without the link is simply skipped.
		View moreApp = contentView.findViewById(R.id.market_more_app);
		if (moreApp != null) {
			moreApp.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the more-apps list URL on bbxHost. It has fixed act, mt and iv values, plus the OS
	 * version, the category id, the URL-encoded author when it is non-null, and the package
	 * identifier.
	 */
	String buildMoreAppUrl() {
		UrlBuilder builder = new UrlBuilder();
		builder.parseUrl(AppConstants.bbxHost);
		builder.appendPath("soft/phone/").appendPath("list.aspx");
		builder.putParam("act", "237");
		builder.putParam("mt", "4");
		builder.putParam("osv", DeviceInfo.androidVersion);
		builder.putParam("cid", "" + appInfo.cateId);
		if (appInfo.author != null) {
			builder.putParam("author",
					URLEncoder.encode(appInfo.author));
		}
		builder.putParam("pkg", appInfo.identifier);
		builder.putIntParam("iv", 2);
		return builder.toString();
	}

	/**
	 * The container to attach to the screen. It is null if inflation failed in the constructor.
	 */
	public PullToRefreshScrollView getScrollView() {
		return scrollView;
	}

	/**
	 * Looks up the gallery views, sets the lightbar's background and bitmaps, then calls
	 * showGallery. It needs contentView to exist.
	 */
	private void initGallery() {
		viewPager = (ViewPager) contentView
				.findViewById(R.id.market_viewpager);
		// With saving turned off, the pager does not restore its own position, so showGallery's
		// setCurrentItem decides the starting page.
		viewPager.setSaveEnabled(false);
		galleryLayout = (LinearLayout) contentView
				.findViewById(R.id.market_gallery);
		galleryScroll = (HorizontalScrollView) contentView
				.findViewById(R.id.galleryParent);
		lightbar = (CommonLightbar) contentView
				.findViewById(R.id.lightBar);
		lightbar.setBackgroundResource(R.drawable.bg_lightbar);
		lightbar.setNormalLighter(BitmapFactory.decodeResource(
				activity.getResources(),
				R.drawable.market_lightbar_normal));
		lightbar.setSelectedLighter(BitmapFactory.decodeResource(
				activity.getResources(),
				R.drawable.market_lightbar_selected));

		viewPager.setOnTouchListener(new android.view.View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// Asking the parent not to intercept keeps horizontal swipes in the pager instead
				// of the vertical scroll view. Returning false leaves normal touch handling in
				// place.
				viewPager.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}

		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
			}

			@Override
			public void onPageSelected(int selected) {
				if (lightbar.getVisibility() == View.VISIBLE
						&& appInfo != null
						&& appInfo.snapshots != null
						&& appInfo.snapshots.size() != 0) {
					// The page index is taken modulo the snapshot count, so with 3 snapshots page
					// 751 selects lighter 1.
					lightbar.selectLighter(selected % appInfo.snapshots.size());
				}
			}

		});

		galleryLayout.setOnTouchListener(new android.view.View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				galleryLayout.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}

		});

		showGallery();
	}

	public void showGallery() {
		// Hides both gallery forms when appInfo or its snapshots are null or empty. Otherwise it
		// either uses the ViewPager with a new adapter, or rebuilds the horizontal strip from
		// scratch.
		ArrayList<String> snapshots = null;
		if (appInfo != null) {
			snapshots = appInfo.snapshots;
		}
		if (snapshots == null || snapshots.size() == 0) {
			viewPager.setVisibility(View.GONE);
			galleryLayout.setVisibility(View.GONE);
			return;
		}

		if (useViewPager) {
			galleryAdapter = new SnapshotPagerAdapter(activity);
			galleryAdapter.setData(snapshots,appInfo.getPackageName());
			viewPager.setAdapter(galleryAdapter);
			viewPager.setVisibility(View.VISIBLE);
			galleryScroll.setVisibility(View.GONE);
			// 250 × count is always a multiple of the count, so the pager opens on a page where
			// selected % count is 0, which matches initLighters(count, 0). Example: 3 snapshots open
			// on page 750, and 750 % 3 = 0.
			viewPager.setCurrentItem(500 * snapshots.size() / 2);
			// The lightbar is shown only for two or more snapshots; a single snapshot gets no
			// dots.
			if (appInfo.snapshots.size() > 1) {
				lightbar.setVisibility(View.VISIBLE);
				lightbar.initLighters(appInfo.snapshots.size(), 0);
			}
		} else {
			LayoutInflater inflator = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Clearing the strip first means repeated calls do not stack duplicate cells.
			galleryLayout.removeAllViews();
			for (int index = 0; index < snapshots.size(); index++) {
				LinearLayout itemLayout = (LinearLayout) inflator.inflate(
						R.layout.market_snapshot_gallery, null);
				ImageView imageView = (ImageView) itemLayout
						.findViewById(R.id.market_imgView);
				// Each cell is galleryItemWidth wide and 243 dp tall.
				imageView.setMaxWidth(galleryItemWidth);
				imageView.setMinimumWidth(galleryItemWidth);
				itemLayout.setLayoutParams(new LayoutParams(galleryItemWidth,
						ScreenUtil.dpToPxScaled(243.0F)));

				ViewImageLoader loader = new ViewImageLoader(activity, imageView, Integer.valueOf(-1));
				loadSnapshot(loader, snapshots.get(index));

				// Captured as finals so that each click opens SnapshotActivity at its own index
				// over the full list.
				final ArrayList<String> urls = snapshots;
				final int position = index;
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openSnapshot(position, urls);
					}
				});

				galleryLayout.addView(itemLayout);
			}
			viewPager.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts the full-screen viewer with the URL list, the package name and the start index. Any
	 * exception from building or starting the intent is printed and swallowed.
	 */
	public void openSnapshot(int index, ArrayList<String> urls) {
		try {
			Intent intent = new Intent(activity, SnapshotActivity.class);
			intent.putStringArrayListExtra("URL_LIST", urls);
			intent.putExtra("packageName",appInfo.getPackageName());
			intent.putExtra("idx", index);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads one screenshot URL into the loader's view through a scaled network source.
	 */
	public void loadSnapshot(ViewImageLoader loader, String url) {
		NetworkImageSource source = NetworkImageSource.createScaled(url,
				true);
		loader.setSkipNetworkCheck(false);
		loader.load(activity, source);
	}

	@Override
	public void onEvent(int eventType, Event2 event) {

		// Type 1 carries a path and type 2 a name to match against item identifiers. Type 4
		// carries a status used as the identifier, plus a flag that forces a full refresh.
		String identifier = null;
		boolean refreshAll = false;
		if (eventType != 4) {
			if (eventType == 1) {
				identifier = ((PathEvent) event).path;
			} else if (eventType == 2) {
				identifier = ((NameEvent) event).name;
			}
		} else {
			StatusEvent statusEvent = (StatusEvent) event;
			refreshAll = statusEvent.flag;
			identifier = statusEvent.status;
		}

		// 事件不匹配
		if ((eventType != 1
				&& eventType != 2 && eventType != 4)
				|| recommendAdapter == null)
			return;
		if (refreshAll) {
			recommendAdapter.notifyDataSetChanged();
		} else {
			// notifyDataSetChanged runs once per matching item, so duplicate identifiers cause
			// several refreshes. With no match the grid is left alone.
			for (AppBean bean : recommendAdapter.items) {
				if (bean.identifier.equals(identifier))
					recommendAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Cache of one grid cell's views, stored as the cell's tag by RecommendAdapter.
	 */
	class RecommendViewHolder {
		ProgressButton stateButton;
		TextView title;
		ViewImageLoader icon;
	}

	/**
	 * Grid adapter for recommended apps. items, context and gridView must be set before it is
	 * attached, because getCount and getView dereference them.
	 */
	class RecommendAdapter extends BaseAdapter {

		List<AppBean> items;
		Context context;
		GridView gridView;

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			RecommendViewHolder holder;
			// A new cell builds its holder once; a recycled cell reuses the holder stored in its
			// tag.
			if (convertView == null) {
				convertView = View.inflate(this.context,
						R.layout.market_detail_recommend_grid_item, null);
				holder = new RecommendViewHolder();
				ImageView iconView = (ImageView) convertView
						.findViewById(R.id.market_icon);
				holder.icon = new ViewImageLoader(this.context, iconView,
						R.drawable.market_icon_default);
				holder.title = (TextView) convertView.findViewById(R.id.market_name);
				holder.stateButton = (ProgressButton) convertView
						.findViewById(R.id.market_state);
				convertView.setTag(holder);
			} else {
				holder = (RecommendViewHolder) convertView.getTag();
			}

			final AppBean bean = items.get(position);
			final ProgressButton button = holder.stateButton;
			// The button is reset before rebinding because a recycled cell may still show another
			// app's state. The resId tag ties the button to this bean.
			holder.stateButton.resetButton();
			holder.stateButton.setTag(bean.resId);
			holder.title.setText(bean.name);
			holder.icon.loadUrl(context, bean.iconUrl);
			// Tapping the cell opens the detail screen for this item by identifier, view type and
			// special type.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String detailUrl = bean.detailUrl;
					DetailActivity.startFromId(context, bean.identifier,
							bean.viewType, bean.specialType);
				}
			});

			holder.stateButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Runs ServerUtil's button action for this bean, then refreshes its progress
					// display in gridView.
					ServerUtil.setBtnAction(context, bean, button);
					DownloadHelp.updateProgress(gridView, bean, context);
				}
			});
			// Text and progress are set on every bind so the button matches the current download
			// state.
			ServerUtil.setBtnText(context, bean, holder.stateButton);
			DownloadHelp.updateProgress(gridView, bean, context);
			return convertView;
		}

	}

	/**
	 * 用于处理所有展开和收缩
	 */
	class ExpandToggleListener implements OnClickListener {

		/**
		 * Each listener keeps its own state, so the description and the update section toggle
		 * independently. One instance is shared by a section's text, icon and hint.
		 */
		boolean expanded = false;
		int viewId;

		public ExpandToggleListener(int viewId) {
			this.viewId = viewId;
		}

		@Override
		public void onClick(View v) {
			if (expanded) {
				collapse();
			} else {
				expand();
			}
		}

		/**
		 * 展开
		 */
		void expand() {
			// The line limit becomes the count stored by the pre-draw listener. That same listener
			// is what attached this toggle, so the count is already set when expand runs.
			this.expanded = true;
			if (viewId == R.id.market_descrption) {
				// 展开详细信息
				TextView textView = (TextView) contentView
						.findViewById(R.id.market_descrption);
				textView.setMaxLines(descriptionLines);
				ImageView iconView = (ImageView) contentView
						.findViewById(R.id.market_detail_expand);
				iconView.setImageResource(R.drawable.icon_shrink);
				TextView titleView = (TextView) contentView
						.findViewById(R.id.market_detail_expand_title);
				titleView.setText("收起");
			} else if (viewId == R.id.market_update_info) {
				// 升级信息
				TextView textView = (TextView) contentView
						.findViewById(R.id.market_update_info);
				textView.setMaxLines(updateInfoLines);
				ImageView iconView = (ImageView) contentView
						.findViewById(R.id.market_update_expand);
				iconView.setImageResource(R.drawable.market_detail_power_shrink);
			}
		}

		/**
		 * 收缩为3行
		 */
		void collapse() {
			// Collapsing returns to the same 3-line cap used at first. The update section changes
			// only its icon, not any hint text.
			this.expanded = false;
			if (viewId == R.id.market_descrption) {
				// 收缩详细信息
				TextView textView = (TextView) contentView
						.findViewById(R.id.market_descrption);
				textView.setMaxLines(3);
				ImageView iconView = (ImageView) contentView
						.findViewById(R.id.market_detail_expand);
				iconView.setImageResource(R.drawable.icon_more);
				TextView titleView = (TextView) contentView
						.findViewById(R.id.market_detail_expand_title);
				titleView.setText("展开全文");
			} else if (viewId == R.id.market_update_info) {
				// 升级信息
				TextView textView = (TextView) contentView
						.findViewById(R.id.market_update_info);
				textView.setMaxLines(3);
				ImageView iconView = (ImageView) contentView
						.findViewById(R.id.market_update_expand);
				iconView.setImageResource(R.drawable.market_detail_power_expand);
			}
		}
	}

	/**
	 * Needs basicInfoView to exist. Resets comment paging to page 1 with totalPages -1, then loads
	 * its comments.
	 */
	public void updateHeaderState() {
		basicInfoView.page = 1;
		basicInfoView.totalPages = -1;
		basicInfoView.loadComments();
	}

	@Override
	public void onClick(View v) {
		// Only the more-apps link is handled. Its list screen receives the built URL and the
		// author as its title.
		int id = v.getId();
		if (id == R.id.market_more_app) {
			Intent intent = new Intent(activity,
					CommonListActivity.class);
			intent.putExtra("URL", buildMoreAppUrl());
			intent.putExtra("TITLE", appInfo.author);

			activity.startActivity(intent);
		}
	}

	/**
	 * Copies ten fields into a new AppBean; resId becomes a string. Returns null for null input.
	 * The callers here use the result for button state lookups and the gift screens.
	 */
	AppBean convertToBean(AppBean2 info) {
		if (info != null) {
			AppBean bean = new AppBean();
			bean.price = info.price;
			bean.name = info.resName;
			bean.identifier = info.identifier;
			bean.versionName = info.version;
			bean.resId = String.valueOf(info.resId);
			bean.downloadUrl = info.downloadUrl;
			bean.warning = info.warn;
			bean.versionCode = info.versionCode;
			bean.iconUrl = info.icon;
			bean.size = info.size;
			return bean;
		}
		return null;
	}

	/**
	 * The divider is 1 px tall and full width, with 20 px side margins and 20 px below. FIT_XY
	 * stretches the shadow drawable into that strip.
	 */
	private ImageView createDividerLine(Context context) {
		ImageView line = new ImageView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 1);
		params.setMargins(20, 0, 20, 20);
		line.setLayoutParams(params);
		line.setImageResource(R.drawable.market_update_shadowline);
		line.setScaleType(ImageView.ScaleType.FIT_XY);
		return line;
	}

}
