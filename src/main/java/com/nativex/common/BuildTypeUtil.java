package com.nativex.common;

import android.os.Build;

/** The build type of the system the SDK runs on ("user", "userdebug" or "eng"). */
public class BuildTypeUtil {

	public static String getBuildType() {
		return Build.TYPE;
	}
}
