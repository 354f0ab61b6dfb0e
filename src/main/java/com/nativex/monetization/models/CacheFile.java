/*
 * Describes one cacheable file, with download metadata parsed by Gson and local status fields.
 * Identity is the MD5: equals and hashCode both use only md5, so two entries with the same hash
 * count as one file in sets and maps. The download URL is the CDN base joined to the relative URL.
 * The local file name is the MD5 plus the extension.
 */
package com.nativex.monetization.models;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.nativex.monetization.enums.FileStatus;

import java.util.Arrays;

public class CacheFile {

	// set meta-data for json parse
	@SerializedName("CDN")
	private String	cdn;
	@SerializedName("MD5")
	private String	md5;
	@SerializedName("FileSize")
	private long		fileSize;
	@SerializedName("Ext")
	private String	ext;

	@SerializedName("RelativeUrl")
	private String		relativeUrl;
	@SerializedName("ExpirationDateUTC")
	private long			expirationDate;

	// status values
	private long			lastAccess;
	private FileStatus	status;

	public long getLastAccess() {
		return lastAccess;
	}

	public void setLastAccess(long lastAccess) {
		this.lastAccess = lastAccess;
	}

	public void setStatus(FileStatus status) {
		this.status = status;
	}

	public void setRelativeUrl(String relativeUrl) {
		this.relativeUrl = relativeUrl;
	}

	public String getRelativeUrl() {
	  return this.relativeUrl;
  }

	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}

	/**
	 * cdn must not be null. A trailing slash is added so getFullUrl can join without one, e.g.
	 * "files" and "a.png" give "files/a.png". Gson sets the field directly, so a parsed value is
	 * not changed here.
	 */
	public void setCdn(String cdn) {
		this.cdn = cdn;
		if (!this.cdn.endsWith("/")) {
			this.cdn = this.cdn + "/";
		}
	}

	public FileStatus getStatus() {
		return status;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getCdn() {
		return cdn;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public String getMd5() {
		return md5;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CacheFile)) {
			return false;
		} else if (obj == this) {
			return true;
		} else {
			// TextUtils.equals treats two null hashes as equal.
			return TextUtils.equals(getMd5(), ((CacheFile) obj).getMd5());
		}
	}

	public String getExt() {
		return ext;
	}

	public long getExpirationDate() {
		return expirationDate;
	}

	public long getFileSize() {
		return fileSize;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { md5 });
	}

	/**
	 * For md5 "abc" and ext "png" this gives "abc.png".
	 */
	public String getFileName() {
		return md5 + "." + ext;
	}

	public String getFullUrl() {
		return cdn + relativeUrl;
	}

	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
