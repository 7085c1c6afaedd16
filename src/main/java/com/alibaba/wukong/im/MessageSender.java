/*
 * Sends outgoing messages that first need a media upload, and passes all others straight to the
 * message RPC. Both upload paths send content with a local URL through the MediaUploader
 * singleton. They convert the returned media id to an HTTP URL, store it back into the content,
 * and only then call sendMessage on the RPC, so the server receives the uploaded address. Progress
 * below 100 is forwarded as it arrives, and 100 is reported just before the send.
 */
package com.alibaba.wukong.im;

import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.IMConstants.ErrorCode;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.im.utils.Utils;
import com.laiwang.protocol.media.MediaIdEncodingException;
import com.laiwang.protocol.media.MediaIdManager;

public class MessageSender {

    /**
     * Reached from MessageImpl.sendTo for content types 2 to 4; missing content is reported as a
     * params error without touching the network.
     */
    public static void sendMessage(final MessageImpl msg, final Callback<MessageImpl> callback) {
        if (msg.mMessageContent == null) {
            if (callback != null) {
                callback.onException(ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " messageContent is null");
            }

            return;
        }

        // Media content takes the upload path in uploadOne; all other content is sent as it is.
        if (msg.mMessageContent instanceof InternalContent.MediaMessageContent) {
            uploadOne((InternalContent.MediaMessageContent)msg.mMessageContent, msg, callback);
        } else {
            IMService.getInstance().getMessageRpc().sendMessage(msg, callback);
        }

        TraceLogger.logInfo("[TAG] MsgSender execute", "start upload type=" + msg.mMessageContent.type());
    }

    /**
     * Handles messages that carry an audio controller. It acts only when the content is media
     * content and the controller is non-null.
     */
    public static void uploadStream(final MessageImpl msg, final Callback<MessageImpl> callback) {
        TraceLogger.logInfo("[TAG] MsgSender uploadStream", "start uploadStream");
        final AudioStreamImpl controller = msg.mController;
        if (msg.mMessageContent instanceof InternalContent.MediaMessageContent && controller != null) {
            final InternalContent.MediaMessageContent mmc = (InternalContent.MediaMessageContent)msg.mMessageContent;

            // A URL that is not local is assumed to be already uploaded, so the message is sent
            // directly.
            if (Utils.isLocalUrl(mmc.mUrl)) {
                // upload to file server and send message
                MediaUploadListener observer = new MediaUploadListener() {
                    @Override
                    public void onUploadFailed(String requestId, int error, String msg) {
                        TraceLogger.logError("[TAG] MsgSender uploadStream fail",
                                "Upload err " + error + " " + msg);

                        if (callback != null) {
                            // A controller in state 2 turns an upload failure into
                            // ERR_CODE_CANCELED, which MessageImpl handles without posting update
                            // events.
                            if (controller.getState() == 2) {
                                callback.onException(ErrorCode.ERR_CODE_CANCELED, ErrorCode.ERR_DESC_CANCELED);
                            } else {
                                callback.onException(ErrorCode.ERR_CODE_UPLOADFAILED, ErrorCode.ERR_DESC_UPLOADFAILED);
                            }
                        }
                    }

                    @Override
                    public void onUploadSuccess(String requestId, String url) {
                        TraceLogger.logInfo("[TAG] MsgSender uploadStream finish", "Upload suc");

                        // use new media url
                        try {
                            // If the conversion throws, the upload counts as failed and nothing is
                            // sent.
                            mmc.mUrl = MediaIdManager.transferToHttpUrl(url);
                        } catch (MediaIdEncodingException e) {
                            Log.e("MessageMediaSender", "transfer mediaid to url failed");
                            onUploadFailed(requestId, -1, e.getMessage());
                            return;
                        }

                        // The state is checked again after the upload, so a controller in state 2
                        // reports cancellation instead of sending.
                        if (controller.getState() == 2) {
                            if (callback != null) {
                                callback.onException(ErrorCode.ERR_CODE_CANCELED, ErrorCode.ERR_DESC_CANCELED);
                            }
                        } else {
                            if (callback != null) {
                                callback.onProgress(msg, 100);
                            }

                            // send message
                            IMService.getInstance().getMessageRpc().sendMessage(msg, callback);
                        }
                    }

                    @Override
                    public void onUploadProgress(String requestId, int totalBytes, int transferredBytes, int percentage) {
                        // A 100 percent update is held back, so callers see 100 only after the URL
                        // conversion has succeeded and the send is about to start.
                        if (percentage < 100 && callback != null) {
                            callback.onProgress(msg, percentage);
                        }
                    }
                };

                // The upload handle returned by MediaUploader is stored on the controller.
                controller.setUploadTask(MediaUploader.getInstance().uploadStream(mmc.mUrl, observer));
            } else {
                IMService.getInstance().getMessageRpc().sendMessage(msg, callback);
            }
        }
    }

    /**
     * Same upload-then-send flow as uploadStream, but without a controller, so every failure is
     * reported as ERR_CODE_UPLOADFAILED.
     */
    private static void uploadOne(final InternalContent.MediaMessageContent mmc, final MessageImpl msg, final Callback<MessageImpl> callback) {
        if(Utils.isLocalUrl(mmc.mUrl)) {
            // upload to file server and send message
            MediaUploadListener observer = new MediaUploadListener() {
                @Override
                public void onUploadFailed(String requestId, int error, String msg) {
                    TraceLogger.logError("[TAG] MsgSender uploadOne fail", "Upload err " + error + " " + msg);

                    if(callback != null) {
                        callback.onException(ErrorCode.ERR_CODE_UPLOADFAILED, ErrorCode.ERR_DESC_UPLOADFAILED);
                    }
                }

                @Override
                public void onUploadSuccess(String requestId, String url) {
                    TraceLogger.logInfo("[TAG] MsgSender uploadOne finish", "Upload suc");

                    // use media url
                    try {
                        mmc.mUrl = MediaIdManager.transferToHttpUrl(url);
                    } catch (MediaIdEncodingException e) {
                        Log.e("MessageMediaSender", "transfer mediaid to url failed");
                        // A failed conversion is routed into onUploadFailed with error -1, so the
                        // callback gets an upload failure and the message is not sent.
                        onUploadFailed(requestId, -1, e.getMessage());
                        return;
                    }

                    if(callback != null) {
                        callback.onProgress(msg, 100);
                    }

                    // send message
                    IMService.getInstance().getMessageRpc().sendMessage(msg, callback);
                }

                @Override
                public void onUploadProgress(String requestId, int totalBytes, int transferredBytes, int percentage) {
                    if (percentage < 100 && callback != null) {
                        callback.onProgress(msg, percentage);
                    }
                }
            };

            MediaUploader.getInstance().upload(mmc.mUrl, observer);
        }
        else {
            IMService.getInstance().getMessageRpc().sendMessage(msg, callback);
        }
    }
}
