/*
 * Read-only view of a conversation card, filled by fromModel from the IDL model and read through
 * the ConversationCard getters.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.idl.im.models.ConversationCardModel;
import com.alibaba.wukong.im.utils.Utils;

public class ConversationCardImpl implements ConversationCard {

    private ConversationImpl mConversation;
    private long ownerId;
    private boolean member;

    @Override
    public Conversation getConversation() {
        return mConversation;
    }

    @Override
    public long getOwnerId() {
        return ownerId;
    }

    @Override
    public boolean isMember() {
        return member;
    }

    /**
     * Returns null for a null model. myOpenId is passed on to ConversationImpl.fromBaseModel.
     * openId and isMember are converted with Utils.longValue and Utils.booleanValue.
     */
    public static ConversationCardImpl fromModel(ConversationCardModel model, long myOpenId) {
        if (model == null) {
            return null;
        }
        ConversationCardImpl conversationCard = new ConversationCardImpl();
        conversationCard.mConversation = ConversationImpl.fromBaseModel(model.baseConversation, myOpenId);
        conversationCard.ownerId = Utils.longValue(model.openId);
        conversationCard.member = Utils.booleanValue(model.isMember);
        return conversationCard;
    }

}
