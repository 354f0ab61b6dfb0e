/*
 * Builds the login request that posts the device player, titling it with the session's user name
 * when one is set.
 */
package com.fenlania.internal.request;

import com.fenlania.internal.UserSession;

public class LoginRequest extends BaseRequest
{
	public boolean pending;
	
	public LoginRequest()
	{
	    UserSession session = UserSession.getInstance();
	    String name = session.getName();

	    // For example, a name of "player1" gives the title "Login player1".
	    this.title = (name == null) ? "Login" : "Login " + name;
		methodName = "postPlayers";
		resourceKey = "device_players";
		pending = false;
	} 
}
