/*
 * Builds the Message objects that sendTo delivers. The overloads for each kind, text, image,
 * audio, linked and file, take more and more fields. buildMessage wraps any MessageContent. Custom
 * messages take two steps: first build each content, then build one message from the list.
 */
package com.alibaba.wukong.im;

import java.util.List;
import java.util.Map;

/**
 * Builds messages to be sent with {@link Message#sendTo}.
 */
public interface MessageBuilder {

    public Message buildTextMessage(String text);

    public Message buildTextMessage(String text, Map<Long, String> atOpenIds);

    public Message buildTextMessage(String text, String templateId, List<String> templateData);

    public Message buildImageMessage(String picPath);

    public Message buildImageMessage(String picPath, long picSize, int picType);

    public Message buildImageMessage(String picPath, long picSize, int picType, int orientation);

    public Message buildAudioMessage(String audioPath);

    public Message buildAudioMessage(String audioPath, boolean isStreamFile);

    public Message buildAudioMessage(String audioPath, long duration, List<Integer> volumns);

    public Message buildLinkedMessage(String url, String title, String text, String picUrl);

    public Message buildLinkedMessage(String url, String title, String text, String picUrl,
                                      Map<String, String> extension);

    public Message buildMessage(MessageContent content);

    /**
     * Builds only a content; its result is one element of the list that buildCustomMessage takes.
     */
    public MessageContent.CustomMessageContent buildCustomMessageContent(int contentType, int type, String url,
                                                                         long size, Map<String, String> extension);

    public Message buildCustomMessage(int contentType, List<MessageContent.CustomMessageContent> messageContents);

    /**
     * Both appendAttributes overloads take and return a Message, so they can follow a build call
     * directly.
     */
    public Message appendAttributes(Message message, long tag, Map<String, String> extension);

    public Message appendAttributes(Message message, int templateId);

    public Message buildFileMessage(String fileUrl, long fileSize, String fileName, String fileType);
}
