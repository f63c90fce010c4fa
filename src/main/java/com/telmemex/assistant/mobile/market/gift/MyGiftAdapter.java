/*
 * Lists the gift packs the user has already claimed, each row showing the game, gift name, code,
 * expiry and a copy button. The constructor shows a reading message and calls
 * GiftStore.clearGifts. loadMyGifts then queries GiftStore on a background thread and hands the
 * result to the handler, which either appends the rows or shows an empty message. Rows are filled
 * by fillGiftViews, and the icon is loaded separately in bindGiftItem.
 */
package com.telmemex.assistant.mobile.market.gift;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.bean.GameGiftBean;
import com.telmemex.assistant.mobile.market.common.BaseListAdapter;
import com.telmemex.assistant.mobile.market.common.ListKey;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 我领取的礼包
 * 
 */
public class MyGiftAdapter extends BaseListAdapter
{
    /**
     * Message codes shared by loadMyGifts and handler: 100 carries the gift list in msg.obj, and
     * 101 has no payload.
     */
    private static int MSG_LOAD_GIFTS = 100;
    private static int MSG_EMPTY = 101;
    /**
     * A Handler built with no Looper argument binds to the thread that constructs the adapter, so
     * results are appended on that thread.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg)
        {
            if (msg.what == MSG_LOAD_GIFTS)
            {
                List<GameGiftBean> gifts = (List<GameGiftBean>) msg.obj;
                appendItems(gifts, true);
            }
            else if (msg.what == MSG_EMPTY)
            {
                // The empty message gets a click listener that does nothing.
                statusView.showMessage(context.getString(R.string.market_gift_has_not_get), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {

                    }
                });
            }
        };
    };

    @Override
    protected Object createHolder(View view)
    {
        return bindViews(view);
    }

    @Override
    protected void bindItem(Object holder, ListKey item, int position)
    {
        bindGiftItem((MyGiftViewHolder) holder, (GameGiftBean) item, position);
    }

    @Override
    protected void bindRow(Object holder, ListKey item, int position)
    {
        fillGiftViews((MyGiftViewHolder) holder, (GameGiftBean) item, position);
    }

    /*
     * 构造函数 @param activity @param listView
     */
    public MyGiftAdapter(Context activity, ListView listView)
    {
        super(activity, listView, null);
        // This message stays until loadMyGifts posts its result.
        statusView.showMessage(context.getString(R.string.market_gift_reading), null);
        GiftStore.clearGifts(context);
    }

    /**
     * 加载我的礼包
     */
    public void loadMyGifts()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                List<GameGiftBean> gifts = new ArrayList<GameGiftBean>();
                // The empty list created above is replaced at once by the query result, which must
                // be non-null because size() is called on it.
                gifts = GiftStore.queryGifts(context);
                try
                {
                    // Waits one second after the query before posting; an interrupt only logs the
                    // exception, and the result is still posted.
                    sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                // Zero gifts post MSG_EMPTY; otherwise the list travels in message.obj and is
                // appended on the handler's thread.
                if (gifts.size() <= 0)
                {
                    handler.sendEmptyMessage(MSG_EMPTY);
                }
                else
                {
                    android.os.Message message = handler.obtainMessage();
                    message.obj = gifts;
                    message.what = MSG_LOAD_GIFTS;
                    handler.sendMessage(message);
                }
            }
        }.start();
    }

    /*
     * 绑定礼包数据
     */
    protected void bindGiftItem(final MyGiftViewHolder holder,
            GameGiftBean giftBean, int position)
    {
        // The base bind runs first, then a new image loader is created on each bind to load the
        // icon from extraInfo.
        super.bindItem(holder, giftBean, position);
        new ViewImageLoader(context, holder.icon, R.drawable.market_icon_default).loadUrl(context, giftBean.extraInfo);
    }

    /*
     * 填充我的礼包数据
     */
    protected void fillGiftViews(final MyGiftViewHolder holder,
            final GameGiftBean giftBean, int position)
    {
        // gameName must be non-null because it is trimmed.
        holder.gameName.setText(giftBean.gameName.trim()); // 游戏名字
        holder.icon.setImageResource(R.drawable.market_icon_default);
        holder.availDate.setText(context.getString(R.string.market_gift_avail)
                + giftBean.availEndDate); // 有效期
        // Same title stripping as the game list: 《name》 is removed and the rest trimmed, so 《X》礼包
        // becomes 礼包.
        String gift1Name = giftBean.title.replace("《" + giftBean.gameName + "》",
                "");
        holder.giftName.setText(gift1Name.trim());
        holder.giftValue.setText(context
                .getString(R.string.market_gift_gift_value) + giftBean.value); // 礼包内容
        holder.copyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 复制到到剪贴版
                ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the code under the label mygift_copy and shows the custom copy toast, as
                // GameGiftAdapter2 does for claimed gifts.
                clip.setPrimaryClip(ClipData.newPlainText("mygift_copy",
                        giftBean.value));
                Toast copyToast = new Toast(context);
                copyToast.setDuration(Toast.LENGTH_SHORT);
                View edit = LayoutInflater.from(context).inflate(R.layout.market_gift_copy_toast, null);
                copyToast.setView(edit);
                copyToast.show();
            }
        });
    }

    @Override
    protected View createItemView()
    {
        return LayoutInflater.from(context).inflate(R.layout.market_gift_item_mygift, null);
    }

    protected MyGiftViewHolder bindViews(View view)
    {
        // Looks up the six row views once; fillGiftViews sets them on every bind.
        MyGiftViewHolder holder = new MyGiftViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.mygift_icon);
        holder.availDate = (TextView) view
                .findViewById(R.id.mygift_avail_date);
        holder.giftName = (TextView) view.findViewById(R.id.mygift_giftname);
        holder.giftValue = (TextView) view.findViewById(R.id.mygift_giftValue);
        holder.copyButton = (TextView) view.findViewById(R.id.mygift_copy);
        holder.gameName = (TextView) view.findViewById(R.id.mygift_game_name);
        return holder;
    }

    /**
     * Non-static inner class, so each holder keeps a reference to its adapter.
     */
    public class MyGiftViewHolder
    {
        public TextView gameName;
        public ImageView icon;
        public TextView availDate;
        public TextView giftName;
        public TextView giftValue;
        public TextView copyButton;
    }
}
