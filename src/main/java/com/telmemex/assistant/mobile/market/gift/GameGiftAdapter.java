/*
 * Fills a list with one game's gifts and handles claiming or copying each gift. loadGameDetail
 * prepares the game on a worker thread and moves already-claimed gifts to the end. It then posts
 * to the main-thread handler, whose showGameDetail stores the game in gameBean and appends its
 * gifts. Each row shows either the claimed code with a copy button or the card info with a claim
 * button that opens GiftDownloadDialog. The dialog's callback either runs the header's download
 * action or rereads the saved gifts and redraws. setHeaderView has to be called before events or
 * dialog callbacks arrive, since both call refreshState on the header without a null check.
 */
package com.telmemex.assistant.mobile.market.gift;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.DownloadHelp;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.bean.GameBean;
import com.telmemex.assistant.mobile.market.bean.GameGiftBean;
import com.telmemex.assistant.mobile.market.common.BaseListAdapter;
import com.telmemex.assistant.mobile.market.common.ListKey;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class GameGiftAdapter extends BaseListAdapter implements EventCenter.EventListener2 {

    /**
     * Header shown above the list; the dialog callback uses its stateButton and calls refreshState
     * on it after every registered event.
     */
    GameGiftHeaderView headerView2;
    public void setHeaderView(GameGiftHeaderView headerView) {
        headerView2 = headerView;
    }

    public class GiftViewHolder {
        public TextView nameView;
        public TextView contentView;
        public TextView usageView;
        public TextView deadlineView;
        public TextView getButton;
        public ImageView moreButton;
        public RelativeLayout detailLayout;
        public RelativeLayout layout;
    }
    
    public GameGiftAdapter(Context context, ListView listView, String category) {
        super(context, listView, category);
        // Event types 1, 2 and 4 all end in onEvent, which refreshes the header's state button.
        EventCenter.addListener(1, this);
        EventCenter.addListener(2, this);
        EventCenter.addListener(4, this);
    }
    
    @Override
    protected Object createHolder(View view) {
        return buildHolder(view);
    }
    
    @Override
    protected void bindRow(Object holder, ListKey item, int position) {
        bindGiftView((GiftViewHolder)holder, (GameGiftBean)item, position);
    }
    
    /**
     * gift.checked picks one of two row modes. In claimed mode the content shows the saved code
     * and the button copies it. In unclaimed mode the content shows HTML-stripped card info and
     * the button opens the claim dialog. The method reads gameBean, so rows can only be bound
     * after showGameDetail has set it.
     */
    protected void bindGiftView(final GiftViewHolder holder, final GameGiftBean gift, final int position) {
        // This removes the game name in 《 》 brackets from the title, for example "《Foo》Starter
        // pack" with name "Foo" gives "Starter pack". replaceAll reads the pattern as a regular
        // expression, so the name is quoted to be matched literally.
        String realTitle = gift.title.replaceAll("\u300a" + Pattern.quote(gameBean.name) + "\u300b", "");
        holder.nameView.setText(realTitle);
        if (gift.checked) {
            holder.contentView.setText(gift.value);
            holder.getButton.setText(context.getString(R.string.market_gift_copy));
        } else {
            holder.getButton.setText(context.getString(R.string.market_gift_gift_get));
            holder.contentView.setText(FormatUtils.stripHtml(gift.cardInfo));
        }
        holder.deadlineView.setText(gift.availEndDate);
        holder.usageView.setText(FormatUtils.stripHtml(gift.description));

        // The dialog sends 1000 from its download button, which runs the same action as the
        // header's state button and updates its progress. It sends 1001 when the claim result is
        // closed or the dialog is backed out, which rereads the saved gifts.
        final GameGiftAdapter2.ActionCallback callback = new GameGiftAdapter2.ActionCallback() {
            @Override
            public void onAction(int action) {
                if (action == 1000) {
                    ServerUtil.setBtnAction(context, gameBean, headerView2.stateButton);
                    DownloadHelp.updateProgress(listView, gameBean, context);
                    headerView2.refreshState(); 
                } else if (action == 1001) {
                    refreshGiftList();
                }
            }
        };

        holder.getButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gift.checked) {
                    // The code goes on the clipboard under the label "mygift_copy", and a toast
                    // with a custom layout confirms it.
                    ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText("mygift_copy", gift.value));

                    Toast toast = new Toast(context);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(LayoutInflater.from(context).inflate(R.layout.market_gift_copy_toast, null));
                    toast.show();
                } else {
                    Dialog downLoadDialog = new GiftDownloadDialog(context);
                    // The game's current button state decides what the dialog builds: states 4 and
                    // 5 claim the gift at once, and any other state shows the download prompt
                    // first.
                    int giftState = ServerUtil.getBtnState(context, gameBean);
                    ((GiftDownloadDialog)downLoadDialog).setState(giftState);
                    ((GiftDownloadDialog)downLoadDialog).setGameName(gameBean.name);
                    ((GiftDownloadDialog)downLoadDialog).setSizeText(gameBean.size);
                    ((GiftDownloadDialog)downLoadDialog).setGameId(gift.giftId);
                    ((GiftDownloadDialog)downLoadDialog).setGift(gift);
                    ((GiftDownloadDialog)downLoadDialog).setIconUrl(gameBean.iconUrl);
                    ((GiftDownloadDialog)downLoadDialog).setListener(callback);

                    downLoadDialog.show();
                }
            }
        });
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            int i = 0;
            @Override
            public void onClick(View v) {
                // Only opening is animated, sliding in from the top; closing hides the details at
                // once. The icon switches between the "less" and "more" images to match.
                if(holder.detailLayout.getVisibility() == View.GONE) {
                    holder.detailLayout.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.market_gift_from_top_in);
                    holder.detailLayout.startAnimation(animation);
                    holder.moreButton.setImageResource(R.drawable.market_gift_detail_less);
                }  else {
                    holder.detailLayout.setVisibility(View.GONE);
                    holder.moreButton.setImageResource(R.drawable.market_gift_more_detail);
                }
                i++;
            }
        });
    }
    
    /**
     * On a worker thread, queryGifts rereads the saved gifts and refreshes the GiftStore cache.
     * reorderGifts then marks claimed gifts in the current game's list and moves them last, and
     * message 10001 makes the handler redraw on the main thread.
     */
    private void refreshGiftList() {
        new Thread() {
            @Override
            public void run() {
                GiftStore.queryGifts(context);
                reorderGifts(context, gameBean.giftList);
                handler.sendEmptyMessage(10001);
            }
        }.start();
    }
    
    // Moves gifts that were already claimed to the end of the list.
    public static void reorderGifts(Context context,ArrayList<GameGiftBean> items) {
        // Copying into an array lets the loop null out claimed entries in place while both groups
        // keep their order. Example: [A, B, C] with B claimed gives the array [A, null, C] and
        // checked [B], and the list is rebuilt as [A, C, B].
        GameGiftBean[] initItems = items.toArray(new GameGiftBean[items.size()]);
        ArrayList<GameGiftBean> checkedItems = new ArrayList<GameGiftBean>();
        for (int i = 0; i < initItems.length; i++) {
            // A non-empty saved value for this gift id counts as claimed; the value and the
            // checked flag are copied onto the item so its row shows the code.
            String giftValue = GiftStore.getSavedGiftValue(context,initItems[i]);
            if (!TextUtils.isEmpty(giftValue)) {
                initItems[i].value = giftValue;
                initItems[i].checked = true;
                checkedItems.add(initItems[i]);
                initItems[i] = null;
            }
        }
        items.clear();
        for (int i = 0; i < initItems.length; i++) {
            if (initItems[i] != null)
                items.add(initItems[i]);
        }
        for (GameGiftBean item : checkedItems) {
            items.add(item);
        }
    }
    
    /**
     * A null game or gift list skips reordering, but message 10000 is still posted; showGameDetail
     * then returns early for a null game.
     */
    public void loadGameDetail(final GameBean detail) {
        new Thread() {
            @Override
            public void run() {
                MarketApi.prepareGame(context, detail);
                if (detail != null && detail.giftList != null)
                    reorderGifts(context, detail.giftList);
                Message msg = handler.obtainMessage();
                msg.what = 10000;
                msg.obj = detail;
                handler.sendMessage(msg);
            }
        }.start();
    }

    @Override
    protected View createItemView() {
        return LayoutInflater.from(context).inflate(R.layout.game_detail_gift, null);
    }

    protected GiftViewHolder buildHolder(View item) {
        GiftViewHolder holder = new GiftViewHolder();
        holder.nameView = (TextView)item.findViewById(R.id.detail_gift_name);
        holder.contentView = (TextView)item.findViewById(R.id.detail_gift_content);
        holder.usageView = (TextView)item.findViewById(R.id.detail_gift_usage);
        holder.deadlineView = (TextView)item.findViewById(R.id.detail_gift_deadline);
        holder.getButton = (TextView)item.findViewById(R.id.detail_gift_get);
        holder.moreButton = (ImageView) item.findViewById(R.id.detail_gfit_more_or_less);
        holder.layout = (RelativeLayout) item.findViewById(R.id.detail_gift_layout);
        holder.detailLayout = (RelativeLayout) item.findViewById(R.id.detail_more_layout);
        return holder;
    }
    
    /**
     * Game whose gifts are listed; it is set on the main thread in showGameDetail and read by row
     * binding and the click callbacks.
     */
    GameBean gameBean;

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * adapter, so worker threads post here to touch views. Message 10001 redraws the rows and
     * 10000 shows a loaded game.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10001) {
                GameGiftAdapter.this.notifyDataSetChanged();
            } else if (msg.what == 10000) {
                showGameDetail((GameBean)msg.obj);
            }
        }
    };

    /**
     * The game's gifts are passed to the base adapter's appendItems, and then the header is
     * rebuilt for the new game.
     */
    public void showGameDetail(GameBean detail) {
        if (detail == null)
            return;
        this.gameBean = detail;
        List<GameGiftBean> giftList = this.gameBean.giftList;
        appendItems(giftList, true);
        if (headerView2 != null)
            headerView2.setGameBean(detail);
    }

    @Override
    public void onEvent(int eventType, EventCenter.Event2 event) {
        // The event type and payload are not read; every registered event just refreshes the
        // header's button.
        headerView2.refreshState();
    }
}
