/*
 * Records lifecycle timestamps per activity, keyed by simple class name, to time page switches and
 * report page enter and leave. A resume moves the activity's entry to the end of the
 * insertion-ordered map. It then finds the most recent other activity and logs a switch timed from
 * that activity's pause to this resume. The maps are static, so every instance shares them.
 * Callbacks that do work catch and log any Throwable.
 */
package com.alibaba.wukong.im;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.statistics.AutoStatistics;

import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class PerfActivityLifecycleCallbacks extends ActivityLifecycleCallbacksCompat {
	
	private static boolean enabled = true;
	/**
	 * Insertion order is the order pages were last created or resumed, so the last entry is the
	 * newest.
	 */
	static LinkedHashMap<String, ActivityPerfInfo> activityInfos = new LinkedHashMap<String, ActivityPerfInfo>();
	static ConcurrentHashMap<String, Long> lastTimes = new ConcurrentHashMap<String, Long>();
	private static AutoStatistics.Filter filter;
	
	private static ConcurrentHashMap<String, Object> extras = new ConcurrentHashMap<String, Object>(
            10);
	
	class ActivityPerfInfo {
		public String name = "";
		public long createTime = 0L;
		public long start = 0L;
		public long resumeTime = 0L;
		public long pauseTime = 0L;

		@Override
		public String toString() {
			return name + " create:" + createTime + " start:" + start
					+ " resume:" + resumeTime + " pause:" + pauseTime;
		}

	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		if (enabled) {
			try {
				long currentTime = System.currentTimeMillis();
				// Two instances of the same activity class share one entry; a re-created activity
				// replaces the earlier record.
				String nameKey = activity.getClass().getSimpleName();
				if (isFiltered(nameKey))
				return;
				ActivityPerfInfo info = new ActivityPerfInfo();
				info.name = activity.getClass().getSimpleName();
				info.createTime = currentTime;
				// LinkedHashMap keeps the old position when an existing key is put again, so
				// removing first is what moves the entry to the end.
				if (activityInfos.containsKey(nameKey)) {
				activityInfos.remove(nameKey);
				}
				activityInfos.put(nameKey, info);
			} catch (Throwable e) {
				DoraemonLog.e("PerfActivityLifecycleCallbacks", "onActivityCreated failed", e);	
		    }
		}
	}
	
	/**
	 * With no filter set, no activity is filtered.
	 */
	private boolean isFiltered(String name) {
        if (filter == null) {
            return false;
        } else {
            return filter.doFilter(name);
        }
     }

	@Override
	public void onActivityStarted(Activity activity) {
		try {
		long currentTime = System.currentTimeMillis();
		String nameKey = activity.getClass().getSimpleName();
		if (isFiltered(nameKey))
          return;
        // A start with no prior create record is ignored.
        ActivityPerfInfo info = activityInfos.get(nameKey);
        if (info == null)
        return;
        info.start = currentTime;
		} catch (Throwable e) {
		DoraemonLog.e("PerfActivityLifecycleCallbacks", "onActivityStarted failed", e);	
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		try {
			long currentTime = System.currentTimeMillis();
			String nameKey = activity.getClass().getSimpleName();
	    	if (isFiltered(nameKey))
	          return;
			if (activityInfos.containsKey(nameKey)) {
				// Remove and put again move this activity to the end of the order before the
				// previous page is searched for.
				ActivityPerfInfo info = activityInfos.remove(nameKey);
				info.resumeTime = currentTime;
				activityInfos.put(nameKey, info);
				// 需要统计由A跳转 到B
				ActivityPerfInfo lastInfo = null;
				// The last entry whose name differs wins; because the current page is now last,
				// this is the most recently created or resumed other page.
				for( String key : activityInfos.keySet()) {
					ActivityPerfInfo value = activityInfos.get(key);
					if (!TextUtils.equals(value.name, info.name)) {
						lastInfo  = value;
					}
				}
				// 有上一个Activity
				if (lastInfo != null) {
					// If this page paused later than the previous one, the previous page did not
					// open it. Example: A pauses at 1000, B is created at 1050 and resumed at
					// 1200. Because 1000 < 1050, the switch is logged as "true" with a time of
					// 200.
					if (info.pauseTime > lastInfo.pauseTime) {
						//说明不是 前一个Activity 调用B
					}else {
						//说明是前一个Activity 调用B，需要统计
						//前一个页面pause时间小于B的创建时间,即为一个新开实例
						if (lastInfo.pauseTime < info.createTime) {
							PagePerfMonitor.logPageSwitch(lastInfo.name, info.name, (info.resumeTime - lastInfo.pauseTime), "true");
						//A是复用的实例
						}else {
							PagePerfMonitor.logPageSwitch(lastInfo.name, info.name, (info.resumeTime - lastInfo.pauseTime), "false");
						}
					}
				}
				UserTrack.enterPage(nameKey);
			}
		} catch (Throwable e) {
		   DoraemonLog.e("PerfActivityLifecycleCallbacks", "onActivityResumed failed", e);		
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		try {
			long currentTime = System.currentTimeMillis();
			String nameKey = activity.getClass().getSimpleName();
			if (isFiltered(nameKey))
	          return;
			// The pause time is kept so that the next resumed page can measure the switch from it.
			ActivityPerfInfo info = activityInfos.get(nameKey);
			if (info != null) {
				// 记录Activity的pause 时间，在resume时才知道上一页面名称
				info.pauseTime = currentTime;
				UserTrack.leavePage(nameKey);
			}
		} catch (Throwable e) {
			DoraemonLog.d("PerfActivityLifecycleCallbacks", "onActivityPaused failed", e);	
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		try {
			// The entry is dropped whatever the filter or enabled flag.
			String nameKey = activity.getClass().getSimpleName();
	        activityInfos.remove(nameKey);
		} catch (Throwable e) {
		DoraemonLog.d("PerfActivityLifecycleCallbacks", "onActivityDestroyed failed", e);	
		}
	}

}
