/*
 * Wraps a session id for Gson requests and responses, and two sessions are equal when their ids
 * match, with null matching null.
 */
package com.nativex.monetization.models;

import com.google.gson.annotations.SerializedName;

public class Session {
	@SerializedName("SessionId")
	private String	sessionId;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof Session)) {
			return false;
		}
		// Avoids calling equals on a null id: two sessions with null ids are equal.
		if (getSessionId() == null) {
			return ((Session) obj).getSessionId() == null;
		}
		return sessionId.equals(((Session) obj).getSessionId());
	}
}
