/*
 * Callbacks an unlock widget reports to its host; GestureUnlockWidget calls startIntent, onUnlock
 * and onDismiss.
 */
package sdk.adenda.widget;

import android.content.Intent;

public interface UnlockActionCallback {

	public void startIntent(Intent intent);
	public void onAppSelected(String pkgName, String activityName,
							  boolean disableBackgroundAutofill);

	public void onUnlock();

	public void onDismiss();

}
