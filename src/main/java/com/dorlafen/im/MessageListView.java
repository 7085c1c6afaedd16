/*
 * Shows the messaging conversation list and drives login to the messaging service, switching
 * between the list and a status text. Construction inflates the layout, makes this view the list's
 * listener and registers a local receiver for kick-out broadcasts, which closeMessageView removes
 * again. loginIM does one of three things: it resumes an existing session, or it starts a
 * registration check on a worker thread whose result comes back through msyncHandler and calls
 * loginIM again, or it logs in with the stored credentials. Events from the list and the service
 * go on to the MessageStatusListener, which must be set before any of them fire because it is
 * called without a null check.
 */
package com.dorlafen.im;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.LoginParam;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.IMEngine;
import com.dorlafen.R;
import com.dorlafen.common_ui.HintWaittingDialog;
import com.dorlafen.common_utils.ConfigureService;
import com.dorlafen.common_utils.GlobalConfigure;
import com.dorlafen.server_interface.CheckIMRegisterThread;

public class MessageListView extends LinearLayout implements IMConversationListListener
{
	private ConfigureService mcs;
	private AuthService mas;
	private IMConversationListView mIMConversationLV;
	private MessageStatusListener mlistener;
	private HintWaittingDialog mhwd;
	/**
	 * Status text shown in place of the list: login progress, loading, failure or the no-message
	 * hint.
	 */
	private TextView mnullMessageTV;
	
	@SuppressLint("NewApi")
	public MessageListView(Context context)
	{
		super(context);
		initView();
	}
	
	@SuppressLint("NewApi")
	public MessageListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}
	
	@SuppressLint("NewApi")
	public MessageListView(Context context, AttributeSet attrs, int defaultStyle)
	{
		super(context, attrs, defaultStyle);
		initView();
	}
	
	/**
	 * Drops only the kick-out receiver and the list's session; unlike logoutIM, it leaves the
	 * messaging login in place.
	 */
	public void closeMessageView()
	{
		unregisterReceiver();
		mIMConversationLV.logout();
	}
	
	private void initView()
	{
		 	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 	inflater.inflate(R.layout.message_list_view,this);
		 	mcs = GlobalConfigure.getInstance().getConfigureService();
		 	mas = IMEngine.getIMService(AuthService.class);
		 	mnullMessageTV = (TextView)findViewById(R.id.null_message_textView);
		 	mnullMessageTV.setTypeface(mcs.getFont());
		 	mnullMessageTV.setText(R.string.im_loginning);
		 	mIMConversationLV = (IMConversationListView)findViewById(R.id.im_conversation_listView);
		 	mIMConversationLV.setListener(this);
		 	// Field initializers, including mbroadreceiver declared further down, have already run
		 	// when a constructor calls this, so the receiver registered here is non-null.
		 	registerReceiver();
	}
	
	private void registerReceiver()
	{
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.alibaba.wukong.auth.KICKOUT");
        mbroadcast = LocalBroadcastManager.getInstance(getContext());
        mbroadcast.registerReceiver(mbroadreceiver, intentFilter);
	}
	
	private void unregisterReceiver()
	{
		if (mbroadcast == null || mbroadreceiver == null) return;
		mbroadcast.unregisterReceiver(mbroadreceiver);
	}
	
	public void setListener(MessageStatusListener listener)
	{
		mlistener = listener;
	}
	
	public void updateList()
	{
		mIMConversationLV.fresh();
	}
	
	/**
	 * Does nothing without a security key. It returns silently if the stored open id is not a
	 * number; for example, "abc" makes parseLong throw.
	 */
	public void loginIM()
	{
		if (mcs.getSecurityKey() != null)
		{
			long openId = -1;
			try{
				openId = Long.parseLong(mcs.getIMOpenId());
			}catch(Exception e)
			{
				return;
			}
			// An existing session is resumed with autoLogin, and the list loads at once without
			// going through a callback.
			if (mas.isLogin())
			{
				mas.autoLogin(openId);
				mnullMessageTV.setText(R.string.im_conversation_loading);
				mIMConversationLV.login(openId);
			}else{
				// An unknown registration status starts a worker-thread check. Its answer arrives
				// in msyncHandler, which stores the flag and calls loginIM again, so the next pass
				// takes the credential branch below.
				if (!mcs.getIsRegisterIM())
				{
					mcheckIMThread = new CheckIMRegisterThread(msyncHandler,mcs.getIMOpenId());
					mcheckIMThread.start();
				}else{
					LoginParam param = new LoginParam();
					param.openId = openId;
					param.secretToken = mcs.getIMSecretToken();
					param.appKey = mcs.getIMAppKey();
					param.domain = mcs.getIMDomain();
					// Both callbacks update the status text and report to mlistener; on success
					// the list logs in with the open id from the returned AuthInfo.
					mas.login(param, new Callback<AuthInfo>(){
						@Override
						public void onException(String code, String reason)
						{
							// Codes "100" and "408" are replaced by localized strings; any other
							// code passes the service's own reason through.
							if (code.equals("100"))
							{
								 reason = MessageListView.this.getResources().getString(R.string.message_relogin_warning);
							}else
							{
								if (code.equals("408"))
								{
									reason = MessageListView.this.getResources().getString(R.string.message_login_timeout);
								}
							}
							mnullMessageTV.setText(R.string.im_check_fail);
							mlistener.loginResult(false, reason);
						}
	
						@Override
						public void onProgress(AuthInfo data, int progress){}
	
						@Override
						public void onSuccess(AuthInfo data)
						{
							mlistener.loginResult(true, null);
							mnullMessageTV.setText(R.string.im_conversation_loading);
							mIMConversationLV.login(data.getOpenId());
						}
					});
				}
			}
		}
	}
	
	public void logoutIM()
	{
		// Skips both steps when the service reports no session, so a second call has no effect.
		if (mas.isLogin()){
			mas.logout();
			mIMConversationLV.logout();
		}
	}
	
	public void deleteConversationMenuItem(int position)
	{
		// position indexes the list's adapter, and remove() is called on the conversation at that
		// index.
		mIMConversationLV.madapter.getItem(position).remove();
	}
	
	public void result(int resultCode, Intent result)
	{
		mIMConversationLV.result(resultCode,result);
	}
	
	public long getOtherOpenID(String conversationID)
	{
		return mIMConversationLV.getOtherOpenID(conversationID);
	}

	@Override
	public void hasNewMessage()
	{
		mlistener.hasNewMessage();
	}

	@Override
	public void hasNoneMessage()
	{
		mlistener.hasNoneMessage();
	}

	@Override
	public void hasConversation(boolean has)
	{
		// With no conversations the list is hidden and the status text switches to the no-message
		// hint.
		if (has)
		{
			mIMConversationLV.setVisibility(View.VISIBLE);
			mnullMessageTV.setVisibility(View.GONE);
		}else{
			mIMConversationLV.setVisibility(View.GONE);
			mnullMessageTV.setText(R.string.no_message_hint);
			mnullMessageTV.setVisibility(View.VISIBLE);
		}
	}
	
	private Thread mcheckIMThread = null;
	/**
	 * Created while the view is built, so it handles messages on the constructing thread's looper,
	 * normally the UI thread, which is what allows the Toast and view calls inside it.
	 */
	private Handler msyncHandler = new Handler()
    {
		@Override
    	public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// A message with what 1 is cast to a CheckIMRegisterThread.CheckIMResult from obj; any
			// other message is shown as a toast whose text is the string resource id in arg1.
			if (msg.what == 1)
			{
				CheckIMRegisterThread.CheckIMResult cr = (CheckIMRegisterThread.CheckIMResult)msg.obj;
				if (cr.isOK)
		    	{
					// The flag is saved before loginIM runs again, so that call goes to the
					// credential login instead of checking once more.
					mcs.setIsRegisterIM(cr.isRegister);
		    		if (cr.isRegister)
		    		{
		    			loginIM();
		    		}
		    		else
		    		{
		    			Toast.makeText(MessageListView.this.getContext(), R.string.im_check_fail,Toast.LENGTH_SHORT).show();
		    		}
		    	}else{
		    		Toast.makeText(MessageListView.this.getContext(), cr.errMsg,Toast.LENGTH_SHORT).show();
		    	}
			}else{
				Toast.makeText(MessageListView.this.getContext(),getResources().getString(msg.arg1),Toast.LENGTH_SHORT).show();
			}
		}
    };
	
    private LocalBroadcastManager mbroadcast = null;
    private BroadcastReceiver mbroadreceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, android.content.Intent intent)
        {
            String action = intent.getAction();
            if ("com.alibaba.wukong.auth.LOGIN".equals(action))
            {
            }else if ("com.alibaba.wukong.auth.LOGOUT".equals(action))
            {
            
            }else if ("com.alibaba.wukong.auth.KICKOUT".equals(action))
            {
                // A kick-out ends the list's session and informs mlistener; the auth service
                // itself is not logged out here.
                Toast.makeText(MessageListView.this.getContext(), R.string.message_kickout_hint, Toast.LENGTH_LONG).show();
                mIMConversationLV.logout();
                mlistener.kickout();
            }
        }
    };

	@Override
	public void notification(Conversation c)
	{
		mlistener.notification(c);
	}
}
