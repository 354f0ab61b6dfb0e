/*
 * Derives call events from successive phone-state broadcasts by comparing each new state with the
 * last one, which is kept in static fields. Subclasses override the empty hooks they need. An
 * outgoing call's number is saved from NEW_OUTGOING_CALL before its state broadcasts arrive, and
 * later events use it.
 */
package sdk.adenda.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns the phone's call broadcasts (PHONE_STATE, NEW_OUTGOING_CALL) into call events: an incoming
 * call ringing, answered and ended, or missed; an outgoing call started and ended.
 */
public abstract class PhoneCallReceiver extends BroadcastReceiver {
    // Kept across broadcasts, since each arrives at a new receiver instance
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Set on ringing or on an outgoing off-hook, and passed as the start time of the matching end
     * event.
     */
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;

    /**
     * Context of the latest broadcast, for the subclass hooks.
     */
    protected Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }
        String stateName = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // A missing or unrecognised state counts as idle.
        int state = TelephonyManager.CALL_STATE_IDLE;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateName)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateName)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        }
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // The incoming number wins over the saved outgoing number when the broadcast carries one.
        onCallStateChanged(state, number != null ? number : savedNumber);
    }

    private void onCallStateChanged(int state, String number) {
        // Repeated broadcasts of the same state produce no event.
        if (state == lastState) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallRinging(number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Off-hook without ringing first is an outgoing call
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(savedNumber, callStartTime);
                }
                break;
            default:
                // Back to idle: coming straight from ringing means the call was missed; otherwise
                // it ended. Idle, ringing, off-hook, idle gives ringing, then incoming ended.
                // Idle, off-hook, idle gives outgoing started, then outgoing ended.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(savedNumber, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(savedNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(savedNumber, callStartTime, new Date());
                }
                break;
        }
        // Updated only after the events fire, because each case reads the previous state.
        lastState = state;
    }

    protected void onIncomingCallRinging(String number, Date start) {
    }

    protected void onIncomingCallEnded(String number, Date start, Date end) {
    }

    protected void onOutgoingCallStarted(String number, Date start) {
    }

    protected void onOutgoingCallEnded(String number, Date start, Date end) {
    }

    protected void onMissedCall(String number, Date start) {
    }
}
