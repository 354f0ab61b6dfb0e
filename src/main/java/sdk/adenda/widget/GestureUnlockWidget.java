/*
 * Turns swipe gestures into actions on an UnlockActionCallback: up unlocks, down opens search,
 * left opens the camera and right dismisses. Directions are start minus end positions, so an
 * upward move is a positive dY and a leftward one a positive dX. A drag (onScroll) shows a hint
 * image whose opacity grows with distance and arms pendingAction once it covers a third of the
 * screen; onTouch then runs the armed action, and onDown clears it at the start of each touch. A
 * fling past a quarter of the screen runs the same actions directly, unless a drag already armed
 * one.
 */
package sdk.adenda.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import sdk.adenda.lockscreen.R;
import sdk.adenda.modules.AdUtils;

public class GestureUnlockWidget extends GestureDetector.SimpleOnGestureListener implements
		AdendaUnlockWidget {

	private Activity activity;
	private UnlockActionCallback unlockCallback;
	/**
	 * Screen size in pixels for the drag and fling thresholds; stays zero when no activity is
	 * given.
	 */
	private DisplayMetrics metrics;
	/**
	 * Armed action code: -1 none, 0 unlock, 1 camera, 2 dismiss, 3 search, as decoded by
	 * performAction.
	 */
	private int pendingAction;

	public GestureUnlockWidget(Activity activity) {
		this.activity = activity;
		this.metrics = new DisplayMetrics();
		if (activity != null) {
			((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(this.metrics);
		}
		this.pendingAction = -1;

		// An activity that implements the callback is used as the callback without a separate
		// setAdendaUnlockInterface call.
		if (UnlockActionCallback.class.isInstance(activity)) {
			this.setAdendaUnlockInterface((UnlockActionCallback) activity);
		}
	}

	@Override
	public void setAdendaUnlockInterface(UnlockActionCallback unlockCallback) {
		this.unlockCallback = unlockCallback;
	}

	@Override
	public void onGrabEnd() {
		// Nothing to do here
	}

	/**
	 * Hides the hint image on finger up. An armed action runs on every call while pendingAction is
	 * set, whatever the event type, until onDown disarms it at the next touch.
	 */
	public void onTouch(MotionEvent event) {
		View imgView = this.activity
				.findViewById(R.id.img_gesture_unlock);
		if (imgView != null) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				imgView.setVisibility(View.GONE);
			}
		}
		if(this.pendingAction >= 0)
		{
			performAction(this.pendingAction);
		}
	}

	@Override
	public void onCtaStatusChanged(AdendaUnlockWidget.CTA_STATUS status) {
		// Not used by this widget

	}

	@Override
	public boolean getDisableBackgroundAutofill() {
		return false;
	}

	@Override
	public boolean getMaintainAspectRatio() {
		return false;
	}

	@Override
	public void onReset() {
		// Nothing to do here

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Without a callback or either event the fling is not consumed.
		if(unlockCallback == null || e1 == null || e2 == null)
		{
			return false;
		}
		float dY = (e1.getRawY() - e2.getRawY());
		float dX = (e1.getRawX() - e2.getRawX());

		// ignore short flings and flings while an action is already pending
		if (Math.abs(dY) < metrics.heightPixels / 4
				&& Math.abs(dX) < metrics.widthPixels / 4 || pendingAction >= 0) {
			// Thresholds are integer quarters of the screen: on 1080×1920 a fling is ignored
			// unless |dY| reaches 480 or |dX| reaches 270; the larger axis then picks the action.
			return false;
		}

		// trigger Unlock
		if (activity != null && dY > 0 && Math.abs(dX) < Math.abs(dY)) {
			triggerUnlock();
		}

		// trigger Google
		else if (activity != null && dY < 0 && Math.abs(dX) < Math.abs(dY)) {
			launchGoogleSearch();
		}

		// trigger Camera
		else if (activity != null && dX > 0 && Math.abs(dY) < Math.abs(dX)) {
			launchCamera();

		}

		// trigger Navigate
		else if (activity != null && dX < 0 && Math.abs(dY) < Math.abs(dX)) {
			triggerDismiss();
		}
		// Any fling past the threshold is consumed, even one that matches no branch, such as an
		// exact diagonal.
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Each touch starts disarmed, so only its own drag can arm an action.
		pendingAction = -1;
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Nothing to do yet
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		if(activity == null || e1 == null || e2 == null)
		{
			return false;
		}
		float dY = (e1.getRawY() - e2.getRawY());
		float dX = (e1.getRawX() - e2.getRawX());
		ImageView imgView = (ImageView) this.activity
				.findViewById(R.id.img_gesture_unlock);
		if (imgView == null) {
			return false;
		}
		// dimension is an integer third of the height for vertical drags and of the width for
		// horizontal ones, and |d| / dimension is the hint alpha. On a 1920-pixel-tall screen a
		// 320-pixel upward drag gives 0.5 and stays disarmed, while 640 or more arms unlock; the
		// ratio keeps growing past 1 beyond the threshold.
		float dimension;
		if (dY > 0 && Math.abs(dX) < Math.abs(dY)) {
			dimension = metrics.heightPixels / 3;
			imgView.setImageResource(R.drawable.ic_item_unlock);
			setViewAlpha(imgView, Math.abs(dY) / (dimension));

			if (Math.abs(dY) >= dimension) {
				pendingAction = 0;
			} else {
				// Dragging back under the threshold disarms, so lifting the finger there does
				// nothing.
				pendingAction = -1;
			}
		} else if (dY < 0 && Math.abs(dX) < Math.abs(dY)) {
			dimension = metrics.heightPixels / 3;
			imgView.setImageResource(R.drawable.ic_item_google);
			setViewAlpha(imgView, Math.abs(dY) / (dimension));

			if (Math.abs(dY) >= dimension) {
				pendingAction = 3;
			} else {
				pendingAction = -1;
			}
		} else if (dX > 0 && Math.abs(dY) < Math.abs(dX)) {
			dimension = metrics.widthPixels / 3;
			imgView.setImageResource(R.drawable.ic_item_camera);
			setViewAlpha(imgView, Math.abs(dX) / (dimension));

			if (Math.abs(dX) >= dimension) {
				pendingAction = 1;
			} else {
				pendingAction = -1;
			}

		} else if (dX < 0 && Math.abs(dY) < Math.abs(dX)) {
			dimension = metrics.widthPixels / 3;
			imgView.setImageResource(R.drawable.ic_item_navigate);
			setViewAlpha(imgView, Math.abs(dX) / (dimension));

			if (Math.abs(dX) >= dimension) {
				pendingAction = 2;
			} else {
				pendingAction = -1;
			}

		}
		// An exact diagonal matches no branch and leaves pendingAction as it was.
		return true;
	}

	@SuppressLint("NewApi")
	private void setViewAlpha(View view, float alpha) {

		if (view != null) {
			view.setVisibility(View.VISIBLE);
			// Above Honeycomb View.setAlpha is used; otherwise a zero-length AlphaAnimation with
			// equal start and end values and fillAfter holds the alpha.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				view.setAlpha(alpha);
			} else {
				view.setVisibility(View.VISIBLE);
				AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
				animation.setDuration(0);
				animation.setFillAfter(true);
				view.startAnimation(animation);
			}
		}

	}

	/**
	 * Codes outside 0-3, including -1, do nothing.
	 */
	private void performAction(int action)
	{
		switch (action)
		{
			case 0:
				triggerUnlock();
				break;
			case 1:
				launchCamera();
				break;
			case 2:
				triggerDismiss();
				break;
			case 3:
				launchGoogleSearch();
				break;
		}
	}

	private void triggerUnlock()
	{
		this.unlockCallback.onUnlock();
	}

	private void launchCamera()
	{
		Intent intent = AdUtils.resolveIntent(activity,
				MediaStore.ACTION_IMAGE_CAPTURE);
		this.unlockCallback.startIntent(intent);
	}

	private void launchGoogleSearch()
	{
		// The intent is built from the package name by AdUtils.resolveIntent and started by the
		// callback.
		Intent intent = AdUtils.resolveIntent(activity,
				"com.google.android.googlequicksearchbox");
		this.unlockCallback.startIntent(intent);
	}

	private void triggerDismiss()
	{
		this.unlockCallback.onDismiss();
	}
}
