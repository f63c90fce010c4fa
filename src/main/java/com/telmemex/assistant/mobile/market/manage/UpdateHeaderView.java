/*
 * Inflates a header layout that holds its own nested list and opens the detail screen for a
 * clicked entry. Click positions index directly into itemList, so that list must hold its entries
 * in the order the nested list shows them.
 */
package com.telmemex.assistant.mobile.market.manage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.common.UpdateListView;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Header view for the update list.
 */
public class UpdateHeaderView {
	private LayoutInflater inflater;
	private RelativeLayout headerView;
	private UpdateListView updateListView;
	private ListView headerList;
	private List<AppBean> itemList = new ArrayList<AppBean>();
	private Context context;

	public static boolean isHeaderShown = false;

	/**
	 * Builds a header bound to the given list view and context.
	 */
	public UpdateHeaderView(Context context, UpdateListView listView) {
		this.context = context;
		this.updateListView = listView;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Inflates and wires the header layout.
	 *
	 * @return the header view instance
	 */
	public View createHeaderView() {
		// Each call inflates a new layout and replaces the stored header and nested list
		// references.
		headerView = (RelativeLayout) View.inflate(context,
				R.layout.market_soft_uninstall_view_item_update_head1, null);
		headerList = ((ListView) headerView.findViewById(R.id.market_gress_listview));
		headerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onItemClicked(position);
			}
		});
		return headerView;
	}

	private void onItemClicked(int position) {
		// A position beyond the size of itemList makes get throw, and items that are not AppBean
		// are ignored. The detail screen opens with the package name, the view type and source
		// code 44.
		Object item = itemList.get(position);
		if (item instanceof AppBean) {
			AppBean appBean = (AppBean) item;
			if (DetailActivity.isAppCenter()) {
				DetailActivity.startFromId(context, appBean.getPackageName(), appBean.viewType,
						44);
			} else {
				DetailActivity.startFromId(context, appBean.getPackageName(), appBean.viewType,
						44);
			}
		}
	}
}
