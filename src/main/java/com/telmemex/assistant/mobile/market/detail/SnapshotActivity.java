/*
 * Shows full-screen, swipeable screenshots from the Intent's URL list, opening at the page given
 * by idx, with a line indicator tied to the pager. Each page is an ImageView loaded through
 * ViewImageLoader, using a BitmapCache that the activity owns and clears in onDestroy. Tapping an
 * image or the close button finishes the activity. The download button dispatches the package name
 * through EventCenter and shows a toast.
 */
package com.telmemex.assistant.mobile.market.detail;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.image.BitmapCache;
import com.telmemex.assistant.mobile.market.image.NetworkImageSource;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.viewpager.LinePageIndicator;

import java.util.List;

public class SnapshotActivity extends NdAnalyticsActivity {
    private Context context;
    private List<String> urls = null;
    private LinePageIndicator indicator;
    static String TAG = "SnapshotActivity";
    /**
     * Shared by every page's image source. It is created before the URL check, so onDestroy always
     * has a cache to clear.
     */
    BitmapCache imageLoader;
    private ViewPager pager;
    private String packageName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.market_soft_snapshot);
        context = this;
        imageLoader = new BitmapCache(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        urls = getIntent().getStringArrayListExtra("URL_LIST");
        // With no URLs, onCreate returns before the pager, indicator and buttons are wired,
        // leaving the bare layout. As a result, getCount never sees a null list.
        if(urls == null || urls.isEmpty()) {
            return;
        }
        packageName = getIntent().getStringExtra("packageName");
        pager = (ViewPager) findViewById(R.id.market_pager);
        int idx = getIntent().getIntExtra("idx", 0);
        pager.setAdapter(new SnapshotPagerAdapter());
        // The pager and the indicator both get idx, so they start on the same page.
        pager.setCurrentItem(idx);

        indicator = (LinePageIndicator) findViewById(R.id.market_indicator);
        indicator.setViewPager(pager);
        indicator.setCurrentItem(idx);

        ((TextView)findViewById(R.id.market_btn_close)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
      
        ((Button)findViewById(R.id.market_btn_download)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
	   
		        EventCenter.TextEvent e = new EventCenter.TextEvent();
		        e.text=packageName;
		        // Sends the package name as the text of event 18 to whatever EventCenter listener
		        // handles it; this screen stays open.
		        EventCenter.dispatch(18, e);
		        Toast.makeText(SnapshotActivity.this,R.string.snapshot_download_toast,Toast.LENGTH_SHORT).show();
				
			}
		});
        
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		imageLoader.clear();
	}

	class SnapshotPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			if(container==null){
        		return null;
        	}
			ImageView imageView = new ImageView(SnapshotActivity.this);
			imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			imageView.setScaleType(ScaleType.FIT_CENTER);
			LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(layoutParams);
            ViewImageLoader loader = new ViewImageLoader(context, imageView, -1);
            // Loads without the loader's network check; every page's source shares imageLoader as
            // its cache.
            loader.setSkipNetworkCheck(true);
            NetworkImageSource source = NetworkImageSource.createScaled(urls.get(position).toString(), false);
            source.setCache(imageLoader);
            source.setCircle(true);
            loader.load(context, source);
            ((ViewPager) container).addView(imageView);
			// The returned object must be the view added above, because isViewFromObject compares
			// by identity and destroyItem removes it as a View.
			return loader.getImageView();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
			
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
