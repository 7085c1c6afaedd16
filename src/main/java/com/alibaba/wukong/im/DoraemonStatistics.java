/*
 * Implements the Doraemon Statistics interface. User-tracking calls go to UserTrack, and
 * monitoring calls go to AppMonitor unless debug mode is on. In debug mode it also keeps an
 * in-memory tracker of named duration events and their sub-events. A start call creates a
 * DurationEvent keyed by name, sub-event calls begin or end timers inside it, and an end call
 * marks it finished. Whichever of the end call or the last sub-event end leaves it finished with
 * zero pending sub-events notifies every registered listener and drops the entry. durationEvents
 * and durationEventOrder change only under the durationEvents lock; the listener list has its own
 * lock, which is taken inside the event lock when notifying.
 */
package com.alibaba.wukong.im;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.statistics.StatisticsListener;
import com.alibaba.mtl.appmonitor.AppMonitor;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DoraemonStatistics implements Statistics
{
  private Context mContext = null;
  private final List<StatisticsListener> statisticsListeners = new ArrayList<StatisticsListener>();
  /**
   * Open duration events by name. At most 20 are kept, and an entry leaves when it completes, is
   * evicted or is removed explicitly.
   */
  private final Map<String, DurationEvent> durationEvents = new HashMap<String, DurationEvent>();
  /**
   * Names in durationEvents, oldest first. It always holds the same names as the map, so the first
   * entry is the one to evict.
   */
  private final List<String> durationEventOrder = new ArrayList<String>();

  public DoraemonStatistics(Context context)
  {
    this.mContext = context;
  }

  @Override
  public void initTBS(Application application, String appVersion, boolean debugMode, String appKey, String appSecret){
    UserTrack.init(application, appVersion, debugMode, appKey, appSecret);
  }

  @Override
  public void uninitTBS(){
    UserTrack.uninit();
  }

  @Override
  public void setUid(String uid){
    UserTrack.setUserId(uid);
  }

  @Override
  public String getUid(){
    return UserTrack.getUserId();
  }

  /**
   * An empty name is ignored, and nothing is recorded outside debug mode. A new DurationEvent
   * takes its start time from this call.
   */
  @Override
  public void startOffLineDurationStatistics(String event)
  {
    if (!(TextUtils.isEmpty(event)))
    {
      if (Doraemon.getDebugMode()){
        DurationEvent statEvent= new DurationEvent(event);
        synchronized (durationEvents){
          // Starting a name that is already tracked replaces its event, and the name moves to the
          // end of the order list.
          if (durationEvents.put(event, statEvent) != null)
            durationEventOrder.remove(event);
          durationEventOrder.add(event);

          // Caps the tracker at 20 open events by dropping the oldest without notifying listeners.
          // For example, starting a 21st distinct name evicts the first name still open, and a
          // later end for that name does nothing.
          if(durationEventOrder.size()>20){
            String oldest = durationEventOrder.remove(0);
            durationEvents.remove(oldest);
          }
        }
      }
    }
  }

  /**
   * Marks the event finished. If sub-events are still open, notification waits for the last
   * matching sub-event end. Ending an unknown or evicted name does nothing.
   */
  @Override
  public void endOffLineDurationStatistics(String event)
  {
    if (!(TextUtils.isEmpty(event)))
    {
      if (Doraemon.getDebugMode()){
        synchronized (durationEvents){
          DurationEvent statEvent = durationEvents.get(event);
          if (statEvent != null){

            statEvent.finish();

            // Listeners receive the event after finish() has set its duration. The entry is then
            // removed, so a second end call for the same name finds nothing and reports nothing.
            if (statEvent.finished && statEvent.pendingCount == 0){
              synchronized (statisticsListeners)
              {
                for (StatisticsListener listener : statisticsListeners)
                {
                  listener.onDurationEvent(statEvent);
                }
              }
              durationEvents.remove(event);
              durationEventOrder.remove(event);
            }
          }
        }
      }
    }
  }

  /**
   * Sub-events attach only to an event already started under that name; for an unknown name the
   * call is ignored.
   */
  @Override
  public void startOffLineSubDurationStatistics(String event,String subEvent)
  {
    if (!(TextUtils.isEmpty(event))&&!(TextUtils.isEmpty(subEvent)))
    {
      if (Doraemon.getDebugMode()){
        synchronized (durationEvents){
          DurationEvent statEvent = durationEvents.get(event);
          if (statEvent != null){
            statEvent.beginSubEvent(subEvent);
          }
        }
      }
    }
  }

  /**
   * Ending a sub-event can be the step that completes the event. For example: start A, begin sub
   * x, end A (finished, 1 pending, no report), end sub x (0 pending, listeners notified).
   */
  @Override
  public void endOffLineSubDurationStatistics(String event,String subEvent)
  {
    if (!(TextUtils.isEmpty(event)) && !(TextUtils.isEmpty(subEvent)))
    {
      if (Doraemon.getDebugMode()){
        synchronized (durationEvents){
          DurationEvent statEvent = durationEvents.get(event);
          if (statEvent != null){

            statEvent.endSubEvent(subEvent);

            // Same completion test as in endOffLineDurationStatistics, so whichever call comes
            // last performs the single report.
            if (statEvent.finished && statEvent.pendingCount == 0){

              synchronized (statisticsListeners)
              {
                for (StatisticsListener listener : statisticsListeners)
                {
                  listener.onDurationEvent(statEvent);
                }
              }
              durationEvents.remove(event);
              durationEventOrder.remove(event);
            }
          }
        }
      }
    }
  }



  /**
   * Applies the same sub-event start to each listed event name, skipping names that are not
   * tracked. Here the lock is taken before the debug-mode check.
   */
  @Override
  public void startOffLineSubDurationStatistics(String[] events,String subEvent)
  {
    if (events !=null && events.length != 0 && !(TextUtils.isEmpty(subEvent)))
    {
      synchronized (durationEvents){
        if (Doraemon.getDebugMode()){
          for(String event :events){
            DurationEvent statEvent= durationEvents.get(event);
            if (statEvent !=null)
              statEvent.beginSubEvent(subEvent);
          }
        }
      }
    }
  }

  /**
   * Each listed event completed by this sub-event end is reported and removed inside the loop, one
   * name at a time.
   */
  @Override
  public void endOffLineSubDurationStatistics(String[] events,String subEvent)
  {
    if (events !=null && events.length != 0 && !(TextUtils.isEmpty(subEvent)))
    {
      synchronized (durationEvents){
        if (Doraemon.getDebugMode()){
          for(String event :events){
            DurationEvent statEvent= durationEvents.get(event);
            if (statEvent != null){
              statEvent.endSubEvent(subEvent);
              if (statEvent.finished && statEvent.pendingCount == 0){
                synchronized (statisticsListeners)
                {
                  for (StatisticsListener listener : statisticsListeners)
                  {
                    listener.onDurationEvent(statEvent);
                  }
                }
                durationEvents.remove(event);
                durationEventOrder.remove(event);
              }
            }
          }
        }
      }
    }
  }


  /**
   * Discards a tracked event without notifying listeners, whether or not debug mode is on.
   */
  @Override
  public void removeOffLineDurationStatistics(String event)
  {
    if (!TextUtils.isEmpty(event))
    {
      synchronized (durationEvents){
        durationEvents.remove(event);
        durationEventOrder.remove(event);
      }
    }
  }

  /**
   * This and the AppMonitor methods below share a pattern: an empty module or monitorPoint is
   * ignored, and in debug mode nothing is sent. Begin and end are matched by AppMonitor itself
   * using the same module, monitorPoint and counterName.
   */
  @Override
  public void startDurationStatistics(String module, String monitorPoint, String counterName) {
    if (!(TextUtils.isEmpty(module)) && !(TextUtils.isEmpty(monitorPoint))){
      if (Doraemon.getDebugMode()){
      }else {
        AppMonitor.Stat.begin(module, monitorPoint,counterName);
      }
    }
  }

  @Override
  public void endDurationStatistics(String module, String monitorPoint, String counterName) {
    if (!(TextUtils.isEmpty(module)) && !(TextUtils.isEmpty(monitorPoint))){
      if (Doraemon.getDebugMode()){
      }else {
        AppMonitor.Stat.end(module, monitorPoint, counterName);
      }
    }
  }

  @Override
  public void commitCountEvent(String module, String monitorPoint,  double value) {
    if (!(TextUtils.isEmpty(module)) && !(TextUtils.isEmpty(monitorPoint))){
      if (Doraemon.getDebugMode()){
      }else {
        AppMonitor.Counter.commit(module,monitorPoint, value);
      }
    }
  }

  @Override
  public void commitCountEvent(String module, String monitorPoint,String counterName, double value) {
    if (!(TextUtils.isEmpty(module)) && !(TextUtils.isEmpty(monitorPoint))){
      if (Doraemon.getDebugMode()){
      }else {
        AppMonitor.Counter.commit(module,monitorPoint,counterName,value);
      }
    }
  }

  @Override
  public void commitRateSuccess(String module, String monitorPoint) {
    if (!(TextUtils.isEmpty(module)) && !(TextUtils.isEmpty(monitorPoint))){
      if (Doraemon.getDebugMode()){
      }else {
        AppMonitor.Alarm.commitSuccess(module,monitorPoint);
      }
    }
  }

  @Override
  public void commitRateFail(String module, String monitorPoint, String errorCode, String errorMsg) {
    if (!(TextUtils.isEmpty(module)) && !(TextUtils.isEmpty(monitorPoint))){
      if (Doraemon.getDebugMode()){
      }else {
        AppMonitor.Alarm.commitFail(module,monitorPoint,errorCode,errorMsg);
      }
    }
  }

  @Override
  public void commitRateSuccess(String module, String monitorPoint, String counterName) {
    if (!(TextUtils.isEmpty(module)) && !(TextUtils.isEmpty(monitorPoint))){
      if (Doraemon.getDebugMode()){
      }else {
        AppMonitor.Alarm.commitSuccess(module,monitorPoint,counterName);
      }
    }
  }

  @Override
  public void commitRateFail(String module, String monitorPoint,String counterName, String errorCode, String errorMsg) {
    if (!(TextUtils.isEmpty(module)) && !(TextUtils.isEmpty(monitorPoint))){
      if (Doraemon.getDebugMode()){
      }else {
        AppMonitor.Alarm.commitFail(module, monitorPoint, counterName, errorCode, errorMsg);
      }
    }
  }

  /**
   * Registration goes straight to AppMonitor, with no empty-name or debug-mode check, unlike the
   * commit methods.
   */
  @Override
  public void register(String module, String monitorPoint, MeasureSet measureSet){
    AppMonitor.register(module,monitorPoint,measureSet);
  }

  @Override
  public void register(String module, String monitorPoint, MeasureSet measureSet, DimensionSet dimensionSet){
    AppMonitor.register(module,monitorPoint,measureSet,dimensionSet);
  }

  @Override
  public void commit(String module, String monitorPoint, DimensionValueSet dimensionValues, MeasureValueSet measureValues){
    if (!(TextUtils.isEmpty(module)) && !(TextUtils.isEmpty(monitorPoint))) {
      if (Doraemon.getDebugMode()) {
      } else {
        AppMonitor.Stat.commit(module, monitorPoint, dimensionValues, measureValues);
      }
    }
  }

  @Override
  public void commit(String module, String monitorPoint, DimensionValueSet dimensionValues, double value){
    if (!(TextUtils.isEmpty(module)) && !(TextUtils.isEmpty(monitorPoint))) {
      if (Doraemon.getDebugMode()) {
      } else {
        AppMonitor.Stat.commit(module, monitorPoint, dimensionValues, value);
      }
    }
  }

  @Override
  public void commit(String module, String monitorPoint, double value){
    if (!(TextUtils.isEmpty(module)) && !(TextUtils.isEmpty(monitorPoint))) {
      if (Doraemon.getDebugMode()) {
      } else {
        AppMonitor.Stat.commit(module, monitorPoint, value);
      }
    }
  }

  /**
   * Sends the warning as a page event, using category as the page name and the fixed id 66306.
   * label, code and message follow as the three event arguments.
   */
  @Override
  public void commitWarnEvent(String category, String label, String code, double message) {
    if (!(TextUtils.isEmpty(category)) && !(TextUtils.isEmpty(label)))
    {
      if (Doraemon.getDebugMode()) {
      } else {
        //先使用pageName
        UserTrack.commitPageEvent(category, 66306, label,
                code, message);
      }
    }
  }

	@Override
	public void commitWarnEvent(String category, String label, String code,
	        double message, String[] args) {
		if (!(TextUtils.isEmpty(category)) && !(TextUtils.isEmpty(label))){
            if (Doraemon.getDebugMode()){
            }else {
                //先使用pageName
            	UserTrack.commitPageEvent(category, 66306, label,
                        code, message, args);
            }
        }
	}
  
  /**
   * Dispatches on the type constant; unknown types are ignored. Each branch passes the statistics
   * string to the matching UserTrack call.
   */
  @Override
  public void recordStatistics(int statisticsType, String statistics, String ... args){
    switch (statisticsType){
      case CLICK_CTRL_STATISTICS:
        UserTrack.commitClick(statistics, args);
        break;
      case CLICK_ITEM_STATISTICS:
        // For item selection, the index comes from args[0] parsed as an integer and defaults to 0
        // without args. A non-numeric args[0] throws NumberFormatException out of this method.
        int idx = 0;
        if (args.length > 0){
          idx = Integer.parseInt(args[0]);
        }
        UserTrack.commitItemSelected(statistics, idx);
        break;
      case USER_REGISTER_STATISTICS:
        UserTrack.registerUser(statistics);
        break;
      case USER_LOGIN_STATISTICS:
        UserTrack.updateAccount(statistics);
        break;
      case PAGE_ENTER_STATISTICS:
        UserTrack.enterPage(statistics);
        break;
      case PAGE_LEAVE_STATISTICS:
        UserTrack.leavePage(statistics);
        break;
      // A login failure is sent with id 66301 and the first argument as extra, or null when no
      // argument is given.
      case USER_LOGIN_FAIL_STATISTICS:
        if (args.length > 0)
          UserTrack.commitEvent(66301, statistics, args[0]);
        else
          UserTrack.commitEvent(66301, statistics, null);
        break;
      default:
        break;
    }
  }

  @Override
  public void uploadStatistics()
  {
    UserTrack.forceUpload();
  }

  /**
   * ArrayList allows duplicates, so a listener added twice is notified twice per event. remove
   * drops one occurrence per call.
   */
  @Override
  public void addStatisticsListener(StatisticsListener listener) {
    synchronized (statisticsListeners) {
      statisticsListeners.add(listener);
    }
  }

  @Override
  public void removeStatisticsListener(StatisticsListener listener) {
    synchronized (statisticsListeners) {
      statisticsListeners.remove(listener);
    }
  }


}
