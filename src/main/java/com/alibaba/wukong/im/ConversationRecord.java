/*
 * Maps one conversation to a row of tbconversation through the bee table annotations: each public
 * field becomes a column, and clear() lets a caller reuse one instance across rows.
 */
package com.alibaba.wukong.im;

import com.alibaba.bee.impl.table.BaseTableEntry;
import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;

/**
 * Row of the tbconversation table; sort gives the column order ConversationDB reads back. cid
 * carries a unique index, so there is one row per conversation.
 */
@DBTable(name = ConversationRecord.TABLE_NAME)
public class ConversationRecord extends BaseTableEntry {

    public static final String TABLE_NAME = "tbconversation";

    /**
     * nullable = false together with the unique index means every stored row needs a cid and no
     * two rows can share one.
     */
    @DBColumn(name = "cid", sort = 1, nullable = false, uniqueIndexName = "idx_conv_cid:1")
    public String cid;

    @DBColumn(name = "tag", sort = 2)
    public long tag;

    @DBColumn(name = "type", sort = 3)
    public int type;

    @DBColumn(name = "title", sort = 4)
    public String title;

    @DBColumn(name = "lastMid", sort = 5)
    public long lastMid;

    @DBColumn(name = "icon", sort = 6)
    public String icon;

    @DBColumn(name = "unreadCount", sort = 7)
    public int unreadCount;

    @DBColumn(name = "draftContent", sort = 8)
    public String draftContent;

    @DBColumn(name = "status", sort = 9)
    public int status;

    @DBColumn(name = "memberCount", sort = 10)
    public int memberCount;

    @DBColumn(name = "ext", sort = 11)
    public String ext;

    @DBColumn(name = "memberExt", sort = 12)
    public String memberExt;

    @DBColumn(name = "createAt", sort = 13)
    public long createAt;

    @DBColumn(name = "isNotification", sort = 14)
    public int isNotification;

    @DBColumn(name = "atStatus", sort = 15)
    public int atStatus;

    @DBColumn(name = "desc", sort = 16)
    public String desc;

    /**
     * top is stored as a long column, not a flag.
     */
    @DBColumn(name = "top", sort = 17)
    public long top;

    @DBColumn(name = "lastModify", sort = 18)
    public long lastModify;

    /**
     * Resets every field, so one entry can be reused for the next row.
     */
    public void clear() {
        // Reference columns go back to null and numeric ones to 0, the values a new instance
        // starts with, so no column from the previous row carries over.
        cid = null;
        tag = 0;
        type = 0;
        title = null;
        lastMid = 0;
        icon = null;
        unreadCount = 0;
        draftContent = null;
        status = 0;
        memberCount = 0;
        ext = null;
        memberExt = null;
        createAt = 0;
        isNotification = 0;
        atStatus = 0;
        desc = null;
        top = 0;
        lastModify = 0;
    }
}
