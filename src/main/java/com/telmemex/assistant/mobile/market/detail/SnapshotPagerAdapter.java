/*
 * Presents a list of image URLs as ViewPager pages and repeats the list 500 times, so the user can
 * keep swiping past the last image. setData copies in the URLs and the package name.
 * instantiateItem inflates a page, maps the virtual position back to a real index by modulo,
 * starts the image load and makes a tap open SnapshotActivity at that index. The page view itself
 * is the key object, so destroyItem and isViewFromObject work on it directly.
 */
package com.telmemex.assistant.mobile.market.detail;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.image.NetworkImageSource;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;

import java.util.ArrayList;

public class SnapshotPagerAdapter extends PagerAdapter {
   private Context context;
   private ArrayList<String> urls = new ArrayList();
   private LayoutInflater inflater;
   private String packageName = "";

   String TAG = "SnapshotPagerAdapter";
   private boolean fromCache= false;
   public SnapshotPagerAdapter(Context context) {
      this.context = context;

      this.inflater = (LayoutInflater)context.getSystemService("layout_inflater");
   }

   public ArrayList<String> getUrls() {
      return this.urls;
   }

   /**
    * Copies the elements into the adapter's own list. The pager is not told here, so the caller
    * must call notifyDataSetChanged for the pages to refresh.
    */
   public void setData(ArrayList<String> urls ,String packageName) {
      this.urls.clear();
      this.urls.addAll(urls);
      this.packageName = packageName;
   }

   public String getUrl(int position) {
      return this.urls.get(position);
   }

   // 放大页数，配合取模实现循环翻页
   public int getCount() {
      // With 3 URLs the count is 1500; an empty list gives 0, so no page is built.
      return this.urls != null ? this.urls.size() * 500 : 0;
   }

   public void destroyItem(View view, int position, Object object) {
      ((ViewGroup)view).removeView((View)object);
   }

   public Object instantiateItem(ViewGroup parent, int i) {
      int mode = -1;
      ViewHolder holder = new ViewHolder();
      // The page is inflated without a parent and attached by hand with addView below, which is
      // what destroyItem undoes.
      View itemView = (LinearLayout)this.inflater.inflate(R.layout.market_snapshot_wide, (ViewGroup)null);
      holder.image = (ImageView)itemView.findViewById(R.id.market_imgView1);
      holder.loader = new ViewImageLoader(this.context, holder.image, mode);
      itemView.setTag(holder);
      parent.addView(itemView);

      ImageView img = holder.image;
      // With 3 URLs, position 1234 maps to index 1. The index is final so that the click listener
      // opens that same image.
      final int index = i % this.urls.size();
      this.loadImage(holder.loader, this.getUrl(index), index);
      img.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            SnapshotPagerAdapter.this.openSnapshot(index);
         }
      });
      return itemView;
   }

   /**
    * Passes the whole list, the package name and the tapped index. A failure to start the activity
    * is only printed.
    */
   public void openSnapshot(int idx) {
      try {
         Intent intent = new Intent(this.context, SnapshotActivity.class);
         intent.putStringArrayListExtra("URL_LIST", this.getUrls());
         intent.putExtra("packageName", this.packageName);
         intent.putExtra("idx", idx);
         this.context.startActivity(intent);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public boolean isViewFromObject(View view, Object object) {
      return view == object;
   }

   public void loadImage(ViewImageLoader loader, String url, int position) {
      NetworkImageSource source = NetworkImageSource.createScaled(url,true);
      loader.setSkipNetworkCheck(fromCache);
      loader.load(this.context, source);
   }

   private static class ViewHolder {
      ImageView image;
      ViewImageLoader loader;

      private ViewHolder() {
      }
   }
}
