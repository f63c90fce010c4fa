/*
 * Header row above the gift list showing a game's icon, name, gift count and a ProgressButton for
 * its download state. setGameBean stores the game and rebuilds the whole layout. refreshState
 * redraws the state onto the existing button, and does nothing until both a game and a button
 * exist.
 */
package com.telmemex.assistant.mobile.market.gift;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.DownloadHelp;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.bean.GameBean;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.widget.ProgressButton;

public class GameGiftHeaderView extends RelativeLayout {

    private Context context;
    GameBean gameBean;
    ViewImageLoader iconLoader;
    TextView gameNameView;
    TextView giftCountView;
    /**
     * Public so GameGiftAdapter's dialog callback can pass it to ServerUtil.setBtnAction; each
     * initView call replaces it with the button from the new layout.
     */
    public ProgressButton stateButton;

    public GameGiftHeaderView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Requires a non-null game, because initView reads its fields directly. Each call replaces the
     * header with a freshly inflated layout and rebinds stateButton to it.
     */
    public void setGameBean(GameBean gameBean) {
        this.gameBean = gameBean;
        initView();
    }

    public void initView() {
        // Removing the old children keeps a single header when setGameBean runs again, as it does
        // at activity start and again in showGameDetail.
        removeAllViews();
        View headerView = LayoutInflater.from(context).inflate(R.layout.market_game_all_gift_header, null);
        ImageView gameIconView = (ImageView) headerView.findViewById(R.id.game_gift_game_icon);
        iconLoader = new ViewImageLoader(context, gameIconView, R.drawable.market_icon_default);
        iconLoader.loadUrl(context, gameBean.iconUrl);
        gameNameView = (TextView) headerView.findViewById(R.id.game_gift_detail_game_name);
        
        giftCountView = (TextView) headerView.findViewById(R.id.game_gift_count);
        gameNameView.setText(gameBean.name);
        // The count text joins two string resources around getGiftCount, for example prefix + 3 +
        // suffix.
        String giftDescription = context.getString(R.string.market_gift_all) + gameBean.getGiftCount() + context.getString(R.string.market_gift_all_gift);
        giftCountView.setText(giftDescription);
        stateButton = (ProgressButton) headerView.findViewById(R.id.market_state);

        stateButton.setTag(gameBean.resId);
        ServerUtil.setBtnText(context, gameBean, stateButton);
        DownloadHelp.updateProgress(stateButton, gameBean, context);
        // A click performs the action for the current state, updates the progress, then refreshes
        // the button text.
        stateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ServerUtil.setBtnAction(context, gameBean, stateButton);
                DownloadHelp.updateProgress(stateButton, gameBean, context);
                refreshState(); 
            }
        });

        addView(headerView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }

    public void refreshState() {
        if (gameBean != null && stateButton != null) {
            // Resetting first means text and progress come only from the game's current state, not
            // from what the button showed before.
            stateButton.resetButton();
            stateButton.setTag(gameBean.resId);
            ServerUtil.setBtnText(context, gameBean, stateButton);
            DownloadHelp.updateProgress(context,stateButton,gameBean);
        }
    }
}
