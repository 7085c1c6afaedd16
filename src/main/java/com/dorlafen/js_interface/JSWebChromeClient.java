package com.dorlafen.js_interface;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class JSWebChromeClient extends WebChromeClient
{
	private JavaInterface jinterface;
	
	public JSWebChromeClient(JavaInterface javaInterface)
	{
		jinterface = javaInterface;
	}

    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
    		String defaultValue, JsPromptResult result)
    {
        JavaInterfaceParser.JInterfaceInvoke invoke = JavaInterfaceParser.parser(message);
        if (invoke == null)
        {
        	String str = JavaInterfaceParser.buildResultError("callError");
			if (str != null)
			{
				result.confirm(str);
			}else {
				result.confirm("");
			}
		}
        else
        {
        	if (jinterface.isValid(invoke.functionName))
    		{
        		String str = jinterface.call(invoke);
        		String ss;
    			if (str != null)
    			{
    				ss = JavaInterfaceParser.buildResult(str);
    			}else
    			{
    				ss = JavaInterfaceParser.buildResultError("callError");
    			}
    			if (ss != null)
    			{
    				result.confirm(ss);
    			}else {
    				result.confirm("");
    			}
    		}
        	else
        	{
        		String str = JavaInterfaceParser.buildResultError("callError");
        		result.confirm(str != null ? str : "");
        	}
        }
        return true;
    }
}
