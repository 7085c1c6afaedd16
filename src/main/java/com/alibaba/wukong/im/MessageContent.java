/*
 * Each kind of message body is a nested interface extending MessageContent, so messageContent()
 * can return any of them under one type. MultiMessageContent nests a whole list of bodies inside
 * one.
 */
package com.alibaba.wukong.im;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The body of a {@link Message}. type() is 1 text, 2 image, 3 audio, 4 file, 5 image with audio,
 * 102 linked, above 200 custom, -1 unknown.
 */
public interface MessageContent extends Serializable {

    public int type();

    public interface TextContent extends MessageContent {
        public String text();

        public String templateId();

        public List<String> templateData();
    }

    public interface ImageContent extends MessageContent {
        public String url();

        public long size();

        public int picType();

        public int getOrientation();
    }

    public interface AudioContent extends MessageContent {
        public String url();

        public long duration();

        public List<Integer> volumns();
    }

    public interface FileContent extends MessageContent {
        public String url();

        public long size();

        public String fileName();

        public String fileType();
    }

    public interface LinkedContent extends MessageContent {
        public String url();

        public String title();

        public String text();

        public String picUrl();

        public Map<String, String> extension();

        public long size();
    }

    /**
     * customType is kept apart from type(), which the class comment puts above 200 for custom
     * content.
     */
    public interface CustomMessageContent extends MessageContent {
        public int customType();

        public String url();

        public long size();

        public Map<String, String> extension();
    }

    /**
     * The elements are MessageContent themselves, so any kind, including another
     * MultiMessageContent, can sit in the list.
     */
    public interface MultiMessageContent extends MessageContent {
        public List<MessageContent> contents();
    }
}
