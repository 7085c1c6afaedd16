/*
 * Common base for timed events, holding the event name and the time of construction in
 * milliseconds.
 */
package com.alibaba.wukong.im;

public abstract class EventBase
{
  public String eventName;
  public long startTime;

  public EventBase(String event){
    eventName = event;
    startTime = System.currentTimeMillis();
  }
}
