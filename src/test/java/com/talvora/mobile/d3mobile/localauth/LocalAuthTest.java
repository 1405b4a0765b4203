/*
 * Exercises the LocalAuth plugin through the running launcher activity: availability, setting and
 * clearing FLAG_SECURE on the window, and the authentication dialog. The dialog starts
 * LockViewActivity for a result and answers the Cordova call only when that activity returns.
 * Setup marks the app as back from the background and fakes the keyguard, which starts out
 * unsecured, so tests make it secure when the dialog should open. The static wasInBackground flag
 * is shared by the host activity, the lock screen and the tests, so the order of host stop,
 * lock-screen stop and result delivery matters.
 */
package com.talvora.mobile.d3mobile.localauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.talvora.mobile.d3mobile.android.Launch;
import com.talvora.mobile.d3mobile.android.R;
import com.talvora.mobile.d3mobile.android.d3smartmobile;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowKeyguardManager;

@RunWith(RobolectricTestRunner.class)
public class LocalAuthTest {
    /**
     * The three prompt strings as a JSON array. The third one becomes the lock screen's text, and
     * an array of one element is too short for the action.
     */
    private static final String PROMPT = "[\"Title\",\"Description\",\"Touch to unlock\"]";
    private ActivityController<d3smartmobile> main;
    private d3smartmobile activity;
    private ShadowKeyguardManager keyguard;

    @Before
    public void start() throws Exception {
        // A dialog request is acted on only while this static flag is true, as
        // withoutSecureLockAnswersAnErrorOncePerBackgroundPeriod shows, so each test begins as if
        // returning from the background.
        d3smartmobile.wasInBackground = true;
        main = Launch.start(new Intent(Intent.ACTION_MAIN));
        activity = main.get();
        // Robolectric's keyguard shadow, through which the tests decide whether the device has a
        // secure lock.
        keyguard = shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE));
    }

    @Test
    public void isAvailable() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), Launch.call(activity, "LocalAuth", "isAvailable", "[]").get(0).getStatus());
    }

    @Test
    public void setSecureFlagSetsAndClearsFlagSecure() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), Launch.call(activity, "LocalAuth", "setSecureFlag", "[true]").get(0).getStatus());
        assertTrue((activity.getWindow().getAttributes().flags & LayoutParams.FLAG_SECURE) != 0);
        Launch.call(activity, "LocalAuth", "setSecureFlag", "[false]");
        assertEquals(0, activity.getWindow().getAttributes().flags & LayoutParams.FLAG_SECURE);
    }

    @Test
    public void unlockingAnswersTheCallThroughCordova() throws Exception {
        keyguard.setIsKeyguardSecure(true);
        keyguard.setIsDeviceSecure(true);
        List<PluginResult> results = Launch.call(activity, "LocalAuth", "showAuthenticationDialog", PROMPT);
        // The plugin starts the lock screen for a result instead of answering at once, so results
        // stays empty until that result comes back.
        IntentForResult lock = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LockViewActivity.class.getName(), lock.intent.getComponent().getClassName());
        assertEquals(LocalAuth.LOCK_REQUEST, lock.requestCode);

        // The lock screen is built from the very intent the host started, so it gets the prompt
        // extras. On setup it at once asks for device credentials with AUTH_REQUEST.
        ActivityController<LockViewActivity> lockController = Robolectric.buildActivity(LockViewActivity.class, lock.intent).setup();
        LockViewActivity lockView = lockController.get();
        assertEquals("Touch to unlock", ((TextView) lockView.findViewById(R.id.textView)).getText().toString());
        IntentForResult credentials = shadowOf(lockView).getNextStartedActivityForResult();
        assertEquals(LockViewActivity.AUTH_REQUEST, credentials.requestCode);

        // A cancel and Back keep the lock screen; a tap on the layout or the image prompts again.
        shadowOf(lockView).receiveResult(credentials.intent, Activity.RESULT_CANCELED, null);
        lockView.onBackPressed();
        assertFalse(lockView.isFinishing());
        lockView.findViewById(R.id.lockViewLayout).performClick();
        assertNotNull(shadowOf(lockView).getNextStartedActivityForResult());
        lockView.findViewById(R.id.imageView).performClick();
        assertNotNull(shadowOf(lockView).getNextStartedActivityForResult());
        // None of the cancel, Back or taps answered the Cordova call.
        assertTrue(results.isEmpty());

        shadowOf(lockView).receiveResult(credentials.intent, Activity.RESULT_OK, null);
        // Only an OK from the credentials screen finishes the lock screen, and it passes RESULT_OK
        // on.
        assertTrue(lockView.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lockView).getResultCode());
        // The lock screen's own stop clears the flag that the covered host's stop set.
        main.pause().stop();
        lockController.pause().stop();
        assertFalse(d3smartmobile.wasInBackground);
        // Only now does the host receive the lock screen's result, which the plugin turns into the
        // OK answer for the pending call.
        shadowOf(activity).receiveResult(lock.intent, Activity.RESULT_OK, null);
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
    }

    @Test
    public void withoutSecureLockAnswersAnErrorOncePerBackgroundPeriod() throws Exception {
        // The keyguard is still unsecured from setup, so the call answers ERROR at once, with its
        // message as a JSON-quoted string.
        List<PluginResult> results = Launch.call(activity, "LocalAuth", "showAuthenticationDialog", PROMPT);
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        assertEquals("\"Device has no local Credentials\"", results.get(0).getMessage());

        keyguard.setIsKeyguardSecure(true);
        keyguard.setIsDeviceSecure(true);
        // The keyguard is secure now, yet a second request in the same foreground period gets no
        // answer and starts no lock screen.
        assertTrue(Launch.call(activity, "LocalAuth", "showAuthenticationDialog", PROMPT).isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Stopping the host opens a new background period, so the next request starts the lock
        // screen again.
        main.pause().stop();
        Launch.call(activity, "LocalAuth", "showAuthenticationDialog", PROMPT);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void missingArgumentThrows() {
        // A one-element array lacks the second and third prompt strings. The JSONException escapes
        // execute instead of becoming a plugin result.
        assertThrows(JSONException.class, () -> Launch.call(activity, "LocalAuth", "showAuthenticationDialog", "[\"Title\"]"));
    }
}
