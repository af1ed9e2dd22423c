/*
 * The user enables the call screen from here. onCreate sets up the two switches from saved
 * preferences, requests the runtime permissions, and opens the overlay settings if drawing over
 * apps is not yet allowed. The permission result only shows a warning, so the user may go on with
 * some permissions denied. The switches write to the same keys that CallReceiver reads, so a
 * change applies from the next call on. The options menu opens the info screen, and a layout
 * button opens the themes screen.
 */
package lt.zalvanor.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import net.grandcentrix.tray.AppPreferences;

/**
 * The launcher screen. It asks for what the call screen needs, and its switches turn the call
 * screen on or off for incoming and outgoing calls through the preferences CallReceiver reads.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The tests compare this array with the request, so adding or reordering entries changes what
     * they expect.
     */
    static String[] PERMISSIONS_CALL_SCREEN = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.READ_CONTACTS};

    /**
     * Lets onRequestPermissionsResult skip results of any other request.
     */
    static final int REQUEST_CALL_SCREEN_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Creating it again on each onCreate is enough, because the values are read through the
        // preferences rather than held here.
        AppPreferences appPreferences = new AppPreferences(this);
        // Both default to true, as in CallReceiver.
        initSwitch(findViewById(R.id.incomingSwitch), "incoming", appPreferences);
        initSwitch(findViewById(R.id.outgoingSwitch), "outgoing", appPreferences);

        // Requested on every onCreate; permissions that are already granted come back granted at
        // once.
        ActivityCompat.requestPermissions(this, PERMISSIONS_CALL_SCREEN, REQUEST_CALL_SCREEN_PERMISSIONS);
        // From API 23 on, drawing over other apps must be enabled by the user in the settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            // The package: URI opens this app's own entry in the overlay settings rather than the
            // full list.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
    }

    /**
     * The key is also the preference name, here "incoming" or "outgoing".
     */
    private void initSwitch(Switch callScreenSwitch, final String key, final AppPreferences appPreferences) {
        // With nothing stored yet the default is true, so both switches start checked on first
        // run.
        callScreenSwitch.setChecked(appPreferences.getBoolean(key, true));
        callScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written on every toggle, so the next call sees the new value without leaving
                // this screen.
                appPreferences.put(key, isChecked);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CALL_SCREEN_PERMISSIONS) {
            return;
        }
        // An empty grantResults means the request was cancelled, which counts as a denial.
        boolean allGranted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            // Once a result is denied the flag stays false; for example GRANTED, DENIED, GRANTED,
            // GRANTED gives true, false, false, false.
            allGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }
        if (!allGranted) {
            // Only a warning: no permission is requested again here.
            Toast.makeText(this, getString(R.string.please_accept_all_perms), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes the clicked view, as a click handler set in the layout does; the tests reach it by
     * clicking moreThemesButton.
     */
    public void openMoreThemes(View view) {
        startActivity(new Intent(this, MoreThemesActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_choose_theme, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_information) {
            startActivity(new Intent(this, InfoActivity.class));
            return true;
        }
        // Items other than information go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
