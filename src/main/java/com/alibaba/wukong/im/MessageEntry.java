package com.alibaba.wukong.im;

import com.alibaba.bee.impl.table.BaseTableEntry;
import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;

/**
 * Message table entry.
 * 
 */
@DBTable(name = MessageEntry.TABLE_NAME)
public class MessageEntry extends BaseTableEntry {
    /**
     * cid and mid together form the unique index idx_msg_cid_mid, so a message id is stored at
     * most once per conversation. mid alone also has a separate non-unique index.
     */
    public static final String TABLE_NAME = "tbmsg";

    /**
     * The unique conversation id of this message.
     */
    @DBColumn(name = "cid", sort = 1, nullable = false, uniqueIndexName = "idx_msg_cid_mid:1")
    public String cid;

    /**
     * The local id of this message.
     */
    @DBColumn(name = "localId", sort = 2)
    public String localId;

    /**
     * The unique message id of this message.
     */
    @DBColumn(name = "mid", sort = 3, nullable = false, indexName = "idx_message_mid:1", uniqueIndexName = "idx_msg_cid_mid:2")
    public long mid;

    /**
     * The user id of sender for this message.
     */
    @DBColumn(name = "senderId", sort = 4, nullable = false)
    public long senderId;

    /**
     * The message type of this message.
     */
    @DBColumn(name = "type", sort = 5, defaultValue = "1")
    public int type;

    /**
     * The creator type of this message.
     */
    @DBColumn(name = "creatorType", sort = 6, defaultValue = "1")
    public int creatorType;

    /**
     * The created time of this message.
     */
    @DBColumn(name = "createdAt", sort = 7, indexName = "idx_msg_createdAt:1", nullable = false)
    public long createdAt;

    /**
     * The last modifying time of this message.
     */
    @DBColumn(name = "lastModify", sort = 8, nullable = false)
    public long lastModify;

    /**
     * The status of this message.
     */
    @DBColumn(name = "messageStatus", sort = 9, defaultValue = "0")
    public int messageStatus;

    /**
     * The unread count from the sender's message status.
     */
    @DBColumn(name = "unreadCount", sort = 10, defaultValue = "0")
    public int unreadCount;

    /**
     * The total count from the sender's message status.
     */
    @DBColumn(name = "totalCount", sort = 11, defaultValue = "0")
    public int totalCount;

    /**
     * The content type.
     */
    @DBColumn(name = "contentType", sort = 12, defaultValue = "1")
    public int contentType;

    /**
     * The content of this message.
     */
    @DBColumn(name = "content", sort = 13)
    public String content;

    /**
     * The tag of this message.
     */
    @DBColumn(name = "tag", sort = 14)
    public long tag;

    /**
     * The extension info of this message.
     */
    @DBColumn(name = "extension", sort = 15)
    public String extension;

    /**
     * Additional tag info.
     */
    @DBColumn(name = "memberTag", sort = 16)
    public long memberTag;

    /**
     * Additional extra info of this message.
     */
    @DBColumn(name = "memberExtension", sort = 17)
    public String memberExtension;

    /**
     * Whether this message has been read.
     */
    @DBColumn(name = "isRead", sort = 18, defaultValue = "1")
    public int isRead;

    @DBColumn(name = "ext", sort = 19)
    public String ext;

    /**
     * Resets every field to its column default: 1 for type, creatorType, contentType and isRead,
     * and 0 or null elsewhere. A reused entry then looks like a fresh row, so keep these values in
     * step with the defaultValue annotations.
     */
    public void clear() {
        cid = null;
        localId = null;
        mid = 0;
        senderId = 0;
        type = 1;
        creatorType = 1;
        createdAt = 0;
        lastModify = 0;
        messageStatus = 0;
        unreadCount = 0;
        totalCount = 0;
        contentType = 1;
        content = null;
        tag = 0;
        extension = null;
        memberTag = 0;
        memberExtension = null;
        isRead = 1;
        ext = null;
    }
}
