/*
 * Sets up the shared top bar of market screens: the title, the search box, the manager, download,
 * share and back buttons. Each setter looks its view up in the given activity by id, and most
 * return quietly when the view is absent. The search hint rotates through names held on the
 * activity itself. rotateSearchHint and rotateSearchHintItems each read one of the activity's
 * lists with its own counter, show the next entry, store it as the search box tag and queue a
 * message to the activity's messageHandler three seconds later. The search click listener then
 * reads that tag back as the "hot" extra, so all rotation state lives on the activity, not in this
 * class.
 */
package com.telmemex.assistant.mobile.market.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.telmemex.assistant.mobile.config.DownloadHelper;
import com.telmemex.assistant.mobile.game.GameFocusActivity;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.focus.FocusActivity;
import com.telmemex.assistant.mobile.market.more.SettingsActivity;
import com.telmemex.assistant.mobile.market.search.SearchV5Activity;
import com.telmemex.assistant.mobile.market.util.LauncherConfig;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;
import com.telmemex.assistant.mobile.market.util.install.ToastUtil;

/**
 * 搜索栏和一些顶栏图标的功能简单处理
 */
public class ActivityTopBarHelper {

    /**
     * A null context makes this a no-op. Otherwise it sets the title, whose click finishes the
     * activity, then wires the search box, the manager button and the download button in that
     * order.
     */
    public static void initHeader(final NdAnalyticsActivity context, int topTxtResId, int hintResId) {
        if (context == null) {
            return;
        }
        setTitleResource(context, topTxtResId);
        
        initSearchBar(context);
        initManagerButton(context);
        initDownloadButton(context);
    }

    public static void initSearchBar(final NdAnalyticsActivity context) {
        final LinearLayout searchLayout = (LinearLayout) context.findViewById(R.id.market_search);
        if (searchLayout != null) {
            TextSwitcher switcher = (TextSwitcher) context.findViewById(R.id.market_search_textInside);
            if (switcher != null) {
                // The factory has to be installed before setText, because a TextSwitcher needs its
                // two child views and setText writes into the next one. Activities that are
                // neither FocusActivity nor GameFocusActivity get animations but no initial hint
                // text.
                switcher.setFactory(new TextViewFactory(context));
                switcher.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_up_in));
                switcher.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.push_up_out));
                if (context instanceof FocusActivity){
                    // When either launcher flag is set, a fixed literal is shown in place of the
                    // localized string resource.
                    if(LauncherConfig.hasSmarthome || LauncherConfig.hasDxhome){
                        switcher.setText("搜应用");
                    }else{
                    	switcher.setText(context.getResources().getString(R.string.market_common_search));
                    }
                } else if (context instanceof GameFocusActivity){
                	if(LauncherConfig.hasSmarthome || LauncherConfig.hasDxhome){
                       switcher.setText("搜游戏");
                    }else{
                       switcher.setText(context.getResources().getString(R.string.market_common_search_game));
                    }
                }
            }
            
            // The layout's tag is the hint name last shown by one of the rotate methods. Until one
            // of them has run, the tag is null and so is the "hot" extra.
            searchLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SearchV5Activity.class);
                    if (context instanceof FocusActivity) {
                        // The flag is set on the first accepted click, so while it stays set,
                        // further taps start no second search screen.
                        if (((FocusActivity)context).resumed) {
                            return;
                        }
                        ((FocusActivity)context).resumed = true;
                        intent.putExtra("isGame", false);
                        // Only the FocusActivity branch checks the network. The game branch and
                        // all other activity types start the search screen without checking.
                        if (!DeviceUtil.isNetworkAvailable(context)) {
                            ToastUtil.showToast(context, context.getString(R.string.market_search_net_link_error));
                            return;
                        }
                    } else if (context instanceof GameFocusActivity) {
                        if (((GameFocusActivity)context).needsRefresh) {
                            return;
                        }
                        ((GameFocusActivity)context).needsRefresh = true;
                        intent.putExtra("isGame", true);
                    }
                    String name = (String) (v.getTag());
                    intent.putExtra("hot", name);
                    context.startActivity(intent);
                }
            });
        }
    }
    
    public static void initDownloadButton(final NdAnalyticsActivity context) {
        final View button = context.findViewById(R.id.market_download);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DownloadHelper.openDownloadManager(context);
                }
            });
        }
    }
    
    public static void initManagerButton(final NdAnalyticsActivity context) {
        final View button = context.findViewById(R.id.market_manager);
        if (button != null) {
            // isGame is true for every activity that is not a FocusActivity, GameFocusActivity
            // included. It is fixed when the listener is bound.
            final boolean isGame = context instanceof FocusActivity ? false : true;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SettingsActivity.class);
                    intent.putExtra("game", isGame);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Unlike the other setters, this one does not null-check the view, so the activity's layout
     * must contain market_backlayout.
     */
    public static void initBackButton(final Activity activity) {
        activity.findViewById(R.id.market_backlayout).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.finish();
            }

        });
    }
    
    public static void setBackClickListener(final Activity activity, OnClickListener listener){
    	activity.findViewById(R.id.market_backlayout).setOnClickListener(listener);
    }

    /**
     * Binds a title click that hides the soft keyboard and finishes the activity, then shows the
     * text of resId.
     */
    public static void setTitleResource(final Activity activity, final int resId) {
        bindTitleFinish(activity);
        setTitleResText(activity, resId);
    }

    public static void setTitleText(final Activity activity, final String title) {
        bindTitleFinish(activity);
        setTitleStr(activity, title);
    }

    /**
     * Same as setTitleResource, except the title click runs the given action in place of finishing
     * the activity.
     */
    public static void setTitleWithAction(final Activity activity, final int resId, final TitleAction action) {
        bindTitleAction(activity, action);
        setTitleResText(activity, resId);
    }
    
    public static void setTitleTextWithAction(final Activity activity, final String title, final TitleAction action) {
        bindTitleAction(activity, action);
        setTitleStr(activity, title);
    }

    private static void bindTitleFinish(final Activity activity) {
        TextView textView = (TextView)activity.findViewById(R.id.market_top_title);
        if (textView != null) {
            textView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideKeyboard(activity);
                    activity.finish();
                }

            });
        }
    }

    private static void bindTitleAction(final Activity activity, final TitleAction action) {
        TextView textView = (TextView)activity.findViewById(R.id.market_top_title);
        if (textView != null) {
            textView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideKeyboard(activity);
                    // With a null action, a title click only hides the keyboard.
                    if (action != null) {
                        action.perform();
                    }
                }

            });
        }
    }

    /**
     * Works only while some view has focus, because the hide request needs that view's window
     * token. With no focused view, or an inactive input method, it does nothing.
     */
    private static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService (activity.INPUT_METHOD_SERVICE); 
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0); 
            }
        }
    }
    
    /**
     * Makes the share area visible as the listener is attached, so callers do not need a separate
     * showShare call.
     */
    public static void setShareListener(Activity activity, View.OnClickListener listener){
    	LinearLayout layout = (LinearLayout)activity.findViewById(R.id.market_share);
    	if(layout != null){
    		layout.setVisibility(View.VISIBLE);
    		layout.setOnClickListener(listener);
    	}
    }
    
    /**
     * hideShare and showShare do not null-check the view, so the layout must contain market_share.
     */
    public static void hideShare(Activity activity){
    	LinearLayout layout = (LinearLayout)activity.findViewById(R.id.market_share);
    	layout.setVisibility(View.GONE);
    }
    public static void showShare(Activity activity){
    	LinearLayout layout = (LinearLayout)activity.findViewById(R.id.market_share);
    	layout.setVisibility(View.VISIBLE);
    }

    private static void setTitleResText(final Activity activity, final int resId) {
        TextView textView = (TextView)activity.findViewById(R.id.market_top_title);
        if (textView != null) {
            // getString throws Resources.NotFoundException if resId is not a string resource.
            textView.setText(activity.getString(resId));
        }
    }
    
    private static void setTitleStr(final Activity activity, final String title) {
        TextView textView = (TextView)activity.findViewById(R.id.market_top_title);
        // A null title leaves the current text in place instead of clearing it.
        if (textView != null && title != null) {
            textView.setText(title);
        }
    }

    /**
     * Cycles through the activity's pendingPackageNames, one name per call. The post-increment
     * uses the old counter. For example, badgeCount 5 with 3 names gives index 5 % 3 = 2 and
     * leaves badgeCount at 6. If the counter ever wraps to a negative value, the modulo is
     * negative and the range check skips both the text update and the next message.
     */
    public static void rotateSearchHint(final NdAnalyticsActivity context) {
        LinearLayout searchLayout = (LinearLayout) context.findViewById(R.id.market_search);
        if (searchLayout != null) {
            TextSwitcher switcher = (TextSwitcher) context.findViewById(R.id.market_search_textInside);
            if (switcher != null && context.pendingPackageNames != null && context.pendingPackageNames.size() > 0) {
                int index = context.badgeCount++ % context.pendingPackageNames.size();
                if (index >= 0 && index < context.pendingPackageNames.size()) {
                    String name = context.pendingPackageNames.get(index);
                    switcher.setText(String.format(context.getResources().getString(R.string.market_common_search_dynamic), name));
                    // The name is stored as the tag so the search click listener can pass it as
                    // the "hot" extra.
                    searchLayout.setTag(name);
                    // Queues message code 101 carrying pendingTasks, 3000 ms later. Whatever the
                    // activity's handler does with it decides the next step.
                    Message message = new Message();
                    message.what = 101;
                    message.obj = context.pendingTasks;
                    context.messageHandler.sendMessageDelayed(message, 3 * 1000);
                }
            }
        }
    }
    
    /**
     * Works like rotateSearchHint, but reads the name field of pendingTasks entries, uses
     * taskCount as the counter and queues code 103 with no object. A null name is shown as an
     * empty string and also stored as the tag.
     */
    public static void rotateSearchHintItems(final NdAnalyticsActivity context) {
        LinearLayout searchLayout = (LinearLayout) context.findViewById(R.id.market_search);
        if (searchLayout != null) {
            TextSwitcher switcher = (TextSwitcher) context.findViewById(R.id.market_search_textInside);
            if (switcher != null && context.pendingTasks != null && context.pendingTasks.size() > 0) {
                int index = context.taskCount++ % context.pendingTasks.size();
                if (index >= 0 && index < context.pendingTasks.size()) {
                    String name = context.pendingTasks.get(index).name;
                    if (name == null) {
                        name = "";
                    }
                    switcher.setText(String.format(context.getResources().getString(R.string.market_common_search_dynamic), name));
                    searchLayout.setTag(name);
                    Message message = new Message();
                    message.what = 103;
                    context.messageHandler.sendMessageDelayed(message, 3 * 1000);
                }
            }
        }
    }
    
    public interface TitleAction {
        
        void perform();
        
    }

}
