/*
 * Parses a system notification carried as JSON into an NMContent; parseMessage must run first, or
 * isValid stays false and getContent stays null. Every type needs "message", and the two repost
 * types also need "url" and an "arg" array of strings, copied in order into argsList.
 */
package com.dorlafen.im;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotifierMessage
{
	private boolean misValid = false;
	public static final int TM_SYS_FOCUS = 1;
	public static final int TM_SYS_REPOST = 2;
	public static final int TM_SYS_REREPOST = 3;
	public static final int TM_SYS_DELPOST = 4;
	public static final int TM_SYS_FORBID = 5;
	
	private JSONObject mmsg = null;
	private NMContent mcontent = null;
	
	public NotifierMessage(JSONObject msg)
	{
		mmsg = msg;
	}
	
	public boolean isValid()
	{
		return misValid;
	}
	
	/**
	 * Only the five TM_SYS_ values give true; 6 or 100, for example, give false.
	 */
	public static boolean isNotifierMessage(int type)
	{
		boolean result = false;
		switch(type)
		{
		case TM_SYS_FOCUS:
		case TM_SYS_REPOST:
		case TM_SYS_REREPOST:
		case TM_SYS_DELPOST:
		case TM_SYS_FORBID:
			result = true;
			break;
		}
		return result;
	}
	
	public NMContent getContent()
	{
		return mcontent;
	}
	
	public boolean parseMessage()
	{
		NMContent nmc = new NMContent();
		
		try {
			int type = mmsg.getInt("type");
			nmc.content = mmsg.getString("message");
			
			// For example, {"type":2,"message":"m","url":"u","arg":["a","b"]} yields argsList [a,
			// b], while type 1 needs only "message".
			if (type == TM_SYS_REPOST || type == TM_SYS_REREPOST)
			{
				nmc.url = mmsg.getString("url");
				JSONArray arg = mmsg.getJSONArray("arg");
				int num = arg.length();
				for (int i = 0; i< num; i++)
					nmc.argsList.add(arg.getString(i));
			}
			mcontent = nmc;
			misValid = true;
		} catch (Exception e) {
			nmc.content = mmsg.toString();
			mcontent = null;
			misValid = false;
		}
		return misValid;
	}
	
	public static class NMContent
	{
		public String content = null;
		public String url = null;
		public ArrayList<String> argsList = new ArrayList<String>();
	}
}
