/*
 * Maps cache settings parsed by Gson: a maximum cache size, an optional minimum free space, and
 * the offers with their files.
 */
package com.nativex.monetization.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CacheConfig {

	/**
	 * A primitive int, so an absent key reads as 0.
	 */
	@SerializedName("CacheSizeMax")
	private int							cacheSizeMax;

	@SerializedName("FreeSpaceMin")
	private Integer						freeSpaceMin;

	@SerializedName("Offers")
	private List<OfferFiles>	offers	= null;

	public int getCacheSizeMax() {
		return cacheSizeMax;
	}

	public Integer getFreeSpaceMin() {
		return freeSpaceMin;
	}

	public List<OfferFiles> getOffers() {
		return offers;
	}
}
