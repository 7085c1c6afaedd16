/*
 * Turns member and receiver models into Member and MessageReceiver objects backed by UserRecord
 * profiles, and keeps the shared user cache current. When IMConstants.USER_AVAILABLE is false,
 * records are built straight from each model's openId and tag and no RPC is made. Otherwise each
 * model's tag is compared with the cached record's version. Matches are used at once, and the rest
 * are fetched together in one getUsersByOpenIds call and rejoined with their role or status
 * through a map keyed by openId. Fetched users are then added to the cache, on the context
 * executor for the three list methods.
 */
package com.alibaba.wukong.im.user;

import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.models.MemberMessageStatusModel;
import com.alibaba.wukong.idl.im.models.MemberRoleModel;
import com.alibaba.wukong.idl.im.models.OpenIdExModel;
import com.alibaba.wukong.idl.im.models.UnReadMemberModel;
import com.alibaba.wukong.im.IMConstants;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.Member;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageReceiver;
import com.alibaba.wukong.im.MessageReceiverImpl;
import com.alibaba.wukong.im.MemberImpl;
import com.alibaba.wukong.im.UserRecord;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.im.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UserConverter {

    /**
     * Injected context whose executor runs the cache writes that follow a fetch in the list
     * methods.
     */
    @Inject
    protected ImContext mIMContext;

    /**
     * Refreshes one user when the cache has no record or has an older version than tag; openId 0
     * is ignored. Example: cached version 3 with tag 5 triggers a fetch, while tag 3 does nothing.
     * Synchronized with updateUsers on this converter, but the fetched result reaches the cache
     * through the RPC callback.
     */
    public synchronized void updateUserIfStale(long openId, long tag) {
        if (openId == 0) {
            return;
        }

        // Without profile support, only a bare record of id and tag is cached.
        if (!IMConstants.USER_AVAILABLE) {
            UserRecord user = new UserRecord();
            user.mOpenId = openId;
            user.mTag = tag;

            IMService.getInstance().getUserCache().addUser(user);
            return;
        }

        UserRecord oldUserObject = IMService.getInstance().getUserCache().getUser(openId);
        if (oldUserObject == null || tag > oldUserObject.version()) {
            List<Long> openIds = new ArrayList<Long>();
            openIds.add(openId);
            fetchUsers(openIds);
        }
    }

    /**
     * @param modelList [OpenIdExModel]
     */
    public synchronized void updateUsers(Collection<OpenIdExModel> modelList) {
        if (modelList == null || modelList.isEmpty()) {
            return;
        }

        // Each model with a non-null openId becomes a bare record, and all are added in one call;
        // openId 0 is not filtered in this branch.
        if (!IMConstants.USER_AVAILABLE) {
            ArrayList<UserRecord> allList = new ArrayList<UserRecord>();
            for (OpenIdExModel openIdExModel : modelList) {
                if(openIdExModel != null && openIdExModel.openId != null) {
                    UserRecord user = new UserRecord();
                    user.mOpenId = openIdExModel.openId;
                    user.mTag = Utils.longValue(openIdExModel.tag);

                    allList.add(user);
                }
            }

            IMService.getInstance().getUserCache().addUsers(allList);
            return;
        }

        // Gathers only ids missing from the cache or carrying a strictly newer tag, so one RPC
        // covers them all; e.g. tags 4 and 7 against cached versions 4 and 5 fetch only the second
        // id.
        List<Long> openIds = new ArrayList<Long>();
        for (OpenIdExModel openIdExModel : modelList) {
            if (openIdExModel.openId == null || openIdExModel.openId == 0) {
                continue;
            }

            UserRecord user = IMService.getInstance().getUserCache().getUser(openIdExModel.openId);
            if (user == null || Utils.longValue(openIdExModel.tag) > user.version()) {
                openIds.add(openIdExModel.openId);
            }
        }

        if (!openIds.isEmpty()) {
            fetchUsers(openIds);
        }
    }

    /**
     * Fetches the given ids and adds whatever list comes back to the cache; on error it only logs,
     * so cached records stay as they were and callers are not told.
     */
    private void fetchUsers(List<Long> openIds) {
        IMService.getInstance().getUserRpc().getUsersByOpenIds(openIds, new Callback<List<UserRecord>>() {
            @Override
            public void onSuccess(List<UserRecord> users) {
                IMService.getInstance().getUserCache().addUsers(users);
            }

            @Override
            public void onProgress(List<UserRecord> data, int progress) {
            }

            @Override
            public void onException(String code, String reason) {
                Log.e("UserConverter", "get user profile err. " + code + " " + reason);
            }
        });
    }

    /**
     * Returns null when model or its openIdEx is null; otherwise returns a member holding a bare
     * record (openId and tag, no profile) and the role from RoleType.fromValue.
     */
    public static Member toMember(MemberRoleModel model) {
        MemberImpl member = null;
        if (model != null && model.openIdEx != null) {
            member = new MemberImpl();
            member.mUser = toUser(model.openIdEx);
            member.mRoleType = Member.RoleType.fromValue(model.role);
        }

        return member;
    }

    /**
     * Same null rule as toMember; the read status is model.status passed through
     * ReadStatus.fromValue.
     */
    public static MessageReceiver toUnreadReceiver(UnReadMemberModel model) {
        MessageReceiverImpl receiver = null;
        if (model != null && model.openIdEx != null) {
            receiver = new MessageReceiverImpl();
            receiver.mUser = toUser(model.openIdEx);
            receiver.mReadStatus = Message.ReadStatus.fromValue(Utils.intValue(model.status));
        }

        return receiver;
    }

    /**
     * Same null rule as toMember, but the read status is derived from two fields by toReadStatus.
     */
    public static MessageReceiver toMessageReceiver(MemberMessageStatusModel model) {
        MessageReceiverImpl receiver = null;
        if (model != null && model.openIdEx != null) {
            receiver = new MessageReceiverImpl();
            receiver.mUser = toUser(model.openIdEx);
            receiver.mReadStatus = toReadStatus(model);
        }

        return receiver;
    }

    /**
     * Gives READ when status equals READ's type value, otherwise UNREAD when reachStatus is 2, and
     * otherwise, or for a null model, UNDELIVERED. Example: a status other than READ with
     * reachStatus 2 gives UNREAD, and with reachStatus 1 gives UNDELIVERED. Status is checked
     * first, so a read message is READ whatever its reachStatus.
     */
    private static Message.ReadStatus toReadStatus(MemberMessageStatusModel model) {
        Message.ReadStatus readStatus = Message.ReadStatus.UNDELIVERED;

        if (model != null) {
            int status = Utils.intValue(model.status);
            int reachStatus = Utils.intValue(model.reachStatus);

            if (status == Message.ReadStatus.READ.typeValue()) {
                readStatus = Message.ReadStatus.READ;
            } else if (reachStatus == 2) {
                readStatus = Message.ReadStatus.UNREAD;
            }
        }

        return readStatus;
    }

    /**
     * Builds a record holding only openId and tag, converted to longs; a null model gives null.
     */
    private static UserRecord toUser(OpenIdExModel model) {
        UserRecord user = null;
        if (model != null) {
            user = new UserRecord();
            user.mOpenId = Utils.longValue(model.openId);
            user.mTag = Utils.longValue(model.tag);
        }

        return user;
    }

    /**
     * Resolves role models into members and reports them once to callback, which may be null. Null
     * or empty input reports null rather than an empty list. Results come back synchronously when
     * everything is handled locally, and otherwise from the RPC callback.
     */
    public void getMembers(List<MemberRoleModel> roleModels, final Callback<List<Member>> callback) {
        if(roleModels == null || roleModels.size() == 0) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        // Every model maps through toMember here, so the list can hold null entries for models
        // without openIdEx.
        if (!IMConstants.USER_AVAILABLE) {
            List<Member> members = new ArrayList<Member>();
            for (MemberRoleModel roleModel : roleModels) {
                members.add(toMember(roleModel));
            }

            if (callback != null) {
                callback.onSuccess(members);
            }
            return;
        }

        // Shared with the RPC callback: cached hits are added first and fetched users after, so
        // the order may differ from roleModels.
        final List<Member> members = new ArrayList<Member>();
        List<Long> openIds = new ArrayList<Long>();
        // Holds the role to restore for each fetched id; if two models share an id, the later role
        // wins.
        final Map<Long, Integer> openIdAndRoleMap = new HashMap<Long, Integer>();

        for(MemberRoleModel roleModel : roleModels) {

            // Models without an id, or with id 0, are dropped and never reported.
            if (roleModel.openIdEx == null || roleModel.openIdEx.openId == null || roleModel.openIdEx.openId == 0) {
                continue;
            }

            final UserRecord user = IMService.getInstance().getUserCache().getUser(roleModel.openIdEx.openId);

            // Cached users are reused only when their version matches exactly
            if (user == null || Utils.longValue(roleModel.openIdEx.tag) != user.version()) {
                // Unlike updateUsers, any mismatch is fetched: cached version 5 with tag 4 is
                // fetched here but would be kept there.
                openIds.add(roleModel.openIdEx.openId);
                openIdAndRoleMap.put(roleModel.openIdEx.openId, roleModel.role);
            } else {
                MemberImpl member = new MemberImpl();
                member.mUser = user;
                member.mRoleType = Member.RoleType.fromValue(roleModel.role);

                members.add(member);
            }
        }

        // Everything came from the cache: the callback runs at once and no RPC is made.
        if (openIds.isEmpty()) {
            if (callback != null) {
                callback.onSuccess(members);
            }
        } else {
            IMService.getInstance().getUserRpc().getUsersByOpenIds(openIds, new Callback<List<UserRecord>>() {
                @Override
                public void onSuccess(final List<UserRecord> users) {
                    // Each non-null user gets the role saved under its openId; ids the server does
                    // not return are simply absent.
                    for (final UserRecord user : users) {
                        if (user != null) {
                            MemberImpl member = new MemberImpl();
                            member.mUser = user;
                            member.mRoleType = Member.RoleType.fromValue(openIdAndRoleMap.get(user.openId()));

                            members.add(member);
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(members);
                    }

                    // The cache is updated only after the caller has received its list, on the
                    // context executor.
                    mIMContext.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            IMService.getInstance().getUserCache().addUsers(users);
                        }
                    });
                }

                @Override
                public void onProgress(List<UserRecord> data, int progress) {
                }

                @Override
                public void onException(String code, String reason) {
                    // On failure, the cached hits already collected are dropped; the caller gets
                    // only the error.
                    Log.e("UserConverter", "get user profile error. " + code + " " + reason);
                    if (callback != null) {
                        callback.onException(code, reason);
                    }
                }
            });
        }
    }

    /**
     * Same flow as getMembers for unread-member models, keeping each model's raw status; null or
     * empty input reports null.
     */
    public void getUnreadMembers(List<UnReadMemberModel> memberModels, final Callback<List<MessageReceiver>> callback) {
        if(memberModels == null || memberModels.size() == 0) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        final List<MessageReceiver> unreadMembers = new ArrayList<MessageReceiver>();

        // Every model maps through toUnreadReceiver, so null entries are possible.
        if (!IMConstants.USER_AVAILABLE) {
            for (UnReadMemberModel model : memberModels) {
                unreadMembers.add(toUnreadReceiver(model));
            }

            if (callback != null) {
                callback.onSuccess(unreadMembers);
            }
            return;
        }

        List<Long> openIds = new ArrayList<Long>();
        final Map<Long, Integer> openIdAndStatusMap = new HashMap<Long, Integer>();

        for(UnReadMemberModel model : memberModels) {

            if (model.openIdEx == null) {
                continue;
            }

            // The id is read through Utils.longValue, and ids of 0 are skipped.
            final long openId = Utils.longValue(model.openIdEx.openId);
            if (openId == 0) {
                continue;
            }

            final UserRecord user = IMService.getInstance().getUserCache().getUser(openId);
            if (user == null || Utils.longValue(model.openIdEx.tag) != user.version()) {
                openIds.add(openId);
                // Status is kept as the raw int and passed to fromValue once the user arrives, as
                // for cached hits.
                openIdAndStatusMap.put(openId, Utils.intValue(model.status));
            } else {
                MessageReceiverImpl receiver = new MessageReceiverImpl();
                receiver.mUser = user;
                receiver.mReadStatus = Message.ReadStatus.fromValue(Utils.intValue(model.status));

                unreadMembers.add(receiver);
            }
        }

        if (openIds.isEmpty()) {
            if (callback != null) {
                callback.onSuccess(unreadMembers);
            }
        } else {
            IMService.getInstance().getUserRpc().getUsersByOpenIds(openIds, new Callback<List<UserRecord>>() {
                @Override
                public void onSuccess(final List<UserRecord> users) {
                    for (final UserRecord user : users) {
                        if (user != null) {
                            MessageReceiverImpl receiver = new MessageReceiverImpl();
                            receiver.mUser = user;
                            // Fetched receivers get the status saved under their openId and are
                            // appended after the cached ones.
                            receiver.mReadStatus = Message.ReadStatus.fromValue(openIdAndStatusMap.get(user.openId()));

                            unreadMembers.add(receiver);
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(unreadMembers);
                    }

                    // The cache update follows the callback, on the context executor.
                    mIMContext.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            IMService.getInstance().getUserCache().addUsers(users);
                        }
                    });
                }

                @Override
                public void onProgress(List<UserRecord> data, int progress) {
                }

                @Override
                public void onException(String code, String reason) {
                    // Errors drop the cached receivers already collected and pass code and reason
                    // on.
                    Log.e("UserConverter", "get user profile error. " + code + " " + reason);
                    if (callback != null) {
                        callback.onException(code, reason);
                    }
                }
            });
        }
    }

    /**
     * Same flow as getMembers for per-member message status, but the read status comes from
     * toReadStatus in every branch; null or empty input reports null.
     */
    public void getMessageReceivers(List<MemberMessageStatusModel> memberModels, final Callback<List<MessageReceiver>> callback) {
        if(memberModels == null || memberModels.size() == 0) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        if (!IMConstants.USER_AVAILABLE) {
            List<MessageReceiver> members = new ArrayList<MessageReceiver>();
            for (MemberMessageStatusModel model : memberModels) {
                members.add(toMessageReceiver(model));
            }

            if (callback != null) {
                callback.onSuccess(members);
            }
            return;
        }

        final List<MessageReceiver> members = new ArrayList<MessageReceiver>();
        List<Long> openIds = new ArrayList<Long>();
        final Map<Long, Integer> openIdAndStatusMap = new HashMap<Long, Integer>();

        for(MemberMessageStatusModel model : memberModels) {

            if (model.openIdEx == null) {
                continue;
            }

            final long openId = Utils.longValue(model.openIdEx.openId);
            if (openId == 0) {
                continue;
            }

            final UserRecord user = IMService.getInstance().getUserCache().getUser(openId);

            if (user == null || Utils.longValue(model.openIdEx.tag) != user.version()) {
                openIds.add(openId);
                // Stores the type value of the status from toReadStatus and passes it through
                // fromValue after the fetch, so fetched receivers also start from the two-field
                // rule.
                openIdAndStatusMap.put(openId, toReadStatus(model).typeValue());
            } else {
                MessageReceiverImpl receiver = new MessageReceiverImpl();
                receiver.mUser = user;
                receiver.mReadStatus = toReadStatus(model);

                members.add(receiver);
            }
        }

        if (openIds.isEmpty()) {
            if (callback != null) {
                callback.onSuccess(members);
            }
        } else {
            IMService.getInstance().getUserRpc().getUsersByOpenIds(openIds, new Callback<List<UserRecord>>() {
                @Override
                public void onSuccess(final List<UserRecord> users) {
                    // Non-null users are matched to their saved status; the list then goes to the
                    // callback before the cache write.
                    for (final UserRecord user : users) {
                        if (user != null) {
                            MessageReceiverImpl receiver = new MessageReceiverImpl();
                            receiver.mUser = user;
                            receiver.mReadStatus = Message.ReadStatus.fromValue(openIdAndStatusMap.get(user.openId()));

                            members.add(receiver);
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(members);
                    }

                    mIMContext.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            IMService.getInstance().getUserCache().addUsers(users);
                        }
                    });
                }

                @Override
                public void onProgress(List<UserRecord> data, int progress) {
                }

                @Override
                public void onException(String code, String reason) {
                    // Logged as a warning; the partial list is dropped and only the error reaches
                    // the caller.
                    Log.w("UserConverter", "get user profile error. " + code + " " + reason);
                    if (callback != null) {
                        callback.onException(code, reason);
                    }
                }
            });
        }
    }
}
