/*
 * Holds one process-wide ready flag, reached through a lazily created getInstance, which stays
 * false until setReady changes it.
 */
package com.telmemex.assistant.mobile.market.util;

public class AppFlags {
    public static AppFlags getInstance() {
        if (instance == null) {
            instance = new AppFlags();
        }
        return instance;
    }

    private static AppFlags instance;

    private boolean ready = false;

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
