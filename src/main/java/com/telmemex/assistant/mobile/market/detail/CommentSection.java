/*
 * Builds the comment area of an app detail screen. loadComments runs two requests on a new thread:
 * one for a score summary and one for the first page of comments. It posts the results as messages
 * 500 and 501 to handler2, which fills the rating count, the star row and up to three preview
 * rows. The write-comment and see-all controls either open CommentAct or send message 11 to the
 * parent's handler. setupListView shows the full list and fetches later pages whenever the list is
 * scrolled to its end; page, totalPages and loading carry the paging state between those fetch
 * threads.
 */
package com.telmemex.assistant.mobile.market.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.bean.ReportInfo;
import com.telmemex.assistant.mobile.market.bean.AppBean2;
import com.telmemex.assistant.mobile.market.common.UiHelper;
import com.telmemex.assistant.mobile.market.support.CompaignClient;
import com.telmemex.assistant.mobile.market.util.PackageChecker;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;
import com.telmemex.assistant.mobile.market.web.HttpHelper;

import java.util.ArrayList;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommentSection {

	/**
	 * loadRunnable replaces this with the page-1 list, and scroll fetches later append to it. The
	 * adapter keeps the list object this field held when setupListView ran, so only additions to
	 * that same object show up in the full list.
	 */
	public ArrayList<ReportInfo> comments = new ArrayList<ReportInfo>();
	
	private Context context;

	LayoutInflater inflater;
	
	private AppBean2 appInfo2;
	
	private View rootView;

	private TextView scoreNum;
	private LinearLayout scoreStar;
	private View toAllButton;
	private View sampleView;

	public Handler parentHandler;
	
	CommentAdapter adapter = null;

	public CommentSection(GameDetailView parent, NdAnalyticsActivity context, View contentView, AppBean2 appInfo2) {
		
		this.context = context;
		rootView = contentView;
		this.appInfo2 = appInfo2;
		// Both openAllComments and the scroll loader talk to GameDetailView through this handler.
		this.parentHandler = parent.handler;
		
		inflater = LayoutInflater.from(this.context);
		
		bindViews();
		
	}

	/**
	 * Each call starts a fresh thread. Nothing touches views there; all view work waits for
	 * handler2.
	 */
	public void loadComments() {
		new Thread(loadRunnable).start();
	}
	
	private void bindViews() {

		scoreNum = (TextView) rootView.findViewById(R.id.market_detail_comment_score_num);
		scoreStar = (LinearLayout) rootView.findViewById(R.id.market_detail_comment_score_star);
		toAllButton = rootView.findViewById(R.id.market_comment_to_all);
		toAllButton.setOnClickListener(clickListener);
		sampleView = rootView.findViewById(R.id.market_comment_all_sample_v);

		rootView.findViewById(R.id.market_detail_to_comment).setOnClickListener(clickListener);
		
	}

	private Runnable loadRunnable = new Runnable() {
		public void run() {

			// Asks for the score summary by the app's resource id. An empty response sends no 500
			// message, so the score views keep their layout values.
			String url = "http://reviews.example/Service/GetData.aspx?ResourceType=1&ResourceID=" + appInfo2.resId + "&Format=json";
			String result = HttpHelper.fetchText(url);
			if (!TextUtils.isEmpty(result)) {
				Message msg = new Message();
				msg.what = 500;
				msg.obj = result;
				handler2.sendMessage(msg);
			}

			// This runs even when the score request returned nothing. fetchComments returns an
			// empty list rather than null, so message 501 is always sent and showTopComments
			// always runs.
			comments = fetchComments(appInfo2.resId, 1);

			Message msg = new Message();
			msg.what = 501;
			msg.obj = comments;
			handler2.sendMessage(msg);
		}
	};
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the section, so
	 * showScore and showTopComments update views on that thread.
	 */
	private Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 500:
				showScore(msg);
				break;
			case 501:
				showTopComments(msg);
				break;
			}
		}
	};

	private OnClickListener clickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.market_detail_to_comment:
				openCommentEditor();
				break;
			case R.id.market_comment_to_all:
				openAllComments();
				break;
			}
		}
	};

	/**
	 * Returns an empty list, never null, when the page is past the known total, the response is
	 * empty, or parsing fails early. For example, once totalPages is 4, asking for page 5 returns
	 * at once without a request. Because tp is read with optInt, a response without tp yields 0
	 * and sets totalPages to 0.
	 */
	private ArrayList<ReportInfo> fetchComments(int resid, int page) {

		ArrayList<ReportInfo> comments = new ArrayList<ReportInfo>();
		
		if (totalPages != -1) {
			if (page > totalPages)
				return comments;
		}
		
		String url = "http://reviews.example/Service/GetComment.aspx?ResourceType=1&ResourceID=" 
			+ resid + "&Format=json&PageIndex=" + page;
		String result = HttpHelper.fetchText(url);
		
		if (TextUtils.isEmpty(result))
			return comments;
		
		try {
			JSONObject object = new JSONObject(result);
			JSONArray commentArray2 = object.getJSONArray("list"); 
			int tp = object.optInt("tp");
			if (tp >= 0)
				totalPages = tp;
			for (int i = 0; i < commentArray2.length(); i++) 
				comments.add(new ReportInfo(commentArray2.getJSONObject(i)));
		} catch (Exception e) {
				e.printStackTrace();
		}

		return comments;
	}
	
	/**
	 * Reads the comments field rather than msg.obj; loadRunnable assigned that field before
	 * sending 501. Slots fill in order, so two comments fill slots 1 and 2 and leave slot 3 as it
	 * was. The see-all button is shown when there is at least one comment and hidden when there
	 * are none.
	 */
	protected void showTopComments(Message msg) {
		
		ArrayList<ReportInfo> comments2 = this.comments;
		
		ArrayList<ReportInfo> top3 = new ArrayList<ReportInfo>();
		for (int i = 0; i < 3 && i < comments2.size(); i++)
			top3.add(comments2.get(i));
		
		int count = top3.size();
		
		if (count > 0) {
			addCommentView(top3.get(0), (LinearLayout)rootView.findViewById(R.id.detail_comment_content_all_1));
			toAllButton.setVisibility(View.VISIBLE);
			sampleView.setVisibility(View.VISIBLE);
		}
		else {
			toAllButton.setVisibility(View.GONE);
		}
		if (count > 1)
			addCommentView(top3.get(1), (LinearLayout)rootView.findViewById(R.id.detail_comment_content_all_2));
		if (count > 2) 
			addCommentView(top3.get(2), (LinearLayout)rootView.findViewById(R.id.detail_comment_content_all_3));
	}
	
	/**
	 * The container is cleared first, so a repeated load replaces its row instead of stacking a
	 * second one.
	 */
	private void addCommentView(ReportInfo comment, LinearLayout container) {

		container.removeAllViews();
		
		View convertView = inflater.inflate(R.layout.market_comment_item, null);
		
		TextView username = (TextView) convertView.findViewById(R.id.market_comment_item_username);
		LinearLayout starLayout = (LinearLayout) convertView.findViewById(R.id.market_comment_item_score_star);
		TextView data = (TextView) convertView.findViewById(R.id.market_comment_item_data);
		// Preview rows show one ellipsized line. The full-list rows built by CommentAdapter do not
		// set this.
		data.setSingleLine();
		data.setEllipsize(TruncateAt.END);
		TextView time = (TextView) convertView.findViewById(R.id.market_comment_item_time);
		
		username.setText(comment.userName);
		// Integer division turns state into filled stars, e.g. state 7 gives 3.
		UiHelper.hideLayout(context, starLayout, comment.state / 2, R.drawable.market_star_choose, R.drawable.market_star_unchoose);
		data.setText(comment.data);
		// The time text is whatever precedes the first space in packageName, with slashes turned
		// into dashes; for example, "1/2/3 x" shows as "1-2-3".
		int index = comment.packageName.indexOf(" ");
		time.setText(comment.packageName.substring(0, index).replace("/", "-"));
		
		container.addView(convertView);
	}
	
	/**
	 * The count comes from the integer "join" in the response, while the stars come from
	 * appInfo2.star. A missing or non-numeric join throws before either view is touched, so both
	 * stay unchanged.
	 */
	protected void showScore(Message msg) {
		try {
			JSONObject object = new JSONObject((String) msg.obj);
			int count = object.getInt("join");
			scoreNum.setText("" + count);
			UiHelper.hideLayout(context, scoreStar, appInfo2.star, R.drawable.market_star_choose, R.drawable.market_star_unchoose);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The parent decides what message 11 does. Nothing happens when no parent handler was given.
	 */
	protected void openAllComments() {
		if (parentHandler != null)
			parentHandler.sendEmptyMessage(11);
	}

	/**
	 * Shows a toast and stops unless the package named by appInfo2.identifier is installed. With
	 * no saved nickname, one is derived from the MD5 hex of the IMEI. That digest is 32
	 * characters, so the result is "***" followed by its first two hex characters.
	 */
	protected void openCommentEditor() {

    	if (!isAppInstalled()) {
			Toast.makeText(context, "您要安装后才能评论哦!", Toast.LENGTH_SHORT).show();
			return;
		}
    	
    	String nickName = CompaignClient.loadNickName();
    	if (TextUtils.isEmpty(nickName)) {
        	String imei = DeviceUtil.getImei(context);
        	nickName = DigestUtils.md5Hex(imei);
        	if (nickName.length() > 2)
        		nickName = "***" + nickName.substring(0, 2);
    	}
    	
		Intent intent = new Intent(context, CommentAct.class);
		intent.putExtra("appName", appInfo2.resName);
		intent.putExtra("resId", appInfo2.resId);
		intent.putExtra("nickName", nickName);
		context.startActivity(intent);
    }
    
	private boolean isAppInstalled() {
    	if (PackageChecker.hasInstalledPackage(context, appInfo2.identifier))
    		return true;
    	else
    		return false;
    }
    
	/**
	 * page is the last page merged into the list, with page 1 coming from loadComments. totalPages
	 * of -1 means no response has given a page count yet. loading is 1 while a scroll fetch holds
	 * the slot and 0 otherwise.
	 */
	public int page = 1;
	private volatile int loading = 0;
	public int totalPages = -1;
	
	/**
	 * Call this after the comments field holds the list the adapter should track.
	 */
	public void setupListView(ListView commentList) {
		
		commentList.setVisibility(View.VISIBLE);
		adapter = new CommentAdapter(context, comments);
		commentList.setAdapter(adapter);

		commentList.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, 
					int visibleItemCount, int totalItemCount) {
				// Counts as the end when the last visible row is within one of the last item. For
				// example, 20 items with the first visible at 15 and 5 visible gives 20 >= 19.
				// Each such callback starts a thread, and the synchronized check on loading lets
				// only one of them fetch.
				boolean reachEnd = (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
				if (!reachEnd)
					return;
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						
				    	synchronized (CommentSection.this) {
				    		if (loading != 0)
				    			return;
				    		loading = 1;
				    	}
						// Stops at the final page, e.g. page 3 of 3 makes no request, and frees
						// the slot before returning.
						if (totalPages != -1) {
							if (page >= totalPages) {
								loading = 0;
								return;
							}
						}
				    	
						// While totalPages is still -1, next equals page, so the current page is
						// requested again.
						int next = page;
						if (totalPages != -1) {
							if (page < totalPages)
								next = page + 1;
						}

						final ArrayList<ReportInfo> comments2 = fetchComments(appInfo2.resId, next);
						// page advances only when rows came back, so an empty or failed fetch is
						// tried again on the next scroll to the end.
						if (comments2.size() > 0)
							page = next;
						
						// The comments are added and the change is announced through parentHandler
						// so addAll and notifyDataSetChanged run on that handler's thread.
						parentHandler.post(new Runnable() {

							@Override
							public void run() {
								if (comments2.size() > 0)
									comments.addAll(comments2);
								adapter.notifyDataSetChanged();
							}
						});
						
				    	// The slot is freed right after posting, which can be before the posted
				    	// append has run.
				    	loading = 0;
					}
				}).start();

			}
			
		});
		
	}

	/**
	 * Wraps the given list without copying it. getCount reads that same object, so addAll followed
	 * by notifyDataSetChanged is enough to show new rows.
	 */
	class CommentAdapter extends BaseAdapter {

		ArrayList<ReportInfo> comments = new ArrayList<ReportInfo>();
		private LayoutInflater inflater;

		public CommentAdapter(Context context, ArrayList<ReportInfo> comments2) {
			inflater = LayoutInflater.from(context);
			comments = comments2;
		}

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			return comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows keep their CommentViewHolder in the view tag, so findViewById runs only
		 * for newly inflated rows. Stars and time follow the same rules as addCommentView.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ReportInfo reportInfo = (ReportInfo)getItem(position);
			CommentViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.market_comment_item, null);
				holder = new CommentViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.market_comment_img);
				holder.username = (TextView) convertView.findViewById(R.id.market_comment_item_username);
				holder.starLayout = (LinearLayout) convertView.findViewById(R.id.market_comment_item_score_star);
				holder.data = (TextView) convertView.findViewById(R.id.market_comment_item_data);
				holder.time = (TextView) convertView.findViewById(R.id.market_comment_item_time);
				convertView.setTag(holder);
			} else {
				holder = (CommentViewHolder) convertView.getTag();
			}

			holder.username.setText(reportInfo.userName);
			
			int state = reportInfo.state / 2; // 星星
			UiHelper.hideLayout(context, holder.starLayout, state, R.drawable.market_star_choose, R.drawable.market_star_unchoose);
			
			holder.data.setText(reportInfo.data);

			String time = reportInfo.packageName;

			int index = time.indexOf(" ");
			holder.time.setText(time.substring(0, index).replace("/", "-"));
			return convertView;
		}
	}

	class CommentViewHolder {
		public ImageView icon;
		public TextView username;
		public LinearLayout starLayout;
		public TextView data;
		public TextView time;
	}
	
}
