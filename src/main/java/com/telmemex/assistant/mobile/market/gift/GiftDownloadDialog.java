/*
 * Dialog that either offers to download a game or claims one of its gifts, chosen in onCreate from
 * the value given to setState. Callers set the name, size, icon, gift, gift id and listener before
 * show, because onCreate and showResult read them. In the claim path a worker thread requests a
 * card for gameId, and the handler shows the result two seconds later. A returned code is saved
 * through GiftStore.insertGift. The listener gets 1000 when download is chosen and 1001 when the
 * dialog is closed from the result view or backed out.
 */
package com.telmemex.assistant.mobile.market.gift;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.bean.CardBean;
import com.telmemex.assistant.mobile.market.bean.GameGiftBean;
import com.telmemex.assistant.mobile.market.cache.MarketDatabaseHelper;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.util.FormatUtils;

public class GiftDownloadDialog extends Dialog {

	private Context context;
	/**
	 * Set by casting the context in the constructor, so the dialog has to be built from an
	 * NdAnalyticsActivity.
	 */
	private NdAnalyticsActivity activity;
	private GameGiftBean gift;
	/**
	 * Stays -1 until setState is called; any value other than 4 or 5, this default included, gives
	 * the download view.
	 */
	private int state = -1;
	private String iconUrl;
	private String gameName;
	private String sizeText;
	private String gameId;
	private View loadingView;
	private View resultView;
	/**
	 * Hides the loading layout, reveals the result layout and hands showResult the CardBean, which
	 * may be null.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadingView.setVisibility(View.GONE);
			resultView.setVisibility(View.VISIBLE);
			CardBean card = (CardBean) msg.obj;
			showResult(card);
		}
	};
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public void setSizeText(String sizeText) {
		this.sizeText = sizeText;
	}

	public void setGameId(String gameId) {
		this.gameId=gameId;
	}

	public void setGift(GameGiftBean gift) {
		this.gift=gift;
	}

	public GiftDownloadDialog(Context context) {
		super(context);
		this.context = context;
		activity = (NdAnalyticsActivity) this.context;
	}

	private GameGiftAdapter2.ActionCallback listener;

	public void setListener(GameGiftAdapter2.ActionCallback callback) {
		listener = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// onCreate runs on the first show, so the state has to be set before show for this choice
		// to see it.
		if (state == 5 || state == 4) {
			buildGettingView();
		} else {
			buildDownloadView();
		}
	}

	private void buildDownloadView() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.market_gift_download_dialog, null);
		TextView nameView = (TextView) view.findViewById(R.id.market_gift_dialog_name);
		TextView sizeView = (TextView) view.findViewById(R.id.market_gift_dialog_size);
		final ImageView iconView = (ImageView) view.findViewById(R.id.market_gift_dialog_icon);
		ViewImageLoader iconLoader = new ViewImageLoader(getContext(),iconView,R.drawable.market_icon_default);
		final TextView cancelButton = (TextView) view.findViewById(R.id.market_gift_dialog_cancle_btn);
		final TextView downloadButton = (TextView) view.findViewById(R.id.market_gift_dialog_download_btn);
		// Cancel only dismisses. Download first sends 1000 so the adapter starts the game's
		// action, then closes; the listener is called here without a null check, so it must be set
		// for this view.
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					if(v.getId() == cancelButton.getId()) {
						dismiss();
					} else {
						if (v.getId() == downloadButton.getId()) {
							listener.onAction(1000);
							dismiss();
						}
					}
			}
		};
		cancelButton.setOnClickListener(l);
		downloadButton.setOnClickListener(l);
		// Name, size and icon each keep the layout's defaults when their value was never set.
		if(gameName!=null){
			nameView.setText(gameName);
		}
		if(sizeText!=null){
			sizeView.setText(sizeText);
		}
		if(iconUrl!=null){
			iconLoader.loadUrl(getContext(), iconUrl);
		}
		setContentView(view);
		// Passes a fixed code and a short label to the activity's showMessage; the result view
		// uses the same code with other labels for each outcome.
		activity.showMessage(context, 69001616, "waz");
	}

	/**
	 * Looks up views from the claim layout, so it only works after buildGettingView has set that
	 * layout as content.
	 */
	public void showResult(CardBean card) {
		TextView getFailure = (TextView) findViewById(R.id.getting_fail);
		TextView getResultTitle = (TextView) findViewById(R.id.gettting_result_title);
		TextView getResultTao = (TextView) findViewById(R.id.getting_result_text_tao);
		TextView getGiftTv = (TextView) (findViewById(R.id.gift_value));
		TextView getGiftUsage = (TextView) findViewById(R.id.getting_gift_usage);
		TextView getGiftTip = (TextView) findViewById(R.id.gift_tv_tip1);
		TextView getCopy = (TextView) findViewById(R.id.getting_copy);
		TextView getUsageTitle = (TextView) findViewById(R.id.market_gift_dialog_usage_title);
		final TextView getGiftValueTV = (TextView) findViewById(R.id.getting_gift_value);
		ImageView closeIcon = (ImageView) findViewById(R.id.getting_gift_close);
		getCopy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Copies whatever the value view shows, which is the first returned code.
				String tag = (String) getGiftValueTV.getText();
				ClipboardManager cmb = (ClipboardManager) getContext()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setPrimaryClip(ClipData.newPlainText("mygift_copy",
						tag));
				Toast toast = new Toast(getContext());
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(LayoutInflater.from(getContext()).inflate(
						R.layout.market_gift_copy_toast, null));
				toast.show();
			}
		});
		closeIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onAction(1001);
				dismiss();
			}
		});
		// A null card, a null list and an empty list all count as failure. Only the failure text
		// stays visible, and nothing is saved.
		if (card == null || card.cards == null || card.cards.size() == 0) {
			getFailure.setVisibility(View.VISIBLE);
			getResultTitle.setVisibility(View.GONE);
			getResultTao.setVisibility(View.GONE);
			getGiftTv.setVisibility(View.GONE);
			getGiftUsage.setVisibility(View.GONE);
			getGiftTip.setVisibility(View.GONE);
			getCopy.setVisibility(View.GONE);
			getGiftValueTV.setVisibility(View.GONE);
			getUsageTitle.setVisibility(View.GONE);
			activity.showMessage(context, 69001616, "lqsb");
			return;
		}

		getGiftUsage.setText(FormatUtils.stripHtml(gift.description));
		// Type 2 reveals an extra line and swaps the title for the finish string; other types keep
		// the layout's title.
		if (card.type == 2) {
			getResultTao.setVisibility(View.VISIBLE);
			getResultTitle.setText(getContext().getString(
					R.string.market_gift_get_finish));
			activity.showMessage(context, 69001616, "th");
		} else {
			getResultTao.setVisibility(View.GONE);
			activity.showMessage(context, 69001616, "lh");
		}
		// Only the first code is used, even if more come back.
		getGiftValueTV.setText(card.cards.get(0));

		// Before saving, the gift is filled in: extraInfo takes the icon URL and value takes the
		// code. insertGift then drops the GiftStore cache, so the next lookup rereads the table.
		gift.extraInfo = iconUrl;
		gift.gameName = gameName;
		gift.value = card.cards.get(0);
		gift.status = card.currentTime;
		SQLiteDatabase db = MarketDatabaseHelper.getInstance(getContext())
				.getDb();
		GiftStore.insertGift(db, gift);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Fires after the dialog closes, in either view, so the list rereads the saved gifts.
		if (listener != null)
			listener.onAction(1001);
	}

	private void buildGettingView() {
		setContentView(R.layout.market_gift_gettting);
		loadingView = findViewById(R.id.market_gift_loading_layout);
		resultView = findViewById(R.id.market_gift_getting_result_layout);
		((TextView) findViewById(R.id.market_loading_text)).setText(getContext().getString(R.string.market_gift_getting));
		fetchGiftResult();
	}
	

	public void fetchGiftResult() {
		new Thread() {
			@Override
			public void run() {
				// gameId holds the gift id the adapter passed through setGameId.
				CardBean card = MarketApi.getAppDetail(getContext(), gameId);
				Message msg = handler.obtainMessage();
				msg.obj = card;
				// The 2000 ms delay keeps the loading view up for at least two seconds after the
				// reply arrives.
				handler.sendMessageDelayed(msg, 2000);
			}
		}.start();
	}
}
