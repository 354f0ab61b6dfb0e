package com.nativex.common;

import android.os.Build;
import android.util.Log;

import com.nativex.monetization.models.DeviceInfo;

import java.util.Locale;

/** The device's details for the session, and the SDK's error log. */
public class CommonUtils {
	private static DeviceInfo	deviceInfo;
	private static boolean		loggingEnabled;

	/**
	 * The details every session sends; the session adds the app, the user and the device ids.
	 */
	public static synchronized DeviceInfo getDeviceInfo() {
		if (deviceInfo == null) {
			deviceInfo = new DeviceInfo();
			deviceInfo.loadBuildType();
			deviceInfo.setOsVersion(Build.VERSION.RELEASE);
			deviceInfo.setDeviceGenerationInfo(Build.MODEL);
			deviceInfo.setDeviceLanguageCode(Locale.getDefault().getLanguage());
			deviceInfo.setIsUsingSdk(true);
		}
		return deviceInfo;
	}

	public static void setLoggingEnabled(boolean enabled) {
		loggingEnabled = enabled;
	}

	public static void logError(String message, Exception e) {
		if (loggingEnabled) {
			Log.e("NativeX", message, e);
		}
	}
}
