/*
 * Shared fixture for the chat tests. The constructor launches the ImServer, marks the user
 * available and gives the signed-in account and each other account a profile. It then takes the
 * conversation, message and builder services from IMEngine. Other users act by calling the
 * server's IDL services directly through as, with Got collecting the answer. The signed-in user
 * goes through the client services, and call checks their Result. login must follow construction
 * before any client call. pushed waits for a server push to land in the conversation cache before
 * a test changes that conversation locally.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.im.ImTestSupport.Result;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.idl.im.client.IDLConversationService;
import com.alibaba.wukong.idl.im.client.IDLSendService;
import com.alibaba.wukong.idl.im.models.ContentModel;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.idl.im.models.SendResultModel;
import com.alibaba.wukong.idl.im.models.TextContentModel;
import com.laiwang.idl.client.RequestHandler;
import com.laiwang.idl.service.ResultError;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.im.ImServer;
import standin.im.MessageHost;

import static org.junit.Assert.assertEquals;

/** The signed-in user's services, and other users played through the stand-in server. */
public class ChatTestSupport {
    public final ImServer server;
    public final ConversationService conversations;
    public final MessageService messages;
    public final MessageBuilder builder;

    private final long mMe;

    public ChatTestSupport(long me, long... others) throws Exception {
        server = ImTestSupport.launch();
        IMEngine.setUserAvailable(true);
        mMe = me;
        // Every account gets a profile named "u" plus its id, e.g. 3101 becomes "u3101".
        server.account(me).profile("u" + me, null);
        for (long other : others) {
            server.account(other).profile("u" + other, null);
        }
        conversations = IMEngine.getIMService(ConversationService.class);
        messages = IMEngine.getIMService(MessageService.class);
        builder = IMEngine.getIMService(MessageBuilder.class);
    }

    public ChatTestSupport login() throws Exception {
        // The second argument is "s" plus the id, e.g. "s3101", the same pattern the other tests
        // pass to ImTestSupport.login.
        assertEquals("ok", ImTestSupport.login(mMe, "s" + mMe));
        return this;
    }

    /** An answer the server gives to another user's call. */
    public static class Got<T> implements RequestHandler<T> {
        public T value;
        public String error;

        @Override
        public void onSuccess(T result) {
            value = result;
        }

        @Override
        public void caught(ResultError e, Throwable cause) {
            // Only the error code is kept and the cause is dropped. value stays null on failure,
            // so a caller reading value after a refusal gets null.
            error = e.code;
        }
    }

    /** Records the ids of the conversations posted as added. */
    public static class Added implements ConversationListener {
        /**
         * A copy-on-write list lets the test read ids while callbacks append to it.
         */
        public final List<String> ids = new CopyOnWriteArrayList<String>();

        @Override
        public void onAdded(List<Conversation> conversations) {
            for (Conversation c : conversations) {
                ids.add(c.conversationId());
            }
        }

        @Override
        public void onRemoved(List<Conversation> conversations) {
        }
    }

    public <T> T as(long openId, Class<T> idl) {
        return MessageHost.as(server, openId, idl);
    }

    /** The user creates a conversation with the given members and answers its id. */
    public String create(long openId, int type, Long... members) {
        CreateConversationModel model = new CreateConversationModel();
        model.openIds = Arrays.asList(members);
        model.type = type;
        // The title is "t" plus the creator's id, e.g. "t3102".
        model.title = "t" + openId;
        Got<String> cid = new Got<String>();
        as(openId, IDLConversationService.class).create(model, null, cid);
        // The value is read straight after the call, so the server must have answered before
        // create returned; it is null when the creation was refused.
        return cid.value;
    }

    /** The user sends a text to the conversation and answers the message id. */
    public long say(long openId, String cid, String text) {
        SendMessageModel send = new SendMessageModel();
        send.conversationId = cid;
        send.type = 1;
        send.content = new ContentModel();
        send.content.contentType = 1;
        send.content.textContent = new TextContentModel();
        send.content.textContent.text = text;
        Got<SendResultModel> result = new Got<SendResultModel>();
        as(openId, IDLSendService.class).send(send, result);
        // As in create, the send result must already be set when send returns.
        return result.value.messageId;
    }

    public <T> T call(Result<T> result) throws Exception {
        // Fails the test unless the outcome is exactly "ok"; only then is the data returned.
        assertEquals("ok", result.await().outcome);
        return result.data;
    }

    public Conversation conversation(String cid) throws Exception {
        Result<Conversation> r = new Result<Conversation>();
        conversations.getConversation(r, cid);
        return call(r);
    }

    /**
     * The conversation another user made with the signed-in one, once its creation push is applied
     * (it fetches the conversation): a later local change is then not overwritten by that push.
     */
    public Conversation pushed(String cid) throws Exception {
        ImTestSupport.waitFor(() -> IMService.getInstance().getConversationCache().getCachedConversation(cid) != null);
        return conversation(cid);
    }

    public static String text(Message m) {
        MessageContent c = m.messageContent();
        // Non-text content is rendered as "type " plus its type number, so a text assertion fails
        // with a readable value instead of a cast error.
        return c instanceof MessageContent.TextContent ? ((MessageContent.TextContent) c).text() : "type " + c.type();
    }
}
