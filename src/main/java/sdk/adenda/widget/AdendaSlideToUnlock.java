/*
 * Slide-to-unlock widget: it inflates a layout with a SliderSeekBar between a left and a right
 * icon, and wires the bar once inflation finishes and display metrics are read. The thumb starts
 * at the middle. Dragging it onto the right icon calls onUnlock, and dragging it onto the left
 * icon calls onDismiss. The unlocked flag then stops any further action. Releasing the thumb away
 * from either end returns it to the middle. The callback comes from the context if it implements
 * UnlockActionCallback, or from setAdendaUnlockInterface.
 */
package sdk.adenda.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import sdk.adenda.lockscreen.R;

/**
 * 'Slide to unlock' widget with actions for 'dismiss' or 'unlock'.
 */
public class AdendaSlideToUnlock extends RelativeLayout
	implements AdendaUnlockWidget {
	
	// display metrics
	private DisplayMetrics metrics;
	
	// action callback interface
	private UnlockActionCallback unlockInterface;
	
	//interaction lock
	private boolean unlocked;	
	
	
	public AdendaSlideToUnlock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initView(context);
	}
	

	public AdendaSlideToUnlock(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}
	
	
	public AdendaSlideToUnlock(Context context) {
		super(context);
		
		initView(context);
	}

	
	private void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.adenda_slider, this);
		
		// register user-defined actions
		if (UnlockActionCallback.class.isInstance(context)) {
			setAdendaUnlockInterface((UnlockActionCallback)context);
		}				
	}
		

	/**
	 * Calculates pixel-based values for thresholds and controls seekbar progress,
	 * unlocking or dismissing once the thumb reaches an icon
	 */
	private void setupSlider() {
		SliderSeekBar seekbar = (SliderSeekBar)findViewById(R.id.unlock_bar);
		// Assumes the bar's max is 100, since the thresholds below are percentages of its width.
		// The listener is not set yet, so this call notifies no one.
		seekbar.setProgress(50);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {				
				
				// SliderSeekBar.setProgress calls this listener again. unlocked is set before each
				// setProgress below, so that re-entry returns at once and cannot trigger again.
				if (!unlocked && unlockInterface != null) {
					int intWidth = seekbar.getWidth();
					int offset = seekbar.getThumbOffset();
					
					// metrics is filled in onFinishInflate before setupSlider runs, so it is set
					// here.
					float pixelScale = metrics.density;
										
					// find right icon bounds
					ImageView rightIcon = (ImageView)findViewById(R.id.right_unlock_view);
					int iconLeft = rightIcon.getLeft();
					int iconRight = rightIcon.getRight();
					// The right icon's bounds are clipped to the bar width, and the left icon's
					// bounds to the bar's left edge, so the percentages stay on the bar.
					if (iconRight > intWidth)
						iconRight = intWidth;
					int iconWidth = iconRight - iconLeft;

					// find left icon bounds
					ImageView leftIcon = (ImageView)findViewById(R.id.left_action_view);
					int adendaLeft = leftIcon.getLeft();
					int adendaRight = leftIcon.getRight();
					if (adendaLeft < seekbar.getLeft())
						adendaLeft = seekbar.getLeft();
					int adendaWidth = adendaRight - adendaLeft;
					
					// Snap target is the icon centre plus 56 scaled by density, halved, minus the
					// thumb offset, as a percentage of width. For example, width 1000, icon 840 to
					// 940, density 1.5 and offset 20 give (840 + 50 + 42 - 20) / 1000 = 91.2,
					// which rounds to 91.
					int unlockLevel = Math.round(100 * (iconLeft + iconWidth / 2 + 56 * pixelScale / 2 - offset) / (float)(intWidth));
					// Trigger point is the right icon's left edge as a percentage: 840 gives 84,
					// so any progress of 84 or more unlocks and snaps to 91.
					int rightIconLeft = Math.round(100 * iconLeft / (float)intWidth);
					// Mirror of the unlock level. With the left icon at 60 to 160 and the same
					// values, (160 - 50 - 42 + 20) / 1000 = 8.8 gives 9. The trigger is 16, the
					// icon's right edge.
					int dismissLevel = Math.round(100 * (adendaRight - adendaWidth / 2 - 56 * pixelScale / 2 + offset) / (float)intWidth);
					int leftIconRight = Math.round(100 * adendaRight / (float)intWidth);
					
					if (progress >= rightIconLeft) {					
						unlocked = true;
						seekbar.setProgress(unlockLevel);
						seekbar.setEnabled(false);
						seekbar.setClickable(false);
						unlockInterface.onUnlock();
					}
					else if (progress <= leftIconRight) {
						unlocked = true;
						// A disabled SliderSeekBar ignores touches, so this and the unlock branch
						// both end dragging.
						seekbar.setProgress(dismissLevel);
						seekbar.setEnabled(false);
						unlockInterface.onDismiss();
					}
				}	
			}
			
			public void onStartTrackingTouch(SeekBar seekbar) {
				
			}
			
			public void onStopTrackingTouch(SeekBar seekbar) {
				// A release strictly between 4 and 96 snaps back to 50. At 4 or less, or 96 or
				// more, the thumb stays where it is.
				if (seekbar.getProgress() < 96 && seekbar.getProgress() > 4) {
					seekbar.setProgress(50);
				}				
			}
		});
	}
	
	
	/**
	 * Registers callback for select actions
	 */
	@Override
	public void setAdendaUnlockInterface(UnlockActionCallback callback) {
		unlockInterface = callback;
	}
	
	
	@Override
	public void onReset() {
		
	}


	@Override
	public void onCtaStatusChanged(CTA_STATUS status) {
		
	}


	@Override
	public void onGrabEnd() {

	}


	/**
	 * Declarative value for interface
	 */
	@Override
	public boolean getDisableBackgroundAutofill() { return false; }

	
	/**
	 * Declarative value for interface
	 */
	@Override
	public boolean getMaintainAspectRatio() { return false; }
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Metrics come from the default display and must be ready before setupSlider uses their
		// density.
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		
		setupSlider();
	}
}
