/*
 * Push handler for the "logup" topic that uploads the trace log for one day when a PushTraceModel
 * arrives. onReceived casts the payload and passes it to uploadTrace, which does all its work on
 * the context executor: it picks the day, builds a uid@domain tag, maps the level to an upload
 * type and calls TraceLogger.uploadLog. The ack is reported as success whenever the task runs,
 * even when the day could not be parsed and nothing was uploaded; a null model schedules no task
 * and sends no ack.
 */
package com.alibaba.wukong.im.trace;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.idl.trace.models.PushTraceModel;
import com.alibaba.wukong.im.AckHelper;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.utils.Utils;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TraceHandler extends ReceiverMessageHandler {

    /**
     * Parses model.day as eight digits, year then month then day, in the default locale; it is
     * static, so every handler and every executor task shares it.
     */
    private static DateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

    @Inject
    protected ImContext mIMContext;

    protected TraceHandler() {
        super("logup", PushTraceModel.class);
    }

    public void uploadTrace(final PushTraceModel model, final AckCallback ack) {
        if (model != null) {
            mIMContext.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    Date date = null;
                    // An empty day means today, from its start.
                    if (TextUtils.isEmpty(model.day)) {
                        Calendar today = Calendar.getInstance();
                        today.set(Calendar.HOUR_OF_DAY, 0);
                        today.set(Calendar.MINUTE, 0);
                        today.set(Calendar.SECOND, 0);
                        today.set(Calendar.MILLISECOND, 0);
                        date = today.getTime();
                    } else {
                        // If parsing fails, date stays null and nothing is uploaded.
                        try {
                            date = dayFormat.parse(model.day);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    Log.d("TraceHandler", "start Upload trace log.");
                    String logTag = mIMContext.getUid() + "@" + mIMContext.getDomain();
                    // Level 1 selects upload type 1; any other value gives 0.
                    int type = Utils.intValue(model.level);

                    if (date != null) {
                        TraceLogger.uploadLog(date, type == 1 ? 1 : 0, logTag);
                    }
                    AckHelper.acknowledgeSuccess(ack);
                }
            });
        }
    }

    @Override
    public void onReceived(Object model, AckCallback ack) {
        uploadTrace((PushTraceModel)model, ack);
    }
}
