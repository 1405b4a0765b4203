/*
 * Full-screen lock view that at once opens the system confirm-device-credential screen, using the
 * title and description passed in by LocalAuth. The view stays up until a confirmation returns
 * RESULT_OK, and tapping its layout or image opens the prompt again. On success it returns
 * RESULT_OK to its caller and finishes. Back presses are ignored, so the view cannot be dismissed
 * without authenticating.
 */
package com.talvora.mobile.d3mobile.localauth;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvora.mobile.d3mobile.android.R;
import com.talvora.mobile.d3mobile.android.d3smartmobile;

public class LockViewActivity extends Activity {

    private String title;
    private String description;
    private String touchToUnlockText;

    /**
     * Request code for the system credential screen, checked in onActivityResult.
     */
    public static final int AUTH_REQUEST = 8282;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_view);

        ImageView imageView = findViewById(R.id.imageView);
        TextView textView = findViewById(R.id.textView);
        RelativeLayout relativeLayout = findViewById(R.id.lockViewLayout);
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        description = intent.getStringExtra("description");
        touchToUnlockText = intent.getStringExtra("touchToUnlockText");
        textView.setText(touchToUnlockText);

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                authenticate();
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                authenticate();
            }
        });

        authenticate();
    }

    private void authenticate(){
        KeyguardManager manager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);

        // LocalAuth checks isKeyguardSecure before starting this activity, because this call
        // yields no intent when there is no secure lock.
        Intent authIntent = manager.createConfirmDeviceCredentialIntent(title, description);
        authIntent.putExtra("authIntent", touchToUnlockText);

        startActivityForResult(authIntent, AUTH_REQUEST);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel or failure leaves the view open, so the user can tap to try again.
        if (requestCode == AUTH_REQUEST && resultCode == RESULT_OK)
        {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed(){
    }

    @Override
    protected void onStop() {
        // Clears the flag that the main activity's onStop set while this view covered it, so the
        // lock flow itself does not count as a return from the background.
        d3smartmobile.wasInBackground = false;
        super.onStop();
    }
}
