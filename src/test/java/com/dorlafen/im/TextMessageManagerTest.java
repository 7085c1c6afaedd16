/*
 * Round-trips a text message and a face message through TextMessageManager: parser must return the
 * type that matches each builder and the exact content passed in.
 */
package com.dorlafen.im;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextMessageManagerTest {

    @Test
    public void builtTextAndFaceMessagesParseBackToTheirContent() {
        TextMessageManager manager = TextMessageManager.getInstance();

        TextMessageManager.TMResult text = manager.parser(manager.buildTextMessage("hello"));
        assertEquals(TextMessageManager.TM_TEXT, text.type);
        assertEquals("hello", text.content);

        // Face content comes back unchanged, bracket code included.
        TextMessageManager.TMResult face = manager.parser(manager.buildFaceMessage("[s:1]"));
        assertEquals(TextMessageManager.TM_FACE, face.type);
        assertEquals("[s:1]", face.content);
    }
}
