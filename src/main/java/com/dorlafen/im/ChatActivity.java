/*
 * Loads up to HISTORY_SIZE earlier messages into a list adapter. A MessageListener, registered in
 * onCreate and removed in onDestroy, keeps the list current. show is the single way rows are
 * added: it drops messages already listed and marks the other member's messages read. send builds
 * a text message through TextMessageManager and shows it once sending succeeds.
 */
package com.dorlafen.im;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageBuilder;
import com.alibaba.wukong.im.MessageListener;
import com.alibaba.wukong.im.MessageService;
import com.dorlafen.MainActivity;
import com.dorlafen.R;
import com.dorlafen.common_ui.CommonMenuBar;
import com.dorlafen.common_ui.UTActivity;
import com.dorlafen.common_utils.GlobalConfigure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One conversation: its messages, oldest first, and sending text. Opening it marks the other
 * member's messages read and resets the unread count; closing it hands the conversation id back
 * to MainActivity.
 */
public class ChatActivity extends UTActivity implements MessageListener
{
	/**
	 * The most earlier messages requested when the screen opens.
	 */
	private static final int HISTORY_SIZE = 50;
	private Conversation mconversation;
	private String mnickName;
	private long mopenId;
	private ArrayAdapter<Message> madapter;
	private EditText minputET;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_page);

		// The "conversation" extra is required; nearly every step below uses it.
		mconversation = (Conversation) getIntent().getSerializableExtra("conversation");
		mnickName = getIntent().getStringExtra("nickName");
		if (mnickName == null || mnickName.isEmpty())
			mnickName = String.valueOf(mconversation.getOtherOpenId());
		// The stored IM open id must be a decimal number; it is compared with senderId to tell
		// this user's messages from the other member's.
		mopenId = Long.parseLong(GlobalConfigure.getInstance().getConfigureService().getIMOpenId());

		madapter = new MessageAdapter();
		((ListView) findViewById(R.id.chat_listView)).setAdapter(madapter);
		minputET = (EditText) findViewById(R.id.chat_editText);
		findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				send();
			}
		});

		mconversation.resetUnreadCount();
		// Registered before history is requested, so messages arriving during loading also reach
		// show, where duplicates are dropped.
		IMEngine.getIMService(MessageService.class).addMessageListener(this);
		mconversation.listPreviousMessages(null, HISTORY_SIZE, new Callback<List<Message>>()
		{
			@Override
			public void onSuccess(List<Message> result)
			{
				// The result is copied and sorted with Message's own ordering, so history rows
				// enter in that order.
				List<Message> messages = new ArrayList<Message>(result);
				Collections.sort(messages);
				for (Message m : messages)
					show(m);
			}

			@Override
			public void onException(String code, String reason){}

			@Override
			public void onProgress(List<Message> data, int progress){}
		});

		// attach sets the tab_message title, which the next line replaces with the nickname
		// through attach's custom view.
		CommonMenuBar.attach(this, R.string.tab_message);
		((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_textView)).setText(mnickName);
	}

	@Override
	protected void onDestroy()
	{
		// Matches the registration in onCreate, so the SDK stops calling into a destroyed
		// activity.
		IMEngine.getIMService(MessageService.class).removeMessageListener(this);
		super.onDestroy();
	}

	@Override
	public void finish()
	{
		// Every close, by the back image or otherwise, passes through here; the id travels as the
		// "ConversationID" extra.
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("ConversationID", mconversation.conversationId());
		startActivity(intent);
		super.finish();
	}

	private void show(Message m)
	{
		// A linear scan by messageId, so a message already shown, e.g. one delivered by onAdded
		// after send succeeded, is not added twice.
		for (int i = 0; i < madapter.getCount(); i++)
		{
			if (madapter.getItem(i).messageId() == m.messageId())
				return;
		}
		madapter.add(m);
		// Only the other member's unread messages are marked; this user's own are never touched.
		if (m.senderId() != mopenId && !m.iHaveRead())
			m.read();
	}

	private void send()
	{
		String text = minputET.getText().toString();
		// Blank or whitespace-only input sends nothing.
		if (text.trim().isEmpty()) return;
		Message m = IMEngine.getIMService(MessageBuilder.class).buildTextMessage(TextMessageManager.getInstance().buildTextMessage(text));
		m.sendTo(mconversation, new Callback<Message>()
		{
			@Override
			public void onSuccess(Message result)
			{
				// The input is cleared only on success, so a failed send keeps the text for
				// another try.
				minputET.setText("");
				show(result);
			}

			@Override
			public void onException(String code, String reason)
			{
				// Shows the reason string given by the SDK.
				Toast.makeText(ChatActivity.this, reason, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onProgress(Message data, int progress){}
		});
	}

	@Override
	public void onAdded(List<Message> messages, DataType type)
	{
		for (Message m : messages)
		{
			// The listener gets messages from every conversation; only this one's are shown. The
			// unread count is reset again, so a message seen here does not stay unread. Messages
			// with no conversation are skipped.
			if (m.conversation() != null && mconversation.conversationId().equals(m.conversation().conversationId()))
			{
				show(m);
				mconversation.resetUnreadCount();
			}
		}
	}

	@Override
	public void onRemoved(List<Message> messages){}

	@Override
	public void onChanged(List<Message> messages){}

	private class MessageAdapter extends ArrayAdapter<Message>
	{
		public MessageAdapter()
		{
			// simple_list_item_1 is a single TextView, which is why getView can cast the row.
			super(ChatActivity.this, android.R.layout.simple_list_item_1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView view = (TextView) super.getView(position, convertView, parent);
			Message m = getItem(position);
			boolean isMine = m.senderId() == mopenId;
			view.setTypeface(mtf);
			// This user's messages are aligned right, the other member's left.
			view.setGravity(isMine ? Gravity.RIGHT : Gravity.LEFT);
			// Each row reads "name: text", with the me string as the name for this user's
			// messages.
			view.setText((isMine ? getString(R.string.me) : mnickName) + ": " + IMUtil.getMessageText(ChatActivity.this, m, false));
			return view;
		}
	}
}
