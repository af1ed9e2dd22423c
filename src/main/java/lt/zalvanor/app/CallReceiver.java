/*
 * Turns phone-call events from the PhoneCallReceiver callbacks into starting or stopping
 * CallScreenService. A call start, incoming or outgoing, first checks a stored toggle ("incoming"
 * or "outgoing", default true) and needs a non-null number. It then goes through onCallStarted,
 * which requires overlay permission on API 23 and later and restarts the service if it is already
 * running. When a call ends, the receiver stops the service and broadcasts "finish_activity",
 * while a missed call only broadcasts "missed_call_stop_service".
 */
package lt.zalvanor.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.util.Date;

import net.grandcentrix.tray.AppPreferences;

public class CallReceiver extends PhoneCallReceiver {


    private String TAG = CallReceiver.class.getSimpleName();

    @Override
    protected void onIncomingCallReceived(Intent intent, Context mContext, String number, Date start) {


        // A new AppPreferences is built for each event, and a key that was never written reads as
        // true, so by default the screen shows for both call directions.
        AppPreferences appPreferences = new AppPreferences(mContext);
        boolean incomingOn = appPreferences.getBoolean("incoming", true);

        System.out.println("incomingOn " + incomingOn);


        if (incomingOn && number != null) {
            onCallStarted(mContext, number, true);
        }


    }

    /**
     * Answering changes nothing here, so the screen started while ringing stays up until the call
     * ends.
     */
    @Override
    protected void onIncomingCallAnswered(Intent intent, Context mContext, String number, Date start) {
    }

    @Override
    protected void onIncomingCallEnded(Intent intent, Context mContext, String number, Date start, Date end) {
        Log.v(TAG, "CALL - Incoming Call Ended " + number);

        // Stopping the service and sending the "finish_activity" broadcast go together, as they do
        // when an outgoing call ends.
        mContext.stopService(new Intent(mContext, CallScreenService.class));
        Intent i = new Intent("finish_activity");
        mContext.sendBroadcast(i);

    }

    @Override
    protected void onOutgoingCallStarted(Intent intent, Context mContext, String number, Date start) {
        Log.v(TAG, "CALL - Outgoing Call Started " + number);

        AppPreferences appPreferences = new AppPreferences(mContext);
        boolean outgoingOn = appPreferences.getBoolean("outgoing", true);
        System.out.println("outgoingOn " + outgoingOn);

        if (outgoingOn && number != null) {
            onCallStarted(mContext, number, false);
        }

    }

    @Override
    protected void onOutgoingCallEnded(Intent intent, Context mContext, String number, Date start, Date end) {
        mContext.stopService(new Intent(mContext, CallScreenService.class));
        Intent i = new Intent("finish_activity");
        mContext.sendBroadcast(i);

    }


    @Override
    protected void onMissedCall(Intent intent, Context mContext, String number, Date start) {

        // Unlike the ended-call handlers, this does not call stopService itself and only sends the
        // broadcast.
        Intent i = new Intent("missed_call_stop_service");
        mContext.sendBroadcast(i);

    }

    private boolean isCallScreenServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on how many services are listed, and entries are matched
        // by fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * This field holds the intent built by the most recent start and is reassigned each time.
     */
    Intent serviceIntent;

    private void startCallScreenService(Context context, String phoneNumber, boolean isIncoming) {
        serviceIntent = new Intent(context, CallScreenService.class);
        serviceIntent.putExtra("phoneNumber", phoneNumber);

        serviceIntent.putExtra("is_incoming", isIncoming);
        // From API 26, a service started this way must call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    private void onCallStarted(Context context, String phoneNumber, boolean isIncoming) {

        // Below API 23, overlay permission is granted at install, and the short-circuit skips
        // canDrawOverlays, which exists only from API 23. For example, API 22 starts the service
        // at once, while API 28 without the permission shows the toast and starts nothing.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context))) {
            // Stopping first means the new start runs on a fresh instance with the new number and
            // direction instead of reaching the one already running.
            if (isCallScreenServiceRunning(context, CallScreenService.class)) {
                context.stopService(new Intent(context, CallScreenService.class));
            }
            startCallScreenService(context, phoneNumber, isIncoming);
        } else {
            Toast.makeText(context, context.getString(R.string.please_accept_all_perms), Toast.LENGTH_LONG).show();

        }
    }
}
