/*
 * Replaces LocalBroadcastManager's pending-broadcast list, as installed by BroadcastHook. Each
 * record added while a trace id is current gets that id in its intent extra and one pending count
 * on its reference. The record's receivers field is swapped for a ReceiverList that restores the
 * id when it is read.
 */
package com.alibaba.wukong.im;

import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.utils.ReflectUtils;

import java.util.ArrayList;

public class PendingBroadcastList extends ArrayList {

    @Override
    public boolean add(Object object) {
        try {
            Intent intent = (Intent) ReflectUtils.getProperty(object, "intent");
            String traceId = TraceContext.getCurrentTraceId();
            // With no current id, the intent is left untagged and no pending count is added. The
            // receivers list is still wrapped.
            if (!TextUtils.isEmpty(traceId)) {
                intent.putExtra("com.alibaba.doraemon.TRACEID", traceId);
                TraceIdReference ref =  TraceContext.obtain(traceId, "p");
                ref.addPending();
            }

            ArrayList list = (ArrayList) ReflectUtils.getProperty(object, "receivers");
            // The instanceof check stops an already wrapped list from being wrapped again.
            if (!(list instanceof ReceiverList)) {
                ReceiverList receiversList = new ReceiverList(intent);
                receiversList.addAll(list);
                ReflectUtils.setProperty(object, "receivers", receiversList);

            }
            
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            DoraemonLog.d("PendingBroadcastsList", "" + e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            DoraemonLog.d("PendingBroadcastsList", "" + e.getMessage());
        }

        return super.add(object);
    }

}
