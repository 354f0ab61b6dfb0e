package sdk.adenda.widget;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import java.util.Locale;

import sdk.adenda.glowpad.GlowPadView;
import sdk.adenda.lockscreen.LockScreenHelper;
import sdk.adenda.modules.AdUtils;

/**
 * Custom interpreter for GlowPads allowing apps to deliver target actions or launching explicit
 * intents for a given GlowPad configuration.
 */
public class AdendaGlowpad extends GlowPadView
	implements GlowPadView.OnTriggerListener, AdendaUnlockWidget {
	
	// action callback interface
	private UnlockActionCallback unlockInterface;
	
	public AdendaGlowpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initGlowpad(context);
	}
	

	public AdendaGlowpad(Context context) {
		this(context, null);
		
		initGlowpad(context);
	}
	
	
	private void initGlowpad(Context context) {	
		// register unlock self
		setOnTriggerListener(this);	
		
		// set target resources
		Pair<Integer, Integer> resourceIds = LockScreenHelper.getTargetResources(getContext());
		
		// Both ids must be positive; otherwise the view keeps its default targets.
		if (resourceIds.first > 0 && resourceIds.second > 0) {		
			loadResources(getContext(), resourceIds.first);
		
			setTargetResources(resourceIds.second);	
		}
		
		int targetDescriptionsId = LockScreenHelper.getTargetDescriptionsResourceId(getContext());
		// A non-positive id leaves the target descriptions as they were.
		if (targetDescriptionsId > 0) {
			setTargetDescriptionsResourceId(targetDescriptionsId);
		}
		
		// register user-defined actions
		if (UnlockActionCallback.class.isInstance(context)) {
			setAdendaUnlockInterface((UnlockActionCallback)context);
		}		
	}

	
	/**
	 * Required by OnTriggerListener; nothing happens here.
	 */
	@Override
	public void onFinishFinalAnimation() {		
	}

	
	@Override
	public void onTargetGrabbed(View target, int handle) {
	}

	
	@Override
	public void onReleased(View v, int handle) {		
		onHandleReleased();
	}

	
	/**
	 * Locates desired action using mapping generated from provided resources
	 */
	@Override
	public void onTrigger(View v, int target) {
		// With no callback every trigger is ignored. Descriptions are lowercased with Locale.US so
		// that device-locale casing rules cannot break the match. Descriptions other than camera,
		// google, unlock and navigate do nothing.
		if (unlockInterface != null) {		
			// determine action from target description
			if (getTargetDescription(target).toLowerCase(Locale.US).contentEquals("camera")) {
				// launch camera if available, otherwise unlock
				if (AdUtils.hasCamera(getContext())) {
					// Devices without a camera unlock instead.
					Intent capturePhoto = AdUtils.resolveIntent(getContext(), MediaStore.ACTION_IMAGE_CAPTURE);
					
					unlockInterface.startIntent(capturePhoto);
				}
				else {
					unlockInterface.onUnlock();
				}
			}
			else if (getTargetDescription(target).toLowerCase(Locale.US).contentEquals("google")) {
				// launch search UI				
				Intent searchIntent = AdUtils.resolveIntent(getContext(), "com.google.android.googlequicksearchbox");				
				
				unlockInterface.startIntent(searchIntent);
			}
			else if (getTargetDescription(target).toLowerCase(Locale.US).contentEquals("unlock")) {
				// unlock lock screen
				unlockInterface.onUnlock();
			}
			else if (getTargetDescription(target).toLowerCase(Locale.US).contentEquals("navigate")) {
				// dismiss lock screen
				unlockInterface.onDismiss();
			}
		}
	}

	
	@Override
	public void onGrabbedStateChange(View v, int handle) {
	}
	
	
	/**
	 * Registers callback for select actions
	 */
	@Override
	public void setAdendaUnlockInterface(UnlockActionCallback callback) {
		unlockInterface = callback;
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
	public void onReset() {
		
	}


	@Override
	public void onCtaStatusChanged(CTA_STATUS status) {
		
	}


	@Override
	public void onGrabEnd() {
		
	}
	
}
