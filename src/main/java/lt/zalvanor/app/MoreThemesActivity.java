/*
 * Shows a screen promoting three other theme apps, each slot made of three preview images, a label
 * and a download button that opens that app's store page. Which three apps fill the slots is fixed
 * by the build flavor, chosen in setMoreApps. onCreate inflates the layout, then fills the slots,
 * then turns on the up arrow and starts loading an interstitial ad. Leaving through the back key
 * or the up arrow runs onBackPressed, which shows the ad if it has loaded and then closes the
 * screen.
 */
package lt.zalvanor.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class MoreThemesActivity extends AppCompatActivity {

    /**
     * Created and given its load request in initAdMob during onCreate, so it is non-null by the
     * time onBackPressed reads it.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setMoreApps, because findViewById only finds views once the layout is
        // inflated; before that the lookups give null and the first setter in the switch would
        // throw.
        setContentView(R.layout.activity_more_themes);
        setMoreApps();

        // Null when the window theme has no action bar; then no up arrow is shown and
        // onSupportNavigateUp is not reached from it.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Loading starts as early as possible because loading is asynchronous and the ad is only
        // shown if it has finished by the time the user leaves.
        initAdMob();
    }

    /**
     * Looks up the fifteen views of the three slots: slot n uses appNImage1 to appNImage3,
     * selectedThemeLabelTextViewN and downloadButtonN. Each case of the switch fills every slot
     * and gives each button a listener whose package id goes with the label set in the same slot.
     */
    private void setMoreApps() {
        final ImageView app1Image1 = findViewById(R.id.app1Image1);
        final ImageView app1Image2 = findViewById(R.id.app1Image2);
        final ImageView app1Image3 = findViewById(R.id.app1Image3);
        final ImageView app2Image1 = findViewById(R.id.app2Image1);
        final ImageView app2Image2 = findViewById(R.id.app2Image2);
        final ImageView app2Image3 = findViewById(R.id.app2Image3);
        final ImageView app3Image1 = findViewById(R.id.app3Image1);
        final ImageView app3Image2 = findViewById(R.id.app3Image2);
        final ImageView app3Image3 = findViewById(R.id.app3Image3);
        final TextView selectedThemeLabelTextView1 = findViewById(R.id.selectedThemeLabelTextView1);
        final TextView selectedThemeLabelTextView2 = findViewById(R.id.selectedThemeLabelTextView2);
        final TextView selectedThemeLabelTextView3 = findViewById(R.id.selectedThemeLabelTextView3);
        final Button downloadButton1 = findViewById(R.id.downloadButton1);
        final Button downloadButton2 = findViewById(R.id.downloadButton2);
        final Button downloadButton3 = findViewById(R.id.downloadButton3);

        // The flavor is fixed at build time, so only its case runs. A value that matches no case
        // leaves the layout's default views, and the buttons get no click listener.
        switch (BuildConfig.FLAVOR) {
            // Each of the four cases fills the same three slots with a different set of images,
            // labels and package ids.
            case "callerScreenThemes":
                app1Image1.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_call_screen_changer_hd_3));
                app1Image2.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_call_screen_changer_hd_2));
                app1Image3.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_call_screen_changer_hd_1));
                selectedThemeLabelTextView1.setText(R.string.more_call_screen_changer_hd);

                app2Image1.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_call_screen_elite_3));
                app2Image2.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_call_screen_elite_2));
                app2Image3.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_call_screen_elite_1));
                selectedThemeLabelTextView2.setText(R.string.more_call_screen_elite);

                app3Image1.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_i_call_screen_free_changer_3));
                app3Image2.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_i_call_screen_free_changer_2));
                app3Image3.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_i_call_screen_free_changer_1));
                selectedThemeLabelTextView3.setText(R.string.more_i_call_screen_free_changer);

                // The anonymous listener calls the enclosing activity's openGooglePlay, so a click
                // opens the store page for the id written in that listener.
                downloadButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGooglePlay("lt.zalvanor.callscreenchanger");
                    }
                });

                downloadButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGooglePlay("lt.zalvanor.callscreenelite");
                    }
                });

                downloadButton3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGooglePlay("lt.zalvanor.icallscreenchanger");
                    }
                });
                // Without the break, control would fall into the next case and overwrite every
                // slot and listener set above.
                break;
            // Same slot layout as the case above, with its own choice of apps for each slot.
            case "callScreenChangerHDThemes":
                app1Image1.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_call_screen_elite_3));
                app1Image2.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_call_screen_elite_2));
                app1Image3.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_call_screen_elite_1));
                selectedThemeLabelTextView1.setText(R.string.more_call_screen_elite);

                app2Image1.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_caller_screen_themes_1));
                app2Image2.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_caller_screen_themes_2));
                app2Image3.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_caller_screen_themes_3));
                selectedThemeLabelTextView2.setText(R.string.more_caller_screen_themes);

                app3Image1.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_i_call_screen_free_changer_3));
                app3Image2.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_i_call_screen_free_changer_2));
                app3Image3.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_i_call_screen_free_changer_1));
                selectedThemeLabelTextView3.setText(R.string.more_i_call_screen_free_changer);

                downloadButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGooglePlay("lt.zalvanor.callscreenelite");
                    }
                });

                downloadButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGooglePlay("lt.zalvanor.callerscreenthemes");
                    }
                });

                downloadButton3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGooglePlay("lt.zalvanor.icallscreenchanger");
                    }
                });
                break;
            // Same slot layout again; only the third slot and its button differ from the first
            // case's choice.
            case "callScreenElite":
                app1Image1.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_call_screen_changer_hd_3));
                app1Image2.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_call_screen_changer_hd_2));
                app1Image3.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_call_screen_changer_hd_1));
                selectedThemeLabelTextView1.setText(R.string.more_call_screen_changer_hd);

                app2Image1.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_caller_screen_themes_1));
                app2Image2.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_caller_screen_themes_2));
                app2Image3.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_caller_screen_themes_3));
                selectedThemeLabelTextView2.setText(R.string.more_caller_screen_themes);

                app3Image1.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_i_call_screen_free_changer_3));
                app3Image2.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_i_call_screen_free_changer_2));
                app3Image3.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_i_call_screen_free_changer_1));
                selectedThemeLabelTextView3.setText(R.string.more_i_call_screen_free_changer);

                downloadButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGooglePlay("lt.zalvanor.callscreenchanger");
                    }
                });

                downloadButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGooglePlay("lt.zalvanor.callerscreenthemes");
                    }
                });

                downloadButton3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGooglePlay("lt.zalvanor.icallscreenchanger");
                    }
                });
                break;
            // In this case the third button points to the app that the other cases put in an
            // earlier slot.
            case "iCallScreenFreeChanger":
                app1Image1.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_call_screen_changer_hd_3));
                app1Image2.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_call_screen_changer_hd_2));
                app1Image3.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_call_screen_changer_hd_1));
                selectedThemeLabelTextView1.setText(R.string.more_call_screen_changer_hd);

                app2Image1.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_caller_screen_themes_1));
                app2Image2.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_caller_screen_themes_2));
                app2Image3.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_caller_screen_themes_3));
                selectedThemeLabelTextView2.setText(R.string.more_caller_screen_themes);

                app3Image1.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_call_screen_elite_3));
                app3Image2.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_call_screen_elite_2));
                app3Image3.setImageDrawable(ContextCompat.getDrawable(MoreThemesActivity.this, R.drawable.more_call_screen_elite_1));
                selectedThemeLabelTextView3.setText(R.string.more_call_screen_elite);

                downloadButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGooglePlay("lt.zalvanor.callscreenchanger");
                    }
                });

                downloadButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGooglePlay("lt.zalvanor.callerscreenthemes");
                    }
                });

                downloadButton3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGooglePlay("lt.zalvanor.callscreenelite");
                    }
                });
                break;
        }
    }

    void openGooglePlay(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));

        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Sends the up arrow through onBackPressed so both ways of leaving get the same ad handling;
     * returning true marks the navigation as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_choose_theme, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Holds the answer so the method has a single return: true when this activity handled the
        // item, otherwise whatever the base class returns.
        boolean result;
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_information:
                // Opens the information screen on top of this one; this activity stays in the back
                // stack.
                startActivity(new Intent(this, InfoActivity.class));
                result = true;
                break;
            default:
                // Any other item, including ones added by the base class, is left to the
                // superclass.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Initialises the mobile ads library with the app id, creates the interstitial for this
     * activity, gives it the unit id for this screen, and starts loading one ad. The unit id must
     * be set before loadAd, since the library refuses to load an ad without one.
     */
    private void initAdMob() {

        MobileAds.initialize(this, getString(R.string.app_id));

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id_more_themes_interstitial));

        // The request flags the device whose id is stored in the string resource as a test device,
        // so that device receives test ads while others get normal ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getString(R.string.test_device_S6))
                .build();

        // Returns at once; isLoaded becomes true only after the load completes in the background.
        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {

        // The ad is shown only if its load has finished; if not, leaving goes ahead with just a
        // debug log line, and no later back press in this instance will show it since nothing
        // starts a new load.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }

        // The ad opens over this screen while super.onBackPressed goes on to close it. An
        // IllegalStateException from the base handling is caught and printed so the back press
        // does not crash the app.
        try {
            super.onBackPressed();
        } catch (IllegalStateException ismEx) {
            ismEx.printStackTrace();
        }
    }
}
