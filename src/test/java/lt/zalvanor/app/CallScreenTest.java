/*
 * Runs the call flow from start to end under Robolectric. Phone-state broadcasts go through the
 * app's receivers, the service intent they start is then run through a ServiceController, and the
 * overlay is read back from the shadow window manager. setUp resets the receiver's static call
 * state and the recorded services and broadcasts, so each test starts with an idle phone and
 * overlays allowed. Contacts is registered as the contacts provider only in the test that grants
 * READ_CONTACTS.
 */
package lt.zalvanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    /** Answers a phone lookup of "+37060000001" with one contact, as the phone's contacts do. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns come from the caller's projection, so one value per row fills the single
            // DISPLAY_NAME column the service asks for.
            MatrixCursor cursor = new MatrixCursor(projection);
            // getLastPathSegment returns the decoded segment, so the number encoded by
            // findCallerName compares equal to the plain string again.
            if (uri.getLastPathSegment().equals("+37060000001")) {
                // Any other number gets an empty cursor, which the service turns into a null name.
                cursor.addRow(new Object[]{"Jonas"});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // PhoneCallReceiver keeps its state in static fields: bring it back to IDLE.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Cleared after the IDLE broadcast, so its effects do not show up in the test's own
        // checks.
        shadowApp.clearStartedServices();
        shadowApp.clearBroadcastIntents();
        // Overlays are allowed by default; the test that needs them refused sets this itself.
        ShadowSettings.setCanDrawOverlays(true);
    }

    static void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Runs the main looper until it is idle so the receivers have handled the broadcast before
        // the caller checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView text(View view, int id) {
        return view.findViewById(id);
    }

    /**
     * Gives the actions of all broadcasts sent so far, so a check can look for one among others.
     */
    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowApp.getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void incomingCallShowsCallScreenThenMissedCallOpensAfterCallScreen() {
        shadowApp.grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registered under the contacts authority, so PhoneLookup queries reach Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+37060000001");
        Intent started = shadowApp.getNextStartedService();
        assertEquals(CallScreenService.class.getName(), started.getComponent().getClassName());
        assertEquals("+37060000001", started.getStringExtra("phoneNumber"));
        assertTrue(started.getBooleanExtra("is_incoming", false));

        ServiceController<CallScreenService> controller =
                Robolectric.buildService(CallScreenService.class, started).create().startCommand(0, 1);
        CallScreenService service = controller.get();
        // A foreground notification is present because the test runs at an API level of 26 or
        // higher, where onStartCommand calls startForeground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        ShadowWindowManagerImpl windowManager =
                Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        View overlay = windowManager.getViews().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // The overlay window type confirms that the API 26 or higher branch of showCallScreen was
        // taken.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        // Not touchable, so touches pass through to the phone's own call screen below.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals("Jonas", text(overlay, R.id.callerNameTextView).getText().toString());
        assertEquals("+37060000001", text(overlay, R.id.callerNumberTextView).getText().toString());
        assertEquals(app.getString(R.string.incoming_call), text(overlay, R.id.callDirectionTextView).getText().toString());

        // Not answered: CallReceiver only broadcasts, and the running service stops itself on it.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(broadcastActions().contains("missed_call_stop_service"));
        // The service stopped itself through the broadcast, since CallReceiver stopped nothing
        // here.
        assertTrue(shadowOf(service).isStoppedBySelf());

        // destroy runs onDestroy, which must remove the overlay and start the after-call screen
        // with both extras.
        controller.destroy();
        assertTrue(windowManager.getViews().isEmpty());
        Intent afterCall = shadowApp.getNextStartedActivity();
        assertEquals(AfterCallActivity.class.getName(), afterCall.getComponent().getClassName());
        assertEquals("+37060000001", afterCall.getStringExtra("phoneNumber"));
        assertEquals("Jonas", afterCall.getStringExtra("callerName"));
    }

    @Test
    public void outgoingCallShowsCallScreenAndItsEndStopsIt() {
        Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        outgoing.putExtra(Intent.EXTRA_PHONE_NUMBER, "+37060000002");
        // The outgoing number arrives in this broadcast, and the later OFFHOOK state is what
        // starts the service.
        app.sendBroadcast(outgoing);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);

        Intent started = shadowApp.getNextStartedService();
        assertEquals("+37060000002", started.getStringExtra("phoneNumber"));
        // The default of true is passed so that only an explicit false passes the check.
        assertFalse(started.getBooleanExtra("is_incoming", true));
        // Without READ_CONTACTS no name is looked up: the screen shows the number alone.
        ServiceController<CallScreenService> controller =
                Robolectric.buildService(CallScreenService.class, started).create().startCommand(0, 1);
        ShadowWindowManagerImpl windowManager =
                Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE));
        View overlay = windowManager.getViews().get(0);
        // With no name found, setText(null) leaves the label empty.
        assertEquals("", text(overlay, R.id.callerNameTextView).getText().toString());
        assertEquals(app.getString(R.string.outgoing_call), text(overlay, R.id.callDirectionTextView).getText().toString());

        // Ending an outgoing call stops the service directly, and a finish_activity broadcast goes
        // out as well.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(CallScreenService.class.getName(),
                shadowApp.getNextStoppedService().getComponent().getClassName());
        assertTrue(broadcastActions().contains("finish_activity"));
        controller.destroy();
        // The null name is passed on unchanged to the after-call screen.
        assertNull(shadowApp.getNextStartedActivity().getStringExtra("callerName"));
    }

    @Test
    public void callScreenIsNotShownWithoutOverlayPermissionOrTwice() {
        ShadowSettings.setCanDrawOverlays(false);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+37060000003");
        // Without overlay permission no service starts and the user is asked for permissions
        // instead.
        assertNull(shadowApp.getNextStartedService());
        assertEquals(app.getString(R.string.please_accept_all_perms), ShadowToast.getTextOfLatestToast());
        // Back to IDLE so the next RINGING counts as a new call.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        // The "incoming" switch is covered through MainActivity in MainScreenTest.
        ShadowSettings.setCanDrawOverlays(true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+37060000003");
        assertNotNull(shadowApp.getNextStartedService());
        // A second RINGING with no state change in between starts no second service.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+37060000003");
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void notificationListenerTakesPostedAndRemovedNotifications() {
        NotificationReceiverService service =
                Robolectric.buildService(NotificationReceiverService.class).create().get();
        StatusBarNotification sbn = new StatusBarNotification(app.getPackageName(), app.getPackageName(),
                1, null, Process.myUid(), Process.myPid(), new Notification(), Process.myUserHandle(), null, 0L);
        service.onNotificationPosted(sbn);
        // No assertion: the test passes when neither callback throws.
        service.onNotificationRemoved(sbn);
    }
}
