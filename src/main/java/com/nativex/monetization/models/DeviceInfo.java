/*
 * Collects device and app details to send as a Gson-serialized request body, filled in through one
 * setter per field. Gson omits null fields by default, so any field left unset is not sent. Only
 * the advertiser-tracking flag has an initial value, true, which is sent unless a setter replaces
 * it. The build type has no setter and is filled only when loadBuildType is called, and UDIDs may
 * not be set to null.
 */
package com.nativex.monetization.models;

import com.google.gson.annotations.SerializedName;
import com.nativex.common.BuildTypeUtil;
import com.nativex.common.UDIDs;

public class DeviceInfo {
	@SerializedName("AppId")
	private String	appId;
	@SerializedName("IsHacked")
	private Boolean	isHacked;

	@SerializedName("DeviceGenerationInfo")
	private String	deviceGenerationInfo;
	@SerializedName("BuildType")
	private String	buildType;

	/**
	 * Must be called before serializing if the build type should be sent; without it the field
	 * stays null.
	 */
	public void loadBuildType() {
		this.buildType = BuildTypeUtil.getBuildType();
	}

	@SerializedName("IsOnWifi")
	private Boolean	isOnWifi;
	@SerializedName("IsUsingSdk")
	private Boolean	isUsingSdk;

	@SerializedName("PublisherSDKVersion")
	private String	publisherSdkVersion;
	@SerializedName("PreviousSessionId")
	private String	previousSessionId;
	@SerializedName("IsOfferCacheAvailable")
	private Boolean	isOfferCacheAvailable;

	@SerializedName("PublisherUserId")
	private String	publisherUserId;
	@SerializedName("OSVersion")
	private String	osVersion;
	/**
	 * Starts true, so the flag is sent as true unless setIsAdvertiserTrackingEnabled changes it;
	 * passing null removes it from the output.
	 */
	@SerializedName("IsAdvertiserTrackingEnabled")
	private Boolean	isAdvertiserTrackingEnabled	= true;

	@SerializedName("WebViewUserAgent")
	private String	webViewUserAgent;

	@SerializedName("DeviceLanguageCode")
	private String	deviceLanguageCode;
	@SerializedName("AppLanguageCode")
	private String	appLanguageCode;
	@SerializedName("BackupAdsDisabledOverride")
	private Boolean	backupAdsDisabledOverride;
	@SerializedName("CachingDisabledOverride")
	private Boolean	cachingDisabledOverride;

	@SerializedName("UDIDs")
	private UDIDs		udids;

	/**
	 * Fails fast on null instead of storing it, so once set the UDIDs field stays non-null.
	 */
	public void setUdids(UDIDs udids) {
		if (udids == null) {
			throw new NullPointerException("UDIDs must not be null");
		}
		this.udids = udids;
	}

	public void setIsAdvertiserTrackingEnabled(Boolean isAdvertiserTrackingEnabled) {
		this.isAdvertiserTrackingEnabled = isAdvertiserTrackingEnabled;
	}

	public void setDeviceGenerationInfo(String deviceGenerationInfo) {
		this.deviceGenerationInfo = deviceGenerationInfo;
	}

	public void setIsOfferCacheAvailable(Boolean isOfferCacheAvailable) {
		this.isOfferCacheAvailable = isOfferCacheAvailable;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setIsHacked(Boolean isHacked) {
		this.isHacked = isHacked;
	}

	public void setPublisherUserId(String publisherUserId) {
		this.publisherUserId = publisherUserId;
	}

	public void setIsOnWifi(Boolean isOnWifi) {
		this.isOnWifi = isOnWifi;
	}

	public void setPublisherSdkVersion(String publisherSdkVersion) {
		this.publisherSdkVersion = publisherSdkVersion;
	}

	public void setIsUsingSdk(Boolean isUsingSdk) {
		this.isUsingSdk = isUsingSdk;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setBackupAdsDisabledOverride(Boolean backupAdsDisabledOverride) {
		this.backupAdsDisabledOverride = backupAdsDisabledOverride;
	}

	public void setPreviousSessionId(String previousSessionId) {
		this.previousSessionId = previousSessionId;
	}

	public void setCachingDisabledOverride(Boolean cachingDisabledOverride) {
		this.cachingDisabledOverride = cachingDisabledOverride;
	}

	public void setWebViewUserAgent(String webViewUserAgent) {
		this.webViewUserAgent = webViewUserAgent;
	}

	public void setDeviceLanguageCode(String deviceLanguageCode) {
		this.deviceLanguageCode = deviceLanguageCode;
	}

	public void setAppLanguageCode(String appLanguageCode) {
		this.appLanguageCode = appLanguageCode;
	}
}
