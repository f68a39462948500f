/*
 * Click listener base that passes a click to onNoDoubleClick only when more than 500 ms have gone
 * by since the last accepted click.
 */
package com.daldenix.vtecsalemaster.Widget;

import android.view.View;

import java.util.Calendar;

/**
 * Function: 防止手抖短時間內重複點按  <br/>
 * 使用範例：b.setOnClickListener(new NoDoubleClickListener() {
     *  @Override
     *  public void onNoDoubleClick(View v) {
     *  }
     * });
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {

    public static final int MIN_CLICK_DELAY_TIME = 500;
    private long lastClickTime = 0;

    public abstract void onNoDoubleClick(View v);

    @Override
    public void onClick(View v) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // The test is strictly greater, so a click exactly 500 ms later is dropped. Dropped clicks
        // leave lastClickTime unchanged.
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            onNoDoubleClick(v);
        }
    }
}
