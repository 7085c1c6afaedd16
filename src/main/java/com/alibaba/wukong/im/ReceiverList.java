/*
 * Receiver list that makes the broadcast's trace id current each time an entry is read by get. The
 * id comes from the intent extra set by PendingBroadcastList. With no id, the current trace id is
 * left unchanged.
 */
package com.alibaba.wukong.im;

import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;

public class ReceiverList extends ArrayList {

    private Intent intent;
    public ReceiverList(Intent intent) {
        this.intent = intent;

    }

    @Override
    public Object get(int index) {

        String traceId = intent.getStringExtra("com.alibaba.doraemon.TRACEID");
        if (!TextUtils.isEmpty(traceId)) {
            TraceContext.setCurrentTraceId(traceId);
        }
        return super.get(index);
    }

}
