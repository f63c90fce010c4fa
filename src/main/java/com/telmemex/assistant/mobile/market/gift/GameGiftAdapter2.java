/*
 * Lists games that carry gift packs: each row shows the game, its download state button and up to
 * two gifts, plus a show-more prompt when a game has more. loadData fetches the list on a
 * background thread, passes each game's gifts to GameGiftAdapter.reorderGifts, and reports the
 * result to messageHandler as a message code; it also asks the gift panel, if set, to reload. Rows
 * are filled in two steps: fillGameInfo sets text and visibility, and bindGame loads the icon and
 * wires the clicks. Clicking a gift either copies an already claimed code or opens a claim dialog,
 * whose callback can rerun the button action or rebuild the gift cache. App events registered in
 * the constructor refresh the list when they concern a listed game.
 */
package com.telmemex.assistant.mobile.market.gift;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.DownloadHelp;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.GameBean;
import com.telmemex.assistant.mobile.market.bean.GameGiftBean;
import com.telmemex.assistant.mobile.market.common.BaseListAdapter;
import com.telmemex.assistant.mobile.market.common.ListKey;
import com.telmemex.assistant.mobile.market.common.UiHelper;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.image.NetworkImageSource;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.util.FormatUtils;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;
import com.telmemex.assistant.mobile.market.widget.ProgressButton;

import java.util.ArrayList;

/**
 * 礼包
 *
 */
public class GameGiftAdapter2 extends BaseListAdapter<GameBean, Object> implements
        EventCenter.EventListener2
{
    // 按钮回调接口：1000 按钮被点击，1001 刷新礼包缓存
    public interface ActionCallback
    {
        /**
         * Implemented once per row in bindGame, where any value other than 1000 or 1001 is
         * ignored.
         */
        void onAction(int action);
    }

    /**
     * Receives the result codes posted by the loader threads (100, 101, 103, 105); those threads
     * dereference it, so it must be set before loadData or reloadGiftCache runs.
     */
    Handler messageHandler;
    /**
     * Optional panel that loadData refreshes together with the list; when it is null, only the
     * list is loaded.
     */
    private GiftPanelView giftView;
    /**
     * Game list most recently returned by MarketApi.getTopicList; each load clears the previous
     * list before replacing the reference.
     */
    private ArrayList<GameBean> gifts;

    /*
     * 构造函数
     */
    public GameGiftAdapter2(Context context, ListView listView, String url)
    {
        // Registering for event types 1, 2 and 4 is what lets onEvent refresh rows on path, name
        // and status events.
        super(context, listView, url);
        EventCenter.addListener(1, this);
        EventCenter.addListener(2, this);
        EventCenter.addListener(4, this);
    }

    @Override
    protected Object createHolder(View view)
    {
        // Built once per inflated row; the base class passes it back as Object, so every bind
        // method casts it to GameViewHolder.
        return bindViews(view);
    }

    @Override
    protected void bindItem(Object holder, GameBean item, int position)
    {
        // Full bind: network icon, button state and click wiring.
        bindGame((GameViewHolder) holder, (GameBean) item, position);
    }

    @Override
    protected void bindItemScrolling(Object holder, GameBean item, int position)
    {
        // Light bind: placeholder icon and button text only, with no network image load and no
        // listeners.
        resetGame((GameViewHolder) holder, (GameBean) item, position);
    }

    @Override
    protected void bindRow(Object holder, GameBean item, int position)
    {
        // Sets text and gift visibility only; bindGame adds the icon and the listeners.
        fillGameInfo((GameViewHolder) holder, (GameBean) item, position);
    }

    @Override
    protected void loadData(String url)
    {
        // The gift load runs on its own thread and returns at once, so the panel refresh below
        // starts alongside the list fetch.
        loadGifts(url);
        if (giftView != null)
        {
            giftView.getData();
        }
    }

    /*
         * 加载礼包
         * 
         * @param url
         */
    private void loadGifts(final String url)
    {
        new ArrayList<Object>();
        new Thread()
        {
            @Override
            public void run()
            {
                // Clearing the old list before the fetch means a failed fetch leaves gifts empty
                // or null rather than holding the previous data.
                if (gifts != null)
                {
                    gifts.clear();
                }
                gifts = MarketApi.getTopicList(context);

                // Null and empty results take the same path: message 105 if the network is
                // available, 103 otherwise, with no reordering done.
                if (gifts == null || gifts.size() == 0)
                {
                    if (DeviceUtil.isNetworkAvailable(context))
                    {
                        messageHandler
                                .sendEmptyMessage(105);
                    }
                    else
                    {
                        messageHandler.sendEmptyMessage(103);
                    }
                    return;
                }
                // Each game's giftList is passed to GameGiftAdapter.reorderGifts before message
                // 100 signals success.
                for (GameBean bean : gifts)
                {
                    GameGiftAdapter.reorderGifts(context, bean.giftList);
                }
                messageHandler.sendEmptyMessage(100);
            }
        }.start();
    }

    /*
     * 刷新礼包缓存
     */
    public void reloadGiftCache()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                // The query result is not kept; the call is made, then the gift lists of the games
                // already in items are reordered and 101 is posted.
                GiftStore.queryGifts(context);
                for (GameBean bean : items)
                {
                    GameGiftAdapter.reorderGifts(context, bean.giftList);
                }
                messageHandler
                        .sendEmptyMessage(101);
            }
        }.start();
    }

    /*
     * 绑定数据
     */
    protected void bindGame(final GameViewHolder holder, final GameBean gameBean,
            int position)
    {
        // The network icon is loaded only here; resetGame and fillGameInfo show only the
        // placeholder.
        holder.iconView.load(context, NetworkImageSource.create(gameBean.iconUrl));
        // 设置按钮状态
        ServerUtil.setBtnText(context, gameBean, holder.stateButton);
        // Brings the row's progress display in line with any running download for this game.
        DownloadHelp.updateProgress(listView, gameBean, context);
        // 监听器
        final ActionCallback callback = new ActionCallback()
        {
            @Override
            public void onAction(int action)
            {
                if (action == 1000)
                {
                    ServerUtil.setBtnAction(context, gameBean,
                            holder.stateButton);
                    DownloadHelp.updateProgress(listView, gameBean, context);
                }
                else if (action == 1001)
                {
                    reloadGiftCache();
                }
            }
        };
        View.OnClickListener onClickListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // One listener serves every clickable view in the row, so it dispatches on view
                // id: first the state button, then either gift button, and otherwise the gift rows
                // and the show-more text, which all open the gift detail screen.
                if (v.getId() == holder.stateButton.getId())
                {
                    // 按钮被点击
                    callback.onAction(1000);
                }
                else if (v.getId() == holder.gift1GetButton.getId() || v.getId() == holder.gift2GetButton.getId())
                {
                    // 取礼包
                    GameGiftBean gift;
                    // The first button maps to gift index 0 and the second to index 1, matching
                    // the two gift rows filled by fillGameInfo.
                    if (v.getId() == holder.gift1GetButton.getId())
                        gift = gameBean.getGift(0);
                    else
                        gift = gameBean.getGift(1);
                    // 已经领取
                    if (gift.checked)
                    {
                        // A claimed gift is not claimed again: its code is copied to the clipboard
                        // under the label mygift_copy, and a custom toast layout confirms the
                        // copy.
                        ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clip.setPrimaryClip(ClipData.newPlainText("mygift_copy", gift.value));
                        Toast copyToast = new Toast(context);
                        copyToast.setDuration(Toast.LENGTH_SHORT);
                        View edit = LayoutInflater.from(context).inflate(R.layout.market_gift_copy_toast, null);
                        copyToast.setView(edit);
                        copyToast.show();
                        return;
                    }
                    // 未领取
                    GiftDownloadDialog dialog = new GiftDownloadDialog(context);
                    // An unclaimed gift opens the claim dialog with the game's current button
                    // state, name, size, gift and icon; the row callback lets the dialog trigger
                    // the download or a cache reload.
                    dialog.setState(ServerUtil.getBtnState(context, gameBean));
                    dialog.setGameName(gameBean.name);
                    dialog.setSizeText(gameBean.size);
                    dialog.setGameId(gift.giftId);
                    dialog.setGift(gift);
                    dialog.setIconUrl(gameBean.iconUrl);
                    dialog.setListener(callback);
                    dialog.show();
                }
                else
                {
                    // Clicks on a gift row or on show-more pass the whole game as JSON under
                    // game_json to the detail screen.
                    Intent intent = new Intent(context, GameGiftDetailActivity.class);
                    intent.putExtra("game_json", gameBean.toJson());
                    context.startActivity(intent);
                }
            }
        };

        // The state button is wired for any gift count; with zero gifts it is the only listener
        // set.
        holder.stateButton.setOnClickListener(onClickListener);
        // Example: 1 gift wires only gift 1 and hides the divider; 2 gifts wire both gifts and
        // hide show-more and the divider; 3 or more also show and wire show-more and show the
        // divider.
        if (gameBean.getGiftCount() == 1)
        {
            holder.gift1GetButton.setOnClickListener(onClickListener);
            holder.gift1Layout.setOnClickListener(onClickListener);
            holder.dividerLine.setVisibility(View.GONE);
        }
        else if (gameBean.getGiftCount() >= 2)
        {
            if (gameBean.getGiftCount() == 2)
            {
                holder.showMoreText.setVisibility(View.GONE);
                holder.dividerLine.setVisibility(View.GONE);
            }
            else
            {
                holder.showMoreText.setVisibility(View.VISIBLE);
                holder.showMoreText.setOnClickListener(onClickListener);
                holder.dividerLine.setVisibility(View.VISIBLE);
            }
            holder.gift1GetButton.setOnClickListener(onClickListener);
            holder.gift2GetButton.setOnClickListener(onClickListener);
            holder.gift1Layout.setOnClickListener(onClickListener);
            holder.gift2Layout.setOnClickListener(onClickListener);
        }
    }

    /*
     * 重置数据
     */
    protected void resetGame(final GameViewHolder holder, GameBean gameBean,
            int position)
    {
        // Resets the reused button before the new game's name, placeholder icon and button text
        // are applied.
        holder.stateButton.resetButton();
        holder.nameText.setText(gameBean.name);
        holder.iconView.showResource(R.drawable.market_icon_default);
        ServerUtil.setBtnText(context, gameBean, holder.stateButton);
    }

    /*
     * 应用状态变化时刷新列表
     */
    @Override
    public void onEvent(int eventType, EventCenter.Event2 arg)
    {
        // Each event type carries its key in a different class, so the cast must match the type or
        // a ClassCastException is thrown.
        String name = null;
        boolean flag = false;
        switch (eventType)
        {
        case 1:
            EventCenter.PathEvent pe = (EventCenter.PathEvent) arg;
            name = pe.path;
            break;
        case 2:
            EventCenter.NameEvent ne = (EventCenter.NameEvent) arg;
            name = ne.name;
            break;
        case 4:
            EventCenter.StatusEvent se = (EventCenter.StatusEvent) arg;
            name = se.status;
            flag = se.flag;
            break;
        }
        // A StatusEvent with flag set refreshes the whole list; otherwise the list refreshes only
        // if the key equals the identifier of a listed game. Types 1 and 2 never set flag.
        if (eventType == 1
                || eventType == 2
                || eventType == 4)
        {
            if (flag)
            {
                notifyDataSetChanged();
            }
            else
            {
                // Iterating as AppBean relies on each GameBean being an AppBean; one match is
                // enough, so the loop breaks after the first refresh.
                for (AppBean item : items)
                {
                    if (name != null && name.equals(item.identifier))
                    {
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    /*
     * 所有礼包汇总信息
     */
    protected void fillGameInfo(final GameViewHolder holder,
            final GameBean gameBean, int position)
    {

        // Shows the placeholder icon; bindGame replaces it with the network image.
        holder.iconView.showResource(R.drawable.market_icon_default);
        holder.nameText.setText(gameBean.name);
        holder.sizeText.setText(gameBean.size);
        UiHelper.hideImage(context, holder.starImage, gameBean.star);
        holder.stateButton.setTag(gameBean.resId);
        // Opens the app detail using identifier, viewType and specialType; a click from a view
        // with the state button's id is ignored.
        holder.layout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // 按钮被点击
                if (v.getId() == holder.stateButton.getId())
                    return;
                DetailActivity.startFromId(context, gameBean.identifier,
                        gameBean.viewType, gameBean.specialType);
            }
        });
        // 控制礼包数量
        holder.gameLayout.setVisibility(View.VISIBLE);
        // gameLayout is made visible first because the row may be reused from a game with no
        // gifts; INVISIBLE for zero gifts keeps its space in the layout.
        if (gameBean.getGiftCount() == 0)
        {
            holder.gameLayout.setVisibility(View.INVISIBLE);
        }
        else if (gameBean.getGiftCount() == 1)
        {
            holder.gift1Layout.setVisibility(View.VISIBLE);
            holder.gift2Layout.setVisibility(View.GONE);
            GameGiftBean gift1 = gameBean.getGift(0); // 礼包信息
            // Removes the game name in 《》 from the title: for game X, the title 《X》新手礼包 becomes
            // 新手礼包. A title without that exact marker is left unchanged.
            String gift1Name = gift1.title.replace("《" + gameBean.name + "》", ""); // 礼包名字
            holder.gift1Name.setText(gift1Name);
            holder.gift1Name.setVisibility(View.VISIBLE);
            // The claimed code and the copy label appear only when the gift is checked and its
            // value is non-empty; otherwise the row shows the card description with HTML stripped
            // and the claim label.
            if (gift1.checked && !TextUtils.isEmpty(gift1.value))
            {
                // 已领取
                holder.gift1Content.setText(gift1.value);
                holder.gift1Content.setVisibility(View.VISIBLE);
                holder.gift1GetButton.setText(context.getString(R.string.market_gift_copy));
            }
            else
            {
                // 未领取
                holder.gift1Content.setText(FormatUtils.stripHtml(gift1.cardInfo));
                holder.gift1Content.setVisibility(View.VISIBLE);
                holder.gift1GetButton.setText(context.getString(R.string.market_gift_gift_get));
            }
            // Show-more stays hidden for a single gift.
            holder.showMoreText.setVisibility(View.GONE);
        }
        else if (gameBean.getGiftCount() >= 2)
        {
            // Same rules as the single-gift case, applied to gifts 0 and 1; gifts past index 1 are
            // not shown in the row.
            holder.gift1Layout.setVisibility(View.VISIBLE);
            holder.gift2Layout.setVisibility(View.VISIBLE);
            GameGiftBean gift1 = gameBean.getGift(0); // 礼包信息
            GameGiftBean gift2 = gameBean.getGift(1); // 礼包信息
            String gift1Name = gift1.title.replace("《" + gameBean.name + "》", ""); // 礼包名字
            holder.gift1Name.setVisibility(View.VISIBLE);
            holder.gift1Name.setText(gift1Name);
            if (gift1.checked && !TextUtils.isEmpty(gift1.value))
            {
                // 已领取
                holder.gift1Content.setText(gift1.value);
                holder.gift1Content.setVisibility(View.VISIBLE);
                holder.gift1GetButton.setText(context.getString(R.string.market_gift_copy));
            }
            else
            {
                // 未领取
                holder.gift1Content.setText(FormatUtils.stripHtml(gift1.cardInfo));
                holder.gift1Content.setVisibility(View.VISIBLE);
                holder.gift1GetButton.setText(context.getString(R.string.market_gift_gift_get));
            }

            String gift2Name = gift2.title.replace("《" + gameBean.name + "》", ""); // 礼包名字
            holder.gift2Name.setVisibility(View.VISIBLE);
            holder.gift2Name.setText(gift2Name);
            if (gift2.checked && !TextUtils.isEmpty(gift2.value))
            {
                // 已领取
                holder.gift2Content.setText(gift2.value);
                holder.gift2Content.setVisibility(View.VISIBLE);
                holder.gift2GetButton.setText(context.getString(R.string.market_gift_copy));
            }
            else
            {
                // 未领取
                holder.gift2Content.setText(FormatUtils.stripHtml(gift2.cardInfo));
                holder.gift2Content.setVisibility(View.VISIBLE);
                holder.gift2GetButton.setText(context.getString(R.string.market_gift_gift_get));
            }

            // Show-more appears only for 3 or more gifts, matching the listener that bindGame sets
            // on it.
            if (gameBean.getGiftCount() == 2)
            {
                holder.showMoreText.setVisibility(View.GONE);
            }
            else if (gameBean.getGiftCount() >= 3)
            {
                holder.showMoreText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected View createItemView()
    {
        return LayoutInflater.from(context).inflate(R.layout.market_gift_game,
                null);
    }

    protected GameViewHolder bindViews(View view)
    {
        GameViewHolder holder = new GameViewHolder();
        ImageView iconImage = (ImageView) view.findViewById(R.id.game_icon);
        holder.iconView = new ViewImageLoader(context, iconImage, R.drawable.market_icon_default);

        holder.layout = view.findViewById(R.id.gamelayout);
        holder.nameText = (TextView) view.findViewById(R.id.game_name);
        holder.sizeText = (TextView) view.findViewById(R.id.game_size);
        holder.starImage = (ImageView) view.findViewById(R.id.game_star);
        holder.gift1Layout = (RelativeLayout) view.findViewById(R.id.gift1);
        holder.gift2Layout = (RelativeLayout) view.findViewById(R.id.gift2);
        // Both gift rows reuse the same child ids, so the name and content views are looked up
        // inside each gift layout rather than the whole row; the get buttons use a different id in
        // each row.
        holder.gift1Name = (TextView) holder.gift1Layout.findViewById(R.id.market_gift_name);
        holder.gift1Content = (TextView) holder.gift1Layout.findViewById(R.id.market_gift_content);
        holder.gift2Name = (TextView) holder.gift2Layout.findViewById(R.id.market_gift_name);
        holder.gift2Content = (TextView) holder.gift2Layout.findViewById(R.id.market_gift_content);
        holder.showMoreText = (TextView) view.findViewById(R.id.gift_showmore);
        holder.dividerLine = view.findViewById(R.id.bottom_devider_line);
        holder.gameLayout = view.findViewById(R.id.game_gift_View);
        holder.gift1GetButton = (TextView) holder.gift1Layout
                .findViewById(R.id.market_gift_getgift);
        holder.gift2GetButton = (TextView) holder.gift2Layout
                .findViewById(R.id.market_gift_getgift2);
        holder.stateButton = (ProgressButton) view
                .findViewById(R.id.market_state);
        return holder;
    }

    /**
     * Caches a row's views so that binds avoid repeated findViewById calls; there is one holder
     * per inflated row.
     */
    public static class GameViewHolder
    {
        public View layout;
        public ViewImageLoader iconView;
        public TextView nameText;
        public TextView sizeText;
        public ImageView starImage;
        public RelativeLayout gift1Layout;
        public RelativeLayout gift2Layout;
        public TextView gift1Name;
        public TextView gift1Content;
        public TextView gift2Name;
        public TextView gift2Content;
        public TextView showMoreText;
        /**
         * Container for the gift rows; made INVISIBLE when a game has no gifts.
         */
        public View gameLayout;
        public TextView gift1GetButton;
        public TextView gift2GetButton;
        public ProgressButton stateButton;
        // 分隔线
        public View dividerLine;
    }
}
