/*
 * Reads a list's current scroll listener through ReflectUtils, then installs an
 * OnScrollHookListener that keeps it and forwards to it.
 */
package com.alibaba.doraemon.utils;

import android.widget.AbsListView;

import com.alibaba.doraemon.DoraemonLog;

/**
 * Puts a hook listener in front of a list's own scroll listener; the hook passes every event on to
 * the listener it replaced.
 */
public class ScrollListenerHooker {

    public static boolean examHookedbyClass(AbsListView view, Class<?> hookClass) {
        // isInstance is false for null, so a failed read answers not hooked.
        return hookClass.isInstance(currentListener(view));
    }

    public static void hookScrollListener(AbsListView view, OnScrollHookListener hook) {
        // Hooking twice wraps the first hook, so checking with examHookedbyClass first avoids
        // stacked hooks.
        hook.original = currentListener(view);
        view.setOnScrollListener(hook);
    }

    private static AbsListView.OnScrollListener currentListener(AbsListView view) {
        try {
            return (AbsListView.OnScrollListener) ReflectUtils.getProperty(view, "mOnScrollListener");
        } catch (NoSuchFieldException | IllegalAccessException e) {
            DoraemonLog.w("ScrollListenerHooker", "" + e.getMessage());
            // With null the hook forwards nothing and the list's earlier listener no longer gets
            // events.
            return null;
        }
    }

    public static class OnScrollHookListener implements AbsListView.OnScrollListener {
        /**
         * Set only by hookScrollListener; subclasses can override the two callbacks and call super
         * to keep forwarding.
         */
        private AbsListView.OnScrollListener original;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (original != null) {
                original.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (original != null) {
                original.onScrollStateChanged(view, scrollState);
            }
        }
    }
}
