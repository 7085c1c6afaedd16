/*
 * Sends image, audio and file messages between ChatTestSupport's two signed-in users and checks
 * the media round trip. MediaServer or a LoopbackServer takes the upload, and the URL in the sent
 * message's content must return the same bytes. The second user's message list, read through
 * IDLMessageService, is checked for stored fields. A streaming audio message is sent and matched
 * by localId, and an upload host that answers without a media id is expected to fail each send.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.im.ChatTestSupport.Got;
import com.alibaba.wukong.im.ImTestSupport.Result;
import com.alibaba.wukong.idl.im.client.IDLMessageService;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.laiwang.protocol.media.MediaIdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.im.MediaServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaMessageTest {

    private static byte[] fetch(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new URL(url).openStream();
        byte[] buf = new byte[4096];
        int n;
        // The loop stops when read returns -1 at the end of the stream, or 0.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void imageAudioAndFileGoThroughTheMediaHostAndComeBack() throws Exception {
        ChatTestSupport t = new ChatTestSupport(3401, 3402).login();
        MediaServer media = MediaServer.start();
        // The uploader and MediaIdManager both point at the same media host, so uploads and
        // downloads go to it.
        MediaUploader.setUploadUrl(media.url());
        MediaIdManager.setDefaultDomain(media.url(), media.url());
        Result<Conversation> created = new Result<Conversation>();
        t.conversations.createConversation(created, null, null, null, Conversation.ConversationType.CHAT, 3402L);
        Conversation chat = t.call(created);

        File dir = Files.createTempDirectory("media").toFile();
        // Each file holds different bytes, so a URL pointing at the wrong upload fails the byte
        // comparison.
        byte[][] data = {{1, 2, 3}, {4, 5}, {6}, {7}, {8}, {9}};
        File[] files = new File[data.length];
        for (int i = 0; i < data.length; i++) {
            files[i] = new File(dir, "f" + i);
            Files.write(files[i].toPath(), data[i]);
        }
        // Uses one message per builder overload: image with and without extra size arguments,
        // audio with a duration and a list, file with a name and a type, and plain audio.
        Message[] sent = {
                t.builder.buildImageMessage(files[0].getPath(), 3, 1),
                t.builder.buildAudioMessage(files[1].getPath(), 2000, Arrays.asList(1, 5)),
                t.builder.buildFileMessage(files[2].getPath(), 1, "f2.bin", "bin"),
                t.builder.buildImageMessage(files[3].getPath()),
                t.builder.buildImageMessage(files[4].getPath(), 1, 1, 90),
                t.builder.buildAudioMessage(files[5].getPath())};
        for (int i = 0; i < data.length; i++) {
            Result<Message> r = new Result<Message>();
            sent[i].sendTo(chat, r);
            MessageContent c = t.call(r).messageContent();
            // Takes the url from whichever content type the message became; anything that isn't
            // image or audio content is cast to file content.
            String url = c instanceof MessageContent.ImageContent ? ((MessageContent.ImageContent) c).url()
                    : c instanceof MessageContent.AudioContent ? ((MessageContent.AudioContent) c).url()
                    : ((MessageContent.FileContent) c).url();
            assertArrayEquals(data[i], fetch(url));
        }
        Got<List<MessageModel>> seen = new Got<List<MessageModel>>();
        // Lists three messages as user 3402. The assertions take index 0, 1 and 2 to be the image,
        // audio and file sent first.
        t.as(3402, IDLMessageService.class).listMessages(chat.conversationId(), true, 0L, 3, seen);
        assertEquals(2000L, (long) seen.value.get(1).baseMessage.content.audioContent.duration);
        assertEquals("f2.bin", seen.value.get(2).baseMessage.content.fileContent.fileName);
        // The stored image carries a media id, which transferToHttpUrl turns into a URL before the
        // fetch.
        assertArrayEquals(data[0], fetch(MediaIdManager.transferToHttpUrl(
                seen.value.get(0).baseMessage.content.photoContent.mediaId)));

        // The true flag is expected to give a message with an audio stream controller.
        Message stream = t.builder.buildAudioMessage(files[1].getPath(), true);
        assertTrue(stream.getAudioStreamController() != null);
        Result<Message> streamed = new Result<Message>();
        stream.sendTo(chat, streamed);
        long mid = t.call(streamed).messageId();
        assertTrue(mid > 0);
        // Waits until the conversation's latest message is the streamed one before reading it back
        // by id.
        ImTestSupport.waitFor(() -> t.conversation(chat.conversationId()).latestMessage().messageId() == mid);
        Result<Message> stored = new Result<Message>();
        chat.getMessage(mid, stored);
        // The stored message must keep the local id it was given when it was built.
        assertEquals(stream.localId(), t.call(stored).localId());
        media.stop();
    }

    @Test
    public void anUploadAnsweredWithoutAMediaIdFailsTheSend() throws Exception {
        ChatTestSupport t = new ChatTestSupport(3411, 3412).login();
        LoopbackServer host = new LoopbackServer();
        // The upload is answered with the body "m1" rather than a media id, and both an image send
        // and a streamed audio send are expected to fail.
        host.bodies.put("/up", "m1".getBytes("UTF-8"));
        MediaUploader.setUploadUrl(host.url("/up"));
        Result<Conversation> created = new Result<Conversation>();
        t.conversations.createConversation(created, null, null, null, Conversation.ConversationType.CHAT, 3412L);
        Conversation chat = t.call(created);
        File file = Files.createTempFile("media", ".bin").toFile();
        Files.write(file.toPath(), new byte[]{1, 2});

        Message[] sent = {t.builder.buildImageMessage(file.getPath(), 1, 1),
                t.builder.buildAudioMessage(file.getPath(), true)};
        for (Message m : sent) {
            Result<Message> r = new Result<Message>();
            m.sendTo(chat, r);
            // Uses await directly because failure is expected; the outcome is the code and the
            // reason joined by a space.
            assertEquals("101005 UPLOAD_ERR", r.await().outcome);
        }
        host.stop();
    }
}
