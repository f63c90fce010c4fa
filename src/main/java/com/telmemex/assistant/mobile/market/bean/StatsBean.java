/*
 * Holds one statistics entry: style, title, subtitle, count, position and ordering, all private
 * behind setters. style has a setter but no getter, so it can only be written.
 */
package com.telmemex.assistant.mobile.market.bean;

public class StatsBean {
    private int style;
    private String title;
    private String subtitle;
    private int count;
    private int position;
    private int ordering;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getOrdering() {
        return ordering;
    }

    public void setOrdering(int ordering) {
        this.ordering = ordering;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
