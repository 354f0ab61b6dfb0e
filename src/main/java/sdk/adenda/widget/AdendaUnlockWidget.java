package sdk.adenda.widget;

/**
 * Interface defining a scheme for activating apps or the unlock function from within advertising
 */
public interface AdendaUnlockWidget {
	
	/**
	 * Passed to onCtaStatusChanged. Both widgets here ignore it, and both return false from the
	 * two getters.
	 */
	public enum CTA_STATUS { ENABLED, DISABLED, INTERACTIVE_OFF };
	
	public boolean getMaintainAspectRatio();
	public boolean getDisableBackgroundAutofill();
	public void setAdendaUnlockInterface(UnlockActionCallback callback);
	public void onCtaStatusChanged(CTA_STATUS status);
	public void onGrabEnd();
	public void onReset();
	
}
