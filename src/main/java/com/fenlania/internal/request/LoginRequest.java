package com.fenlania.internal.request;

import com.fenlania.internal.UserSession;

public class LoginRequest extends BaseRequest
{
	public boolean pending;
	
	public LoginRequest()
	{
	    UserSession session = UserSession.getInstance();
	    String title = session.getName();

	    this.title = (title == null) ? "Login" : "Login " + title;
		methodName = "postPlayers";
		resourceKey = "device_players";
		pending = false;
	} 
}
