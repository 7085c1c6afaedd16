/*
 * Callback with one method that receives a DurationEvent.
 */
package com.alibaba.doraemon.statistics;

import com.alibaba.wukong.im.DurationEvent;

public interface StatisticsListener {
    public void onDurationEvent(DurationEvent event);
}
