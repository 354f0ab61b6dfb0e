/*
 * Holds the shared settings of a server request; subclasses set their own values in their
 * constructors.
 */
package com.fenlania.internal.request;

import java.io.Serializable;
import java.util.HashMap;

public class BaseRequest implements Serializable
{
	public String title;

	public String methodName;
	
	public String resourceKey;
	
	public HashMap params = new HashMap();
	
	public HttpType httpType = HttpType.TRRequestHTTPTypePOST;
	
	public Boolean requiresAuth = true;
	
	public Boolean useCache = true;
	
	protected boolean background = false;
	
	public BaseRequest()
	{
		// Runs before any subclass field initializers or constructor body, so values set in
		// initialize can be overwritten afterwards.
		initialize();
	}
	
	/** Hook for subclasses, called from the constructor. */
	public void initialize()
	{}

}
