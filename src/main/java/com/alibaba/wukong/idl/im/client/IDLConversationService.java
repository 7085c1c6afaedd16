/*
 * Declares the remote conversation API as an SClient interface. Every call returns void and
 * delivers its result, or Void, to the RequestHandler passed last. The lookup and listing calls
 * carry @AntRpcCache, while the create, update, member-change and hide calls do not. Several
 * changes take a SendMessageModel along with the change itself.
 */
package com.alibaba.wukong.idl.im.client;

import com.alibaba.wukong.idl.im.models.CodeModel;
import com.alibaba.wukong.idl.im.models.ConversationCardModel;
import com.alibaba.wukong.idl.im.models.ConversationInfoModel;
import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.alibaba.wukong.idl.im.models.MemberRoleModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.laiwang.idl.AntRpcCache;
import com.laiwang.idl.client.RequestHandler;
import com.laiwang.idl.service.SClient;

import java.util.List;
import java.util.Map;

public interface IDLConversationService extends SClient {
    /**
     * This takes the creation model plus a message model, and the new conversation's id arrives as
     * a String.
     */
    void create(
            CreateConversationModel singleChatModel,
            SendMessageModel sendMessageModel, RequestHandler<String> handler);

    void hideAndClear(
            String singleChatId,
            RequestHandler<Void> handler);

    void updateTag(
            String id,
            Long tag,
            RequestHandler<Void> handler);

    void updateExtension(
            String id,
            Map<String,String> extension,
            RequestHandler<Void> handler);

    /**
     * This is the batch form of getById; the handler receives a list of models for the given ids.
     */
    @AntRpcCache
    void getByIds(
            List<String> ids,
            RequestHandler<List<ConversationModel>> handler);

    void updateInfo(
            ConversationInfoModel chatGroupModel,
            RequestHandler<Void> handler);

    void updateNotificationOff(
            String id,
            Integer notificationOff,
            RequestHandler<Void> handler);

    /**
     * This is paged by a Long cursor and a count, unlike listMembers, which pages by an integer
     * offset.
     */
    @AntRpcCache
    void listGroup(
            Long cursor,
            Integer count,
            RequestHandler<List<ConversationModel>> handler);

    void updateTitle(
            String id,
            String title,
            SendMessageModel sendMessageModel,
            RequestHandler<Void> handler);

    void updateMemberExtension(
            String id,
            List<Long> members,
            Map<String,String> extension,
            RequestHandler<Void> handler);

    /**
     * The handler receives a List<Long>, in the same form as the members argument.
     */
    void addMembers(
            String id,
            List<Long> members,
            SendMessageModel sendMessageModel,
            RequestHandler<List<Long>> handler);

    void verifyCode(
            String code,
            RequestHandler<ConversationCardModel> handler);

    void setTop(
            String cid,
            Boolean close,
            RequestHandler<Long> handler);

    void getCode(
            String id,
            RequestHandler<CodeModel> handler);

    @AntRpcCache
    void listConversations(
            Long cursor,
            Integer count,
            RequestHandler<List<ConversationModel>> handler);

    /**
     * Members are paged by offset and count within one conversation, and each entry carries a
     * member's role.
     */
    @AntRpcCache
    void listMembers(
            String conversationId,
            Integer offset,
            Integer count,
            RequestHandler<List<MemberRoleModel>> handler);

    /**
     * The Boolean silent flag, which removeMembers also takes, is passed alongside a
     * SendMessageModel.
     */
    void quit(
            String chatGroupId,
            Boolean silent,
            SendMessageModel sendMessageModel,
            RequestHandler<Void> handler);

    void hide(
            String singleChatId,
            RequestHandler<Void> handler);

    /**
     * Only a count is given, with no cursor, so there is no way to page past the first batch.
     */
    @AntRpcCache
    void listNewest(
            Integer count, RequestHandler<List<ConversationModel>> handler);

    @AntRpcCache
    void getByIdUnlimited(
            String conversationId,
            RequestHandler<ConversationModel> handler);

    /**
     * Applies one integer status to every id in the list in a single call.
     */
    void updateStatus(
            List<String> conversationIdList,
            Integer status,
            RequestHandler<Void> handler);

    void removeMembers(
            String id,
            List<Long> members,
            Boolean silent,
            SendMessageModel sendMessageModel,
            RequestHandler<List<Long>> handler);

    /**
     * This is the list form of hide; hideAndClear is a separate single-id call.
     */
    void hides(
            List<String> conversationIdList,
            RequestHandler<Void> handler);

    @AntRpcCache
    void getById(
            String conversationId, RequestHandler<ConversationModel> handler);

    void updateIcon(
            String chatId,
            String iconUrl,
            SendMessageModel sendMessageModel,
            RequestHandler<Void> handler);

}
