/*
 * Translates messages between the client's internal MessageImpl/MessageContent form and the wire
 * models exchanged with the server. Outgoing, toSendMessage fills a SendMessageModel and
 * toContentModel maps the content by its type code to a typed sub-model or an attachment list,
 * turning URLs into media ids through toMediaId. Incoming, toInternalMessage reads the
 * BaseMessageModel plus the receiver and sender status blocks, and toMessageContent rebuilds the
 * content, turning media ids back into HTTP URLs. At-mention maps use String keys on the wire and
 * Long keys internally. All methods are static and keep no state.
 */
package com.alibaba.wukong.im;

import android.text.TextUtils;

import com.alibaba.wukong.idl.im.models.AttachmentModel;
import com.alibaba.wukong.idl.im.models.AudioContentModel;
import com.alibaba.wukong.idl.im.models.BaseMessageModel;
import com.alibaba.wukong.idl.im.models.ContentModel;
import com.alibaba.wukong.idl.im.models.FileContentModel;
import com.alibaba.wukong.idl.im.models.ForwardMessageModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.PhotoContentModel;
import com.alibaba.wukong.idl.im.models.ReceiverMessageStatusModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.idl.im.models.SenderMessageStatusModel;
import com.alibaba.wukong.idl.im.models.TextContentModel;
import com.alibaba.wukong.idl.im.models.XpnPushModel;
import com.alibaba.wukong.im.utils.Utils;
import com.laiwang.protocol.media.MediaIdEncodingException;
import com.laiwang.protocol.media.MediaIdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convert MessageModel to inner Message, and inner Message to MessageModel
 * 
 */
public class MessageConverter {

    /**
     * Returns null for a null message. Message type and creator type are dereferenced directly, so
     * both must be set. A message without a conversation gets a null conversationId.
     */
    public static SendMessageModel toSendMessage(MessageImpl message, String userName) {
        SendMessageModel result = null;
        if (null != message) {
            result = new SendMessageModel();
            result.uuid = message.mLocalId;
            ConversationImpl conversation = message.mConversation;
            result.conversationId = null == conversation ? null : conversation.conversationId();
            result.type = message.mMessageType.typeValue();
            result.creatorType = message.mCreatorType.typeValue();
            result.tag = message.mTag;
            result.extension = message.mExtension;
            // The Long-keyed mention map is converted to String keys here, so the content model
            // carries the at-ids whatever the content type is.
            result.content = toContentModel(message.mMessageContent, toStringKeyMap(message.mAtOpenIds));
            result.nickName = userName;

            // A push template model is attached only for a positive template id. Zero or a
            // negative id leaves xpnModel unset.
            if (message.mTemplateId > 0) {
                XpnPushModel xpnPushModel = new XpnPushModel();
                xpnPushModel.templateId = message.mTemplateId;
                result.xpnModel = xpnPushModel;
            }
        }

        return result;
    }

    /**
     * Keeps null as null rather than returning an empty map, so "no mentions" stays
     * distinguishable from an empty mention set. Entries with a null key are dropped; for example
     * {123L: "name", null: "x"} becomes {"123": "name"}.
     */
    private static Map<String, String> toStringKeyMap(Map<Long, String> srcMap) {
        Map<String, String> desMap = null;
        if (null == srcMap) {
            desMap = null;
        } else {
            desMap = new HashMap<String, String>();
            for (Map.Entry<Long, String> entry : srcMap.entrySet()) {
                Long key = entry.getKey();
                if (null != key) {
                    desMap.put(key.toString(), entry.getValue());
                }
            }
        }

        return desMap;
    }

    /**
     * The switch picks the content model by type code: 1 is text, 2 image, 3 audio, 4 file and 102
     * linked content. Each cast assumes type() agrees with the runtime subclass; a mismatch throws
     * ClassCastException. A null content yields a null model.
     */
    private static ContentModel toContentModel(MessageContent content, Map<String, String> atOpenidMap) {
        ContentModel contentModel = null;
        if (null != content) {
            contentModel = new ContentModel();
            contentModel.contentType = content.type();
            contentModel.atOpenIds = atOpenidMap;
            switch (content.type()) {
                case 1:
                    MessageContent.TextContent textContent = (MessageContent.TextContent) content;
                    TextContentModel textModel = new TextContentModel();
                    textModel.text = textContent.text();
                    textModel.templateId = textContent.templateId();
                    textModel.templateData = textContent.templateData();
                    contentModel.textContent = textModel;
                    break;
                case 2:
                    MessageContent.ImageContent photoContent = (MessageContent.ImageContent) content;
                    PhotoContentModel photoModel = new PhotoContentModel();
                    // Media URLs travel as media ids. A null URL stays null through toMediaId.
                    photoModel.mediaId = toMediaId(photoContent.url());
                    photoModel.picSize = photoContent.size();
                    photoModel.type = photoContent.picType();
                    photoModel.orientation = photoContent.getOrientation();
                    contentModel.photoContent = photoModel;
                    break;
                case 3:
                    MessageContent.AudioContent audioContent = (MessageContent.AudioContent) content;
                    AudioContentModel audioModel = new AudioContentModel();
                    audioModel.mediaId = toMediaId(audioContent.url());
                    audioModel.duration = audioContent.duration();
                    audioModel.audioVolumns = audioContent.volumns();
                    contentModel.audioContent = audioModel;
                    break;
                case 4:
                    MessageContent.FileContent fileContent = (MessageContent.FileContent) content;
                    FileContentModel fileModel = new FileContentModel();
                    fileModel.mediaId = toMediaId(fileContent.url());
                    fileModel.fileSize = fileContent.size();
                    fileModel.fileName = fileContent.fileName();
                    fileModel.fileType = fileContent.fileType();
                    contentModel.fileContent = fileModel;
                    break;
                // Linked content travels as a single attachment of type 16. Its title, text and
                // picture id are folded into a fresh extension map, and toMessageContent removes
                // them again. They are put after putAll, so they override any same-named keys from
                // the content's own extension, and the content's own map is left unchanged.
                case 102:
                    MessageContent.LinkedContent linkedContent = (MessageContent.LinkedContent) content;
                    List<AttachmentModel> linkedAttachments = new ArrayList<AttachmentModel>();
                    HashMap<String, String> linkedExtension = new HashMap<String, String>();
                    if (null != linkedContent.extension()) {
                        linkedExtension.putAll(linkedContent.extension());
                    }
                    linkedExtension.put("title", linkedContent.title());
                    linkedExtension.put("text", linkedContent.text());
                    linkedExtension.put("picUrl", toMediaId(linkedContent.picUrl()));
                    AttachmentModel linkedAttachment = createAttachment(16,
                            toMediaId(linkedContent.url()), linkedContent.size(), false, linkedExtension);
                    linkedAttachments.add(linkedAttachment);
                    contentModel.attachments = linkedAttachments;
                    break;
                // Any other type becomes a list of attachments only for MultiMessageContent. Each
                // CustomMessageContent entry becomes one attachment carrying its own customType,
                // and every other kind of entry is skipped. A null or empty contents list, or a
                // non-multi content, leaves attachments unset, so the model carries only the type
                // and at-ids.
                default:
                    if (content instanceof MessageContent.MultiMessageContent) {
                        MessageContent.MultiMessageContent multiContent = (MessageContent.MultiMessageContent) content;
                        List<MessageContent> internalContents = multiContent.contents();
                        if (null != internalContents && !internalContents.isEmpty()) {
                            List<AttachmentModel> multiAttachments = new ArrayList<AttachmentModel>();
                            for (MessageContent c : internalContents) {
                                if (c instanceof MessageContent.CustomMessageContent) {
                                    MessageContent.CustomMessageContent customeContent = (MessageContent.CustomMessageContent) c;
                                    AttachmentModel attachment = createAttachment(customeContent.customType(), toMediaId(customeContent.url()),
                                            customeContent.size(), false, customeContent.extension());
                                    multiAttachments.add(attachment);
                                }
                            }
                            contentModel.attachments = multiAttachments;
                        }
                    }
                    break;
            }
        }

        return contentModel;
    }

    /**
     * This is a null-safe wrapper: a null URL returns null without calling MediaIdManager.
     */
    public static String toMediaId(String url) {
        String result = null;
        if (null != url) {
            result = MediaIdManager.transferToMediaIdFromUrl(url);
        }
        return result;
    }

    /**
     * 创建一个msg attachment。
     */
    private static AttachmentModel createAttachment(int type, String url, long size, boolean isPreload, Map<String, String> extension) {
        AttachmentModel attachment = new AttachmentModel();
        attachment.type = type;
        attachment.url = url;
        attachment.size = size;
        attachment.isPreload = isPreload;
        attachment.extension = extension;
        return attachment;
    }

    /**
     * A forward names an existing message by its server id and the target conversation; it carries
     * no content. As in toSendMessage, a push template is attached only when templateId is
     * positive.
     */
    public static ForwardMessageModel toForwardMessage(String uuid, long messageId, String conversationId, String userName,
            int templateId) {
        ForwardMessageModel model = new ForwardMessageModel();
        model.uuid = uuid;
        model.messageId = messageId;
        model.toConversationId = conversationId;
        model.nickName = userName;

        if (templateId > 0) {
            XpnPushModel xpnPushModel = new XpnPushModel();
            xpnPushModel.templateId = templateId;
            model.xpnModel = xpnPushModel;
        }
        
        return model;
    }

    /**
     * 将服务端返回的Message Model转换为内部Message
     */
    public static MessageImpl toInternalMessage(MessageModel messageModel, long curUserId, ConversationImpl conv) {
        MessageImpl message = null;
        // Returns null when the model or its baseMessage is null. A message parsed from the server
        // is always marked SENT.
        if (null != messageModel && null != messageModel.baseMessage) {
            BaseMessageModel baseMsg = messageModel.baseMessage;
            message = MessageImpl.newInstance();
            message.mConversation = conv;
            message.mMid = Utils.longValue(baseMsg.messageId);
            message.mMessageType = Message.MessageType.fromValue(Utils.intValue(baseMsg.type));
            message.mCreatorType = Message.CreatorType.fromValue(Utils.intValue(baseMsg.creatorType));
            message.mMessageStatus = Message.MessageStatus.SENT;
            // A missing createdAt falls back to the current time, and createdAt and lastModify
            // always start equal.
            if(null != baseMsg.createdAt){
                message.mCreatedAt = baseMsg.createdAt;
                message.mLastModify = baseMsg.createdAt;
            } else {
                message.mLastModify = System.currentTimeMillis();
                message.mCreatedAt = message.mLastModify;
            }
            
            // The sender id must be set before the read-state and count checks below, because both
            // compare it with curUserId. Without openIdEx it keeps whatever newInstance gave it.
            if (baseMsg.openIdEx != null) {
                message.mSenderId = Utils.longValue(baseMsg.openIdEx.openId);
            }
            message.mMessageContent = toMessageContent(baseMsg.content);
            ReceiverMessageStatusModel receiverStatus = messageModel.receiverMessageStatus;
            if(receiverStatus != null){
                int isRead = Utils.intValue(receiverStatus.readStatus);
                // For another user's message, it counts as read only when readStatus equals READ's
                // value; for example, a null readStatus goes through Utils.intValue and is
                // compared like any other value. When the receiver status block is absent, mIsRead
                // is not touched at all.
                if(curUserId != message.mSenderId){
                    message.mIsRead = Message.ReadStatus.READ.typeValue() == isRead;
                }else {
                    //自己发送的消息，即使自己的conversation传过来的receiver_message_status表
                    //没有记录，默认也表示消息已读的
                    message.mIsRead = true;
                }
            }
            
            SenderMessageStatusModel senderStatus = messageModel.senderMessageStatus;
            // Unread and total counts come from the sender status, so they are copied only for the
            // current user's own messages.
            if(senderStatus != null && curUserId == message.mSenderId){
                message.mUnreadCount = Utils.intValue(senderStatus.unReadCount);
                message.mTotalCount = Utils.intValue(senderStatus.totalCount);
            }
            
            message.mTag = Utils.longValue(baseMsg.tag);
            message.mExtension = baseMsg.extension;
            message.mPrivateTag = Utils.longValue(baseMsg.memberTag);
            message.mPrivateExtension = baseMsg.memberExtension;
            // At-ids are read from the content model only when one exists; otherwise the map stays
            // null.
            message.mAtOpenIds = null == baseMsg.content ? null : toLongKeyMap(baseMsg.content.atOpenIds);
            // Called last, after every field has been assigned, so it sees the fully populated
            // message.
            message.doAfter();
        }

        return message;
    }

    /**
     * This is the inverse of toStringKeyMap. A null map stays null and null keys are skipped; the
     * conversion of each key is left to Utils.toLong.
     */
    private static Map<Long, String> toLongKeyMap(Map<String, String> srcMap) {
        Map<Long, String> desMap = null;
        if (null == srcMap) {
            desMap = null;
        } else {
            desMap = new HashMap<Long, String>();
            for (Map.Entry<String, String> entry : srcMap.entrySet()) {
                String key = entry.getKey();
                if (null != key) {
                    desMap.put(Utils.toLong(key), entry.getValue());
                }
            }
        }

        return desMap;
    }

    /**
     * Parses a JSON object whose keys are numeric open ids; for example {"12":"a","x":"b"} gives
     * {12L: "a"}. A non-numeric key is logged and skipped. A null or empty string returns null,
     * while a JSON parse failure returns the map built so far, which may be empty but is not null.
     */
    public static Map<Long, String> parseLongKeyMap(String atInfoString) {
        Map<Long, String> atOpenids = null;
        if (TextUtils.isEmpty(atInfoString)) {
            atOpenids = null;
        } else {
            atOpenids = new HashMap<Long, String>();
            try {
                JSONObject atOpenidJson = new JSONObject(atInfoString);
                Iterator<?> ite = atOpenidJson.keys();
                while (ite.hasNext()) {
                    String key = (String) ite.next();
                    Long openId = null;
                    try {
                        openId = Long.parseLong(key);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (null != openId) {
                        String value = atOpenidJson.getString(key);
                        atOpenids.put(openId, value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return atOpenids;
    }

    /**
     * A null model becomes InternalContent(-1). Types 1 to 4 and 102 return null when their
     * sub-model or attachment is missing, because messageContent is only assigned inside those
     * checks.
     */
    private static MessageContent toMessageContent(ContentModel contentModel) {
        MessageContent messageContent = null;
        if (null == contentModel) {
            messageContent = new InternalContent(-1);
        } else {
            int ct = Utils.intValue(contentModel.contentType);
            if (ct == 1) {
                TextContentModel textModel = contentModel.textContent;
                if (null != textModel) {
                    messageContent = new InternalContent.TextContent(textModel.text, textModel.templateId, textModel.templateData);
                }

            } else if (ct == 2) {
                PhotoContentModel photoModel = contentModel.photoContent;
                if (null != photoModel) {
                    String mediaId = photoModel.mediaId;
                    // If the media id cannot be turned into an HTTP URL, the exception is logged
                    // and the raw media id is kept as the URL. The same fallback applies to every
                    // transferToHttpUrl call below.
                    try {
                        mediaId = MediaIdManager.transferToHttpUrl(mediaId);
                    } catch (MediaIdEncodingException e) {
                        e.printStackTrace();
                    }
                    messageContent = new InternalContent.PhotoContent(mediaId, Utils.longValue(photoModel.picSize),
                            Utils.intValue(photoModel.type), Utils.intValue(photoModel.fileType),
                            photoModel.picBytes, Utils.intValue(photoModel.orientation));
                }

            } else if (ct == 3) {
                AudioContentModel audioModel = contentModel.audioContent;
                if (null != audioModel) {
                    String mediaId = audioModel.mediaId;
                    try {
                        mediaId = MediaIdManager.transferToHttpUrl(mediaId);
                    } catch (MediaIdEncodingException e) {
                        e.printStackTrace();
                    }
                    messageContent = new InternalContent.AudioContent(mediaId, Utils.longValue(audioModel.duration),
                            audioModel.audioVolumns, audioModel.audioBytes);
                }

            } else if (ct == 4) {
                FileContentModel fileModel = contentModel.fileContent;
                if (null != fileModel) {
                    String mediaId = fileModel.mediaId;
                    try {
                        mediaId = MediaIdManager.transferToHttpUrl(mediaId);
                    } catch (MediaIdEncodingException e) {
                        e.printStackTrace();
                    }
                    messageContent = new InternalContent.FileContent(mediaId, Utils.longValue(fileModel.fileSize),
                            fileModel.fileName, fileModel.fileType);
                }

            } else if (ct == 5) {
                // Type 5 combines an optional photo and an optional audio part into one
                // MultiContent. When both parts are absent, the result is an empty MultiContent
                // rather than null.
                InternalContent.MultiContent multiContent = new InternalContent.MultiContent(5);

                PhotoContentModel photoModel = contentModel.photoContent;
                if (null != photoModel) {
                    String mediaId = photoModel.mediaId;
                    try {
                        mediaId = MediaIdManager.transferToHttpUrl(mediaId);
                    } catch (MediaIdEncodingException e) {
                        e.printStackTrace();
                    }
                    multiContent.add(new InternalContent.PhotoContent(mediaId, Utils.longValue(photoModel.picSize), Utils.intValue(photoModel.type),
                            Utils.intValue(photoModel.fileType), photoModel.picBytes, Utils.intValue(photoModel.orientation)));
                }

                AudioContentModel audioModel = contentModel.audioContent;
                if (null != audioModel) {
                    String mediaId = audioModel.mediaId;
                    try {
                        mediaId = MediaIdManager.transferToHttpUrl(mediaId);
                    } catch (MediaIdEncodingException e) {
                        e.printStackTrace();
                    }
                    multiContent.add(new InternalContent.AudioContent(mediaId, Utils.longValue(audioModel.duration), audioModel.audioVolumns));
                }

                messageContent = multiContent;
            } else if (ct == 102) {
                // Only the first attachment is read; later ones are ignored. A null or empty list,
                // or a null first element, leaves the result null.
                List<AttachmentModel> attachModels = contentModel.attachments;
                if (null != attachModels && !attachModels.isEmpty()) {
                    AttachmentModel attachment = attachModels.get(0);
                    if (null != attachment) {
                        String mediaId = attachment.url;
                        try {
                            mediaId = MediaIdManager.transferToHttpUrl(mediaId);
                        } catch (MediaIdEncodingException e) {
                            e.printStackTrace();
                        }
                        Map<String, String> extension = attachment.extension;
                        // remove() mutates the model's own extension map, so the extension handed
                        // to LinkedContent keeps only the remaining custom keys. Converting the
                        // same model a second time would find these three keys gone.
                        String title = null == extension ? null : extension.remove("title");
                        String text = null == extension ? null : extension.remove("text");
                        String picUrl = null == extension ? null: extension.remove("picUrl");
                        try {
                            picUrl = MediaIdManager.transferToHttpUrl(picUrl);
                        } catch (MediaIdEncodingException e) {
                            e.printStackTrace();
                        }
                        messageContent = new InternalContent.LinkedContent(mediaId, title, text, picUrl, extension);
                    }
                }
            } else {
                // Every other type code is rebuilt from attachments. A null list gives
                // InternalContent(-1); otherwise the result is a MultiContent tagged with ct, null
                // attachments are skipped, and an empty list gives an empty MultiContent.
                List<AttachmentModel> attachments = contentModel.attachments;
                if (null == attachments) {
                    messageContent = new InternalContent(-1);
                } else {
                    InternalContent.MultiContent multiContent = new InternalContent.MultiContent(ct);
                    for(AttachmentModel attachment : attachments){
                        if(null != attachment){
                            int atype = Utils.intValue(attachment.type);
                            // linked attachments (102 or 16) become linked content, all others custom content
                            if(atype == 102 || atype == 16){
                                String mediaId = attachment.url;
                                try {
                                    mediaId = MediaIdManager.transferToHttpUrl(mediaId);
                                } catch (MediaIdEncodingException e) {
                                    e.printStackTrace();
                                }
                                Map<String, String> extension = attachment.extension;
                                String title = null == extension ? null : extension.remove("title");
                                String text = null == extension ? null : extension.remove("text");
                                String picUrl = null == extension ? null: extension.remove("picUrl");
                                try {
                                    picUrl = MediaIdManager.transferToHttpUrl(picUrl);
                                } catch (MediaIdEncodingException e) {
                                    e.printStackTrace();
                                }
                                multiContent.add(new InternalContent.LinkedContent(mediaId, title, text, picUrl, extension));
                            } else {
                                String url = attachment.url;
                                try {
                                    url = MediaIdManager.transferToHttpUrl(url);
                                } catch (MediaIdEncodingException e) {
                                    e.printStackTrace();
                                }
                                // Custom parts record both the outer content type ct and the
                                // attachment's own type, which toContentModel sends back as
                                // customType.
                                multiContent.add(new InternalContent.CustomContent(ct, atype, url, Utils.longValue(attachment.size), attachment.extension));
                            }
                        }
                    }
                    messageContent = multiContent;
                }
            }
        }

        return messageContent;
    }

    /**
     * Copies field by field, so content, at-id map, extension and local extras are shared by
     * reference with src and are not duplicated. Private tag and extension are copied only when
     * copySecret is true; otherwise dst keeps its own values. Nothing happens if either argument
     * is null.
     */
    public static void copyMessage(MessageImpl src, MessageImpl dst, boolean copySecret) {
        if (null != src && null != dst) {
        	dst.mConversation = src.mConversation;
        	dst.mLocalId = src.mLocalId;
        	dst.mMid = src.mMid;
        	dst.mSenderId = src.mSenderId;
        	dst.mMessageType = src.mMessageType;
        	dst.mCreatorType = src.mCreatorType;
        	dst.mCreatedAt = src.mCreatedAt;
        	dst.mLastModify = src.mLastModify;
        	dst.mMessageStatus = src.mMessageStatus;
        	dst.mUnreadCount = src.mUnreadCount;
        	dst.mTotalCount = src.mTotalCount;
        	dst.mMessageContent = src.mMessageContent;
        	if (copySecret) {
        	    dst.mPrivateTag = src.mPrivateTag;
        	    dst.mPrivateExtension = src.mPrivateExtension;
            }
        	dst.mTag = src.mTag;
        	dst.mExtension = src.mExtension;
        	dst.mIsRead = src.mIsRead;
        	dst.mAtOpenIds = src.mAtOpenIds;
        	dst.mLocalExtras = src.mLocalExtras;
        	dst.mTemplateId = src.mTemplateId;
        	dst.mFlag = src.mFlag;
        }
    }

    /**
     * Null-safe setter; a null message is ignored. The conversation itself may be null.
     */
    public static void setConversation(MessageImpl message, ConversationImpl conv) {
        if (null != message) {
            message.mConversation = conv;
        }
    }

    /**
     * Null-safe setter; a null message is ignored.
     */
    public static void setCreatorType(MessageImpl message, Message.CreatorType creatorType) {
        if (null != message) {
            message.mCreatorType = creatorType;
        }
    }
}
