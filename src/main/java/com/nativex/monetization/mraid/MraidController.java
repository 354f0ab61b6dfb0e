package com.nativex.monetization.mraid;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the placements by name and the containers showing them, and closes a container when its
 * video is over.
 */
public class MraidController {
	private static MraidController										instance;
	private static final Map<String, MraidContainer>	containers	= new HashMap<String, MraidContainer>();
	private final Map<String, MraidView>							views				= new HashMap<String, MraidView>();
	private String																		adName;
	private String																		containerName;

	public static synchronized MraidController getInstance() {
		if (instance == null) {
			instance = new MraidController();
		}
		return instance;
	}

	/** The ad the video plays for. */
	public void setAdName(String adName) {
		this.adName = adName;
	}

	/** The container the video plays in. */
	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public static void addContainer(MraidContainer container) {
		containers.put(container.getContainerName(), container);
	}

	public static void removeContainer(String containerName) {
		containers.remove(containerName);
	}

	/** Ends the display of the container of that name, if it is open. */
	public static void closeContainer(String containerName) {
		MraidContainer container = containers.remove(containerName);
		if (container != null) {
			container.finishDisplay();
		}
	}

	/** Called by the video player when the video is over or left. */
	public void onVideoFinished() {
		closeContainer(containerName);
	}

	public MraidView getView(String adName) {
		return views.get(adName);
	}

	public void putView(MraidView view) {
		views.put(view.getAdName(), view);
	}

	/** A new session starts with no placements. */
	public void clearViews() {
		views.clear();
	}
}
