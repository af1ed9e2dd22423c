/*
 * Fills the version line by formatting the build's version name into the version string resource
 * when the screen is created.
 */
package lt.zalvanor.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        TextView versionTextView = findViewById(R.id.versionTextView);
        versionTextView.setText(getString(R.string.version, BuildConfig.VERSION_NAME));
    }
}
