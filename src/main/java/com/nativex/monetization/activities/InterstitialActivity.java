/*
 * Shows a placement's fetched content full screen inside the placement's own web view, then plays
 * its video if the offer has one. The view is found by the ad name in the intent and moved into
 * this activity. It registers with MraidController under that name, so the controller can call
 * finishDisplay when the video ends. On destroy it unregisters and reports DISMISSED.
 */
package com.nativex.monetization.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.managers.DownloadManager;
import com.nativex.monetization.managers.InterstitialLauncher;
import com.nativex.monetization.models.CacheFile;
import com.nativex.monetization.mraid.MraidContainer;
import com.nativex.monetization.mraid.MraidController;
import com.nativex.monetization.mraid.MraidView;

/**
 * Shows a fetched ad full screen: its content over the cached files, then its video if it has one.
 */
public class InterstitialActivity extends Activity implements MraidContainer {
	private MraidView	view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = MraidController.getInstance().getView(getIntent().getStringExtra("mraidAdName"));
		// With no view or no content there is nothing to show; onDestroy checks the same
		// condition, so neither DISMISSED nor removeContainer runs for an activity that never
		// displayed.
		if (view == null || view.getContent() == null) {
			finish();
			return;
		}
		// A view can have only one parent, so it is detached from any earlier container before it
		// becomes this activity's content.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		setContentView(view);
		getWindow().getDecorView().setSystemUiVisibility(getIntent().getIntExtra("mraidSystemUIVisibility", 0));
		// The cache folder is the base URL, so relative file names in the content resolve to the
		// downloaded files on disk.
		String base = Uri.fromFile(DownloadManager.getInstance().getDirectory(this)) + "/";
		view.loadDataWithBaseURL(base, view.getContent().getContent(), "text/html", "UTF-8", null);
		MraidController.addContainer(this);
		view.fireEvent(AdEvent.DISPLAYED);
		if (getVideoOptions() != null) {
			InterstitialLauncher.playVideo(this, view.getAdName(), this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (view != null && view.getContent() != null) {
			MraidController.removeContainer(getContainerName());
			view.fireEvent(AdEvent.DISMISSED);
		}
	}

	@Override
	public String getContainerName() {
		return view.getAdName();
	}

	@Override
	public CacheFile getVideoOptions() {
		// The first file whose extension is exactly "mp4" is the video; any others are ignored.
		for (CacheFile file : view.getOffer().getFiles()) {
			if ("mp4".equals(file.getExt())) {
				return file;
			}
		}
		return null;
	}

	@Override
	public boolean canFinishInPlace() {
		return true;
	}

	@Override
	public void finishDisplay() {
		finish();
	}
}
