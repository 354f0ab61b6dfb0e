/*
 * Plays a cached video file full screen in a dialog. It starts only when the file is marked READY
 * and exists on disk. Completion and errors both dismiss the dialog, and the dismiss listener is
 * the one place that tells the controller, so each way the video can end reaches onVideoFinished
 * once.
 */
package com.nativex.videoplayer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import com.nativex.monetization.enums.FileStatus;
import com.nativex.monetization.managers.DownloadManager;
import com.nativex.monetization.models.CacheFile;
import com.nativex.monetization.models.DeviceInfo;
import com.nativex.monetization.mraid.MraidController;

import java.io.File;

/**
 * Plays an ad's cached video full screen. When the video ends, fails or is left, the controller
 * closes the container it played for.
 */
public class NativeXVideoPlayer {
	private static NativeXVideoPlayer	instance;
	/**
	 * Applied to the dialog's window so the video uses the same system UI flags the caller set.
	 */
	private int												systemUiVisibility;

	public static synchronized NativeXVideoPlayer getInstance() {
		if (instance == null) {
			instance = new NativeXVideoPlayer();
		}
		return instance;
	}

	public void setSystemUiVisibility(int visibility) {
		systemUiVisibility = visibility;
	}

	/**
	 * @return false when the video is not in the cache, so it can't start
	 */
	public boolean startVideo(String adName, CacheFile video, Context context, final MraidController controller, DeviceInfo deviceInfo) {
		// A missing or not yet READY file is refused before anything is shown.
		if (video == null || video.getStatus() != FileStatus.STATUS_READY) {
			return false;
		}
		File file = DownloadManager.getInstance().getFile(context, video);
		if (!file.exists()) {
			return false;
		}
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		VideoView videoView = new VideoView(context);
		dialog.setContentView(videoView);
		dialog.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
		// Dismissal also covers the user closing the dialog, for example with back.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				controller.onVideoFinished();
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				dialog.dismiss();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				dialog.dismiss();
				// Returning true marks the error as handled, so the completion listener is not
				// also called and the dialog is dismissed once.
				return true;
			}
		});
		// The source is set and the dialog shown before start, so playback begins in a visible
		// view.
		videoView.setVideoURI(Uri.fromFile(file));
		dialog.show();
		videoView.start();
		return true;
	}
}
