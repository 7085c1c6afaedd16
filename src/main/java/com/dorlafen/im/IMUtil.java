/*
 * Turns an IM message into the one-line text the app shows for it, by passing its text content to
 * TextMessageManager's parser and mapping the parsed result to a display string.
 */
package com.dorlafen.im;

import android.content.Context;

import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageContent;
import com.dorlafen.R;

public class IMUtil
{
	/**
	 * The text shown for a message: its text, a placeholder for a face, a notice's content, or
	 * "" for no message or a content that is not text.
	 */
	public static String getMessageText(Context context, Message message, boolean isLatest)
	{
		if (message == null || !(message.messageContent() instanceof MessageContent.TextContent))
			return "";
		TextMessageManager.TMResult result = TextMessageManager.getInstance().parser(((MessageContent.TextContent) message.messageContent()).text());
		// Only text contents reach the parser. A face result is replaced by a localized
		// placeholder before its content is looked at.
		if (result.type == TextMessageManager.TM_FACE)
			return context.getString(R.string.face_message);
		// A notice shows its content field. Any other parsed content is shown through
		// String.valueOf.
		if (result.content instanceof NotifierMessage.NMContent)
			return ((NotifierMessage.NMContent) result.content).content;
		return String.valueOf(result.content);
	}
}
