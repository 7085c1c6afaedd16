/*
 * Handles notice-list pushes, with the handler built under the "biz/n" key. Each notice's type and
 * content are copied into a CustomData, and the whole list is posted as one event through the
 * service's event poster before the push is acknowledged. The copying, posting and acknowledgement
 * all run on the context executor, not on the thread that delivered the push.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.NoticeListModel;
import com.alibaba.wukong.idl.im.models.NoticeModel;
import com.alibaba.wukong.im.CustomData;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.AckHelper;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CommonNotifyHandler extends ReceiverMessageHandler<NoticeListModel> {
    private static final String TAG = "CommonNotifyHandler";

    @Inject
    protected ImContext mIMContext;

    @Override
    public void onReceived(NoticeListModel model, AckCallback ack) {
        handleNoticeList(model, ack);
    }

    protected CommonNotifyHandler() {
        super("biz/n", NoticeListModel.class);
    }

    public void handleNoticeList(
            final NoticeListModel noticeListModel, final AckCallback ack) {
        Log.v(TAG, "receive NoticeListModel");
        // Invalid input is only logged; no acknowledgement is sent.
        if (noticeListModel == null || noticeListModel.noticeModels == null) {
            Log.v(TAG, "received model is invalid");
            return;
        }
        mIMContext.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<CustomData> dataList = new ArrayList<CustomData>();
                for (NoticeModel model : noticeListModel.noticeModels) {
                    CustomData data = new CustomData();
                    data.type = model.type;
                    data.content = model.content;
                    dataList.add(data);
                }
                // An empty notice list still posts an empty list and acknowledges. Posting comes
                // before the acknowledgement, so an exception while posting leaves the push
                // unacknowledged.
                IMService.getInstance().getEventPoster().postCustomData(dataList);
                AckHelper.acknowledgeSuccess(ack);
            }
        });
    }
}
