/*
 * Interleaves a server-supplied list of banner, ad-group and other items into a paged list of
 * apps, filling slots with ads from AdvertManager. refresh must run first: it fetches the
 * recommended items and ads and stores the result in mixedItems. Until then, or when loading
 * produced nothing, mix returns its input unchanged. mix is called once per page; itemIndex and
 * slotCounter persist between calls so the one-in-five rhythm continues across pages, and offset 1
 * resets them.
 */
package com.telmemex.assistant.mobile.market.action;

import android.content.Context;

import com.solvelia.ad.AdvertSDKManager;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.ItemWrapper;
import com.telmemex.assistant.mobile.market.bean.home.AdvertGroup;
import com.telmemex.assistant.mobile.market.bean.home.AppSection;
import com.telmemex.assistant.mobile.market.bean.home.HomePage;
import com.telmemex.assistant.mobile.market.common.PageResult;
import com.telmemex.assistant.mobile.market.helper.AdvertManager;
import com.telmemex.assistant.mobile.market.util.AppGlobals;

import java.util.ArrayList;
import java.util.List;

public class RecommendMixer {

    /**
     * Picks the ad position code in resolveAdPositionCode.
     */
    private int sourceType;
    /**
     * Null until refresh succeeds, and it stays null when the API returns no page or the ad list
     * is null.
     */
    private List<ItemWrapper> mixedItems;
    /**
     * Index of the next mixed item to place.
     */
    private int itemIndex;
    /**
     * Slot counter whose multiples of 5 receive a mixed item.
     */
    private int slotCounter;

    public RecommendMixer(int sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * 刷新广告位.
     */
    public void refresh() {
        // Runs MarketApi and AdvertManager on the calling thread.
        loadAds();
    }

    /**
     * 混合广告和推荐文件.
     */
    public List<ItemWrapper> mix(List<ItemWrapper> items, int offset) {
        if (items == null || mixedItems == null) {
            return items;
        }
        int refreshIndex = 1, position = 0;
        List<ItemWrapper> mixedList = new ArrayList<ItemWrapper>();
        List<ItemWrapper> recommends = null;
        // Offset 1 marks the first page: counters reset and up to four leading items are pulled
        // out into a recommendation group.
        if (offset == 1) {
            // 初始化混合参数
            itemIndex = 0;
            slotCounter = 0;
            // 获取前面4个推荐应用
            recommends = sliceHead(items);
            if (recommends != null) {
                // position starts past the pulled items, so they appear only inside the group.
                position = recommends.size();
            }
            // 判断首个是不是类型1的部分
            if (!mixedItems.isEmpty() && mixedItems.get(0).getStyle() != 1) {
                refreshIndex = 0;
                slotCounter = 1;
            } else {
                refreshIndex = 1;
            }
        }
        // Example with a style 1 first item and 10 items: slot 0 takes mixed item 0, slots 1–4
        // take items 4–7, slot 5 takes mixed item 1, slots 6–7 take items 8–9, and slot 8 breaks
        // with slotCounter left at 8 for the next page.
        for (; ; slotCounter++) {
            if (slotCounter % 5 == 0 && itemIndex < mixedItems.size()) {
                mixedList.add(mixedItems.get(itemIndex++));
            } else {
                if (position >= items.size()) {
                    break;
                }
                mixedList.add(items.get(position++));
            }
        }
        // 添加到列表头部.
        if (recommends != null) {
            ItemWrapper wrapper = buildGroupItem(recommends);
            // Index 1 would be out of bounds on an empty list.
            mixedList.add(mixedList.isEmpty() ? 0 : refreshIndex, wrapper);
        }
        return mixedList;
    }

    /**
     * 加载广告
     */
    private void loadAds() {
        Context ctx = AppGlobals.getAppContext();
        PageResult pageResult = MarketApi.getRecommendApps(ctx, sourceType);
        List<ItemWrapper> data = null;
        // Items are used only when the result reports a positive offset.
        if (pageResult.offset > 0) {
            data = pageResult.items;
        }
        String pos = resolveAdPositionCode();
        // A sourceType with no position code gets no ads, but its items are still kept.
        List<AdvertSDKManager.AdvertInfo> ads = pos != null ? AdvertManager.loadAdverts(ctx, pos) : new ArrayList<AdvertSDKManager.AdvertInfo>();
        mixedItems = attachAds(data, ads);
    }

    private String resolveAdPositionCode() {
        String pos = null;
        switch (sourceType) {
        case 0:
            pos = "2201";
            break;
        case -1:
            pos = "45";
            break;
        case -2:
            pos = "46";
            break;
        }
        return pos;
    }

    /**
     * 给数据注入广告信息.
     */
    private List<ItemWrapper> attachAds(List<ItemWrapper> items, List<AdvertSDKManager.AdvertInfo> ads) {
        if (items == null || ads == null) {
            return null;
        }
        List<ItemWrapper> mixed = new ArrayList<ItemWrapper>();
        for (ItemWrapper item : items) {
            if (item.getStyle() == 1) {
                HomePage hp = (HomePage) item.getValue();
                // Banners are kept even when no ads are left.
                if (hp.getBannerCount() > 0 && !ads.isEmpty()) {
                    hp.setBanners(takeAds(ads, hp.getBannerCount()));
                }
                mixed.add(item);
            } else if (item.getStyle() == 2) {
                AdvertGroup group = (AdvertGroup) item.getValue();
                // The group's type is used as its ad count; a group that gets no ads is dropped.
                if (group.getType() > 0 && !ads.isEmpty()) {
                    group.setAdverts(takeAds(ads, group.getType()));
                    mixed.add(item);
                }
            } else {
                mixed.add(item);
            }
        }
        return mixed;
    }

    /**
     * Take Ads
     */
    private List<AdvertSDKManager.AdvertInfo> takeAds(List<AdvertSDKManager.AdvertInfo> ads, int count) {
        // Ads are removed from the front of the shared list, so each ad is placed once and in
        // order.
        if (count > ads.size()) {
            count = ads.size();
        }
        List<AdvertSDKManager.AdvertInfo> result = new ArrayList<AdvertSDKManager.AdvertInfo>();
        for (; count > 0 && !ads.isEmpty(); count--) {
            result.add(ads.remove(0));
        }
        return result;
    }

    private List<ItemWrapper> sliceHead(List<ItemWrapper> items) {
        if (items != null && !items.isEmpty()) {
            // subList is a view backed by items, not a copy.
            return items.subList(0, 4 > items.size() ? items.size() : 4);
        }
        return null;
    }

    /**
     * Build a Position Section.
     */
    private ItemWrapper buildGroupItem(List<ItemWrapper> items) {
        List<AppBean> apps = new ArrayList<AppBean>();
        for (ItemWrapper item : items) {
            // Only style 0 items with a value become apps in the group.
            if (item.getStyle() == 0 && item.getValue() != null) {
                apps.add((AppBean) item.getValue());
            }
        }
        AppSection section = new AppSection();
        section.setName("小编推荐");
        section.setApps(apps);
        return new ItemWrapper<AppSection>(section);
    }

}
