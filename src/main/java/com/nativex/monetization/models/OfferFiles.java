/*
 * Maps one offer from the cache config: its numeric id and the list of CacheFile entries it needs.
 */
package com.nativex.monetization.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OfferFiles {

	@SerializedName("Files")
	private List<CacheFile>	files;

	@SerializedName("OfferId")
	private long						offerId;

	public List<CacheFile> getFiles() {
		return files;
	}

	public long getOfferId() {
		return this.offerId;
	}
}
