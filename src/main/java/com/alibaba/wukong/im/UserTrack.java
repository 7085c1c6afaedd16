/*
 * Static wrapper over the TBS tracking SDK and AppMonitor. init configures both, page enter and
 * leave tag the call with the stored user id, and the other calls forward to TBS. Most forwarding
 * calls catch any Throwable and print it. commitEvent, commitPageEvent, updateAccount and
 * registerUser do not catch.
 */
package com.alibaba.wukong.im;

import android.app.Application;
import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.mtl.appmonitor.AppMonitor;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

public class UserTrack {
	/**
	 * Held only in memory. When null or empty, page calls carry no user id.
	 */
	private static String userId = null;
	public static void commitClick(String controlName, String...args ) {
        try {
            TBS.Adv.ctrlClicked(CT.Button, controlName,args);
        } catch (Throwable e) {
            // 如果主工程没有集成埋点SDK，可能会找不到TBS的类，导致app instance初始化失败。所以这里支持容错。
            e.printStackTrace();
        }
    }
	
	public static void commitItemSelected(String componentName, int value ) {
        try {
            TBS.Page.itemSelected(CT.Button, componentName, value);
        } catch (Throwable e) {
            // 如果主工程没有集成埋点SDK，可能会找不到TBS的类，导致app instance初始化失败。所以这里支持容错。
            e.printStackTrace();
        }
    }
	
	public static void setUserId(String uid){
		userId = uid;
	}
	
	public static String getUserId(){
		return userId;
	}
	
	public static void enterPage(String activityName){
		enter(activityName, null);
	}
	
	/**
	 * With a user id, the single argument is "userId=<id>", plus ",<examination>" when that is
	 * non-empty; for example, id 42 and "x" give "userId=42,x". Without one, the examination is
	 * passed as is, possibly null.
	 */
	public static void enter(String activityName,String examination){
		try {
		  if (TextUtils.isEmpty(userId)){
			TBS.Adv.enter(activityName, new String[]{examination});
	      }
	      else{
	      	String tmpExamination="userId="+ userId;
	      	if (!TextUtils.isEmpty(examination)){
	      		tmpExamination = tmpExamination+","+examination;
	      	}
	      	TBS.Adv.enter(activityName, new String[]{tmpExamination});
	      }
        } catch (Throwable e) {
            // 如果主工程没有集成埋点SDK，可能会找不到TBS的类，导致app instance初始化失败。所以这里支持容错。
            e.printStackTrace();
        }
	}
	
	public static void leavePage(String activityName){
		leave(activityName, null);
	}
	
	/**
	 * Builds the argument exactly as enter does, so enter and leave calls for a page carry the
	 * same tag.
	 */
	public static void leave(String activityName,String examination){
		try {
			if (TextUtils.isEmpty(userId)){
			   TBS.Adv.leave(activityName, new String[]{examination});
			}else{
			   String tmpExamination="userId="+ userId;
			   if (!TextUtils.isEmpty(examination)){
				   tmpExamination = tmpExamination+","+examination;
			   }
			   TBS.Adv.leave(activityName, new String[]{tmpExamination});
			}
		} catch (Throwable e) {
            // 如果主工程没有集成埋点SDK，可能会找不到TBS的类，导致app instance初始化失败。所以这里支持容错。
            e.printStackTrace();
        }
	}
	
	public static void commitEvent(int eventId , Object predefinedEventName , Object extra){
		TBS.Ext.commitEvent(eventId , predefinedEventName, extra);
	}

	
	/**
	 * The environment and crash-handler calls run before the try, so their failures reach the
	 * caller. Inside the try, a failure stops the remaining steps and is only printed. appVersion
	 * is used as the TBS channel. AppMonitor is set up after TBS.init with fixed sampling and
	 * interval values, and its logging is turned off outside debug mode.
	 */
	public static void init(Application application, String appVersion, boolean debugMode, String appKey, String appSecret){
		TBS.setEnvironment(application);
		TBS.CrashHandler.disableEffect();
		TBS.CrashHandler.setSubmitToSystemFlag();
		try {
			if (debugMode){
				TBS.turnDebug();
				TBS.CrashHandler.turnOff();
			}
            TBS.setChannel(appVersion);
            TBS.setKey(appKey, appSecret);
            TBS.turnOnSecuritySDKSupport();
            TBS.init();
            AppMonitor.init(application);
            AppMonitor.setSampling(10000);
            AppMonitor.setStatisticsInterval(statInterval);
            if(!debugMode){
            	AppMonitor.enableLog(false);
            } 
        } 
        catch (Throwable th) {
            th.printStackTrace();
        }
	}
	
	public static void uninit(){
		try {
			TBS.uninit();
		} catch (Throwable th) {
			DoraemonLog.e("DoraemonUT", "initUserTrackError--->>", th);
		}
	}

    /**
     * Empty account names are ignored.
     */
    public static void updateAccount(String accountName) {
        if (!TextUtils.isEmpty(accountName)) {
            TBS.updateUserAccount(accountName);
        }
    }

    public static void registerUser(String loginName) {
        if (!TextUtils.isEmpty(loginName)) {
            TBS.userRegister(loginName);
        }
    }
    
	/**
	 * Although declared after init, this static is set when the class initializes, before any
	 * static method runs, so init reads 600.
	 */
	private static int statInterval = 600;
    public static void forceUpload(){
    	try {
            TBS.Adv.forceUpload();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void commitPageEvent(String pageName, int eventID,
                                       Object arg1, Object arg2, Object arg3, String... arg4) {
        TBS.Ext.commitEvent(pageName, eventID, arg1, arg2, arg3,arg4);
    }

    /**
     * Passes an empty array rather than null for the extra arguments.
     */
    public static void commitPageEvent(String pageName, int eventID,
                                       Object arg1, Object arg2, Object arg3) {
        commitPageEvent(pageName, eventID, arg1, arg2, arg3, new String[]{});
    }
}
