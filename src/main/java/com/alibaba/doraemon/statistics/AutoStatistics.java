/*
 * Holds a Filter that answers yes or no for a page name.
 */
package com.alibaba.doraemon.statistics;

public interface AutoStatistics {

    interface Filter {
        boolean doFilter(String pageName);
    }
}
