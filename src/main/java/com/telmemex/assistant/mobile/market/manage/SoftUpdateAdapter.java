/*
 * Backs a list of apps with available or ignored updates, choosing one of three row layouts per
 * entry: a divider row, an expandable row with an upgrade button and ignore actions, or a compact
 * row whose button restores an ignored update. A single selected package name controls which row
 * is expanded, and item clicks toggle it and redraw the list. Ignore and restore actions write to
 * NoUpdateDao, update InstalledAppUpdater and post what=1 messages to the owning handler.
 * EventCenter events 4 and 5 are throttled into delayed refresh messages. bindListView must be
 * called before any row is built.
 */
package com.telmemex.assistant.mobile.market.manage;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.DownloadHelp;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.support.InstalledAppUpdater;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.ApkBean;
import com.telmemex.assistant.mobile.market.bean.MyAppBean;
import com.telmemex.assistant.mobile.market.bean.StatsBean;
import com.telmemex.assistant.mobile.market.cache.NoUpdateDao;
import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;
import com.telmemex.assistant.mobile.market.download.DownloadTask;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.util.FormatUtils;
import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.install.AppInstaller;
import com.telmemex.assistant.mobile.market.widget.ProgressButton;
import com.telmemex.assistant.mobile.market.widget.pulltorefresh.PullToRefreshListView;

import java.util.List;

/**
 * Adapter for displaying apps that have updates available.
 */
public class SoftUpdateAdapter extends BaseAdapter implements EventCenter.EventListener2 {

	/**
	 * Package name of the one expanded row; the empty string means no row is expanded, and an
	 * entry with a null package name never matches it.
	 */
	private String selectedPackage = "";
	private Context context;
	private PackageManager packageManager = null;
	/**
	 * Handler of the owning screen; it receives a message with what=1 after each ignore action and
	 * after each forwarded refresh.
	 */
	private Handler parentHandler;
	/**
	 * Time of the last accepted EventCenter event, shared by events 4 and 5, so either type
	 * throttles the other.
	 */
	private long lastNotifyTime = 0l;
	/**
	 * Set by bindListView; getView reads its id, so the list must be bound before the first row is
	 * built.
	 */
	private ListView listView;

	/**
	 * Creates the adapter bound to the given list data.
	 */
	public SoftUpdateAdapter(Activity context, Handler handler, List<MyAppBean> appList) {
		this.context = context;
		this.parentHandler = handler;
		// The list is held by reference, so the caller's changes show on the next
		// notifyDataSetChanged, and getAppList returns this same list.
		this.appList = appList;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		packageManager = this.context.getPackageManager();
		// Registers for events 5 and 4; onEvent acts only on these two types.
		EventCenter.addListener(5, this);
		EventCenter.addListener(4, this);
	}

	private LayoutInflater inflater;
	protected List<MyAppBean> appList;

	/**
	 * Returns the current app list.
	 */
	public List<MyAppBean> getAppList() {
		return appList;
	}

	@Override
	public int getCount() {
		return this.appList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.appList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final MyAppBean app = appList.get(position);
		View view;
		// There are three row kinds: entries with updatable set become a divider row, entries not
		// installed get the expandable update row, and all others get the compact row. Each kind
		// tags its view with a different type, so a recycled view is reused only when its tag
		// matches the kind needed here.
		if (app.updatable) {
			TextView tv_title = null;
			if (convertView != null && convertView.getTag() instanceof TextView) {
				view = convertView;
				tv_title = (TextView) view.getTag();
			} else {
				view = inflater.inflate(
						R.layout.market_update_listview_dividedline, null);
				tv_title = (TextView) view.findViewById(R.id.market_ingored_text);
				view.setTag(tv_title);
			}
			// The count is the number of entries after this one: with five entries and the divider
			// at position 1 it shows 5 - 1 - 1 = 3.
			tv_title.setText(context.getString(R.string.market_soft_update_ignore_num, String.valueOf(this.appList.size() - 1 - position)));
		} else if (!app.installed) {
			final DetailViewHolder holder;
			if (convertView != null && convertView.getTag() instanceof DetailViewHolder) {
				view = convertView;
				holder = (DetailViewHolder) view.getTag();
			} else {
				view = inflater.inflate(
						R.layout.market_soft_uninstall_view_item_update, null);
				holder = new DetailViewHolder();
				holder.appName = (TextView) view.findViewById(R.id.market_app_name);
				holder.appSize = (TextView) view.findViewById(R.id.market_app_size);
				holder.icon = (ImageView) view.findViewById(R.id.market_img_app_icon);
				holder.oldVersion = (TextView) view
						.findViewById(R.id.market_old_app_version);
				holder.newVersion = (TextView) view
						.findViewById(R.id.market_new_app_version);
				holder.updateTime = (TextView) view
						.findViewById(R.id.market_update_time);
				holder.state = (ProgressButton) view.findViewById(R.id.market_state);
				holder.updateMore = (TextView) view
						.findViewById(R.id.market_update_more);
				holder.ignoreButton = (Button) view.findViewById(R.id.market_ignore);
				holder.foreverIgnoreButton = (Button) view
						.findViewById(R.id.market_foreverignore);
				holder.updateDetail = (TextView) view
						.findViewById(R.id.market_update_detail);
				holder.updateNull = (TextView) view.findViewById(R.id.market_update_null);
				holder.updateLayout = view.findViewById(R.id.market_updateLayout);
				holder.detailButton = (Button) view.findViewById(R.id.market_detail);
				holder.uninstallButton = (Button) view
						.findViewById(R.id.market_uninstall);
				holder.layout = (LinearLayout) view.findViewById(R.id.market_layout);
				view.setTag(holder);
			}

			holder.state.setFocusable(false);
			holder.ignoreButton.setFocusable(false);
			holder.ignoreButton.setFocusable(false);
			final ProgressButton progress = (ProgressButton) holder.state;
			// Recycled rows keep the state of their previous app, so the button is reset before it
			// is bound again.
			progress.resetButton();

			setSmartUpgradeText(holder);

			final AppBean appBean = toAppInfo(app);
			// Tags the button with this row's resource id, replacing any id left by a recycled
			// row.
			progress.setTag(appBean.resId);

			holder.oldVersion.setText(getVersionInfo(app));
			holder.newVersion.setText(getVersionText(app));
			holder.updateTime.setText(app.extra);

			// A null or blank label hides the detail text and shows the empty-notes view instead;
			// otherwise the label is parsed as HTML.
			if (app.label == null || "".equals(app.label.trim())) {
				holder.updateDetail.setSingleLine(true);
				holder.updateDetail.setVisibility(View.GONE);
				holder.updateNull.setVisibility(View.VISIBLE);
			} else {
				holder.updateDetail.setVisibility(View.VISIBLE);
				holder.updateDetail.setSingleLine(true);
				holder.updateNull.setVisibility(View.GONE);
				holder.updateDetail.setText(Html.fromHtml(app.label));
			}

			// Only the selected row shows the extra layout. There the detail text leaves
			// single-line mode and drops ellipsizing so the whole label is visible, and the ignore
			// button is enabled or disabled from the current download button state.
			if (selectedPackage.equals(app.packageName)) {
				holder.updateLayout.setVisibility(View.VISIBLE);
				holder.updateMore.setText(R.string.market_show_less);
				holder.updateDetail.setEllipsize(null);
				holder.updateDetail.setSingleLine(false);

				final Button ignoreButton =  holder.ignoreButton;
				int btnState = ServerUtil.getBtnState(context, appBean);
				updateButtonState(ignoreButton, btnState);
			} else {
				holder.updateLayout.setVisibility(View.GONE);
				holder.updateMore.setText(R.string.market_show_more);
				holder.updateDetail.setSingleLine(true);
			}

			final Button ignoreButton =  holder.ignoreButton;
			ServerUtil.setBtnText(context, appBean, progress);
			// A click first dispatches event 4 with this package name, which this adapter also
			// receives and turns into a throttled refresh. It then runs the download action and
			// updates the progress display and the ignore button state.
			progress.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EventCenter.StatusEvent event = new EventCenter.StatusEvent();
					event.status = app.packageName;
					EventCenter.dispatch(4, event);

					ServerUtil.setBtnAction(context, appBean, progress);

					DownloadHelp.updateProgress(progress, appBean, context);

					int btnState = ServerUtil.getBtnState(context, appBean);
					updateButtonState(ignoreButton, btnState);
				}
			});
			loadIcon(app, holder.icon);

			holder.appSize.setText(app.size);
			// When InstalledAppUpdater holds a savePath for this package that is neither empty nor
			// "0", the size is struck through and the savePath is colored. Example: size "12M" and
			// savePath "xy" give "12M  xy"; the strikethrough covers indices 0 to 3 and the color
			// covers 4 to 7, starting at the second space.
			if (InstalledAppUpdater.getInstalledApps().containsKey(app.packageName)) {
				ApkBean installedApp = InstalledAppUpdater.getInstalledApps().get(app.packageName);
				if (!TextUtils.isEmpty(installedApp.savePath) && !installedApp.savePath.equals("0")) {
					String installDesc = app.size + "  " + installedApp.savePath;
					SpannableStringBuilder mspan = new SpannableStringBuilder(installDesc);
					mspan.setSpan(new StrikethroughSpan(), 0, app.size.length(),
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					mspan.setSpan(new ForegroundColorSpan(ProgressButton.SMART_UPGRADE_COLOR), app.size.length() + 1, installDesc.length(),
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					holder.appSize.setText(mspan);
				}
			}
			
			holder.appName.setText(app.name);
			
			// On the list with id market_scroll_tab_1 the ignore buttons are hidden and their
			// listeners cleared, so a recycled row keeps no listener bound to another app.
			if (this.listView.getId() == R.id.market_scroll_tab_1) {
				holder.ignoreButton.setVisibility(View.INVISIBLE);
				holder.foreverIgnoreButton.setVisibility(View.INVISIBLE);
				holder.ignoreButton.setOnClickListener(null);
				holder.foreverIgnoreButton.setOnClickListener(null);
			} else {
				holder.ignoreButton.setVisibility(View.VISIBLE);
				holder.foreverIgnoreButton.setVisibility(View.VISIBLE);
				// Both ignore actions write a NoUpdateDao record and collapse the row, then ask
				// the owning handler to refresh with what=1.
				holder.ignoreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ignoreUpdate(app);
						Message msg = new Message();
						msg.what = 1;
						parentHandler.sendMessage(msg);
					}
				});
				holder.foreverIgnoreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ignoreForever(app);
						Message msg = new Message();
						msg.what = 1;
						parentHandler.sendMessage(msg);
					}
				});
			}
			
			holder.detailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listView.getId();
					openDetail(app);
				}
			});

			// The button state is rebuilt from AppInstaller's uninstall map on every bind, so a
			// recycled row shows a pending uninstall only for its own package.
			if (AppInstaller.getUninstallMap().containsKey(app.packageName)) {
				setUninstallingState(holder.uninstallButton, true);
			} else {
				setUninstallingState(holder.uninstallButton, false);
			}
			final Button uninstallButton = holder.uninstallButton;
			holder.uninstallButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The callback keeps the button disabled once the uninstall proceeds and
					// enables it again if the user cancels.
					AppInstaller.confirmUninstall(context, app.packageName, app.name,
							new AppInstaller.UninstallCallback() {

								@Override
								public void onUninstalled(String packageName) {
									setUninstallingState(uninstallButton, true);
								}

								@Override
								public void onCancelled(String packageName) {
									setUninstallingState(uninstallButton, false);
								}
							});
				}
			});

			DownloadHelp.updateProgress(context, progress, appBean);
		} else {
			final CompactViewHolder holder;
			if (convertView != null && convertView.getTag() instanceof CompactViewHolder) {
				view = convertView;
				holder = (CompactViewHolder) view.getTag();
			} else {
				view = inflater.inflate(
						R.layout.market_soft_uninstall_view_item_update, null);
				holder = new CompactViewHolder();
				holder.appName = (TextView) view.findViewById(R.id.market_app_name);
				holder.appSize = (TextView) view.findViewById(R.id.market_app_size);
				holder.icon = (ImageView) view.findViewById(R.id.market_img_app_icon);
				holder.oldVersion = (TextView) view
						.findViewById(R.id.market_old_app_version);
				holder.newVersion = (TextView) view
						.findViewById(R.id.market_new_app_version);
				holder.state = (ProgressButton) view.findViewById(R.id.market_state);
				holder.updateDetail = (TextView) view
						.findViewById(R.id.market_update_detail);
				holder.updateNull = (TextView) view.findViewById(R.id.market_update_null);
				holder.detailButton = (Button) view.findViewById(R.id.market_detail);
				holder.uninstallButton = (Button) view
						.findViewById(R.id.market_uninstall);
				holder.updateLayout = view.findViewById(R.id.market_updateLayout);
				holder.updateMore = (TextView) view
						.findViewById(R.id.market_update_more);
				holder.updateTime = (TextView) view
						.findViewById(R.id.market_update_time);
				view.setTag(holder);
			}

			ProgressButton progress = (ProgressButton) holder.state;
			progress.resetButton();

			// Compact rows show a restore label, and their button calls ignoreAndNotify, which
			// removes the NoUpdateDao record instead of starting a download.
			holder.state.setText(R.string.market_soft_update_ignore_cancel);
			progress.setTag(app.resId);
			holder.oldVersion.setText(getVersionInfo(app));
			holder.newVersion.setText(getVersionText(app));
			holder.updateTime.setText(app.extra);
			if (app.label == null || "".equals(app.label.trim())) {
				holder.updateDetail.setSingleLine(true);
				holder.updateDetail.setVisibility(View.GONE);
				holder.updateNull.setVisibility(View.VISIBLE);
			} else {
				holder.updateDetail.setVisibility(View.VISIBLE);
				holder.updateDetail.setSingleLine(true);
				holder.updateNull.setVisibility(View.GONE);
				holder.updateDetail.setText(Html.fromHtml(app.label));
			}
			// Compact rows only toggle the extra layout and its label; the detail text keeps the
			// single-line mode set just above.
			if (selectedPackage.equals(app.packageName)) {
				holder.updateLayout.setVisibility(View.VISIBLE);
				holder.updateMore.setText(R.string.market_show_less);
			} else {
				holder.updateLayout.setVisibility(View.GONE);
				holder.updateMore.setText(R.string.market_show_more);
			}
			progress.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ignoreAndNotify(context, app, true);
				}
			});

			loadIcon(app, holder.icon);

			// Compact rows show the channel field where the update row shows the size, and the
			// same strike-and-color rule below then applies to it.
			holder.appSize.setText(app.channel);
			
			if (InstalledAppUpdater.getInstalledApps().containsKey(app.packageName)) {
				ApkBean installedApp = InstalledAppUpdater.getInstalledApps().get(app.packageName);
				if (!TextUtils.isEmpty(installedApp.savePath) && !installedApp.savePath.equals("0")) {
					String installDesc = app.channel + "  " + installedApp.savePath;
					SpannableStringBuilder mspan = new SpannableStringBuilder(installDesc);
					mspan.setSpan(new StrikethroughSpan(), 0, app.channel.length(),
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					mspan.setSpan(new ForegroundColorSpan(ProgressButton.SMART_UPGRADE_COLOR), app.channel.length() + 1, installDesc.length(),
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					holder.appSize.setText(mspan);
				}
			}

			holder.appName.setText(app.name);

			holder.detailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listView.getId();
					openDetail(app);
				}
			});

			if (AppInstaller.getUninstallMap().containsKey(app.packageName)) {
				setUninstallingState(holder.uninstallButton, true);
			} else {
				setUninstallingState(holder.uninstallButton, false);
			}
			final Button uninstallButton = holder.uninstallButton;
			holder.uninstallButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppInstaller.confirmUninstall(context, app.packageName, app.name,
							new AppInstaller.UninstallCallback() {

								@Override
								public void onUninstalled(String packageName) {
									setUninstallingState(uninstallButton, true);
								}

								@Override
								public void onCancelled(String packageName) {
									setUninstallingState(uninstallButton, false);
								}
							});
				}
			});
		}
		return view;
	}

	/**
	 * Binds the backing ListView and wires item click expansion behaviour.
	 */
	public void bindListView(ListView lv) {
		this.listView = lv;
		// A PullToRefreshListView receives the adapter through its own setAdapter and has pulling
		// disabled.
		if (listView instanceof PullToRefreshListView) {
			((PullToRefreshListView) listView).setAdapter(this);
			((PullToRefreshListView) listView).setPullEnable(false);
		} else {
			listView.setAdapter(this);
		}
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Entries without a package name cannot be selected.
				if (appList.get(position).packageName == null) {
					return;
				}
				// Clicking the expanded row collapses it; clicking any other row expands that row
				// and collapses the previous one.
				selectedPackage = selectedPackage.equals(appList.get(position).packageName) ? "" 
						: appList.get(position).packageName;

				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Updates the uninstall button label and enabled state.
	 */
	private void setUninstallingState(Button holder, boolean isUninstalling) {
		if (isUninstalling) {
			holder.setText(R.string.market_common_buttom_uninstalling);
		} else {
			holder.setText(R.string.market_common_buttom_uninstall);
		}
		// A button marked as uninstalling is neither clickable nor enabled, which blocks a second
		// uninstall request.
		holder.setClickable(!isUninstalling);
		holder.setEnabled(!isUninstalling);
	}

	/**
	 * The loader is kept in the ImageView's tag so a recycled row reuses it; the placeholder is
	 * set again before this app's icon is loaded.
	 */
	private void loadIcon(MyAppBean app, ImageView imageView) {
		ViewImageLoader imageloader;
		if (imageView.getTag() != null) {
			imageloader = (ViewImageLoader) imageView.getTag();
		} else {
			imageloader = new ViewImageLoader(context, imageView,
					R.drawable.market_icon_default);
			imageloader.load(context, new AppIconProvider(app.packageName,app));
			imageView.setTag(imageloader);
		}
		imageloader.setPlaceholderRes(Integer.valueOf(R.drawable.market_icon_default));
		imageloader.load(context, new AppIconProvider(app.packageName,app));
	}

	private String getVersionInfo(MyAppBean app) {
		String versionInfo ;
		// When versionName equals desc, appId is appended: versionName "2.1" with appId 210 gives
		// "2.1(210)". FormatUtils then truncates the text to 12.
		if (app.versionName != null && app.versionName.equals(app.desc)) {
			versionInfo = context.getString(R.string.market_soft_version_info,
					FormatUtils.truncate(app.versionName + "(" + app.appId + ")", 12));
		} else {
			versionInfo = context.getString(R.string.market_soft_version_info,
					FormatUtils.truncate(app.versionName, 12));
		}
		return versionInfo;
	}

	private String getVersionText(MyAppBean app) {
		String desc;
		// Follows the same rule as getVersionInfo: with versionName and desc both "2.1" and
		// downloadCount 211 the text is "2.1(211)"; otherwise it is desc alone.
		if (app.versionName != null && app.versionName.equals(app.desc)) {
			desc = app.desc + "(" + app.downloadCount + ")";
		} else {
			desc = app.desc;
		}
		return desc;
	}

	private void setSmartUpgradeText(DetailViewHolder holder) {
		holder.state.setText(R.string.market_common_smart_upgrade);
	}

	/**
	 * Collapses the expanded row, then records the package with ordering 0; ignoreForever differs
	 * only in writing ordering 1.
	 */
	private void ignoreUpdate(MyAppBean app) {
		selectedPackage = "";
		NoUpdateDao dao = NoUpdateDao.getInstance(context);

		StatsBean bean = new StatsBean();
		bean.setTitle(app.packageName);
		bean.setSubtitle(app.desc);
		bean.setCount(app.appId);
		bean.setPosition(app.downloadCount);
		bean.setOrdering(0);
		long recordID = dao.insertRecord(bean);
		// Only when the insert returns a positive id is the pending download for this resource
		// cancelled and the package marked ignored in InstalledAppUpdater.
		if (recordID > 0) {
			DownloadTask task = ServerUtil.findTask(ServerUtil.downloadResourceID(app.resId));
			if (task != null) {
				ServerUtil.cancelDownloadTask(context, task);
			}
			InstalledAppUpdater.markIgnored(context, app.packageName);
		}
	}

	private void ignoreForever(MyAppBean app) {
		selectedPackage = "";
		NoUpdateDao dao = NoUpdateDao.getInstance(context);

		StatsBean bean = new StatsBean();
		bean.setTitle(app.packageName);
		bean.setSubtitle(app.desc);
		bean.setCount(app.appId);
		bean.setPosition(app.downloadCount);
		bean.setOrdering(1);
		long recordID = dao.insertRecord(bean);
		if (recordID > 0) {
			DownloadTask task = ServerUtil.findTask(ServerUtil.downloadResourceID(app.resId));
			if (task != null) {
				ServerUtil.cancelDownloadTask(context, task);
			}
			InstalledAppUpdater.markIgnored(context, app.packageName);
		}
	}

	private void updateButtonState(Button btn, int state) {
		// A null button is ignored. States 8, 11 and 12 disable the button, and every other state
		// enables it.
		if (btn == null) {
			return;
		}
		if (state == 8
				|| state == 11
				|| state == 12) {
			btn.setEnabled(false);
		} else {
			btn.setEnabled(true);
		}
	}

	private AppBean toAppInfo(MyAppBean app) {
		// Copies fields into the AppBean passed to ServerUtil and DownloadHelp: desc becomes
		// versionName, downloadCount becomes versionCode as text, status becomes position and
		// category becomes price.
		AppBean info = new AppBean();
		info.downloadUrl = app.downloadUrl;
		info.iconUrl = app.iconUrl;
		info.identifier = app.packageName;
		info.name = app.name;
		info.versionName = app.desc;
		info.resId = app.resId;
		info.position = app.status;
		info.price = app.category;
		info.versionCode = String.valueOf(app.downloadCount);
		return info;
	}

	private void openDetail(MyAppBean appinfo) {
		// Source code 45 is used unless DetailActivity reports the app center, in which case 44 is
		// used.
		int from = 45;
		if (DetailActivity.isAppCenter()) {
			DetailActivity.startFromId(context,
					appinfo.getPackageName(), appinfo.type,
					44);
		} else {
			DetailActivity.startFromId(context,
					appinfo.getPackageName(), appinfo.type, from);
		}
	}

	@Override
	public void onEvent(int eventType, EventCenter.Event2 event) {
		Logger.debug("NewSoftUpdate", "eventType=" + eventType);
		// Either event type is accepted only if more than half of AppConstants.secondMillis has
		// passed since the last accepted event; events inside that window are dropped, not queued.
		// Event 5 schedules message 0 and event 4 schedules message 1, each after that same delay.
		long now = System.currentTimeMillis();
		if (eventType == 5) {
			double delay = AppConstants.secondMillis * 0.5;
			if (now - lastNotifyTime > delay) {
				lastNotifyTime = now;
				refreshHandler.sendEmptyMessageDelayed(0, (int) delay);
			}
		} else if (eventType == 4) {
			double delay = AppConstants.secondMillis * 0.5;
			if (now - lastNotifyTime > delay) {
				lastNotifyTime = now;
				refreshHandler.sendEmptyMessageDelayed(1, (int) delay);
			}
		}
	}

	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only non-zero messages are forwarded to the owning handler, always as what=1, and
			// only when a handler was given.
			if (msg.what != 0) { // refresh ui
				if (parentHandler != null) {
					Message refreshMsg = new Message();
					refreshMsg.what = 1;
					parentHandler.sendMessage(refreshMsg);
				}
			}
		}
	};

	private void ignoreAndNotify(Context context, MyAppBean app, boolean notify) {
		String packageName = app.packageName;
		// The record is removed first; when no row was deleted, nothing else happens.
		int n = NoUpdateDao.getInstance(context).deleteRecord(packageName);
		Logger.debug("NewSoftUpdate", "n=" + n);
		if (n > 0) {
			// Clears the selected flag on the InstalledAppUpdater entry and saves it to file.
			if (InstalledAppUpdater.getInstalledApps().containsKey(packageName)) {
				ApkBean temp = InstalledAppUpdater.getInstalledApps().get(packageName);
				temp.selected = false;
				InstalledAppUpdater.saveToFile(context);
			}
			// With notify set, event 5 goes out to every listener, this adapter included, and a
			// what=1 refresh is scheduled after half of AppConstants.secondMillis without the
			// throttle check.
			if (notify) {
				EventCenter.dispatch(5);
				double delay = AppConstants.secondMillis * 0.5;
				refreshHandler.sendEmptyMessageDelayed(1, (int) delay);
			}
		}
	}

	/**
	 * UI state container for the expandable list row.
	 */
	class DetailViewHolder {
		/**
		 * Views of the update row, looked up once per inflated view and kept in its tag.
		 */
		TextView appName;
		TextView appSize;
		ImageView icon;
		Button state;
		Button ignoreButton;
		Button foreverIgnoreButton;
		Button detailButton;
		Button uninstallButton;
		TextView updateDetail;
		TextView updateNull;
		TextView oldVersion;
		TextView newVersion;
		TextView updateTime;
		View updateLayout;
		TextView updateMore;
		LinearLayout layout;
	}

	/**
	 * UI state container for a row whose update is ignored.
	 */
	class CompactViewHolder {
		/**
		 * Views of the compact row, looked up once per inflated view and kept in its tag.
		 */
		TextView appName;
		TextView appSize;
		TextView oldVersion;
		TextView newVersion;
		ImageView icon;
		Button state;
		TextView updateDetail;
		TextView updateNull;
		Button detailButton;
		Button uninstallButton;
		TextView updateMore;
		View updateLayout;
		TextView updateTime;
	}
}
