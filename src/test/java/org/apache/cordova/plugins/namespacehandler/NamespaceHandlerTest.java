/*
 * Checks that the NamespaceHandler plugin hands the page the link the app was started with. A d3
 * link gives the part after "//", and a d3config link gives the same part prefixed with "config".
 * get returns the link on every call. A MAIN start, or a later non-d3 link delivered through
 * onNewIntent, answers an error.
 */
package org.apache.cordova.plugins.namespacehandler;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.talvora.mobile.d3mobile.android.Launch;
import com.talvora.mobile.d3mobile.android.d3smartmobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NamespaceHandlerTest {

    private static String get(d3smartmobile activity) throws Exception {
        return Launch.text(Launch.call(activity, "NamespaceHandler", "get", "[]").get(0));
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void getReturnsTheLinkEveryTime() throws Exception {
        d3smartmobile activity = Launch.start(view("d3://abc/def")).get();
        // The '/' in the message comes out as "\/" through JSON quoting.
        assertEquals("OK \"abc\\/def\"", get(activity));
        activity = Launch.start(view("d3config://abc/def")).get();
        assertEquals("OK \"configabc\\/def\"", get(activity));
        // A second get gives the same link, so reading it does not use it up.
        assertEquals("OK \"configabc\\/def\"", get(activity));
    }

    @Test
    public void noLinkOrAnotherOneIsAnError() throws Exception {
        assertEquals("ERROR \"no d3-intent yet\"", get(Launch.start(new Intent(Intent.ACTION_MAIN)).get()));
        // A running app gets the later intent through onNewIntent.
        ActivityController<d3smartmobile> app = Launch.start(view("d3://abc"));
        app.newIntent(view("https://example.org/"));
        // Once the https link has arrived, get answers the error even though the start carried a
        // d3 link.
        assertEquals("ERROR \"no d3-intent yet\"", get(app.get()));
    }
}
