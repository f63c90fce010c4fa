/*
 * Recommended-app list bound to a ListView, built on RecommendListAdapter. loadData fetches apps
 * for packageName on a cached thread and hands them to loadFirstPage on the main thread. bindItem
 * and onScroll decide when the visible rows count as seen and pass that position range to
 * reportPositions. reportPositions queues each identifier at most once per instance and reports
 * only while autoLoad is set. autoLoad, firstVisible, lastVisible, scrolling, refreshing,
 * endReached and items belong to the base class.
 */
package com.telmemex.assistant.mobile.market.detail;

import android.content.Context;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ListView;

import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.common.ListKey;
import com.telmemex.assistant.mobile.market.common.PageResult;
import com.telmemex.assistant.mobile.market.common.RecommendListAdapter;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.core.UploadRecordReporter;
import com.telmemex.assistant.mobile.market.support.PackageFilter;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class RecommendSection  extends RecommendListAdapter {
	
	/**
	 * loadData queries this field, not the constructor argument, and it stays null until
	 * setPackageName is called.
	 */
	private String packageName;

	public void setPackageName(String packageName){
		this.packageName = packageName;
	}
	
	public RecommendSection(Context context, ListView listView, String packageName) {
		super(context, listView, packageName);
	}

	@Override
	protected void loadData(String packageName) {
		
        ThreadUtils.executeCached(new Runnable() {
            public void run() {
                final PageResult result;
                if(autoLoad){
                	result = MarketApi.getAppsByPackage(context, RecommendSection.this.packageName, -1);
                }else{
                	result = MarketApi.getAppsByPackage(context, RecommendSection.this.packageName, -2);
                }
                if (result.items == null || result.items.size() == 0) {
                    // no more results
                    AppGlobals.postToMainThread(new Runnable() {
                        public void run() {
                            showLoadEnd();
                        }
                    });
                } else {
                    if (prefetchEnabled) {
                        PackageFilter.removeInstalled(context, result.items);
                    }
                    AppGlobals.postToMainThread(new Runnable() {
                        public void run() {
                            loadFirstPage(result.items, result.fromCache,1);
                            pageIndex++;
                        }
                    });
                }
            }
        });
	}

	/**
	 * Runs for every bound row and sets hasScrolled, which arms onScroll's one-time report. A
	 * report starts only when the row being bound is the computed last position and the list is
	 * idle and consistent. For example, with firstVisible 4 and lastVisible 10, lastPos is 9 and
	 * positions 3 to 9 are reported. With firstVisible 0 and lastVisible 6, positions 0 to 6 are
	 * reported.
	 */
	@Override
	protected void bindItem(final ViewHolder holder, AppBean bean, final int position) {
		
        super.bindItem(holder,bean,position);
		
		hasScrolled = true;
		Log.e("====", "======recommond-pos：" + position);
		
		// 自动上报
		if(listView == null || !autoLoad || refreshing){
			return;
		}
		
		int lastPos;
		
		if (firstVisible == 0) {
			lastPos = lastVisible;
		} else {
			if (lastVisible - 1 > 0)
				lastPos = lastVisible - 1;
			else
				lastPos = 0;
		}
			
		// Once the end is reached, lastPos is clamped to the last existing item so it never points
		// past items.
		if (endReached && items.size() <= lastPos) {
			lastPos = items.size() - 1;
		}

		if (lastVisible == 0)
			return;
		
		if (position != lastPos)
			return;
		
		if (scrolling)
			return;
		
		if (firstVisible > lastVisible)
			return;
		
		try {
			final int last = lastPos;
			ThreadUtils.executeCached(new Runnable() {
				@Override
				public void run() {
					int first;
					if (firstVisible == 0)
						first = 0;
					else 
						if (firstVisible - 1 > 0)
							first = firstVisible - 1;
						else 
							first = 0;

					reportPositions(first, last);
					
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private List<Integer> unUploadedPositions = new ArrayList<Integer>();
	private List<String> unUploadedIds = new ArrayList<String>();
	
	/**
	 * Synchronized because several cached threads may call it, and they all share the two lists. A
	 * queued identifier is never queued again, while positions are cleared after each pass.
	 */
	private synchronized void reportPositions(final int firstVisiblePosition, final int lastVisiblePosition) {
		
		// 记录未上报的位置
		for (int index = firstVisiblePosition; index <= lastVisiblePosition; index++) {
			AppBean item = (AppBean) items.get(index);
			String identifier = item.identifier;
			if (unUploadedIds.size() > 0) {
				boolean exists = false;
				for (int i = 0; i < unUploadedIds.size(); i++) {
					String curId = unUploadedIds.get(i);
					if (identifier.equals(curId)) {
						exists = true;
					}
				}
				if (exists == false) {
					unUploadedPositions.add(index);
					unUploadedIds.add(identifier);
				}
			} else {
				unUploadedPositions.add(index);
				unUploadedIds.add(identifier);
			}
		}
		List<AppBean> appInfos = new ArrayList<AppBean>();
		// 有需要上报的数据
		Log.e("====", "====unUploadedPos：" + unUploadedPositions.toString());
		for (int index = 0; index < unUploadedPositions.size(); index++) {
			AppBean info = (AppBean) items.get(unUploadedPositions.get(index));
			if (info != null && !"0".equals(info.resId)) {
				appInfos.add(info);
			}
		}
		if (appInfos.size() > 0 && autoLoad) {
			MarketApi.reportActions(context, UploadRecordReporter.typeOne, appInfos);
			appInfos.clear();
		}
		unUploadedPositions.clear();
	}

	/**
	 * hasReported limits onScroll to a single report; refreshing reopens it.
	 */
	private boolean hasScrolled = false;
	private boolean hasReported = false;
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		// 自动上报
		if (!hasScrolled || hasReported)
			if (!refreshing)
				return;
		
		refreshing = false;
		hasReported = true;

		final int firstVisiblePosition = listView.getFirstVisiblePosition();
		final int lastVisiblePosition =  listView.getLastVisiblePosition();
		Log.e("====", "====recommond-onScroll" +"firstVisiblePosition：" + firstVisiblePosition + "--lastVisiblePosition:" + lastVisiblePosition);
		
		ThreadUtils.executeCached(new Runnable() {
			
			@Override
			public void run() {

				reportPositions(firstVisiblePosition, lastVisiblePosition-1);
			}
		});
		
	}

	/**
	 * Rows bound while scrolling go through bindItem too, so the same report checks apply.
	 */
	@Override
	protected void bindItemScrolling(Object holder, ListKey key, int position) {
		bindItem((ViewHolder)holder, (AppBean) key, position);
	}

}
