package com.nativex.download;

/** Told about a download by its id: when it starts, as its data comes in, and when it is complete. */
public interface ProgressListener {

	public void onStarted(int id);

	public void onProgress(int id);

	public void onFinished(int id);
}
