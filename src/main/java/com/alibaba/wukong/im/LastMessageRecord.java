/*
 * Maps the latest message of a conversation to a row of tblastmsg; each public field becomes a
 * column through the bee annotations, and sort fixes the column order.
 */
package com.alibaba.wukong.im;

import com.alibaba.bee.impl.table.BaseTableEntry;
import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;

/**
 * Row of the tblastmsg table: the latest message of each conversation, with the columns of
 * MessageEntry in the same order, so MessageDs fills and reads both alike. cid carries a unique
 * index, so a replace keeps one row per conversation.
 */
@DBTable(name = LastMessageRecord.TABLE_NAME)
public class LastMessageRecord extends BaseTableEntry {

    public static final String TABLE_NAME = "tblastmsg";

    /**
     * nullable = false together with the unique index on cid allows at most one row per
     * conversation and no row without a cid.
     */
    @DBColumn(name = "cid", sort = 1, nullable = false, uniqueIndexName = "idx_lastmsg_cid:1")
    public String cid;

    @DBColumn(name = "localId", sort = 2)
    public String localId;

    @DBColumn(name = "mid", sort = 3)
    public long mid;

    @DBColumn(name = "senderId", sort = 4)
    public long senderId;

    /**
     * defaultValue is the column default declared for the table: 1 for type, creatorType,
     * contentType and isRead, 0 for messageStatus, unreadCount and totalCount, while the Java
     * fields themselves start at 0.
     */
    @DBColumn(name = "type", sort = 5, defaultValue = "1")
    public int type;

    @DBColumn(name = "creatorType", sort = 6, defaultValue = "1")
    public int creatorType;

    @DBColumn(name = "createdAt", sort = 7)
    public long createdAt;

    @DBColumn(name = "lastModify", sort = 8)
    public long lastModify;

    @DBColumn(name = "messageStatus", sort = 9, defaultValue = "0")
    public int messageStatus;

    @DBColumn(name = "unreadCount", sort = 10, defaultValue = "0")
    public int unreadCount;

    @DBColumn(name = "totalCount", sort = 11, defaultValue = "0")
    public int totalCount;

    @DBColumn(name = "contentType", sort = 12, defaultValue = "1")
    public int contentType;

    @DBColumn(name = "content", sort = 13)
    public String content;

    @DBColumn(name = "tag", sort = 14)
    public long tag;

    @DBColumn(name = "extension", sort = 15)
    public String extension;

    @DBColumn(name = "memberTag", sort = 16)
    public long memberTag;

    @DBColumn(name = "memberExtension", sort = 17)
    public String memberExtension;

    @DBColumn(name = "isRead", sort = 18, defaultValue = "1")
    public int isRead;

    @DBColumn(name = "ext", sort = 19)
    public String ext;
}
