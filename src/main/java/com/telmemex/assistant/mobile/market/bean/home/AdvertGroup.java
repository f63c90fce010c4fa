/*
 * Pairs an int type with a list of AdvertSDKManager.AdvertInfo entries; setAdverts stores the
 * given list reference itself, so later changes to that list show through getAdverts.
 */
package com.telmemex.assistant.mobile.market.bean.home;

import com.solvelia.ad.AdvertSDKManager;

import java.util.List;

public class AdvertGroup {
    private int type;
    private List<AdvertSDKManager.AdvertInfo> adverts;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<AdvertSDKManager.AdvertInfo> getAdverts() {
        return adverts;
    }

    public void setAdverts(List<AdvertSDKManager.AdvertInfo> adverts) {
        this.adverts = adverts;
    }
}
