/*
 * Checks the screens reached from the launcher. It covers MainActivity's permission request, its
 * overlay settings, its switches and its links to the themes and info screens, plus
 * MoreThemesActivity's store links and its exits. The switch test sends call states through
 * CallScreenTest.phoneState and checks a switch's effect by whether a ringing call starts a
 * service. MoreThemesActivity and InfoActivity are also built on their own to check their labels,
 * links, back and up navigation, and version line.
 */
package lt.zalvanor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherAsksPermissionsAndItsSwitchTurnsTheCallScreenOffAndOn() {
        // Resolves the launcher entry from the manifest, so this also checks that MainActivity is
        // the launcher activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowActivity shadowActivity = shadowOf(activity);
        // An action bar must exist, since the options menu with the information item depends on
        // it.
        assertNotNull(activity.getSupportActionBar());

        assertArrayEquals(MainActivity.PERMISSIONS_CALL_SCREEN,
                shadowActivity.getLastRequestedPermission().requestedPermissions);
        // One denied result among four grants is enough to bring up the warning.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_CALL_SCREEN_PERMISSIONS,
                MainActivity.PERMISSIONS_CALL_SCREEN, new int[]{PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.please_accept_all_perms), ShadowToast.getTextOfLatestToast());
        boolean overlaySettingsOpened = false;
        // Goes through every started activity rather than only the first, so the overlay settings
        // intent is found wherever it falls in the order.
        for (Intent started; (started = shadowActivity.getNextStartedActivity()) != null; ) {
            overlaySettingsOpened |= Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.getAction())
                    && ("package:" + app.getPackageName()).equals(started.getDataString());
        }
        // Overlays were not yet allowed when onCreate ran, so it had to open this app's overlay
        // settings.
        assertTrue(overlaySettingsOpened);

        ShadowSettings.setCanDrawOverlays(true);
        // Puts the receiver's static state back to idle before the switch checks.
        CallScreenTest.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        Switch incomingSwitch = activity.findViewById(R.id.incomingSwitch);
        assertTrue(incomingSwitch.isChecked());
        // Unchecks the switch, which stores false under "incoming", so the ringing call below
        // starts no service.
        incomingSwitch.performClick();
        CallScreenTest.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+37060000001");
        assertNull(shadowOf(app).getNextStartedService());
        // IDLE between the two calls, so the second RINGING counts as a new call.
        CallScreenTest.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        // Checking it again stores true, and the same ringing call starts the service once more.
        incomingSwitch.performClick();
        CallScreenTest.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+37060000001");
        assertNotNull(shadowOf(app).getNextStartedService());
        CallScreenTest.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void mainScreenOpensMoreThemesAndInformation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops what onCreate started, such as the overlay settings, so the reads below see only
        // the button and menu results.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.moreThemesButton).performClick();
        assertEquals(MoreThemesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Clicking the menu item goes through onOptionsItemSelected just as a tap on the menu
        // does.
        shadowOf(activity).clickMenuItem(R.id.action_information);
        assertEquals(InfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreThemesRowsOpenTheirStoreListings() {
        MoreThemesActivity activity = Robolectric.buildActivity(MoreThemesActivity.class).setup().get();
        // The three rows must show these labels in this order, matching the buttons checked below.
        assertEquals(app.getString(R.string.more_call_screen_changer_hd), text(activity, R.id.selectedThemeLabelTextView1));
        assertEquals(app.getString(R.string.more_call_screen_elite), text(activity, R.id.selectedThemeLabelTextView2));
        assertEquals(app.getString(R.string.more_i_call_screen_free_changer), text(activity, R.id.selectedThemeLabelTextView3));

        int[] buttons = {R.id.downloadButton1, R.id.downloadButton2, R.id.downloadButton3};
        String[] packages = {"lt.zalvanor.callscreenchanger", "lt.zalvanor.callscreenelite",
                "lt.zalvanor.icallscreenchanger"};
        // Button i must open the store listing for package i, through the market: scheme first.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent market = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals("market://details?id=" + packages[i], market.getDataString());
        }

        // Nothing handles market: here, so the web listing opens instead.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://play.google.com/store/apps/details?id=lt.zalvanor.callscreenchanger"));
        // Only the web listing intent resolves, so the fallback the activity takes is what gets
        // recorded.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        activity.findViewById(R.id.downloadButton1).performClick();
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void moreThemesLeavesOnBackAndUpAndOpensInformation() {
        MoreThemesActivity activity = Robolectric.buildActivity(MoreThemesActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_information);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        // Back finishes the themes screen directly.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(MoreThemesActivity.class).setup().get();
        // Up navigation also finishes it instead of starting a new main screen.
        activity.onSupportNavigateUp();
        assertTrue(activity.isFinishing());

        InfoActivity infoActivity = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        // The version line shows the build's version name through the formatted version string.
        assertTrue(text(infoActivity, R.id.versionTextView).contains("2.18"));
    }
}
