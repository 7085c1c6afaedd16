/*
 * Resets IM session state whenever a login, kick-out or logout broadcast arrives on the local
 * broadcast manager. Each constructed registrar registers its own receiver for the three actions.
 * All three actions trigger the same reset after a trace line is logged.
 */
package com.alibaba.wukong.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.wukong.im.base.IMService;

public class LoginStatusRegistrar {

    public LoginStatusRegistrar(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alibaba.wukong.auth.LOGIN");
        filter.addAction("com.alibaba.wukong.auth.KICKOUT");
        filter.addAction("com.alibaba.wukong.auth.LOGOUT");
        LocalBroadcastManager.getInstance(context).registerReceiver(new LoginReceiver(), filter);
    }

    class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The actions are rechecked here because onReceive only acts on these three.
            if ("com.alibaba.wukong.auth.LOGIN".equals(action)
                    || "com.alibaba.wukong.auth.LOGOUT".equals(action)
                    || "com.alibaba.wukong.auth.KICKOUT".equals(action)) {
                // Keeps the text after the last dot. For example,
                // "com.alibaba.wukong.auth.KICKOUT" becomes "KICKOUT".
                action = action.substring(action.lastIndexOf(".") + 1);
                TraceLogger.logInfo("[TAG] Login status change", "[Auth] change to " + action);
                resetSession();
            }
        }

        /**
         * The database name is refreshed first. Then the message, conversation and user caches are
         * cleared, the cloud-setting prefs are reopened and the sync service is reset.
         */
        private void resetSession() {
            IMService.getInstance().getIMContext().refreshDbName();
            IMService.getInstance().getMessageCache().clear();
            IMService.getInstance().getConversationCache().clear();
            IMService.getInstance().getUserCache().clear();
            IMService.getInstance().getCloudSettingPref().openPrefs();
            IMService.getInstance().getSyncService().reset();
        }

    }

}
