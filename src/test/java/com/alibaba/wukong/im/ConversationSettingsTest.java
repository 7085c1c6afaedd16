/*
 * Checks conversation settings, visibility and membership through ChatTestSupport, comparing the
 * client's view with what the server holds. onServer reads a conversation through the server's IDL
 * as a given user, so shared fields can be checked as another member sees them. Changes by the
 * signed-in user go through Conversation methods. Changes by others go through as(...) IDL calls,
 * and their effect arrives by push, so the tests poll with waitFor instead of asserting at once.
 * Each conversation created by the other user is first awaited with pushed, so its creation push
 * cannot overwrite a later local change.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.im.ChatTestSupport.Got;
import com.alibaba.wukong.im.ImTestSupport.Result;
import com.alibaba.wukong.idl.im.client.IDLConversationService;
import com.alibaba.wukong.idl.im.models.ConversationCardModel;
import com.alibaba.wukong.idl.im.models.ConversationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConversationSettingsTest {

    /**
     * Answers null when the server refused, since Got keeps only the error then.
     */
    private static ConversationModel onServer(ChatTestSupport t, long as, String cid) {
        Got<ConversationModel> got = new Got<ConversationModel>();
        t.as(as, IDLConversationService.class).getById(cid, got);
        return got.value;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void settingsReachTheServerAndOtherMembersChangesArrivePushed() throws Exception {
        ChatTestSupport t = new ChatTestSupport(3501, 3502).login();
        String cid = t.create(3502, Conversation.ConversationType.GROUP, 3501L);
        Conversation c = t.pushed(cid);

        Result<Void> title = new Result<Void>();
        c.updateTitle("mine", null, title);
        t.call(title);
        Result<Void> icon = new Result<Void>();
        c.updateIcon("/icon", null, icon);
        t.call(icon);
        // updateTag and updateExtension take no callback, so their effect is only seen by polling
        // the conversation.
        c.updateTag(7L);
        c.updateExtension("k", "old");
        // Waiting here orders the two extension writes, so the value checked later is "v" and not
        // "old".
        ImTestSupport.waitFor(() -> "old".equals(t.conversation(cid).extension("k")));
        c.updateExtension(Collections.singletonMap("k", "v"));
        Result<Long> top = new Result<Long>();
        c.stayOnTop(true, top);
        // stayOnTop answers a value greater than zero when turned on, and getTop later reads
        // non-zero.
        assertTrue(t.call(top) > 0);
        Result<Void> mute = new Result<Void>();
        c.updateNotification(false, mute);
        t.call(mute);
        // The draft, local extras and at-me flag are checked only on the client below, never read
        // from the server.
        c.updateDraftMessage("draft");
        c.updateLocalExtras(Collections.singletonMap("l", "x"));
        c.updateAtMeStatus(true);
        ImTestSupport.waitFor(() -> {
            Conversation now = t.conversation(cid);
            return now.tag() == 7L && "v".equals(now.extension("k")) && "draft".equals(now.draftMessage())
                    && "x".equals(now.localExtras().get("l")) && now.hasUnreadAtMeMessage();
        });
        // Read as the other member 3502, this shows the title, icon and extension were stored for
        // the conversation and not only locally. notificationOff is read as 3501.
        ConversationModel seen = onServer(t, 3502, cid);
        assertEquals("mine", seen.baseConversation.title);
        assertEquals("/icon", seen.baseConversation.icon);
        assertEquals("v", seen.baseConversation.extension.get("k"));
        // updateNotification(false) is stored on the server as notificationOff 1.
        assertEquals(1, (int) onServer(t, 3501, cid).baseConversation.notificationOff);
        Conversation now = t.conversation(cid);
        assertEquals("mine", now.title());
        assertTrue(now.getTop() > 0 && !now.isNotificationEnabled());
        // The last-modify time must not be earlier than creation, since the updates above came
        // after it.
        assertTrue(now.isValid() && now.createdAt() > 0 && now.getLastModify() >= now.createdAt());
        assertEquals(Conversation.ConversationType.GROUP, now.type());
        assertEquals("v", now.extension().get("k"));

        final List<String> titles = new CopyOnWriteArrayList<String>();
        // A dynamic proxy handles only onTitleChanged and answers identity for equals and
        // hashCode, so removeConversationChangeListener can match the same instance. Every other
        // callback gets null.
        ConversationChangeListener listener = (ConversationChangeListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ConversationChangeListener.class}, (p, m, a) -> {
                    if (m.getName().equals("onTitleChanged")) {
                        titles.add(((List<Conversation>) a[0]).get(0).title());
                    }
                    return m.getName().equals("equals") ? (Object) (p == a[0])
                            : m.getName().equals("hashCode") ? (Object) System.identityHashCode(p) : null;
                });
        t.conversations.addConversationChangeListener(listener);
        // Calls made through as(...) bypass the client, so each change below is seen only once its
        // push is applied.
        t.as(3502, IDLConversationService.class).updateTitle(cid, "theirs", null, new Got<Void>());
        ImTestSupport.waitFor(() -> titles.contains("theirs") && "theirs".equals(t.conversation(cid).title()));
        t.as(3502, IDLConversationService.class).updateTag(cid, 9L, new Got<Void>());
        ImTestSupport.waitFor(() -> t.conversation(cid).tag() == 9L);
        t.as(3501, IDLConversationService.class).setTop(cid, false, new Got<Long>());
        // Turning top off on the server brings getTop back to 0 on the client.
        ImTestSupport.waitFor(() -> t.conversation(cid).getTop() == 0);
        t.as(3501, IDLConversationService.class).updateNotificationOff(cid, 0, new Got<Void>());
        // notificationOff 0 on the server reads as notifications enabled on the client.
        ImTestSupport.waitFor(() -> t.conversation(cid).isNotificationEnabled());
        t.conversations.removeConversationChangeListener(listener);
    }

    @Test
    public void hiddenClearedQuitAndShownAgain() throws Exception {
        ChatTestSupport t = new ChatTestSupport(3511, 3512).login();
        String cid = t.create(3512, Conversation.ConversationType.GROUP, 3511L);
        Conversation c = t.pushed(cid);
        t.say(3512, cid, "first");
        ImTestSupport.waitFor(() -> t.conversation(cid).latestMessage() != null);

        // remove sets the local status to HIDE, and the server then reports status 4 for 3511.
        c.remove();
        ImTestSupport.waitFor(() -> t.conversation(cid).status() == Conversation.ConversationStatus.HIDE);
        assertEquals(4, (int) onServer(t, 3511, cid).baseConversation.status);
        c.updateToVisible();
        ImTestSupport.waitFor(() -> t.conversation(cid).status() == Conversation.ConversationStatus.NORMAL);
        // removeAndClearMessage also drops the server's last message. A new message from 3512 then
        // brings the conversation back to NORMAL.
        c.removeAndClearMessage();
        ImTestSupport.waitFor(() -> onServer(t, 3511, cid).lastMessage == null);
        t.say(3512, cid, "again");
        ImTestSupport.waitFor(() -> t.conversation(cid).status() == Conversation.ConversationStatus.NORMAL);

        // Hiding done directly on the server as 3511 reaches the client by push.
        t.as(3511, IDLConversationService.class).hide(cid, new Got<Void>());
        ImTestSupport.waitFor(() -> t.conversation(cid).status() == Conversation.ConversationStatus.HIDE);

        Result<Void> quit = new Result<Void>();
        t.conversation(cid).quit(null, quit);
        // After quit the server counts only 3512 as a member, and sending into the quit
        // conversation fails with 101002.
        t.call(quit);
        assertEquals(Conversation.ConversationStatus.QUIT, t.conversation(cid).status());
        assertEquals(1, (int) onServer(t, 3512, cid).baseConversation.memberCount);
        Result<Message> refused = new Result<Message>();
        t.builder.buildTextMessage("after quit").sendTo(t.conversation(cid), refused);
        assertEquals("101002", refused.await().outcome.split(" ")[0]);
    }

    @Test
    public void membersAreAddedRemovedListedAndJoinByCode() throws Exception {
        ChatTestSupport t = new ChatTestSupport(3521, 3522, 3523, 3524).login();
        Result<Conversation> created = new Result<Conversation>();
        // The signed-in user 3521 creates this group with 3522, which verifyCode later reports as
        // owner 3521.
        t.conversations.createConversation(created, "g", null, null, Conversation.ConversationType.GROUP, 3522L);
        String cid = t.call(created).conversationId();

        Result<List<Long>> added = new Result<List<Long>>();
        t.conversations.addMembers(added, cid, null, 3523L);
        // addMembers and removeMembers answer the ids actually changed, here only 3523.
        assertEquals(Collections.singletonList(3523L), t.call(added));
        Result<List<Member>> members = new Result<List<Member>>();
        t.conversations.listMembers(members, cid, 0, 10);
        List<Member> list = t.call(members);
        assertEquals(3, list.size());
        // The first member listed carries the MASTER role.
        assertEquals(Member.RoleType.MASTER, list.get(0).roleType());
        Result<List<Long>> removed = new Result<List<Long>>();
        t.conversations.removeMembers(removed, cid, null, 3523L);
        assertEquals(Collections.singletonList(3523L), t.call(removed));

        t.as(3522, IDLConversationService.class).addMembers(cid, Collections.singletonList(3524L), null,
                new Got<List<Long>>());
        // 3524 is added by 3522 on the server, which brings the count back to 3 once the push
        // arrives.
        ImTestSupport.waitFor(() -> t.conversation(cid).totalMembers() == 3);

        Result<CodeInfo> code = new Result<CodeInfo>();
        t.conversations.getCode(code, cid);
        // The code from getCode verifies to a card owned by 3521. Asked by 3523, who was removed
        // above, the same code reports isMember false. An unknown code is refused with 404.
        String qr = t.call(code).getCode();
        Result<ConversationCard> card = new Result<ConversationCard>();
        t.conversations.verifyCode(card, qr);
        assertEquals(3521L, t.call(card).getOwnerId());
        assertTrue(card.data.isMember());
        Got<ConversationCardModel> outsider = new Got<ConversationCardModel>();
        t.as(3523, IDLConversationService.class).verifyCode(qr, outsider);
        assertFalse(outsider.value.isMember);
        Result<ConversationCard> wrong = new Result<ConversationCard>();
        t.conversations.verifyCode(wrong, "nope");
        assertEquals("404", wrong.await().outcome.split(" ")[0]);

        String other = t.create(3522, Conversation.ConversationType.GROUP, 3521L);
        t.pushed(other);
        // 3522 removes 3521 from the other group on the server, and the client marks that
        // conversation KICKOUT.
        t.as(3522, IDLConversationService.class).removeMembers(other, Collections.singletonList(3521L), true, null,
                new Got<List<Long>>());
        ImTestSupport.waitFor(() -> t.conversation(other).status() == Conversation.ConversationStatus.KICKOUT);
        Result<Void> gone = new Result<Void>();
        t.conversations.removeConversations(gone, cid);
        t.call(gone);
        // removeConversations on cid leaves status 4 on the server for 3521, the same value remove
        // gave above.
        assertEquals(4, (int) onServer(t, 3521, cid).baseConversation.status);
    }
}
