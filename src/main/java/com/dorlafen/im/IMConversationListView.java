/*
 * A ListView filled by listConversations, re-read through fresh on login and on conversation or
 * message events. login registers the three listeners only when leaving the logged-out state, and
 * logout removes them, so they are never added twice. mopenId of 0 means logged out and makes
 * fresh and its late callbacks do nothing. The unread total and whether any conversation exists go
 * to the IMConversationListListener, which must be set before login.
 */
package com.dorlafen.im;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationChangeListener;
import com.alibaba.wukong.im.ConversationListener;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageListener;
import com.alibaba.wukong.im.MessageService;
import com.dorlafen.R;
import com.dorlafen.common_utils.GlobalConfigure;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user's conversations, newest first. A message from another member raises its
 * conversation's unread count, unless the server's count for a newly added conversation already
 * holds it; a tap opens the chat, a long press offers delete (group 99, id 0).
 */
public class IMConversationListView extends ListView implements ConversationChangeListener, MessageListener
{
	/**
	 * The most conversations listConversations is asked for; any beyond 100 are not shown.
	 */
	private static final int LIST_LIMIT = 100;
	ConversationAdapter madapter;
	private IMConversationListListener mlistener;
	/**
	 * 0 means logged out; otherwise this user's IM open id, compared with each message's sender.
	 */
	private long mopenId = 0;
	// for each added conversation: its newest message's time when the view learns of it, and how many
	// messages up to that time its unread count (the server's) holds that the view has not skipped yet
	private final Map<String, long[]> mcounted = new HashMap<String, long[]>();
	private ConversationListener mconversationListener = new ConversationListener()
	{
		@Override
		public void onAdded(List<Conversation> conversations)
		{
			for (Conversation c : conversations)
			{
				// A conversation with no message yet gets no entry, so every message in it raises
				// the count.
				if (c.latestMessage() != null)
				{
					// Keyed by conversation id; a later onAdded for the same id replaces its pair.
					mcounted.put(c.conversationId(), new long[] {c.latestMessage().createdAt(), c.unreadMessageCount()});
				}
			}
			fresh();
		}

		@Override
		public void onRemoved(List<Conversation> conversations){ fresh(); }
	};

	public IMConversationListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		madapter = new ConversationAdapter(context);
		setAdapter(madapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(getContext(), ChatActivity.class);
				// Passed as a Serializable extra, which ChatActivity reads back as "conversation".
				intent.putExtra("conversation", madapter.getItem(position));
				getContext().startActivity(intent);
			}
		});
		setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				menu.add(99, 0, 0, R.string.delete);
			}
		});
	}

	public void setListener(IMConversationListListener listener)
	{
		mlistener = listener;
	}

	public void login(long openId)
	{
		// Listeners are added only when leaving the logged-out state, so a second login with
		// another id just switches mopenId.
		if (mopenId == 0)
		{
			IMEngine.getIMService(ConversationService.class).addConversationChangeListener(this);
			IMEngine.getIMService(ConversationService.class).addConversationListener(mconversationListener);
			IMEngine.getIMService(MessageService.class).addMessageListener(this);
		}
		mopenId = openId;
		fresh();
	}

	public void logout()
	{
		if (mopenId != 0)
		{
			IMEngine.getIMService(ConversationService.class).removeConversationChangeListener(this);
			IMEngine.getIMService(ConversationService.class).removeConversationListener(mconversationListener);
			IMEngine.getIMService(MessageService.class).removeMessageListener(this);
		}
		mopenId = 0;
		// Emptied at once, without a fresh, so the list shows nothing while logged out.
		madapter.clear();
	}

	public void fresh()
	{
		if (mopenId == 0) return;
		IMEngine.getIMService(ConversationService.class).listConversations(new Callback<List<Conversation>>()
		{
			@Override
			public void onSuccess(List<Conversation> result)
			{
				// Checked again because logout may happen while the request is in flight; a late
				// result would otherwise refill the cleared list.
				if (mopenId == 0) return;
				// The whole list is replaced on every fresh.
				madapter.clear();
				madapter.addAll(result);
				int unread = 0;
				for (Conversation c : result)
					unread += c.unreadMessageCount();
				mlistener.hasConversation(!result.isEmpty());
				// Two conversations with 3 and 0 unread sum to 3, so hasNewMessage is called;
				// hasNoneMessage is called only when every count is 0.
				if (unread > 0)
					mlistener.hasNewMessage();
				else
					mlistener.hasNoneMessage();
			}

			@Override
			public void onException(String code, String reason){}

			@Override
			public void onProgress(List<Conversation> data, int progress){}
		}, 0, LIST_LIMIT);
	}

	/**
	 * A chat closed with a "ConversationID": its read state changed, so the list is read again.
	 */
	public void result(int resultCode, Intent data)
	{
		// Only a returned Intent carrying the extra triggers a fresh; resultCode is not used.
		if (data.getStringExtra("ConversationID") != null)
			fresh();
	}

	/**
	 * Searches only the conversations now in the adapter and returns 0 for an unlisted id, e.g.
	 * before the first fresh completes.
	 */
	public long getOtherOpenID(String conversationId)
	{
		for (int i = 0; i < madapter.getCount(); i++)
		{
			if (madapter.getItem(i).conversationId().equals(conversationId))
				return madapter.getItem(i).getOtherOpenId();
		}
		return 0;
	}

	@Override
	public void onAdded(List<Message> messages, DataType type)
	{
		for (Message m : messages)
		{
			// This user's own messages and messages with no conversation neither raise a count nor
			// notify.
			if (m.senderId() != mopenId && m.conversation() != null)
			{
				long[] counted = mcounted.get(m.conversation().conversationId());
				// The decrement runs only when the first two tests fail. For a conversation added
				// with newest time 100 and 2 unread, messages at 90 and 100 are skipped (2 to 1 to
				// 0). A third at 95 finds 0, adds 1 and leaves -1. One at 120 is newer, so it adds
				// 1 without touching the count.
				if (counted == null || m.createdAt() > counted[0] || counted[1]-- <= 0)
				{
					m.conversation().addUnreadCount(1);
				}
				// Notifies for every message from another member, counted or not.
				mlistener.notification(m.conversation());
			}
		}
		// One fresh per batch rather than per message.
		fresh();
	}

	@Override
	public void onRemoved(List<Message> messages){}

	@Override
	public void onChanged(List<Message> messages){}

	/**
	 * Only title, unread count, latest message and status changes refresh the list; the other
	 * change kinds are ignored.
	 */
	@Override
	public void onTitleChanged(List<Conversation> conversations){ fresh(); }

	@Override
	public void onIconChanged(List<Conversation> conversations){}

	@Override
	public void onMemberCountChanged(List<Conversation> conversations){}

	@Override
	public void onUnreadCountChanged(List<Conversation> conversations){ fresh(); }

	@Override
	public void onDraftChanged(List<Conversation> conversations){}

	@Override
	public void onLatestMessageChanged(List<Conversation> conversations){ fresh(); }

	@Override
	public void onTopChanged(List<Conversation> conversations){}

	@Override
	public void onAtMeStatusChanged(List<Conversation> conversations){}

	@Override
	public void onStatusChanged(List<Conversation> conversations){ fresh(); }

	@Override
	public void onExtensionChanged(List<Conversation> conversations){}

	@Override
	public void onLocalExtrasChanged(List<Conversation> conversations){}

	@Override
	public void onTagChanged(List<Conversation> conversations){}

	@Override
	public void onNotificationChanged(List<Conversation> conversations){}

	class ConversationAdapter extends ArrayAdapter<Conversation>
	{
		public ConversationAdapter(Context context)
		{
			// The base adapter fills conversation_title_textView with toString, which getView
			// below overwrites with the title.
			super(context, R.layout.im_conversation_item, R.id.conversation_title_textView);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			Conversation c = getItem(position);
			String title = c.title();
			// An untitled conversation shows the other member's open id.
			if (title == null || title.isEmpty())
				title = String.valueOf(c.getOtherOpenId());
			TextView titleTV = (TextView) view.findViewById(R.id.conversation_title_textView);
			titleTV.setTypeface(GlobalConfigure.getInstance().getConfigureService().getFont());
			titleTV.setText(title);
			((TextView) view.findViewById(R.id.conversation_message_textView)).setText(IMUtil.getMessageText(getContext(), c.latestMessage(), true));
			TextView unreadTV = (TextView) view.findViewById(R.id.conversation_unread_textView);
			unreadTV.setText(String.valueOf(c.unreadMessageCount()));
			// The unread badge is hidden when the count is 0.
			unreadTV.setVisibility(c.unreadMessageCount() > 0 ? View.VISIBLE : View.GONE);
			return view;
		}
	}
}
