// Stand-in for com.taobao.statistic.CT (analytics service, not served): control types of tracked events.
package com.taobao.statistic;

public enum CT {
    Button
}
