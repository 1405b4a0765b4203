/*
 * Drives the launcher activity through Launch.start and checks what it does: the page it loads,
 * the device-token file it keeps in its private files directory, and the JavaScript document
 * events its key handler pushes into the web view. Both tests start from a plain MAIN intent.
 * Launch.lastUrl reads what the web view last loaded, so each pushed event replaces the page URL
 * as the thing read.
 */
package com.talvora.mobile.d3mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class d3smartmobileTest {

    @Test
    public void startLoadsThePageAndKeepsTheDeviceToken() throws Exception {
        d3smartmobile activity = Launch.start(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals("file:///android_asset/www/index.android.html", Launch.lastUrl(activity));
        File token = new File(activity.getFilesDir(), "deviceToken.txt");
        String first = new String(Files.readAllBytes(token.toPath()), "UTF-8");
        assertEquals(36, first.length());
        // A second start within the same test uses the same files directory, so equal content
        // shows that a later start keeps the token the first one wrote.
        Launch.start(new Intent(Intent.ACTION_MAIN));
        assertEquals(first, new String(Files.readAllBytes(token.toPath()), "UTF-8"));
    }

    @Test
    public void hardwareKeysFireDocumentEvents() throws Exception {
        d3smartmobile activity = Launch.start(new Intent(Intent.ACTION_MAIN)).get();
        int[] keys = {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SEARCH};
        String[] events = {"backbutton", "menubutton", "searchbutton"};
        // keys and events are parallel arrays: index i pairs a key code with the document event
        // its key-up must fire, and onKeyUp returns true for each key it handles.
        for (int i = 0; i < keys.length; i++) {
            assertTrue(activity.onKeyUp(keys[i], new KeyEvent(KeyEvent.ACTION_UP, keys[i])));
            assertEquals("javascript:cordova.fireDocumentEvent('" + events[i] + "');", Launch.lastUrl(activity));
        }
        // A key outside the three is not handled, so onKeyUp reports false.
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
    }
}
