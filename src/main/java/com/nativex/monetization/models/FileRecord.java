package com.nativex.monetization.models;

/**
 * Pairs a CacheFile with an integer index; both are set and read through plain accessors.
 */
public class FileRecord {

	private int				index;
	private CacheFile	file;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setFile(CacheFile file) {
		this.file = file;
	}

	public CacheFile getFile() {
		return file;
	}
}
