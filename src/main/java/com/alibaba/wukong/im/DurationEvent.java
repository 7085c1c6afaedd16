/*
 * Times a named event and its named sub-events in wall-clock milliseconds. pendingCount counts
 * sub-events begun but not yet ended. Whichever of finish() or the last endSubEvent happens later
 * sets duration, measured from the construction time, and in debug mode logs the event.
 * DoraemonStatistics reads finished and pendingCount directly to decide when to report.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class DurationEvent extends EventBase {
	/**
	 * start is the begin time, value is the elapsed milliseconds set at end, and completed marks
	 * an ended sub-event.
	 */
	public static class SubEvent{
		public String name;
		public long start = 0;
		public long value = 0;
		public boolean completed = false;
	}
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public HashMap<String, SubEvent> subEvents = new HashMap<String, DurationEvent.SubEvent>();
    public int pendingCount = 0;
    public boolean finished = false;

    public long duration = 0;
    public DurationEvent(String eventName){
    	super(eventName);
    }
    
    /**
     * Restarting a sub-event that is still open only resets its start time; pendingCount stays the
     * same. Restarting a completed one reopens it and counts it again. For example, begin x twice
     * gives pendingCount 1.
     */
    public synchronized void beginSubEvent(String subEvent){
    	SubEvent subEventBuilder = subEvents.get(subEvent);
        if (subEventBuilder == null){
            subEventBuilder = new SubEvent();
            subEventBuilder.name = subEvent;
            subEvents.put(subEvent, subEventBuilder);
            pendingCount++;
        }
        else if (subEventBuilder.completed){
        	subEventBuilder.completed = false;
        	pendingCount++;
        }

        subEventBuilder.start = System.currentTimeMillis();
        subEventBuilder.value = 0L;
    }
    
    /**
     * An unknown sub-event name is ignored. Ending the last open sub-event after finish() closes
     * the whole event.
     */
    public synchronized void endSubEvent(String subEvent){
    	SubEvent subEventBuilder = subEvents.get(subEvent);
        if (subEventBuilder != null){
            subEventBuilder.value = System.currentTimeMillis() - subEventBuilder.start;
            subEventBuilder.completed = true;
            pendingCount--;
            if (this.finished && pendingCount == 0){
            	duration = System.currentTimeMillis() - startTime;
            	if (Doraemon.getDebugMode()){
            		logEvent();
            	}
            }
        }
    }
    
    /**
     * With no open sub-events the duration is fixed now; otherwise it is fixed by the final
     * endSubEvent.
     */
    public synchronized void finish(){
        finished = true;
        if (pendingCount == 0){
        	duration = System.currentTimeMillis() - startTime;
        	if (Doraemon.getDebugMode()){
        		logEvent();
        	}
        }
    }
    
    /**
     * Sub-event lines follow HashMap iteration order, not start order.
     */
    public void logEvent(){
    	DoraemonLog.d("DurationEvent", "DurationEvent Start  ======>"+ "  event_name: "+eventName+" start:"+dateFormat.format(new Date(startTime))+" duration:"+duration+"\n");
    	for(SubEvent subEvent : subEvents.values()){
    		DoraemonLog.d("DurationEvent", "subevent: "+subEvent.name +" start:"+dateFormat.format(new Date(subEvent.start))+" duration:"+subEvent.value+"\n");
    	}
    	DoraemonLog.d("DurationEvent", "DurationEvent end  ======>");
    }
}
