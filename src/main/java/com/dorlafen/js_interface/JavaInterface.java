/*
 * Exposes app functions to page script. Methods marked @JavascriptInterface form a whitelist by
 * name, and call invokes one by reflection with String or String[] arguments, turning its return
 * value into text for the prompt answer. Most exposed methods read the global configuration or
 * start activities, passing the page file, arguments and title as extras under the shared keys.
 * Login-gated actions go ahead only when a security key is stored.
 */
package com.dorlafen.js_interface;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMEngine;
import com.dorlafen.R;
import com.dorlafen.common_ui.MultiPictureViewActivity;
import com.dorlafen.common_utils.CacheService;
import com.dorlafen.common_utils.ConfigureService;
import com.dorlafen.common_utils.FaceMapLoader;
import com.dorlafen.common_utils.GlobalConfigure;
import com.dorlafen.h5_activity.CommonH5Activity;
import com.dorlafen.h5_activity.ForumPostActivity;
import com.dorlafen.h5_activity.InnerH5Activity;
import com.dorlafen.h5_activity.TopicPostActivity;
import com.dorlafen.h5_activity.WapShareActivity;
import com.dorlafen.im.ChatActivity;
import com.dorlafen.share_module.ShareImageManager;
import com.dorlafen.user_login.LoginActivity;
import com.dorlafen.user_post.PostActivity;
import com.dorlafen.user_post.PostDetailActivity;
import com.dorlafen.user_post.PostReplyActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashSet;

public class JavaInterface
{
	/**
	 * Holds names only, so every overload of a whitelisted name passes isValid; call then picks
	 * the overload by argument types.
	 */
	private HashSet<String> mvalidFuns;
	protected Activity mactivity;
	private GlobalConfigure mgc;
	private ConfigureService mcs;
	private FaceMapLoader mloader;
	public static final String PARAM_TITLE = "page_title";
	public static final String HTMLFILE = "html_file";
	public static final String HTMLARGS = "html_args";
	
	public JavaInterface(Activity activity)
	{
		mactivity = activity;
		mgc = GlobalConfigure.getInstance();
		mcs = GlobalConfigure.getInstance().getConfigureService();
		mloader = FaceMapLoader.getInstance();
		// getInterfaceClass runs inside this constructor, so a subclass override executes before
		// the subclass's own fields are initialized and must not depend on them.
		initValidInterfaces(getInterfaceClass());
	}
	
    /**
     * getMethods lists public methods including inherited ones, so a subclass's set also holds the
     * annotated methods declared here. If the class is not found, the set stays empty and isValid
     * rejects every name.
     */
    private void initValidInterfaces(String className) 
    {
        mvalidFuns = new HashSet<String>();
        try
        {
            Class<?> clazz = Class.forName(className);
            Method[] methods = clazz.getMethods();
            int lens = methods.length;
            for (int i = 0; i < lens; i++)
            {
                if (methods[i].isAnnotationPresent(JavascriptInterface.class))
                {
                    mvalidFuns.add(methods[i].getName());
                }
            }
        } catch (ClassNotFoundException e) {}
    }

	public void printValidFunctions()
	{
		for (String func : mvalidFuns)
		{
			System.out.println("TTTTTTTTTTTTTTTTTT   " + func);
		}
	}
	
	protected String getInterfaceClass()
	{
		return getClass().getName();
	}
	
	public boolean isValid(String functionName)
	{
		return mvalidFuns.contains(functionName);
	}
	public String call(JavaInterfaceParser.JInterfaceInvoke invoke)
	{
		String output = null;
		try
		{
			Method function;
			Object result;
			Class<?>[] paramTypes;
			Object[] paramValues;
			Type returnType;
			// Each argument maps to String, or to String[] when isArray is set, and the method is
			// looked up by exactly that signature. For example, showPictures with two plain args
			// resolves to showPictures(String, String). A name with no matching signature throws
			// NoSuchMethodException, which is caught below.
			int argsCount = invoke.args.size();
			if (argsCount > 0)
			{
				paramTypes = new Class<?>[argsCount];
				paramValues = new Object[argsCount];
				
				for (int i = 0; i<invoke.args.size(); i++)
				{
					if (invoke.args.get(i).isArray)
					{
						paramTypes[i] = String[].class;
						paramValues[i] = invoke.args.get(i).params;
					}else{
						paramTypes[i] = String.class;
						paramValues[i] = invoke.args.get(i).param;
					}
				}
				function = getClass().getMethod(invoke.functionName, paramTypes);
				function.setAccessible(true);
				result = function.invoke(this, paramValues);
			}else{
				function = getClass().getMethod(invoke.functionName);
				function.setAccessible(true);
				result = function.invoke(this);
			}

			// void gives "" and String gives the value, or "" for null. long and int give decimal
			// text, so getUID returning 42 gives "42". Any other return type gives null, which the
			// chrome client answers with callError.
			returnType = function.getReturnType();

			output = returnType.equals(void.class) ? "" : returnType
					.equals(String.class) ? result != null ? (String) result
					: "" : returnType.equals(long.class) ? Long
					.toString(((Long) result).longValue()) : returnType
					.equals(int.class) ?  Integer.toString(((Integer) result).intValue()) : null;
		} catch (Exception e) {}
		
		return output;
	}
	
	@JavascriptInterface
	public void setTitle(String title)
	{
		mactivity.setTitle(title);
	}
	
	@JavascriptInterface
	public String getWebSite()
	{
		return mcs.getWebsiteURL();
	}
	
	@JavascriptInterface
	public String getPHPWindSite()
	{
		return mgc.getPhpwindUrl();
	}
	
	@JavascriptInterface
	public int getFirstPage()
	{
		return mgc.getFirstPage();
	}
	
	@JavascriptInterface
	public int getUID()
	{
		return mcs.getLoginUserID();
	}
	
	@JavascriptInterface
	public String getSecurityKey()
	{
		String key = mcs.getSecurityKey();
		// A missing key is returned as an empty string, so the result is never null.
		if (key == null) key = "";
		return key;
	}
	
	@JavascriptInterface
	public String getFaceFile(String name)
	{
		return mloader.getFaceFile(name);
	}
	
	@JavascriptInterface
	public void showTip(String info)
	{
		// The toast is posted to the UI thread, so this works whichever thread the call arrives
		// on.
		mactivity.runOnUiThread(new ShowTipRunnable(info));
	}
	
	@JavascriptInterface
	public void openLoginActivity()
	{
		String security = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
		if (security == null)
		{
			Intent intent = new Intent(mactivity,LoginActivity.class);
			mactivity.startActivity(intent);
		}
	}
	
	@JavascriptInterface
    public void sharePostToAPP(String title, String url)
	{
		Intent intent=new Intent();    
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.setType("text/plain");
        // The chooser lets the user pick the receiving app; the title only labels the chooser and
        // is not sent.
        mactivity.startActivity(Intent.createChooser(intent, title));
	}
	
	@JavascriptInterface
    public void sharePicToAPP(final String title, String url)
	{
		final ShareImageManager share = new ShareImageManager(mactivity);
		// a picture not in the cache yet is shared once its download ends; share() tells of a failure
		CacheService.CacheServiceCallBack shareOnceLoaded = new CacheService.CacheServiceCallBack() {
			@Override
			public void loadImageCallBack(String url, Drawable drawable) {
				share.share(title, url, url);
			}
		};
		if (CacheService.getInstance().getImage(url, 1080, 720, shareOnceLoaded) != null)
			share.share(title, url, url);
	}
	
	private class ShowTipRunnable implements Runnable {
		private String message;

		public ShowTipRunnable(String m) {

			message = m;
		}

		public void run() {
			Toast.makeText(mactivity, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * When no security key is stored, it starts the login screen and returns false so callers
	 * simply return; otherwise it returns true.
	 */
	protected boolean checkLogin()
	{
		boolean result = true;
		String security = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
		if (security == null)
		{
			Intent intent = new Intent(mactivity,LoginActivity.class);
			mactivity.startActivity(intent);
			result = false;
		}
		return result;
	}
	
	@JavascriptInterface
	public void showPictures(String urls, String startPos)
	{
		Intent intent = new Intent(mactivity,MultiPictureViewActivity.class);
		// The "|" is escaped because split takes a regular expression, where a bare | would split
		// between every character. For example, "a.jpg|b.jpg" with startPos "1" passes a two-entry
		// list and position 1. A non-numeric startPos throws, and call reports that as a failure.
		String[] urlList = urls.split("\\|");
		intent.putExtra("show_position", Integer.parseInt(startPos));
		intent.putExtra("picture_url_list", urlList);
		mactivity.startActivity(intent);
	}
	
	/**
	 * The openers below all pass the page file and its arguments under HTMLFILE and HTMLARGS, add
	 * PARAM_TITLE where a title is given, and differ only in the target activity and extra keys.
	 */
	@JavascriptInterface
	public void openNewActivity(String htmlFile, String[] args)
	{
		Intent intent = new Intent(mactivity,CommonH5Activity.class);
		intent.putExtra(HTMLFILE, htmlFile);
		intent.putExtra(HTMLARGS, args);
		mactivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void openInnerH5Activity(String htmlFile, String[] args, String title)
	{
		Intent intent = new Intent(mactivity,InnerH5Activity.class);
		intent.putExtra(HTMLFILE, htmlFile);
		intent.putExtra(HTMLARGS, args);
		intent.putExtra(PARAM_TITLE, title);
		mactivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void urlShareActivity(String htmlFile, String[] args, String title)
	{
		Intent intent = new Intent(mactivity,WapShareActivity.class);
		intent.putExtra(HTMLFILE, htmlFile);
		intent.putExtra(HTMLARGS, args);
		intent.putExtra(PARAM_TITLE, title);
		mactivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void openForumActivity(String htmlFile, String[] args, String title, String forumId, String forumName)
	{
		Intent intent = new Intent(mactivity,ForumPostActivity.class);
		intent.putExtra(HTMLFILE, htmlFile);
		intent.putExtra(HTMLARGS, args);
		intent.putExtra(PARAM_TITLE, title);
		intent.putExtra("forum_id", forumId);
		intent.putExtra("forum_name", forumName);
		mactivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void openTopicActivity(String htmlFile, String[] args, String title, String topic)
	{
		Intent intent = new Intent(mactivity,TopicPostActivity.class);
		intent.putExtra(HTMLFILE, htmlFile);
		intent.putExtra(HTMLARGS, args);
		intent.putExtra(PARAM_TITLE, title);
		intent.putExtra("topic", topic);
		mactivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void openPostDetailActivity(String htmlFile, String[] args)
	{
		Intent intent = new Intent(mactivity,PostDetailActivity.class);
		intent.putExtra(HTMLFILE, htmlFile);
		intent.putExtra(HTMLARGS, args);
		mactivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void openPostReplyActivity(String htmlFile, String[] args)
	{
		Intent intent = new Intent(mactivity,PostReplyActivity.class);
		intent.putExtra(HTMLFILE, htmlFile);
		intent.putExtra(HTMLARGS, args);
		mactivity.startActivity(intent);
	}
	
	/**
	 * Kept in a field because the createConversation callback runs after this method returns and
	 * reads it then.
	 */
	private String mnickName;
	@JavascriptInterface
	public void openConversationActivity(String otherID, String otherName)
	{
		// Needs both app login (checkLogin opens the login screen otherwise) and a messaging
		// session; a null or non-numeric id such as "12a" returns without any message.
		if (!this.checkLogin()) return;
		if (otherID == null) return;
		long id;
		try{
			id = Long.parseLong(otherID);
			if (otherName != null)
				mnickName = otherName;
			else mnickName = "";
		}catch(NumberFormatException e)
		{
			return;
		}
		
		AuthService as = IMEngine.getIMService(AuthService.class);
        if (!as.isLogin())
        {
        	Toast.makeText(mactivity, R.string.unlogin_message, Toast.LENGTH_SHORT).show();
        }
        else
        {
            ConversationService conversationService = IMEngine.getIMService(ConversationService.class);
            // On success the chat screen opens with the created conversation and the saved
            // nickname; a failure shows the service's reason as a toast.
            conversationService.createConversation(new Callback<Conversation>()
            {
                @Override
                public void onSuccess(Conversation result)
                {
                	Intent intent = new Intent(mactivity,ChatActivity.class);
            		intent.putExtra("conversation", result);
            		intent.putExtra("nickName", mnickName);
            		mactivity.startActivity(intent);
                }

                @Override
                public void onException(String code, String reason)
                {
                	Toast.makeText(mactivity, reason, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onProgress(Conversation data, int progress){}
            }, null, null, null, 1, Long.valueOf(id));
        }
	}
	
	@JavascriptInterface
	public void publishPost()
	{
		// Opens the post editor only for a logged-in user; otherwise checkLogin has already opened
		// the login screen.
		if (!checkLogin()) return;
		Intent write_intent = new Intent(mactivity, PostActivity.class);
		mactivity.startActivity(write_intent);
	}
}
