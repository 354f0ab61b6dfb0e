package com.nativex.monetization.mraid;

import com.nativex.monetization.models.CacheFile;

/** Shows an ad and closes when the ad is over. */
public interface MraidContainer {

	/** The name the controller knows this container by. */
	public String getContainerName();

	/** The ad's video file, or null when the ad has none. */
	public CacheFile getVideoOptions();

	/** True when the container is closed through the controller, by its name. */
	public boolean canFinishInPlace();

	public void finishDisplay();
}
