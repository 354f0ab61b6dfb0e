/*
 * Looks up user-facing survey text by key, preferring an entry in overrides and falling back to a
 * built-in table of defaults.
 */
package com.fenlania.internal.request;

import java.util.HashMap;
import java.util.Map;

public class LocalizedMessages implements Cloneable
{
	public String title;
	
	public String subtitle;

	public Map overrides;
	
	public boolean customized = false;

	public int revision = 0;

	
	public String getMessage(String key)
	{	
		// A key absent from both maps yields null; a key mapped to null in overrides also falls
		// back to the default.
		if(overrides == null || overrides.get(key) == null)
			return (String)getDefaultMessages().get(key);
		
		return (String)overrides.get(key);
	}
	
	public HashMap getDefaultMessages()
	{
		// A new map is built on each call, so callers may change it without affecting later
		// lookups.
		HashMap defaults = new HashMap();
	
		defaults.put("offer_entry",			"Take a survey");
		defaults.put("no_offer",			"Sorry! We don't have a survey for you at the moment. Please try again later.");
		defaults.put("close_button_text",	"Close");
		defaults.put("abandon_button_text",	"Abandon");
		defaults.put("abandon_alert_title", "Abandon Survey");
		defaults.put("abandon_alert_continue", "Continue");
		defaults.put("abandon_alert_cancel",	"Cancel");
		defaults.put("abandon",				"Once you have abandoned this survey, you won't be able to try it again. Do you want to continue?");
		
		return defaults;
	}

	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Field-by-field copy: the clone shares the same overrides map as the original.
		return super.clone();
	}
}
