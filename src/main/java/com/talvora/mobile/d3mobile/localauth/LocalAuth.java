/*
 * Cordova plugin behind three JavaScript actions: checking that the device credential prompt is
 * usable (Android 5.0 or later), showing a lock screen that asks for the device PIN, pattern or
 * password, and toggling the window's secure flag. For the lock screen it stores the caller's
 * title, description and unlock text, starts LockViewActivity with them, and reports success later
 * when that activity returns RESULT_OK. It reads the shared d3smartmobile.wasInBackground flag, so
 * the lock screen only starts when the app has come back from being stopped, and then clears the
 * flag.
 */
package com.talvora.mobile.d3mobile.localauth;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.WindowManager.LayoutParams;

import com.talvora.mobile.d3mobile.android.d3smartmobile;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class LocalAuth extends CordovaPlugin {

    private String title;
    private String description;
    private String touchToUnlockText;
    /**
     * Request code that ties LockViewActivity's result back to onActivityResult. It differs from
     * that activity's own AUTH_REQUEST.
     */
    public static final int LOCK_REQUEST = 8283;
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Kept so that a result arriving later in onActivityResult is reported to the most recent
        // call. Each new execute replaces it.
        this.callbackContext = callbackContext;

        if ("isAvailable".equals(action)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                callbackContext.success();
            } else {
                callbackContext.error("Android 5.0+ required");
            }
            return true;
        }

        if ("showAuthenticationDialog".equals(action)) {

            // The arguments must be three strings in the order title, description, unlock text. A
            // missing one makes getString throw JSONException.
            title = args.getString(0);
            description = args.getString(1);
            touchToUnlockText = args.getString(2);

            // No result is sent here; it comes later from onActivityResult or from an error inside
            // openAuthenticationController.
            this.openAuthenticationController(this.cordova.getActivity());

            return true;
        }

        if ("setSecureFlag".equals(action)) {
          if ( args.getBoolean(0) )  {
                  // Window flags must be changed on the UI thread. Success is sent right after the
                  // change is posted, before the flag is actually applied.
                  this.cordova.getActivity().runOnUiThread(new Runnable() {
                      public void run() {
                              cordova.getActivity().getWindow().addFlags(LayoutParams.FLAG_SECURE);
                      }
                  });
            } else {
          this.cordova.getActivity().runOnUiThread(new Runnable() {
                      public void run() {
                              cordova.getActivity().getWindow().clearFlags(LayoutParams.FLAG_SECURE);
                      }
                  });
            }

            callbackContext.success();

            return true;
        }

        // Unknown actions return false, so Cordova treats them as unhandled.
        return false;
    }

    public void openAuthenticationController(Activity activity) {
        if(d3smartmobile.wasInBackground){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                KeyguardManager keyguardManager = (KeyguardManager) activity.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
                // Without a secure keyguard the system credential screen cannot be shown, so the
                // caller gets an error instead.
                if (keyguardManager.isKeyguardSecure()) {
                    Intent authIntent = new Intent(activity, LockViewActivity.class);
                    authIntent.putExtra("title", title);
                    authIntent.putExtra("description", description);
                    authIntent.putExtra("touchToUnlockText", touchToUnlockText);
                    if (this.cordova != null) {
                        // Starting through Cordova routes the result to this plugin's
                        // onActivityResult. The fallback delivers the result to the activity
                        // instead.
                        this.cordova.startActivityForResult(this, authIntent, LOCK_REQUEST);
                    } else {
                        activity.startActivityForResult(authIntent, LOCK_REQUEST);
                    }
                } else {
                        callbackContext.error("Device has no local Credentials");
                }
            } else {
                callbackContext.error("Cant use Device Credentials");
            }
            // The flag is cleared whatever the outcome, so further calls do nothing until the main
            // activity stops again.
            d3smartmobile.wasInBackground = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == LOCK_REQUEST)
        {
            // Only RESULT_OK is reported; any other result code sends nothing back.
            if(resultCode == Activity.RESULT_OK) {
                if (callbackContext != null)
                    callbackContext.success();
            }
        }
    }

}
