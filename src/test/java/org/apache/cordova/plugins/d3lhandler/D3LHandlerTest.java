/*
 * Checks how the D3LHandler plugin reads the file the app was opened with. A VIEW intent on a .d3l
 * file, given either as a FileProvider content URI or as a file URI, comes back from get with its
 * first line as the type and the remaining lines as the list. Failures come back as ERROR with a
 * number. A VIEW of another kind of file shows a localized dialog whose button finishes the
 * activity.
 */
package org.apache.cordova.plugins.d3lhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.talvora.mobile.d3mobile.android.Launch;
import com.talvora.mobile.d3mobile.android.d3smartmobile;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class D3LHandlerTest {
    /**
     * Content URIs under this authority resolve into the app's files directory, which is where
     * write puts the files.
     */
    private static final String FILES = "content://com.talvora.mobile.d3mobile.android.fileprovider/files/";

    private static File write(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static Intent view(Uri uri, String type) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
    }

    private static String get(Intent intent) throws Exception {
        // Each get starts a fresh activity on the intent and returns only the first result, as
        // text.
        return Launch.text(Launch.call(Launch.start(intent).get(), "D3LHandler", "get", "[]").get(0));
    }

    @Test
    public void viewOfD3lFileGivesItsList() throws Exception {
        // The extension is upper-case and the MIME type generic, yet the file is still read. The
        // trailing newline adds no empty id.
        write("List.D3L", "idlist\nid1\nid2\n");
        assertEquals("OK {\"type\":\"idlist\",\"list\":[\"id1\",\"id2\"]}", get(view(Uri.parse(FILES + "List.D3L"), "application/octet-stream")));
        File hold = write("hold.d3l", "holdfile\nid3");
        assertEquals("OK {\"type\":\"holdfile\",\"list\":[\"id3\"]}", get(view(Uri.fromFile(hold), "application/d3")));
    }

    @Test
    public void errorsComeBackAsCodes() throws Exception {
        // Codes as these cases show them: 0 with no VIEW intent, 3 for an unknown first line, 2
        // for a single line of a mebibyte, and 4 for a file that does not exist.
        assertEquals("ERROR 0", get(new Intent(Intent.ACTION_MAIN)));
        write("bad.d3l", "something\nid1");
        assertEquals("ERROR 3", get(view(Uri.parse(FILES + "bad.d3l"), "application/d3")));
        // 1024 * 1024 = 1,048,576 characters, all on one line after the type.
        char[] line = new char[1024 * 1024];
        Arrays.fill(line, 'x');
        write("long.d3l", "idlist\n" + new String(line));
        assertEquals("ERROR 2", get(view(Uri.parse(FILES + "long.d3l"), "application/d3")));
        assertEquals("ERROR 4", get(view(Uri.parse(FILES + "missing.d3l"), "application/d3")));
    }

    @Test
    public void viewOfAnotherFileShowsTheErrorDialog() throws Exception {
        write("a.txt", "text");
        d3smartmobile activity = Launch.start(view(Uri.parse(FILES + "a.txt"), "text/plain")).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cannot open file a.txt.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted, before the check that the
        // activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // Changes the JVM default locale, so the next start shows the German text of the same
        // message.
        Locale.setDefault(Locale.GERMAN);
        Launch.start(view(Uri.parse(FILES + "a.txt"), "text/plain"));
        assertEquals("Die Datei a.txt kann nicht geöffnet werden.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
