/*
 * SeekBar that handles touches itself. Press, release and cancel notify the stored listener. A
 * move sets progress from the finger's x position, but a first jump of more than 7 from the last
 * progress is ignored, so a drag must start near the thumb. Every setProgress call records
 * lastProgress and notifies the listener with fromUser true, including calls made in code.
 */
package sdk.adenda.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class SliderSeekBar extends SeekBar {
	
	private boolean tracking;
	private int lastProgress = 0;
	protected SeekBar.OnSeekBarChangeListener changeListener;

	public SliderSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SliderSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SliderSeekBar(Context context) {
		super(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			// Returning false drops the whole gesture, which is how disabling the bar ends
			// sliding.
			return false;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (changeListener != null) {
				changeListener.onStartTrackingTouch(this);
			}
			setPressed(true);
			setSelected(true);
			break;
		case MotionEvent.ACTION_UP:
			// Clearing tracking makes the next drag start near the thumb again.
			tracking = false;
			if (changeListener != null) {
				changeListener.onStopTrackingTouch(this);
			}
			setPressed(false);
			setSelected(false);
			return true;
		case MotionEvent.ACTION_MOVE:        	     
			// x is scaled to the bar's max. For example, max 100, width 500 and x = 250 give 50.
			int newProgress = (int) (getMax() * event.getX() / getWidth());
			// ignore jumps until the thumb is being tracked
			if (Math.abs(newProgress - lastProgress) > 7 && !tracking) {
				return true;
			}
			tracking = true;
			lastProgress = newProgress;
			// Moves past the right edge are clamped to max.
			if (lastProgress > getMax()) {
				lastProgress = getMax();
			}
			setProgress(lastProgress);
			setPressed(true);
			setSelected(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			if (changeListener != null) {
				changeListener.onStopTrackingTouch(this);
			}
			super.onTouchEvent(event);
			setPressed(false);
			setSelected(false);
			return true;        
		}
		return true;
	}
	
	@Override
	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
		// The listener is kept here and not passed to super, so the base SeekBar never calls it.
		// Only this class's own callbacks reach it.
		changeListener = l;
	}
	
	@Override
	public synchronized void setProgress(int progress) {
		// Keeping lastProgress in step with programmatic changes, such as the snap back to 50,
		// resets the baseline for the jump check.
		lastProgress = progress;
		super.setProgress(progress);
		if (changeListener != null) {
			changeListener.onProgressChanged(this, progress, true);
		}
	}
}
