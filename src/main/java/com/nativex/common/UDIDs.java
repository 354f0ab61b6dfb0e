package com.nativex.common;

import com.google.gson.annotations.SerializedName;

/** The device ids sent with a session under "UDIDs". */
public class UDIDs {
	@SerializedName("AndroidId")
	private String	androidId;

	public UDIDs(String androidId) {
		this.androidId = androidId;
	}
}
