/*
 * Shows hot search words in batches of 15, laid out as three columns of five. In each full batch,
 * up to one word per column is marked at random to be shown with an icon. initHotV must run first:
 * it loads the list, moves the word equal to the previous query to the front, marks words, and
 * renders the first batch. showNextBatchWord advances the start index by one batch and re-renders.
 * A tap on a word posts a message carrying the word's text to the supplied handler.
 */
package com.telmemex.assistant.mobile.market.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.support.HotWordLoader;
import com.telmemex.assistant.mobile.market.bean.AppTypeBean;
import com.telmemex.assistant.mobile.market.search.SearchV5Activity;
import com.telmemex.assistant.mobile.market.util.AsyncImageLoader;
import com.telmemex.assistant.mobile.market.util.install.ScreenUtil;

import java.util.ArrayList;
import java.util.Random;

/**
 * 随机展示热词
 */
public class HotWordViewHelper {
    
    /***
     * 每批热词分3列显示
     */
    public static final int WORD_COL_NUM = 3;
    
    /***
     * 每列显示词的个数
     */
    public static final int WORD_ROW_NUM = 5;
    
    /***
     * 每批显示词的个数
     */
    public static final int WORD_ONE_BATCH_NUM = WORD_COL_NUM * WORD_ROW_NUM;
    
    /***
     * 现在总共有多少批词
     */
    public static int BATCH_NUM = HotWordLoader.minWordCount / WORD_ONE_BATCH_NUM;
    
    /**
     * 全部热词
     */
    private ArrayList<AppTypeBean> hotWordAllL;
    
    /**
     * 从第几个词开始展示
     */
    private int hotWordSta = 0;
    
    /**
     * Root view that holds the three column containers, which showOneBatchWord finds by id.
     */
    public LinearLayout hotV;
    
    private Context mContext;
    private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
    
    private Handler mHandler;
    
    private LayoutInflater layoutInflater;
    
    private SearchV5Activity activity;
    
    public HotWordViewHelper(Activity activity, Context context, LinearLayout hotV, Handler handler) {
        
        // The activity must be a SearchV5Activity, or this cast throws.
        this.activity = (SearchV5Activity)activity;
        this.mContext = context;
        this.hotV = hotV;
        mHandler = handler;
        layoutInflater = LayoutInflater.from(mContext);
    }
    
    public void initHotV(String oldWord, boolean forceTryUpdate) {
        
        hotWordAllL = HotWordLoader.loadHotWords(forceTryUpdate);
        // Every reload starts again at the first batch.
        hotWordSta = 0;
        
        AppTypeBean hitWord = null;
        int index = -1;
        // Exact, case-sensitive match on name, and only the first match is moved. For example, a
        // hit at index 7 goes to index 0, and indexes 0–6 each shift up by one.
        for (int i = 0; i < hotWordAllL.size(); i++) {
            if (hotWordAllL.get(i).name.equals(oldWord)) {
                hitWord = hotWordAllL.get(i);
                index = i;
                break;
            }
        }
        if (index != -1) {
            hotWordAllL.remove(index);
            hotWordAllL.add(0, hitWord);
        }
        
        // Batch starts are multiples of 15, e.g. 0 and 15 when BATCH_NUM is 2. Words after the
        // last full batch counted by BATCH_NUM are never marked here.
        for (int i = 0; i < BATCH_NUM; i++) {
            setImg(i * WORD_ONE_BATCH_NUM);
        }
        
        showOneBatchWord();
    }
    
    /**
     * 在一批热词的每一列中随机选中一个热词，共选中3个。
     * 
     * @param i
     */
    private void setImg(int i) {
        
        // offset[k] is the row chosen in column k. A new array is all zeros, so the loop below
        // always runs at least once.
        int[] offset = new int[3];
        Random ran = new Random();
        // Redraws until neighbouring columns differ, so marks in columns 1 and 2, and in columns 2
        // and 3, never share a row. Columns 1 and 3 may share a row.
        while (offset[0] == offset[1] || offset[1] == offset[2]) {
            // With WORD_ROW_NUM 5 this yields a row from 0 to 4.
            offset[0] = (int) (Math.abs(ran.nextInt()) % (WORD_ROW_NUM));
            offset[1] = (int) (Math.abs(ran.nextInt()) % (WORD_ROW_NUM));
            offset[2] = (int) (Math.abs(ran.nextInt()) % (WORD_ROW_NUM));
        }
        
        // Column c of the batch covers indexes i+5c to i+5c+4. For example, i=15 with offsets 2,
        // 0, 4 marks indexes 17, 20 and 29. Indexes past the list's end are skipped, so a short
        // list gets fewer marks.
        if (i + offset[0] < hotWordAllL.size())
            hotWordAllL.get(i + offset[0]).selected = true;
        if (i + WORD_ROW_NUM + offset[1] < hotWordAllL.size())
            hotWordAllL.get(i + WORD_ROW_NUM + offset[1]).selected = true;
        if (i + WORD_ROW_NUM * 2 + offset[2] < hotWordAllL.size())
            hotWordAllL.get(i + WORD_ROW_NUM * 2 + offset[2]).selected = true;
    }
    
    /**
     * 从 hotWordSta 开始展示一批热词。
     */
    public void showOneBatchWord() {
        
        ArrayList<AppTypeBean> show = new ArrayList<AppTypeBean>();
        
        // Copies up to 15 words starting at hotWordSta. Near the end of the list the batch is
        // shorter, and the later columns then get fewer rows or none.
        int showTmp = -1;
        for (int i = 0; i < WORD_ONE_BATCH_NUM; i++) {
            showTmp = hotWordSta + i;
            if (showTmp >= hotWordAllL.size())
                break;
            show.add(hotWordAllL.get(showTmp));
        }
        
        LinearLayout one = (LinearLayout) hotV.findViewById(R.id.market_hot_v_1);
        // Each column reads its own slice of the batch: items 0–4, 5–9 and 10–14.
        setOneCol(0, show, one);
        one = (LinearLayout) hotV.findViewById(R.id.market_hot_v_2);
        setOneCol(WORD_ROW_NUM, show, one);
        one = (LinearLayout) hotV.findViewById(R.id.market_hot_v_3);
        setOneCol(WORD_ROW_NUM * 2, show, one);
    }
    
    /**
     * 从 sta 开始填充一列热词。
     * 
     * @param sta
     * @param oneV
     * @param one
     */
    private void setOneCol(int sta, ArrayList<AppTypeBean> oneV, LinearLayout one) {
        
        // Rebuilds the column on every call, so item views from the previous batch are discarded.
        one.removeAllViews();
        // Row heights are 44 dp for a plain word and 92 dp for a word with an icon.
        int pxForNormal = ScreenUtil.dpToPxScaled(44);
        int pxForHasIcon = ScreenUtil.dpToPxScaled(46 * 2);
        
        for (int i = 0; i < this.WORD_ROW_NUM; i++) {
            int index = sta + i;
            if (index >= oneV.size())
                break;
            
            final AppTypeBean item = oneV.get(index);
            
            int height = 0;
            View view = layoutInflater.inflate(R.layout.hotword_info_item_layout, null);
            View viewItemAll = view.findViewById(R.id.hotword_info_item_all);
            final ImageView imageView = (ImageView) view.findViewById(R.id.hotword_info_item_image);
            TextView textView = (TextView) view.findViewById(R.id.hotword_info_item_text);
            textView.setText(item.name);
            textView.invalidate();
            
            // The word is stored in the tag so the click listener can read it back from the
            // clicked view.
            viewItemAll.setTag(item.name);
            viewItemAll.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    
                    // sendMessage queues the word, so the handler processes it later on its own
                    // looper, not inside this click.
                    Message msg = new Message();
                    msg.what = 3001;
                    msg.obj = (String) view.getTag();
                    mHandler.sendMessage(msg);
                }
            });
            
            // Only words marked by setImg that also have type 1 get the taller row and an icon.
            if (item.selected && item.type == 1) {
                height = pxForHasIcon;
                // 热词配图
                imageView.setVisibility(View.VISIBLE);
                // The loader may return a cached drawable right away. Otherwise the callback sets
                // it later, but only if the loaded URL still equals this item's iconUrl.
                Drawable cacheImage = asyncImageLoader.loadImage(item.iconUrl, new AsyncImageLoader.ImageLoadCallback() {
                    
                    @Override
                    public void imageLoaded(Drawable imageDrawable, String mImageUrl) {
                        
                        if (mImageUrl.equals(item.iconUrl)) {
                            imageView.setImageDrawable(imageDrawable);
                        }
                    }
                    
                });
                if (cacheImage != null) {
                    imageView.setImageDrawable(cacheImage);
                }
            }
            else {
                height = pxForNormal;
                imageView.setVisibility(View.GONE);
            }
            
            // The view was inflated without a parent, so this explicit height is what sizes the
            // row.
            one.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        }
    }
    
    /**
     * 切换到下一批热词。
     */
    public void showNextBatchWord() {
        
        // Wraps by minWordCount, not by the list size. With minWordCount 30, the start goes 0 → 15
        // → 0.
        hotWordSta = (hotWordSta + WORD_ONE_BATCH_NUM) % HotWordLoader.minWordCount;
        showOneBatchWord();
    }
    
}
