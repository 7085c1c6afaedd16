/*
 * Receives notifications as a message is queued, about to be dispatched, dispatched, or dropped.
 */
package com.alibaba.wukong.im;

public abstract class EventMonitor {
	
	
	public abstract void onMessageQueued(Object e);
	public abstract void onMessageDispatching(Object e) ;
	public abstract void onMessageDispatched(Object e);
	public abstract void onMessageDropped(Object e);

}
