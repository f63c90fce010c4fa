/*
 * Lets the user write a comment and pick a one-to-five-star score, then posts it on a background
 * thread. onCreate binds the views, then reads the item name, numeric id and nickname from the
 * launching Intent. A single click listener routes the back button, the five stars and the add
 * button. The star methods set rating and redraw the stars. submit checks the text and the
 * network, sets the submitting flag and starts CommentSubmitter on a new thread. The result comes
 * back through handler: success finishes the screen and failure clears the flag.
 */
package com.telmemex.assistant.mobile.market.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.util.CommentSubmitter;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;

public class CommentAct extends NdAnalyticsActivity {

    private Context context;
    /**
     * Set in submit and cleared only by a failure message, so a tap while a post is in flight
     * shows a toast instead of starting a second thread.
     */
    private boolean submitting = false;

	private static int starOnRes;
	private static int starOffRes;

	static{
		starOnRes = R.drawable.comment_star_big_choose;
		starOffRes = R.drawable.comment_star_big_unchoose;
	}

	private TextView titleView;
	private Button backButton;
	private EditText contentEdit;
	private View addButton;
	private String appName = "";
	private String nickName = "";
	/**
	 * Numeric id from the Intent, 0 when the extra is absent; it is sent as a string.
	 */
	private int resId;

	/**
	 * Always twice the chosen star count. The default matches what selectFourStars sets, so a post
	 * with no star tapped scores as four stars.
	 */
	private String rating = "8";
	private ImageView star1;
	private ImageView star2;
	private ImageView star3;
	private ImageView star4;
	private ImageView star5;

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_act_comment);

        context = this;

		// bindViews must run first, because loadIntentExtras writes into titleView, which is null
		// until it is bound.
		bindViews();
		loadIntentExtras();
	}

	private void loadIntentExtras() {
		Intent intent = getIntent();
		// getStringExtra returns null for a missing extra, so appName and nickName can end up null
		// despite their empty-string defaults.
		appName = intent.getStringExtra("appName");
		resId = intent.getIntExtra("resId", 0);
		nickName = intent.getStringExtra("nickName");
		titleView.setText(appName);
	}

	private void bindViews() {
		backButton = (Button) findViewById(R.id.market_nav_back);
		backButton.setOnClickListener(clickListener);
		titleView = (TextView) findViewById(R.id.market_nav_title);
		contentEdit = (EditText) findViewById(R.id.comment_content);
		contentEdit.setCursorVisible(true);
		contentEdit.requestFocus();
		
		star1 = (ImageView) findViewById(R.id.comment_star_1);
		star1.setOnClickListener(clickListener);
		star2 = (ImageView) findViewById(R.id.comment_star_2);
		star2.setOnClickListener(clickListener);
		star3 = (ImageView) findViewById(R.id.comment_star_3);
		star3.setOnClickListener(clickListener);
		star4 = (ImageView) findViewById(R.id.comment_star_4);
		star4.setOnClickListener(clickListener);
		star5 = (ImageView) findViewById(R.id.comment_star_5);
		star5.setOnClickListener(clickListener);
		
		addButton = findViewById(R.id.comment_add);
		addButton.setOnClickListener(clickListener);
	}

	protected void loadUpdateInfo() {
		finish();
	}

	protected void submit(){
        if(submitting){
            Toast.makeText(context, "评论正在发布中...", Toast.LENGTH_SHORT).show();
            return;
        }
		final String content = contentEdit.getText().toString();
		// Counts String.length, so a four-character comment gets the warning toast and nothing is
		// sent, while five characters pass.
		if(TextUtils.isEmpty(content) || content.length() < 5){
			Toast.makeText(context, "评论内容最少五个字", Toast.LENGTH_SHORT).show();
			return;
		}
        if(!DeviceUtil.isNetworkAvailable(context)){
            Toast.makeText(context, "请检查网络", Toast.LENGTH_SHORT).show();
            return;
        }
		submitting = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
                // Runs off the UI thread. The submitter gets handler so its result arrives as a
                // message rather than touching views here.
                CommentSubmitter.submitComment(handler, nickName, String.valueOf(resId), content, rating);
			}
		}).start();
	}

	/**
	 * Built with the no-argument constructor while the activity is constructed on the main thread,
	 * so messages run on the UI looper. what 1 means success; what 2 carries an error String in
	 * obj. Any other code is ignored and leaves submitting set.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				Toast.makeText(context, "评论发表成功", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 2:
				submitting = false;
				String error = (String) msg.obj;
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            switch (id) {
            case R.id.market_nav_back:
                loadUpdateInfo();
                break;
            case R.id.comment_star_1:
                selectOneStar();
                break;
            case R.id.comment_star_2:
                selectTwoStars();
                break;
            case R.id.comment_star_3:
                selectThreeStars();
                break;
            case R.id.comment_star_4:
                selectFourStars();
                break;
            case R.id.comment_star_5:
                selectFiveStars();
                break;
            case R.id.comment_add:
                submit();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Each select method lights stars 1 to n and dims the rest; for example, three stars gives
     * rating "6" with star4 and star5 off.
     */
    protected void selectFiveStars() {
		rating = "10";
		star1.setImageResource(starOnRes);
		star2.setImageResource(starOnRes);
		star3.setImageResource(starOnRes);
		star4.setImageResource(starOnRes);
		star5.setImageResource(starOnRes);
	}

	protected void selectFourStars() {
		rating = "8";
		star1.setImageResource(starOnRes);
		star2.setImageResource(starOnRes);
		star3.setImageResource(starOnRes);
		star4.setImageResource(starOnRes);
		star5.setImageResource(starOffRes);
	}

	protected void selectThreeStars() {
		rating = "6";
		star1.setImageResource(starOnRes);
		star2.setImageResource(starOnRes);
		star3.setImageResource(starOnRes);
		star4.setImageResource(starOffRes);
		star5.setImageResource(starOffRes);
	}

	protected void selectTwoStars() {
		rating = "4";
		star1.setImageResource(starOnRes);
		star2.setImageResource(starOnRes);
		star3.setImageResource(starOffRes);
		star4.setImageResource(starOffRes);
		star5.setImageResource(starOffRes);
	}

	protected void selectOneStar() {
		rating = "2";
		star1.setImageResource(starOnRes);
		star2.setImageResource(starOffRes);
		star3.setImageResource(starOffRes);
		star4.setImageResource(starOffRes);
		star5.setImageResource(starOffRes);
	}
}
