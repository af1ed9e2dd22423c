/*
 * Shows the name and number of the last caller, taken from the "callerName" and "phoneNumber"
 * intent extras, and offers three actions: send a message, call back, or close. onCreate reads
 * both extras before initView copies them into the text views. startCall needs the CALL_PHONE
 * permission; when it is missing, startCall asks for it, and onRequestPermissionsResult calls
 * startCall again once it is granted or shows a toast if it is declined. The close button and the
 * back key both finish the activity and then call ExitActivity.exitApplicationAndRemoveFromRecent.
 */
package lt.zalvanor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AfterCallActivity extends Activity {


    String phoneNumber;
    String callerName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_call);
        // Touches outside the window do not dismiss it, so the user has to choose one of the
        // actions, and the transparent window background lets the layout show over what is behind
        // it.
        setFinishOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        Intent intent = getIntent();
        // A missing extra leaves the field null, and both fields must be set before initView runs
        // because it copies them into the views.
        phoneNumber = intent.getStringExtra("phoneNumber");
        callerName = intent.getStringExtra("callerName");
        initView();

    }

    private void initView() {
        TextView callerNameTextView = findViewById(R.id.callerNameTextView);
        TextView callerNumberTextView = findViewById(R.id.callerNumberTextView);
        callerNameTextView.setText(callerName);

        callerNumberTextView.setText(phoneNumber);


    }

    /**
     * The signature fits an XML onClick handler. Only the number is passed to MessageActivity, and
     * finish removes this screen from the back stack.
     */
    public void openMessageActivity(View view) {

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        mFirebaseAnalytics.logEvent("after_call_send_message_clicked", null);

        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("phoneNumber", phoneNumber);
        startActivity(intent);
        finish();

    }


    static String PERMISSION_CALL = Manifest.permission.CALL_PHONE;



    /**
     * This request code comes back in onRequestPermissionsResult and tells this request apart from
     * others.
     */
    static final int REQUEST_CALL_PHONE = 0;

    public void startCall(View view) {

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        mFirebaseAnalytics.logEvent("after_call_start_call_clicked", null);

        // For example, a phoneNumber of "123" builds the URI tel:123.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            // No call is placed on this path, because the result arrives later in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{PERMISSION_CALL},
                    REQUEST_CALL_PHONE);
        }else{
            startActivity(callIntent);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALL_PHONE:
                // An empty grantResults array, as happens when the request is interrupted, is
                // treated as a decline.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Passing null works because startCall never reads its view argument, and with
                    // the permission now granted it takes the branch that places the call.
                    startCall(null);

                } else {
                    Toast.makeText(this, getString(R.string.perm_declined), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }


    public void close(View view) {
        finish();
        ExitActivity.exitApplicationAndRemoveFromRecent(this);
    }

    @Override
    public void onBackPressed() {
        finish();
        ExitActivity.exitApplicationAndRemoveFromRecent(this);
    }


}
