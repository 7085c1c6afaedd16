/*
 * Keeps an access-ordered in-memory cache of at most 512 user records in front of the user
 * database reached through IMService, and posts user and alias events after successful writes.
 * After its argument checks, each public method except the constructor takes the write lock. It
 * then calls ensureLoaded, so the first use bulk-loads up to maxSize rows. Records are then looked
 * up through findUser or findCachedByMobile, which fall back to a database query and put any hit
 * into the map. When a database write fails after a cached record was already changed in place,
 * that entry is removed so the next lookup reloads it from the database.
 */
package com.alibaba.wukong.im;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.im.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * User的缓存
 */
@Singleton
public class UserCache {

    /**
     * Only the write lock is ever taken, so all access is serialized. Even reads need exclusive
     * access, because get on the access-ordered map reorders it and findUser may insert.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Set by ensureLoaded after a successful bulk load and reset by clear, which makes the next
     * call reload.
     */
    private boolean loaded = false;
    private LinkedHashMap<Long, UserRecord> users;
    /**
     * Bounds both the map size and the number of rows ensureLoaded asks the database for.
     */
    private final int maxSize = 512;

    @Inject
    public UserCache() {
        // With 512 entries, ceil(512 / 0.75) + 1 = 684, so the full cache stays under the 0.75
        // load factor and the table is not resized as it fills.
        int capacity = (int) Math.ceil(maxSize / 0.75f) + 1;
        // The true flag selects access order, so each get or put moves the entry to the end and
        // the eldest entry is the least recently used one.
        users = new LinkedHashMap<Long, UserRecord>(
                capacity, 0.75f, true) {

            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, UserRecord> eldest) {
                // Checked after every insertion: adding the 513th entry drops the least recently
                // used one, while its row stays in the database for findUser to reload.
                return size() > maxSize;
            }
        };
    }

    /**
     * Leaves an empty map with loaded false, so the next call reloads from the database.
     */
    public void clear() {
        try {
            lock.writeLock().lock();
            if (users != null) {
                users.clear();
            }
            loaded = false;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns false for null, openId 0, load failure or database failure. Because findUser also
     * queries the database, a null u means the user exists in neither place; such a user is merged
     * into the database before entering the map. An existing record with the same mTag counts as
     * unchanged and returns true without a write. Otherwise the incoming fields are copied onto
     * the cached object and written back.
     */
    public boolean addUser(UserRecord user) {
        if (user == null || user.openId() == 0) {
            return false;
        }

        try {
            lock.writeLock().lock();
            if (!ensureLoaded()) {
                return false;
            }

            UserRecord u = findUser(user.mOpenId);
            if (u == null) {
                if (IMService.getInstance().getUserDB().mergeUser(user) == 0) {
                    return false;
                }

                users.put(user.mOpenId, user);
                IMService.getInstance().getUserEventPoster().notifyUserAdded(user);
                return true;
            }

            // Equal mTag values are taken to mean the stored record is current, so nothing is
            // written or posted.
            if (u.mTag == user.mTag) {
                return true;
            }

            u.copyFrom(user);

            if (IMService.getInstance().getUserDB().mergeUser(u) != 0) {
                IMService.getInstance().getUserEventPoster().notifyUserChanged(u);
            } else {
                // copyFrom already changed the cached object, so after a failed write it is
                // dropped and the next lookup reloads the stored values.
                users.remove(u.mOpenId);
                return false;
            }
        } finally {
            lock.writeLock().unlock();
        }

        return true;
    }

    /**
     * Returns the records that were new, or null for empty input, load failure or database
     * failure. Example: A unknown, B cached with the same mTag and C cached with another mTag give
     * addList [A] and updateList [C]. [A, C] then go in one bulk merge, followed by an added event
     * for [A] and a changed event for [C], and [A] is returned. If every record is skipped, the
     * empty addList is returned with no write.
     */
    public ArrayList<User> addUsers(List<UserRecord> users) {
        if (users == null || users.isEmpty()) {
            return null;
        }

        // The parameter hides the field of the same name, so the map is reached as this.users
        // throughout.
        ArrayList<User> addList = null;

        try {
            lock.writeLock().lock();
            if (!ensureLoaded()) {
                return null;
            }

            addList = new ArrayList<User>();
            ArrayList<User> updateList = new ArrayList<User>();
            ArrayList<UserRecord> dbList = new ArrayList<UserRecord>();

            for (UserRecord user : users) {
                if (user == null) {
                    continue;
                }

                UserRecord u = findUser(user.mOpenId);
                if (u == null) {
                    // Added to the cache before the bulk write; the database result is checked
                    // once, after the loop, and a failed write drops the batch from the cache.
                    this.users.put(user.mOpenId, user);
                    addList.add(user);
                    dbList.add(user);
                    continue;
                }

                if (u.mTag == user.mTag) {
                    continue;
                }

                u.copyFrom(user);
                updateList.add(u);
                dbList.add(u);
            }

            if (dbList.isEmpty()) {
                return addList;
            }

            // Only a positive count from the bulk merge counts as success; no events are posted on
            // failure.
            if (IMService.getInstance().getUserDB().bulkMergeUsers(dbList) > 0) {
                if (!addList.isEmpty()) {
                    IMService.getInstance().getUserEventPoster().notifyUsersAdded(addList);
                }
                if (!updateList.isEmpty()) {
                    IMService.getInstance().getUserEventPoster().notifyUsersChanged(updateList);
                }
            } else {
                // Removes new and updated entries alike, since the updated ones were changed in
                // place by copyFrom.
                for (UserRecord u : dbList) {
                    this.users.remove(u.mOpenId);
                }
                return null;
            }
        } finally {
            lock.writeLock().unlock();
        }

        return addList;
    }

    /**
     * Writes alias and aliasPinyin for users already known and stores unknown users whole.
     * Elements must be UserRecord instances, since the casts throw otherwise. Returns the added
     * users followed by the updated ones, an empty list when nothing changed, or null on empty
     * input, load failure or database failure.
     */
    public ArrayList<User> mergeAliasUsers(List<User> users) {
        if (users == null || users.isEmpty()) {
            return null;
        }

        ArrayList<User> aliasList = null;

        try {
            lock.writeLock().lock();
            if (!ensureLoaded()) {
                return null;
            }

            ArrayList<User> addList = new ArrayList<User>();
            ArrayList<User> updateList = new ArrayList<User>();
            List<UserRecord> dbList = new ArrayList<UserRecord>();

            for (User user : users) {
                if (user == null) {
                    continue;
                }

                UserRecord u = findUser(user.openId());
                if (u == null) {
                    this.users.put(user.openId(), (UserRecord) user);
                    addList.add(user);
                    dbList.add((UserRecord) user);
                } else {
                    // Skips a user only when both aliases are null or both are equal. An incoming
                    // null alias over a cached "Bob" still counts as a change and clears it.
                    if (!(user.alias() == null && u.alias() == null)) {
                        if (!(user.alias() != null && user.alias().equals(u.alias()))) {
                            u.mAlias = user.alias();
                            u.mAliasPinyin = user.aliasPinyin();
                            updateList.add(u);
                            dbList.add(u);
                        }
                        
                    }
                }
            }

            aliasList = new ArrayList<User>();

            if (dbList.isEmpty()) {
                return aliasList;
            }

            long value = IMService.getInstance().getUserDB().bulkMergeUsers(dbList);
            if (value > 0) {
                // USER_AVAILABLE gates only the added and changed events; the alias event below is
                // posted whenever the merge succeeds.
                if (IMConstants.USER_AVAILABLE && !addList.isEmpty()) {
                    Log.e("IM_DEBUG", "Cache bulkMergeAliasUser onAdded."+addList.size());
                    IMService.getInstance().getUserEventPoster().notifyUsersAdded(addList);
                }
                if (IMConstants.USER_AVAILABLE && !updateList.isEmpty()) {
                    Log.e("IM_DEBUG", "Cache bulkMergeAliasUser onChanged."+updateList.size());
                    IMService.getInstance().getUserEventPoster().notifyUsersChanged(updateList);
                }
                aliasList.addAll(addList);
                aliasList.addAll(updateList);
                IMService.getInstance().getUserEventPoster().notifyAliasesChanged(aliasList);
            } else {
                Log.e("IM_DEBUG", "Cache bulkMergeAliasUser fail.");
                for (UserRecord u : dbList) {
                    this.users.remove(u.mOpenId);
                }
                return null;
            }
        } finally {
            lock.writeLock().unlock();
        }

        return aliasList;
    }

    /**
     * Returns null for ids of zero or less, on load failure, or when neither the map nor the
     * database has the user.
     */
    public UserRecord getUser(long openId) {
        if (openId <= 0) {
            return null;
        }

        try {
            lock.writeLock().lock();
            if (ensureLoaded()) {
                return findUser(openId);
            }
        } finally {
            lock.writeLock().unlock();
        }

        return null;
    }

    /**
     * The result follows input order and omits null ids and unknown users, so it can be shorter
     * than the input. It is null only for null or empty input or load failure.
     */
    public List<UserRecord> getUsers(List<Long> openIds) {

        if (openIds == null || openIds.isEmpty()) {
            return null;
        }

        try {
            lock.writeLock().lock();
            if (!ensureLoaded()) {
                return null;
            }

            List<UserRecord> userList = new ArrayList<UserRecord>();

            for (Long openId : openIds) {
                if (openId == null) {
                    continue;
                }

                UserRecord user = findUser(openId);
                if (user != null) {
                    userList.add(user);
                }
            }

            return userList;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Tries a linear scan of the cached records first, then the database lookup by mobile, putting
     * a database hit into the map so later scans find it.
     */
    public UserRecord queryUserByMobile(String mobile) {

        if (TextUtils.isEmpty(mobile)) {
            return null;
        }

        try {
            lock.writeLock().lock();
            if (!ensureLoaded()) {
                return null;
            }

            UserRecord cachedUser = findCachedByMobile(mobile);

            if (cachedUser != null) {
                return cachedUser;
            }

            UserRecord ret = IMService.getInstance().getUserDB().queryUserByMobile(mobile);
            if (ret == null) {
                return null;
            }
            Log.i("UserCache",
                    "user cache & db is out of sync in queryUserByMobile");
            users.put(ret.openId(), ret);
            return ret;
        } finally {
            lock.writeLock().unlock();
        }

    }

    /**
     * Looks up each mobile the way queryUserByMobile does and omits mobiles with no match; a
     * mobile listed twice yields the same record twice.
     */
    public List<UserRecord> queryUsersByMobiles(List<String> mobiles) {
        if (mobiles == null || mobiles.isEmpty()) {
            return null;
        }

        try {
            lock.writeLock().lock();
            if (!ensureLoaded()) {
                return null;
            }

            List<UserRecord> userList = new ArrayList<UserRecord>();

            for (String mobile : mobiles) {
                UserRecord user = findCachedByMobile(mobile);
                if (user != null) {
                    userList.add(user);
                } else {
                    UserRecord ret = IMService.getInstance().getUserDB()
                            .queryUserByMobile(mobile);
                    if (ret != null) {
                        Log.i("UserCache",
                                "user cache & db is out of sync in queryUserByMobiles");
                        users.put(ret.openId(), ret);
                        userList.add(ret);
                    }
                }
            }

            return userList;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns the first cached record whose mobile equals the argument, scanning in access order.
     * The get on a match moves that record to the most recently used end. Returning right after it
     * matters, because get changes an access-ordered map and continuing the iteration would throw
     * ConcurrentModificationException.
     */
    private UserRecord findCachedByMobile(String mobile) {
        UserRecord cached = null;

        if (TextUtils.isEmpty(mobile)) {
            return cached;
        }

        for (UserRecord user : users.values()) {
            if (mobile.equals(user.mobile())) {
                cached = users.get(user.openId());
                return cached;
            }
        }

        return cached;
    }

    /**
     * Same pattern as updateNickname and updateRemark: an empty value is rejected, and an
     * unchanged value returns true without a write. The cached field changes only after the
     * database update succeeds, so a failure leaves the cache as it was.
     */
    public boolean updateAvatar(long openId, String avatar) {
        if (openId <= 0 || TextUtils.isEmpty(avatar)) {
            return false;
        }

        try {
            lock.writeLock().lock();
            if (!ensureLoaded()) {
                return false;
            }

            UserRecord user = findUser(openId);
            if (user == null) {
                return false;
            }

            if (TextUtils.equals(avatar, user.mAvatar)) {
                return true;
            }

            ContentValues values = new ContentValues();
            values.put("avatar", avatar);
            int ret = IMService.getInstance().getUserDB().updateUser(openId, values);
            if (ret == 0) {
                return false;
            }

            user.mAvatar = avatar;
            IMService.getInstance().getUserEventPoster().notifyUserChanged(user);
        } finally {
            lock.writeLock().unlock();
        }

        return true;
    }

    public boolean updateNickname(long openId, String nickname) {
        if (openId <= 0 || TextUtils.isEmpty(nickname)) {
            return false;
        }

        try {
            lock.writeLock().lock();
            if (!ensureLoaded()) {
                return false;
            }

            UserRecord user = findUser(openId);
            if (user == null) {
                return false;
            }

            if (TextUtils.equals(nickname, user.mNickname)) {
                return true;
            }

            ContentValues values = new ContentValues();
            values.put("nickname", nickname);
            int ret = IMService.getInstance().getUserDB().updateUser(openId, values);
            if (ret == 0) {
                return false;
            }

            user.mNickname = nickname;
            IMService.getInstance().getUserEventPoster().notifyUserChanged(user);
        } finally {
            lock.writeLock().unlock();
        }

        return true;
    }

    public boolean updateRemark(long openId, String remark) {
        if (openId <= 0 || TextUtils.isEmpty(remark)) {
            return false;
        }

        try {
            lock.writeLock().lock();
            if (!ensureLoaded()) {
                return false;
            }

            UserRecord user = findUser(openId);
            if (user == null) {
                return false;
            }

            if (TextUtils.equals(remark, user.mRemark)) {
                return true;
            }

            ContentValues values = new ContentValues();
            values.put("remark", remark);
            int ret = IMService.getInstance().getUserDB().updateUser(openId, values);
            if (ret == 0) {
                return false;
            }

            user.mRemark = remark;
            IMService.getInstance().getUserEventPoster().notifyUserChanged(user);
        } finally {
            lock.writeLock().unlock();
        }

        return true;
    }

    /**
     * Merges into the cached map before writing, so a failed write evicts the entry to drop the
     * unsaved keys. Writes even when the merge changes nothing. Example: stored {a=1} merged with
     * {a=2, b=3} gives {a=2, b=3}, stored whole as JSON in the ext column.
     */
    public boolean mergeExtension(long openId, Map<String, String> extension) {
        if (openId <= 0 || extension == null || extension.isEmpty()) {
            return false;
        }

        try {
            lock.writeLock().lock();
            if (!ensureLoaded()) {
                return false;
            }

            UserRecord user = findUser(openId);
            if (user == null) {
                return false;
            }

            if (user.mExtension == null) {
                user.mExtension = new HashMap<String, String>();
            }

            user.mExtension.putAll(extension);

            ContentValues values = new ContentValues();
            values.put("ext", Utils.toJson(user.mExtension));
            int ret = IMService.getInstance().getUserDB().updateUser(openId, values);
            if (ret == 0) {
                users.remove(openId);
                return false;
            }

            IMService.getInstance().getUserEventPoster().notifyUserChanged(user);
        } finally {
            lock.writeLock().unlock();
        }

        return true;
    }

    /**
     * Returns true without a write when key already maps to value. Otherwise the whole map, with
     * the new pair, is rewritten as JSON, and a failed write evicts the entry.
     */
    public boolean setExtension(long openId, String key, String value) {
        if (openId <= 0 || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return false;
        }

        try {
            lock.writeLock().lock();
            if (!ensureLoaded()) {
                return false;
            }

            UserRecord user = findUser(openId);
            if (user == null) {
                return false;
            }

            if (user.mExtension != null) {
                String val = user.mExtension.get(key);
                if (TextUtils.equals(val, value)) {
                    return true;
                }
            }

            if (user.mExtension == null) {
                user.mExtension = new HashMap<String, String>();
            }

            user.mExtension.put(key, value);

            ContentValues values = new ContentValues();
            values.put("ext", Utils.toJson(user.mExtension));
            int ret = IMService.getInstance().getUserDB().updateUser(openId, values);
            if (ret == 0) {
                users.remove(openId);
                return false;
            }

            IMService.getInstance().getUserEventPoster().notifyUserChanged(user);
        } finally {
            lock.writeLock().unlock();
        }

        return true;
    }

    /**
     * Applies only arguments that are given and differ from the cached record. A null gender or
     * birthday and an empty nickname or city are ignored, while remark skips only null, so an
     * empty string can clear it. Cached fields change before the write, and a failed write evicts
     * the record.
     */
    public boolean updateProfile(long openId, User.Gender gender, Long birthday, String nickname,
            String remark, String city) {

        if (openId <= 0) {
            return false;
        }

        try {
            lock.writeLock().lock();
            if (!ensureLoaded()) {
                return false;
            }

            UserRecord user = findUser(openId);
            if (user == null) {
                return false;
            }

            ContentValues values = new ContentValues();

            if (gender != null && user.mGender != gender.typeValue()) {
                values.put("gender", gender.typeValue());
                user.mGender = gender.typeValue();
            }
            if (birthday != null && user.mBirthday != birthday) {
                values.put("birthday", birthday);
                user.mBirthday = birthday;
            }
            if (!TextUtils.isEmpty(nickname) && !TextUtils.equals(user.mNickname, nickname)) {
                values.put("nickname", nickname);
                user.mNickname = nickname;
            }
            if (remark != null && !TextUtils.equals(user.mRemark, remark)) {
                values.put("remark", remark);
                user.mRemark = remark;
            }
            if (!TextUtils.isEmpty(city) && !TextUtils.equals(user.mCity, city)) {
                values.put("city", city);
                user.mCity = city;
            }

            int ret = IMService.getInstance().getUserDB().updateUser(openId, values);
            if (ret == 0) {
                users.remove(openId);
                return false;
            }

            IMService.getInstance().getUserEventPoster().notifyUserChanged(user);
        } finally {
            lock.writeLock().unlock();
        }

        return true;
    }

    /**
     * When the user is unknown anywhere, creates a record holding only the id and alias fields;
     * otherwise updates the two alias columns. Unlike the other update methods, an unchanged alias
     * returns false. On success the alias event is always posted, while the added or changed event
     * depends on USER_AVAILABLE.
     */
    public boolean updateAlias(long openId, String alias, String aliasPinyin) {
        if (openId <= 0) {
            return false;
        }


        try {
            lock.writeLock().lock();
            if (!ensureLoaded()) {
                return false;
            }

            UserRecord user = findUser(openId);
            if (user == null) {
                user = new UserRecord();
                user.mOpenId = openId;
                user.mAlias = alias;
                user.mAliasPinyin = aliasPinyin;

                int ret = IMService.getInstance().getUserDB().mergeUser(user);
                if (ret == 0) {
                    Log.e("IM_DEBUG", "Cache:db merge失败");
                    return false;
                }

                users.put(user.mOpenId, user);
                if (IMConstants.USER_AVAILABLE) {
                    IMService.getInstance().getUserEventPoster().notifyUserAdded(user);
                }
            } else {
                if (TextUtils.equals(alias, user.alias())) {
                    Log.e("IM_DEBUG", "Cache:新旧值一样无需更新");
                    return false;
                }

                ContentValues values = new ContentValues();
                values.put("alias", alias);
                values.put("aliasPinyin", aliasPinyin);

                int ret = IMService.getInstance().getUserDB().updateUser(openId, values);
                if (ret == 0) {
                    Log.e("IM_DEBUG", "Cache:持久化到DB失败");
                    return false;
                }

                user.mAlias = alias;
                user.mAliasPinyin = aliasPinyin;
                if (IMConstants.USER_AVAILABLE) {
                    IMService.getInstance().getUserEventPoster().notifyUserChanged(user);
                }
            }

            Log.d("IM_DEBUG", "Cache:通知APP备注名更新成功");
            IMService.getInstance().getUserEventPoster().notifyAliasChanged(user);
        } finally {
            lock.writeLock().unlock();
        }

        return true;
    }

    /**
     * Ids of zero or less return null without a query. A memory miss queries the database and
     * caches the hit, which may evict the least recently used entry.
     */
    private UserRecord findUser(long openId) {
        UserRecord user = null;

        if (openId <= 0) {
            return user;
        }

        user = users.get(openId);

        if (user == null) {
            Log.v("UserCache", "memory cache & db is out of sync");
            user = IMService.getInstance().getUserDB().queryUser(openId);
            if (user != null) {
                users.put(openId, user);
            }
        }

        return user;
    }

    /**
     * Runs the bulk load once, and callers hold the write lock. After a successful load, later
     * calls return true at once until clear resets the flag.
     */
    private boolean ensureLoaded() {
        if (!loaded) {
            List<UserRecord> users = IMService.getInstance().getUserDB()
                    .loadUsers(maxSize);
            // No cursor from the database: nothing is loaded and the next call tries again.
            if (users == null) {
                return false;
            }
            if (this.users != null) {
                this.users.clear();
            }
            for (UserRecord user : users) {
                this.users.put(user.openId(), user);
            }

            loaded = true;
        }

        return true;
    }
}
