/*
 * Builds and reads the JSON envelope {"type": n, "message": ...} for chat text through one lazily
 * created shared instance. Type 100 is plain text, 6 is a face code, types 1 to 5 go to
 * NotifierMessage, and anything unreadable becomes TM_UNKNOWN.
 */
package com.dorlafen.im;

import org.json.JSONObject;
import org.json.JSONTokener;

public class TextMessageManager
{
	public static final int TM_UNKNOWN = 0;
	public static final int TM_TEXT = 100;
	public static final int TM_FACE = 6;
	
	private static TextMessageManager ginstance = null;
	
	public static TextMessageManager getInstance()
	{
		if (ginstance == null)
			ginstance = new TextMessageManager();
		return ginstance;
	}
	
	/**
	 * Wraps the face code in the envelope with type 6, returning null if building the JSON throws.
	 */
	public String buildFaceMessage(String ubb)
	{
		JSONObject obj = new JSONObject();
		String result = null;
		try{
			obj.put("type", TM_FACE);
			obj.put("message", ubb);
			result = obj.toString();
		}catch(Exception e){}
		return result;
	}
	
	/**
	 * For "hi" this returns {"type":100,"message":"hi"}, or null if building the JSON throws.
	 */
	public String buildTextMessage(String text)
	{
		JSONObject obj = new JSONObject();
		String result = null;
		try{
			obj.put("type", TM_TEXT);
			obj.put("message", text);
			result = obj.toString();
		}catch(Exception e){}
		return result;
	}
	
	/**
	 * Returns 0 when the text is not JSON, is not an object (the cast throws) or lacks an integer
	 * "type".
	 */
	public int parserType(String message)
	{
		int type = TM_UNKNOWN;
		try{
			JSONTokener parser = new JSONTokener(message);
			JSONObject root = (JSONObject) parser.nextValue();
			type = root.getInt("type");
		}catch(Exception e){}
		
		return type;
	}
	
	//if it is TM_SYS_REPOST or TM_SYS_REREPOST and parse failed ,go to default
	public TMResult parser(String message)
	{
		TMResult result = new TMResult();
		try{
			JSONTokener parser = new JSONTokener(message);
			JSONObject root = (JSONObject) parser.nextValue();
			int type = root.getInt("type");
			if (type == TM_TEXT)
			{
				result.type = TM_TEXT;
				result.content = root.getString("message");
			}else if(type == TM_FACE)
			{
				result.type = TM_FACE;
				result.content = root.getString("message");
			}else if(NotifierMessage.isNotifierMessage(type))
			{
				NotifierMessage nmessage = new NotifierMessage(root);
				if (nmessage.parseMessage())
				{
					result.type = type;
					result.content = nmessage.getContent();
				}else{
					result.type = TM_UNKNOWN;
					result.content = message;
				}
			}else{
				result.type = TM_UNKNOWN;
				result.content = message;
			}
		}catch(Exception e)
		{
			result.type = TM_UNKNOWN;
			result.content = message;
		}
		return result;
	}
	
	public static class TMResult
	{
		int type;
		Object content;
	}
}
