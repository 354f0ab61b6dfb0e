/*
 * Wraps a Session so it is serialized under a "Session" key.
 */
package com.nativex.monetization.models;

import com.google.gson.annotations.SerializedName;

public class SessionRequest {
	@SerializedName("Session")
	private Session	session;

	public void setSession(Session session) {
		this.session = session;
	}
}
