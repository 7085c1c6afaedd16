/*
 * Builds outgoing chat messages for the current user: text, image, audio, link, file and custom
 * types. Builders wrap their input in an InternalContent value, some after an emptiness check, and
 * most pass it to createMessage. createMessage fills a fresh MessageImpl with ids, sender,
 * timestamps and read state. The injected context must be set before any build call, since
 * createMessage reads the sender id from it. appendAttributes lets callers add a tag, an extension
 * or a template id to a built message afterwards.
 */
package com.alibaba.wukong.im.message;

import android.text.TextUtils;

import com.alibaba.wukong.im.AudioStreamImpl;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.InternalContent;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageBuilder;
import com.alibaba.wukong.im.MessageContent;
import com.alibaba.wukong.im.MessageImpl;
import com.alibaba.wukong.im.RequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessageBuilderImpl implements MessageBuilder {

    /**
     * The Dagger adapter sets this after construction, and createMessage reads the sender uid from
     * it, so building before injection throws NullPointerException.
     */
    @Inject
    protected ImContext mIMContext;

    @Inject
    protected MessageBuilderImpl() {
    }

    @Override
    public Message buildTextMessage(String text) {
        return buildTextMessage(text, null);
    }

    @Override
    public Message buildTextMessage(String text, Map<Long, String> atOpenIds) {
        // TextUtils.isEmpty treats both null and "" as empty, so either one throws.
        if (TextUtils.isEmpty(text)) {
            throw new RuntimeException("Text must not be empty for TextMessage");
        }

        MessageContent content = createTextContent(text, null, null);
        return createMessage(content, atOpenIds, false);
    }

    /**
     * The text is not checked for emptiness here, and the template id and data travel inside the
     * same text content.
     */
    @Override
    public Message buildTextMessage(String text, String templateId, List<String> templateData) {
        MessageContent content = createTextContent(text, templateId, templateData);
        return createMessage(content, null, false);
    }

    private MessageContent.TextContent createTextContent(String text, String templateId, List<String> templateData) {
        return new InternalContent.TextContent(text, templateId, templateData);
    }

    @Override
    public Message buildImageMessage(String picPath) {
        // Size and type default to 0, and the next overload also sets orientation to 0.
        return buildImageMessage(picPath, 0, 0);
    }

    @Override
    public Message buildImageMessage(String picPath, long picSize, int picType) {
        return buildImageMessage(picPath, picSize, picType, 0);
    }

    @Override
    public Message buildImageMessage(String picPath, long picSize, int picType, int orientation) {
        MessageContent content = createImageContent(picPath, picSize, picType, orientation);
        return buildMessage(content);
    }

    private MessageContent.ImageContent createImageContent(String picPath, long picSize, int picType, int orientation) {
        // The check lives in the helper, so every image overload rejects a null or empty path.
        if (TextUtils.isEmpty(picPath)) {
            throw new RuntimeException("Pic url must not be empty for ImageMessage");
        }

        return new InternalContent.PhotoContent(picPath, picSize, picType, orientation);
    }

    @Override
    public Message buildAudioMessage(String audioPath) {
        return buildAudioMessage(audioPath, 0, null);
    }

    @Override
    public Message buildAudioMessage(String audioPath, boolean isStreamFile) {
        // Duration is 0 and volumes are null. A true isStreamFile makes createMessage attach an
        // AudioStreamImpl controller.
        MessageContent content = createAudioContent(audioPath, 0, null);
        return createMessage(content, null, isStreamFile);
    }

    @Override
    public Message buildAudioMessage(String audioPath, long duration, List<Integer> volumns) {
        // This path goes through buildMessage, which always passes false for isStreamFile, so no
        // stream controller is attached.
        MessageContent content = createAudioContent(audioPath, duration, volumns);
        return buildMessage(content);
    }

    private MessageContent.AudioContent createAudioContent(String audioPath, long duration, List<Integer> volumns) {
        if (TextUtils.isEmpty(audioPath)) {
            throw new RuntimeException("Audio url must not be empty for AudioMessage");
        }

        return new InternalContent.AudioContent(audioPath, duration, volumns);
    }

    @Override
    public Message buildLinkedMessage(String url, String title, String text, String picUrl) {
        return buildLinkedMessage(url, title, text, picUrl, null);
    }

    @Override
    public Message buildLinkedMessage(String url, String title, String text,
                                      String picUrl, Map<String, String> extension) {
        MessageContent content = createLinkedContent(url, title, text, picUrl, extension);
        return createMessage(content, null, false);
    }

    /**
     * There is no validation here, and any argument, including the extension map, may be null.
     */
    private MessageContent.LinkedContent createLinkedContent(String url, String title, String text,
                                                             String picUrl, Map<String, String> extension) {
        return new InternalContent.LinkedContent(url, title, text, picUrl, extension);
    }

    @Override
    public Message buildMessage(MessageContent content) {
        return createMessage(content, null, false);
    }

    private Message createMessage(MessageContent content, Map<Long, String> atOpenIds, boolean isStreamFile) {
        // buildMessage(null) lands here and returns null instead of throwing.
        if (content == null) {
            return null;
        }

        MessageImpl message = MessageImpl.newInstance();

        // custom contents are always wrapped in a multi content container
        if (content instanceof MessageContent.CustomMessageContent) {
            // The container reuses content.type() as its own type and holds the custom content as
            // its single child.
            InternalContent.MultiContent multiContent = new InternalContent.MultiContent(content.type());
            multiContent.add(content);
            message.mMessageContent = multiContent;
        } else {
            message.mMessageContent = content;
        }

        message.mMessageType = Message.MessageType.COMMON;
        message.mCreatorType = Message.CreatorType.SELF;
        // mMid gets a temporary value and mLocalId a separate generated id, both from
        // RequestHelper.
        message.mMid = RequestHelper.generateTempMid();
        message.mLocalId = RequestHelper.generateId();
        message.mSenderId = mIMContext.getUid();
        message.mCreatedAt = System.currentTimeMillis();
        // mLastModify is set to mCreatedAt, so a fresh message has equal creation and modification
        // times.
        message.mLastModify = message.mCreatedAt;
        // Messages created by the sender start as read.
        message.mIsRead = true;
        message.mAtOpenIds = atOpenIds;

        // Only buildAudioMessage(String, boolean) can pass true here.
        if (isStreamFile) {
            message.mController = new AudioStreamImpl(message);
        }

        return message;
    }

    @Override
    public MessageContent.CustomMessageContent buildCustomMessageContent(int contentType, int type, String url,
                                                                         long size, Map<String, String> extension) {
        // Both values must exceed 200. For example, 201 and 201 pass, but 200 with 201 throws
        // because contentType is not greater than 200.
        if (contentType <= 200 || type <= 200) {
            throw new RuntimeException("Invalid contentType or customType, both must greater than 200");
        }

        return new InternalContent.CustomContent(contentType, type, url, size, extension);
    }

    @Override
    public Message buildCustomMessage(int contentType, List<MessageContent.CustomMessageContent> messageContents) {
        if (contentType <= 200) {
            throw new RuntimeException("Invalid contentType, must greater than 200");
        }

        // Only null is rejected, so an empty list still builds a message whose multi content has
        // no children.
        if (messageContents == null) {
            throw new RuntimeException("Message content must not be empty");
        }

        // The caller's list is copied into a new ArrayList, so later changes to that list do not
        // reach the message.
        return buildMessage(new InternalContent.MultiContent(contentType, new ArrayList<MessageContent>(messageContents)));
    }

    @Override
    public Message appendAttributes(Message message, long tag, Map<String, String> extension) {
        if (null == message) return null;

        // The cast expects a MessageImpl, such as one from this builder. Any other Message
        // implementation throws ClassCastException.
        MessageImpl impl = (MessageImpl) message;
        impl.mTag = tag;
        // The extension map is replaced as a whole rather than merged with any existing entries.
        impl.mExtension = extension;
        return impl;
    }

    @Override
    public Message appendAttributes(Message message, int templateId) {
        if (null == message) return null;

        MessageImpl impl = (MessageImpl) message;
        // Only the template id changes, and the tag and extension keep their current values.
        impl.mTemplateId = templateId;
        return impl;
    }

    @Override
    public Message buildFileMessage(String fileUrl, long fileSize, String fileName, String fileType) {
        // The file URL is checked here, while name, type and size may hold any value.
        if (TextUtils.isEmpty(fileUrl)) {
            throw new RuntimeException("File url must not be empty for FileMessage");
        }

        InternalContent.FileContent content = new InternalContent.FileContent(fileUrl, fileSize, fileName, fileType);
        return buildMessage(content);
    }
}
