/*
 * Runs for the length of one call and shows the number, direction and contact name over other
 * apps. onCreate gets the window manager and registers the stop broadcast. onStartCommand goes to
 * the foreground where the platform requires it, looks up the name and adds the overlay. onDestroy
 * removes both and hands the number and name to AfterCallActivity. The phoneNumber and callerName
 * fields are set in onStartCommand and read again in showCallScreen and onDestroy, so the lookup
 * must finish before the view is built. Being stopped by CallReceiver and stopSelf from the
 * broadcast both end in the same onDestroy.
 */
package lt.zalvanor.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Shows the call screen over other apps while a call lasts. CallReceiver starts it with the
 * "phoneNumber" and "is_incoming" extras and stops it when the call ends; a missed call stops it
 * through the "missed_call_stop_service" broadcast. When it ends, AfterCallActivity opens.
 */
public class CallScreenService extends Service {

    /**
     * Id of the low-importance channel that the foreground notification is posted on from API 26
     * on.
     */
    private static final String CHANNEL_ID = "call_screen";
    /**
     * Must not be 0, because startForeground rejects a zero notification id.
     */
    private static final int NOTIFICATION_ID = 1;

    private WindowManager windowManager;
    /**
     * Null until showCallScreen runs, and onDestroy checks for that before removing it.
     */
    private View callScreenView;
    /**
     * Kept in fields after onStartCommand so onDestroy can pass them on to the after-call screen.
     */
    String phoneNumber;
    String callerName;

    /**
     * Listens for the missed-call broadcast that CallReceiver sends when a ringing call ends
     * unanswered.
     */
    private final BroadcastReceiver missedCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // stopSelf leads to onDestroy, which removes the overlay and opens the after-call
            // screen just as a normal stop does.
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Registered once per service instance, not once per start, so it pairs with the single
        // unregisterReceiver in onDestroy.
        registerReceiver(missedCallReceiver, new IntentFilter("missed_call_stop_service"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so startForeground must follow promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this on each start is harmless.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.call_screen_channel), NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.sym_action_call)
                    .setContentTitle(getString(R.string.app_name))
                    .build();
            // Without this call within the platform's time limit, a service started with
            // startForegroundService is stopped with an error.
            startForeground(NOTIFICATION_ID, notification);
        }
        // The number is read first because findCallerName needs it and showCallScreen reads both
        // fields.
        phoneNumber = intent.getStringExtra("phoneNumber");
        callerName = findCallerName(phoneNumber);
        // A missing is_incoming extra defaults to true, so such a call is labelled incoming.
        showCallScreen(intent.getBooleanExtra("is_incoming", true));
        // After the process is killed the service is not recreated, so onStartCommand never runs
        // with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * The contact's name for the number, or null without READ_CONTACTS or without a contact.
     */
    private String findCallerName(String number) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // Without READ_CONTACTS the name stays null and the screen shows the number alone.
            return null;
        }
        // The number is URI-encoded so that characters such as a leading plus stay in a single
        // path segment of the lookup URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Takes column 0 of the first matching contact, the only column in the projection; an
            // empty cursor gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // Closed in finally so the cursor is released on every path, including when getString
            // throws.
            cursor.close();
        }
    }

    /**
     * Adds the call screen at the top, not focusable and not touchable, so the phone's own call
     * controls below it stay usable.
     */
    private void showCallScreen(boolean isIncoming) {
        // Inflated with no parent, because the view gets its own window and its layout params come
        // from addView.
        callScreenView = LayoutInflater.from(this).inflate(R.layout.call_screen, null);
        ((TextView) callScreenView.findViewById(R.id.callDirectionTextView))
                .setText(isIncoming ? R.string.incoming_call : R.string.outgoing_call);
        ((TextView) callScreenView.findViewById(R.id.callerNameTextView)).setText(callerName);
        ((TextView) callScreenView.findViewById(R.id.callerNumberTextView)).setText(phoneNumber);

        // TYPE_PHONE is not allowed for app windows from API 26, and TYPE_APPLICATION_OVERLAY does
        // not exist before it.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Full width and only as tall as its content, so the band at the top does not cover the
        // whole screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        windowManager.addView(callScreenView, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate; leaving it out leaks the receiver when the
        // service ends.
        unregisterReceiver(missedCallReceiver);
        if (callScreenView != null) {
            windowManager.removeView(callScreenView);
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because a service has no activity task to start into.
        Intent intent = new Intent(this, AfterCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both extras may be null, for example callerName when there is no READ_CONTACTS or no
        // matching contact.
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("callerName", callerName);
        startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only ever started, never bound, so binding gets no interface.
        return null;
    }
}
