/*
 * Serves calls that page script makes through prompt(). The prompt text is parsed into a function
 * name and arguments, the JavaInterface runs it if that name is whitelisted, and the answer
 * becomes prompt's return value.
 */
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
        // A null invoke means the text could not be parsed; it gets the same "callError" answer as
        // an unknown name or a failed call.
        JavaInterfaceParser.JInterfaceInvoke invoke = JavaInterfaceParser.parser(message);
        if (invoke == null)
        {
        	String answer = JavaInterfaceParser.buildResultError("callError");
			if (answer != null)
			{
				result.confirm(answer);
			}else {
				result.confirm("");
			}
		}
        else
        {
        	if (jinterface.isValid(invoke.functionName))
    		{
        		String output = jinterface.call(invoke);
        		String answer;
    			if (output != null)
    			{
    				answer = JavaInterfaceParser.buildResult(output);
    			}else
    			{
    				answer = JavaInterfaceParser.buildResultError("callError");
    			}
    			if (answer != null)
    			{
    				result.confirm(answer);
    			}else {
    				result.confirm("");
    			}
    		}
        	else
        	{
        		String answer = JavaInterfaceParser.buildResultError("callError");
        		result.confirm(answer != null ? answer : "");
        	}
        }
        // Every path confirms before returning true, so the browser shows no dialog and the
        // script's prompt() returns the answer, or an empty string if a builder gave null.
        return true;
    }
}
