/*
 * Supplies targeting values for an opt-in request and is told when opt-in or opt-out starts and
 * finishes.
 */
package sdk.adenda.widget;

public interface AdendaCallback {
	public String getVendorId();
	public String getAudienceId();
	public String getCategory();	
	public float getLatitude();
	public float getLongitude();
	public void onOptInStarted();
	public void onOptOutStarted();
	public void onOptInFinished();
	public void onOptOutFinished();
}
