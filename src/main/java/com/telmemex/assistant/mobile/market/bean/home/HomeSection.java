/*
 * Common view of a home section: the apps it shows, returned by getAppList.
 */
package com.telmemex.assistant.mobile.market.bean.home;

import com.telmemex.assistant.mobile.market.bean.AppBean;

import java.util.List;

public interface HomeSection {
    public List<AppBean> getAppList();
}
