package com.nativex.monetization.mraid;

import com.nativex.common.CommonUtils;

/** The error log of the ad views, containers and video player. */
public class MraidLogger {

	public static void logError(String message, Exception e) {
		CommonUtils.logError("MRAID: " + message, e);
	}
}
