package lt.zalvanor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Date;

/**
 * Turns phone-state and outgoing-call broadcasts into call events for subclasses. The previous
 * state decides which event fires.
 */
public abstract class PhoneCallReceiver extends BroadcastReceiver {

    //The receiver will be recreated whenever android feels like it.  We need a static variable to remember data between instantiations

    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * These are shared by every instance and subclass in the process, and they reset if the
     * process is restarted.
     */
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;  //because the passed incoming is only valid in ringing

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v("PhoneCallReceiver", "onReceive");

        // Initialise Crashlytics
        Fabric.with(context, new Crashlytics());

        //We listen to two intents.  The new outgoing call only tells us of an outgoing call.  We use it to get the number.
        if (intent == null || intent.getExtras() == null) return;

        // An outgoing-call broadcast only stores the dialled number. The OFFHOOK state broadcast
        // that follows reports the call itself, using savedNumber.
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            savedNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);

        } else {
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // A missing or unrecognised state string is treated as idle and can end a call.
            int state = TelephonyManager.CALL_STATE_IDLE;
            if (stateStr == null || !stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                if (stateStr != null && stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                } else if (stateStr != null && stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    state = TelephonyManager.CALL_STATE_RINGING;
                }
            }
            onCallStateChanged(intent, context, state, number);
        }
    }
    //Derived classes should override these to respond to specific events of interest
    protected abstract void onIncomingCallReceived(Intent intent, Context ctx, String number, Date start);

    protected abstract void onIncomingCallAnswered(Intent intent, Context ctx, String number, Date start);

    protected abstract void onIncomingCallEnded(Intent intent, Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallStarted(Intent intent, Context ctx, String number, Date start);

    protected abstract void onOutgoingCallEnded(Intent intent, Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Intent intent, Context ctx, String number, Date start);

    //Deals with actual events
    public void onCallStateChanged(Intent intent, Context context, int state, String number) {
        // Repeated broadcasts carrying the same state fire nothing. The first broadcast after
        // start-up compares against IDLE.
        if (lastState == state) {
            //No change, debounce extras
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                // The ringing number replaces any number saved from an earlier outgoing call.
                savedNumber = number;
                onIncomingCallReceived(intent, context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook is the pickup of an incoming call; anything else is an outgoing call
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(intent, context, savedNumber, callStartTime);
                } else {
                    isIncoming = true;
                    callStartTime = new Date();
                    onIncomingCallAnswered(intent, context, savedNumber, callStartTime);
                }
                break;
            // End events reuse the callStartTime set by the last RINGING or OFFHOOK. After a
            // process restart mid-call, it can still be null here.
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ring but no pickup-  a miss
                    onMissedCall(intent, context, savedNumber, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(intent, context, savedNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(intent, context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        // This must run after the switch, because the cases compare the new state with the
        // previous one.
        lastState = state;
    }
}
