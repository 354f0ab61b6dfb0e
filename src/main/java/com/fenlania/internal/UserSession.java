package com.fenlania.internal;

/** The signed-in player's session; its name titles the login request. */
public class UserSession
{
	private static UserSession instance;

	private String name;

	public static synchronized UserSession getInstance()
	{
		if(instance == null)
			instance = new UserSession();

		return instance;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
