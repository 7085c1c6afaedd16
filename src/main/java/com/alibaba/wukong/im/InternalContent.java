/*
 * Turns message content into JSON and back. Each subclass fills toJson with its own keys, and
 * toString serialises that object. createContent parses the text, picks the subclass from the
 * numeric content type and rebuilds it. For multi-part content it recurses, and each part carries
 * its own "type" key. Keys that are absent or JSON null come back as null or 0, because writers
 * skip null values and readers use the opt accessors. Subclass fields are final, except
 * MediaMessageContent.mUrl.
 */
package com.alibaba.wukong.im;

import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.wukong.im.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The content implementation used by the SDK. toString() gives the JSON kept in the message
 * table's content column, and createContent(type, json) builds the content back from it.
 */
public class InternalContent implements MessageContent {

    /**
     * Fixed stream identifier that Java serialization compares when reading an InternalContent
     * back; each nested class below pins its own.
     */
    private static final long serialVersionUID = -2411932870925380618L;

    /**
     * The content type number; for CustomContent and MultiContent it is whatever type the data was
     * parsed under, not a fixed value.
     */
    protected final int mType;

    public InternalContent(int type) {
        mType = type;
    }

    @Override
    public int type() {
        return mType;
    }

    /**
     * Any JSONException is printed and turned into a null result, so a caller storing this string
     * has to allow for null.
     */
    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Package-private hook that each subclass overrides; the base version writes an empty object,
     * so InternalContent(-1) is stored as {} and createContent(-1, "{}") rebuilds it.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject();
    }

    /**
     * Null or empty data, or data that is not JSON, gives null. Types 1 to 4 and 102 give their
     * own class, -1 the plain content, and every other type a MultiContent.
     */
    public static InternalContent createContent(int contentType, String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        // A syntax error here and a missing required key deeper in fromJson both end in this
        // catch, so one bad part of a multi-part content makes the whole result null.
        try {
            return fromJson(contentType, new JSONObject(data));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static InternalContent fromJson(int type, JSONObject json) throws JSONException {
        switch (type) {
            // The -1 case ignores the JSON body entirely.
            case -1:
                return new InternalContent(-1);
            case 1:
                // A missing text or templateId reads as null; templateData is null when the array
                // is absent, which is how TextContent.toJson writes a null list.
                return new TextContent(optString(json, "text"), optString(json, "templateId"),
                        toStringList(json.optJSONArray("templateData")));
            case 2:
                // Numeric keys use optLong and optInt, so absent ones read as 0; fileType and the
                // Base64 bytes are optional, matching the four-argument constructor's defaults of
                // 0 and null.
                return new PhotoContent(optString(json, "url"), json.optLong("size"), json.optInt("picType"),
                        json.optInt("fileType"), toBytes(json), json.optInt("orientation"));
            case 3:
                // volumns goes through toIntList, where an element that is not a number throws and
                // makes createContent return null.
                return new AudioContent(optString(json, "url"), json.optLong("duration"),
                        toIntList(json.optJSONArray("volumns")), toBytes(json));
            case 4:
                return new FileContent(optString(json, "url"), json.optLong("size"),
                        optString(json, "fileName"), optString(json, "fileType"));
            case 102:
                // ext is read as a string and handed to Utils.fromJson to rebuild the map that
                // Utils.toJson wrote.
                return new LinkedContent(optString(json, "url"), optString(json, "title"), optString(json, "text"),
                        optString(json, "picUrl"), Utils.fromJson(optString(json, "ext")));
            default:
                // Only types outside the cases above reach this check; CustomContent.toJson always
                // writes customType, so custom content comes back as CustomContent rather than
                // MultiContent.
                if (json.has("customType")) {
                    return new CustomContent(type, json.optInt("customType"), optString(json, "url"),
                            json.optLong("size"), Utils.fromJson(optString(json, "ext")));
                }
                // Example: type 200 with {"contents":[{"text":"hi","type":1}]} gives a
                // MultiContent of type 200 holding TextContent("hi", null, null); with no contents
                // array the result is an empty MultiContent.
                MultiContent multi = new MultiContent(type);
                JSONArray parts = json.optJSONArray("contents");
                for (int i = 0; parts != null && i < parts.length(); i++) {
                    JSONObject part = parts.getJSONObject(i);
                    // getJSONObject and getInt throw when a part is not an object or lacks type,
                    // unlike the opt calls elsewhere; the recursion also lets a part be another
                    // MultiContent.
                    multi.add(fromJson(part.getInt("type"), part));
                }
                return multi;
        }
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for an explicit JSON null, so both read as
        // null rather than the empty string or the text "null" that optString alone would give;
        // other values such as numbers come back as their text.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * A missing array gives null, while an empty array gives an empty list, so callers can tell
     * the two apart.
     */
    private static List<String> toStringList(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static List<Integer> toIntList(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getInt(i));
        }
        return list;
    }

    private static byte[] toBytes(JSONObject json) {
        // NO_WRAP here and in putBytes keeps the encoded text on one line, with no newline
        // characters inside the JSON value.
        String bytes = optString(json, "bytes");
        return bytes == null ? null : Base64.decode(bytes, Base64.NO_WRAP);
    }

    /**
     * Null bytes add no key, which toBytes reads back as null.
     */
    private static void putBytes(JSONObject json, byte[] bytes) throws JSONException {
        if (bytes != null) {
            json.put("bytes", Base64.encodeToString(bytes, Base64.NO_WRAP));
        }
    }

    /**
     * Content whose url may be a local file that MessageSender uploads before sending.
     */
    public static abstract class MediaMessageContent extends InternalContent {

        private static final long serialVersionUID = 3560862127011307463L;

        /**
         * Public and not final, unlike the other content fields, so the url can be replaced after
         * construction; url() returns whatever value is current.
         */
        public String mUrl;

        protected MediaMessageContent(int type, String url) {
            super(type);
            mUrl = url;
        }

        public String url() {
            return mUrl;
        }
    }

    public static class TextContent extends InternalContent implements MessageContent.TextContent {

        private static final long serialVersionUID = 2238411734720530213L;

        private final String mText;
        private final String mTemplateId;
        private final List<String> mTemplateData;

        /**
         * The template list is kept as given, not copied, and templateData() returns that same
         * list.
         */
        public TextContent(String text, String templateId, List<String> templateData) {
            super(1);
            mText = text;
            mTemplateId = templateId;
            mTemplateData = templateData;
        }

        @Override
        public String text() {
            return mText;
        }

        @Override
        public String templateId() {
            return mTemplateId;
        }

        @Override
        public List<String> templateData() {
            return mTemplateData;
        }

        /**
         * JSONObject.put with a null value removes the key, so a null text or templateId is simply
         * absent and reads back as null.
         */
        @Override
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("text", mText);
            json.put("templateId", mTemplateId);
            if (mTemplateData != null) {
                json.put("templateData", new JSONArray(mTemplateData));
            }
            return json;
        }
    }

    public static class PhotoContent extends MediaMessageContent implements MessageContent.ImageContent {

        private static final long serialVersionUID = -5170528893446291187L;

        private final long mSize;
        private final int mPicType;
        private final int mFileType;
        private final byte[] mPicBytes;
        private final int mOrientation;

        /**
         * Shorter form for callers without a file type or inline bytes: fileType becomes 0 and
         * picBytes null.
         */
        public PhotoContent(String url, long size, int picType, int orientation) {
            this(url, size, picType, 0, null, orientation);
        }

        public PhotoContent(String url, long size, int picType, int fileType, byte[] picBytes, int orientation) {
            super(2, url);
            mSize = size;
            mPicType = picType;
            mFileType = fileType;
            mPicBytes = picBytes;
            mOrientation = orientation;
        }

        @Override
        public long size() {
            return mSize;
        }

        @Override
        public int picType() {
            return mPicType;
        }

        @Override
        public int getOrientation() {
            return mOrientation;
        }

        /**
         * Keys match the names fromJson reads for type 2; the bytes go out as Base64 only when
         * present.
         */
        @Override
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("url", mUrl);
            json.put("size", mSize);
            json.put("picType", mPicType);
            json.put("fileType", mFileType);
            json.put("orientation", mOrientation);
            putBytes(json, mPicBytes);
            return json;
        }
    }

    public static class AudioContent extends MediaMessageContent implements MessageContent.AudioContent {

        private static final long serialVersionUID = 8263114760349911853L;

        private final long mDuration;
        private final List<Integer> mVolumns;
        private final byte[] mAudioBytes;

        /**
         * No inline audio bytes, so toJson writes no bytes key.
         */
        public AudioContent(String url, long duration, List<Integer> volumns) {
            this(url, duration, volumns, null);
        }

        public AudioContent(String url, long duration, List<Integer> volumns, byte[] audioBytes) {
            super(3, url);
            mDuration = duration;
            mVolumns = volumns;
            mAudioBytes = audioBytes;
        }

        @Override
        public long duration() {
            return mDuration;
        }

        @Override
        public List<Integer> volumns() {
            return mVolumns;
        }

        @Override
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("url", mUrl);
            json.put("duration", mDuration);
            if (mVolumns != null) {
                json.put("volumns", new JSONArray(mVolumns));
            }
            putBytes(json, mAudioBytes);
            return json;
        }
    }

    public static class FileContent extends MediaMessageContent implements MessageContent.FileContent {

        private static final long serialVersionUID = 1902274633154036214L;

        private final long mSize;
        private final String mFileName;
        private final String mFileType;

        public FileContent(String url, long size, String fileName, String fileType) {
            super(4, url);
            mSize = size;
            mFileName = fileName;
            mFileType = fileType;
        }

        @Override
        public long size() {
            return mSize;
        }

        @Override
        public String fileName() {
            return mFileName;
        }

        @Override
        public String fileType() {
            return mFileType;
        }

        /**
         * All four keys are always put, but a null fileName or fileType is dropped by put and
         * reads back as null.
         */
        @Override
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("url", mUrl);
            json.put("size", mSize);
            json.put("fileName", mFileName);
            json.put("fileType", mFileType);
            return json;
        }
    }

    public static class LinkedContent extends InternalContent implements MessageContent.LinkedContent {

        private static final long serialVersionUID = -6727413936204453006L;

        /**
         * LinkedContent does not extend MediaMessageContent, so this url is final and cannot be
         * reached through a MediaMessageContent reference.
         */
        private final String mUrl;
        private final String mTitle;
        private final String mText;
        private final String mPicUrl;
        private final Map<String, String> mExtension;

        public LinkedContent(String url, String title, String text, String picUrl, Map<String, String> extension) {
            super(102);
            mUrl = url;
            mTitle = title;
            mText = text;
            mPicUrl = picUrl;
            mExtension = extension;
        }

        @Override
        public String url() {
            return mUrl;
        }

        @Override
        public String title() {
            return mTitle;
        }

        @Override
        public String text() {
            return mText;
        }

        @Override
        public String picUrl() {
            return mPicUrl;
        }

        @Override
        public Map<String, String> extension() {
            return mExtension;
        }

        /**
         * A linked message carries no size of its own.
         */
        @Override
        public long size() {
            return 0;
        }

        @Override
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("url", mUrl);
            json.put("title", mTitle);
            json.put("text", mText);
            json.put("picUrl", mPicUrl);
            json.put("ext", Utils.toJson(mExtension));
            return json;
        }
    }

    /**
     * type() is the content type of the message it belongs to; customType() is its own kind.
     */
    public static class CustomContent extends InternalContent implements MessageContent.CustomMessageContent {

        private static final long serialVersionUID = 4788061522916337519L;

        private final int mCustomType;
        private final String mUrl;
        private final long mSize;
        private final Map<String, String> mExtension;

        /**
         * contentType becomes type(), so the same custom payload keeps whichever type it was
         * parsed or created under.
         */
        public CustomContent(int contentType, int customType, String url, long size, Map<String, String> extension) {
            super(contentType);
            mCustomType = customType;
            mUrl = url;
            mSize = size;
            mExtension = extension;
        }

        @Override
        public int customType() {
            return mCustomType;
        }

        @Override
        public String url() {
            return mUrl;
        }

        @Override
        public long size() {
            return mSize;
        }

        @Override
        public Map<String, String> extension() {
            return mExtension;
        }

        @Override
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("customType", mCustomType);
            json.put("url", mUrl);
            json.put("size", mSize);
            json.put("ext", Utils.toJson(mExtension));
            return json;
        }
    }

    public static class MultiContent extends InternalContent implements MessageContent.MultiMessageContent {

        private static final long serialVersionUID = -1336744993236209178L;

        private final List<MessageContent> mContents;

        /**
         * Starts with an empty ArrayList for add() to fill, which is how fromJson builds it part
         * by part.
         */
        public MultiContent(int contentType) {
            this(contentType, new ArrayList<MessageContent>());
        }

        /**
         * The given list is used directly, so add() changes the caller's list too.
         */
        public MultiContent(int contentType, List<MessageContent> contents) {
            super(contentType);
            mContents = contents;
        }

        public void add(MessageContent content) {
            mContents.add(content);
        }

        @Override
        public List<MessageContent> contents() {
            return mContents;
        }

        /**
         * Each part is written with its own type, so createContent can rebuild it; a part that is
         * not an InternalContent is left out.
         */
        @Override
        JSONObject toJson() throws JSONException {
            JSONArray parts = new JSONArray();
            for (MessageContent content : mContents) {
                if (content instanceof InternalContent) {
                    // put returns the same object, so the part's JSON gains its type key before
                    // joining the array; for example, a TextContent part with text "hi" becomes
                    // {"text":"hi","type":1}.
                    parts.put(((InternalContent) content).toJson().put("type", content.type()));
                }
            }
            return new JSONObject().put("contents", parts);
        }
    }
}
