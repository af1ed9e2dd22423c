/*
 * Drives AfterCallActivity under Robolectric the way the call screen service leaves it, started
 * with the phoneNumber and callerName extras. The helpers build the activity through its whole
 * lifecycle and read label text. Each test then follows one button to the intent it starts. The
 * message and close tests also run MessageActivity and ExitActivity on those intents to check that
 * each one finishes at once.
 */
package lt.zalvanor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AfterCallTest {

    /** Opens AfterCallActivity as CallScreenService does at a call's end. */
    private static AfterCallActivity afterCall(String phoneNumber, String callerName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AfterCallActivity.class);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("callerName", callerName);
        // setup takes the activity through create, start and resume, so its views are bound before
        // the buttons are clicked.
        return Robolectric.buildActivity(AfterCallActivity.class, intent).setup().get();
    }

    private static String text(AfterCallActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsNameAndNumberOrNothing() {
        AfterCallActivity activity = afterCall("+37060000001", "Jonas");
        assertEquals("Jonas", text(activity, R.id.callerNameTextView));
        assertEquals("+37060000001", text(activity, R.id.callerNumberTextView));

        // Built with no extras at all: both labels must then be empty rather than show a
        // placeholder text.
        activity = Robolectric.buildActivity(AfterCallActivity.class).setup().get();
        assertEquals("", text(activity, R.id.callerNameTextView));
        assertEquals("", text(activity, R.id.callerNumberTextView));
    }

    @Test
    public void callBackAsksForCallPhoneThenCallsOrShowsDeclined() {
        AfterCallActivity activity = afterCall("+37060000001", null);
        activity.findViewById(R.id.callButton).performClick();
        // Without CALL_PHONE, the click asks for the permission instead of dialing.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Clears what has been started so far, so the next read sees only what the permission
        // results start.
        shadowOf(activity).clearNextStartedActivities();

        // A denied result must only warn and start nothing.
        activity.onRequestPermissionsResult(AfterCallActivity.REQUEST_CALL_PHONE, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.perm_declined), ShadowToast.getTextOfLatestToast());

        // The permission is also granted in the shadow, so any check made after the result finds
        // it, and so does the later click.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(AfterCallActivity.REQUEST_CALL_PHONE, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number is put after the tel: scheme exactly as it arrived in the extra.
        assertEquals("tel:+37060000001", call.getDataString());

        // Already granted: the call starts at once.
        activity.findViewById(R.id.callButton).performClick();
        assertEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void sendMessageHandsTheNumberToTheMessagingApp() {
        AfterCallActivity activity = afterCall("+37060000001", null);
        // Sending a message goes through MessageActivity, and the after-call screen finishes at
        // once.
        activity.findViewById(R.id.messageButton).performClick();
        Intent message = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), message.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Running MessageActivity on the very intent it received shows the number passing through
        // both activities into the smsto: URI.
        MessageActivity messageActivity = Robolectric.buildActivity(MessageActivity.class, message).setup().get();
        Intent sms = shadowOf(messageActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+37060000001", sms.getDataString());
        assertTrue(messageActivity.isFinishing());
    }

    @Test
    public void closeAndBackLeaveAndRemoveTheTaskFromRecents() {
        // The same four flags that ExitActivity.exitApplicationAndRemoveFromRecent sets.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        AfterCallActivity activity = afterCall("+37060000001", null);
        activity.findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
        Intent exit = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        // Masked so that any other flags on the intent do not fail the check; all four must be
        // present.
        assertEquals(flags, exit.getFlags() & flags);
        ExitActivity exitActivity = Robolectric.buildActivity(ExitActivity.class, exit).setup().get();
        // ExitActivity finishes in onCreate, so it is finishing as soon as setup returns.
        assertTrue(exitActivity.isFinishing());

        activity = afterCall("+37060000001", null);
        // Back takes the same exit as the close button instead of returning to an earlier screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(ExitActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
