/*
 * Registers PerfActivityLifecycleCallbacks on the Doraemon LIFECYCLE artifact when constructed.
 * logPageSwitch reports each page switch to the debug log and as a UserTrack page event.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

public class PagePerfMonitor {
	protected PagePerfMonitor(){
		LifecycleMonitor monitor = LifecycleMonitor.class.cast(Doraemon
				.getArtifact("LIFECYCLE"));
	    monitor.registerActivityLifecycleCallbacks(new PerfActivityLifecycleCallbacks());
    }
    public static void logPageSwitch(String prePage,String 
    		curPage,long switchtime,String untrackPage){
    	DoraemonLog.d("PerformanceLog", "switch:"+prePage+"-"+curPage+"|"+switchtime+"|"+untrackPage);
    	// untrackPage appears only in the log; the event carries the switch time and "prev-cur".
    	UserTrack.commitPageEvent("Page_Switch", 62003, "switch", switchtime, prePage+"-"+curPage);
    }
}
