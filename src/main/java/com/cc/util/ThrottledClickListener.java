/*
 * Passes a click to onThrottledClick only when more than 1000 ms have passed since the last
 * accepted click, and the first click always passes. Clicks at t, t+600 and t+1001 ms fire at t
 * and t+1001.
 */
package com.cc.util;

import android.view.View;

/**
 * 限制的点击事件，防止频繁点击
 */
public abstract class ThrottledClickListener implements View.OnClickListener {

    private long intervalMillis = 1000;
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long currentClickTime = System.currentTimeMillis();
        if (currentClickTime - lastClickTime > intervalMillis) {
            onThrottledClick();
            lastClickTime = currentClickTime;
        }
    }

    protected abstract void onThrottledClick();

}
