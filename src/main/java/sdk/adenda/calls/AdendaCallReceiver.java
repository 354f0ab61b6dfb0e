package sdk.adenda.calls;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;

import sdk.adenda.lockscreen.LockScreenHelper;
import sdk.adenda.modules.AdUtils;
import unnamed.AdDatabase;
import unnamed.AdRequest;
import unnamed.AdRetriever;

public class AdendaCallReceiver extends PhoneCallReceiver {

	/**
	 * Does nothing when no call ad is stored. The ad is put into a Bundle and that Bundle into the
	 * intent under the same key; NEW_TASK is needed because the activity starts outside any
	 * activity.
	 */
	private void launchCallAd() {
		AdRequest ad = AdRetriever.getCallAd(context);
		if (ad != null) {
			Intent callIntent = new Intent(context, CallAdActivity.class);
			callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			callIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			Bundle bundleFrag = new Bundle();
			bundleFrag.putParcelable("adenda_call_ad_params", ad);
			callIntent.putExtra("adenda_call_ad_params", bundleFrag);

			PendingIntent intent = PendingIntent.getActivity(context, 0,
					callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			try {
				intent.send();
			} catch (PendingIntent.CanceledException e) {
				Log.e(this.getClass().getSimpleName(),
						e.getLocalizedMessage() != null ? e
								.getLocalizedMessage()
								: "Launching Call Ad Cancelled!");
				e.printStackTrace();
			}
			// The launch is recorded in the database even when send was cancelled and only logged.
			AdDatabase db = AdDatabase.getInstance(context);
			if (db != null) {
				db.onCallAdLaunched();
			}
		}
	}

	private void startRetrieveService() {
		// Retrieval starts only when no call ad is stored yet, so each call does not restart the
		// service.
		if (AdRetriever.getCallAd(context) == null && context != null) {
			context.startService(new Intent(context.getApplicationContext(),
					RetrieveCallAdService.class));
		}

	}

	// Eligible only when the trigger's app id matches this app's id
	private boolean isCallAdEligible() {
		// Stays false unless both lock screen settings are on, the database exists and it holds a
		// trigger id of zero or more.
		boolean result = false;
		if (LockScreenHelper.isLockscreenEnabled(context)
				&& LockScreenHelper.isCallAdEnabled(context)) {
			AdDatabase db = AdDatabase.getInstance(context);
			if (db != null) {
				int triggerId = db.getTriggerId();

				if (triggerId >= 0) {
					String appid = AdDatabase.getAppIdForTrigger(context, triggerId);
					if (appid == null) {
						Log.e(this.getClass().getSimpleName(),
								"COULD NOT RETRIEVE APPID. THIS SHOULD NEVER HAPPEN!");
					} else {
						result = appid.contentEquals(AdUtils
								.getAppId(context));
					}
				}

			}

		}
		return result;
	}

	@Override
	protected void onIncomingCallRinging(String number, Date start) {
		if (isCallAdEligible()) {
			// Fetching at the start of the call gives the ad time to arrive before the call ends
			// and launchCallAd needs it.
			startRetrieveService();
		}

	}

	@Override
	protected void onIncomingCallEnded(String number, Date start, Date end) {
		if (isCallAdEligible()) {
			launchCallAd();
		}

	}

	@Override
	protected void onOutgoingCallStarted(String number, Date start) {
		if (isCallAdEligible()) {
			startRetrieveService();
		}

	}

	@Override
	protected void onOutgoingCallEnded(String number, Date start, Date end) {
		if (isCallAdEligible()) {
			launchCallAd();
		}

	}

	@Override
	protected void onMissedCall(String number, Date start) {

	}
}
