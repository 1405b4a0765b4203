/*
 * Tests the FileUtil plugin's actions through the running activity. get describes a file shared in
 * with an ACTION_SEND intent. openWith and shareWith start a chooser over a content URI for a file
 * in the app's files. getMime describes a content URI, and getSize sums the bytes of a document's
 * files. call flattens results into "STATUS message;" strings, so one assertion covers every
 * result a call sent, and therefore their count. Files are written into the app's files directory,
 * which Launch.start gives each test afresh.
 */
package org.apache.cordova.plugins.fileutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.talvora.mobile.d3mobile.android.Launch;
import com.talvora.mobile.d3mobile.android.d3smartmobile;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    private static final String FILES = "content://com.talvora.mobile.d3mobile.android.fileprovider/files/";
    /**
     * A content URI outside the app's provider. It is used for a cursor with no rows and for a URI
     * no provider answers.
     */
    private static final String OTHER = "content://other.app/doc.pdf";

    private static File write(String name, int bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        file.getParentFile().mkdirs();
        // The file holds that many zero bytes, and only its length matters to getSize.
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    private static String call(d3smartmobile activity, String action, String args) throws Exception {
        StringBuilder text = new StringBuilder();
        for (PluginResult result : Launch.call(activity, "FileUtil", action, args)) {
            // The ';' after each result makes any second result visible in the string, so the
            // assertions also pin down that exactly one was sent.
            text.append(Launch.text(result)).append(';');
        }
        return text.toString();
    }

    private static d3smartmobile share(String name) throws Exception {
        write(name, 4);
        // The share carries a content URI in EXTRA_STREAM with type application/pdf, as another
        // app sending the file would.
        return Launch.start(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse(FILES + name))).get();
    }

    /** Calls the action on doc.pdf in the app's files; returns the intent inside the chooser it started. */
    private static Intent chosen(String action, String mimeType) throws Exception {
        d3smartmobile activity = Launch.start(new Intent(Intent.ACTION_MAIN)).get();
        String file = Uri.fromFile(write("doc.pdf", 4)).toString();
        // The action is given a file URI, yet the chooser's inner intent carries the FileProvider
        // content URI for it, as the callers check.
        assertEquals("OK \"OK\";", call(activity, action, "[{\"mime-type\":\"" + mimeType + "\",\"content\":\"" + file + "\"}]"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Select", chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void getReturnsTheSharedFile() throws Exception {
        assertEquals("OK {\"mimeType\":\"application\\/pdf\",\"name\":\"doc.pdf\",\"content\":\"" + FILES.replace("/", "\\/")
                + "doc.pdf\"};", call(share("doc.pdf"), "get", "[]"));
        // A shared .d3l file is not described: get answers an empty string, as with no share at
        // all.
        assertEquals("OK \"\";", call(share("list.d3l"), "get", "[]"));
        assertEquals("OK \"\";", call(Launch.start(new Intent(Intent.ACTION_MAIN)).get(), "get", "[]"));
        // a provider that finds no row for the shared URI
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Uri.parse(OTHER), new RoboCursor());
        // With no row, name is empty and the mimeType key is absent, while content keeps the
        // shared URI.
        assertEquals("OK {\"name\":\"\",\"content\":\"" + OTHER.replace("/", "\\/") + "\"};", call(Launch.start(new Intent(Intent.ACTION_SEND)
                .setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.parse(OTHER))).get(), "get", "[]"));
    }

    @Test
    public void openWithShowsAChooserOverTheContentUri() throws Exception {
        // An empty mime-type takes the file's type, here application/pdf. A given type, as
        // text/plain below, is used instead.
        Intent view = chosen("openWith", "");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(FILES + "doc.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
        assertEquals("text/plain", chosen("openWith", "text/plain").getType());
    }

    @Test
    public void shareWithShowsAChooserOverSend() throws Exception {
        Intent send = chosen("shareWith", "");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send intent is text/html even for a PDF with an empty mime-type.
        assertEquals("text/html", send.getType());
        assertEquals(Uri.parse(FILES + "doc.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void getMimeDescribesAContentUri() throws Exception {
        write("doc.pdf", 4);
        // Keys come in the order name, content, mimeType, unlike get. org.json writes '/' as '\/',
        // hence the replace on FILES.
        assertEquals("OK {\"name\":\"doc.pdf\",\"content\":\"" + FILES.replace("/", "\\/") + "doc.pdf\",\"mimeType\":\"application\\/pdf\"};",
                call(Launch.start(new Intent(Intent.ACTION_MAIN)).get(), "getMime", "[{\"content\":\"" + FILES + "doc.pdf\"}]"));
        // a URI that no provider answers
        assertEquals("OK {\"content\":\"" + OTHER.replace("/", "\\/") + "\"};",
                call(Launch.start(new Intent(Intent.ACTION_MAIN)).get(), "getMime", "[{\"content\":\"" + OTHER + "\"}]"));
    }

    @Test
    public void getSizeAddsUpTheFilesOfADocumentType() throws Exception {
        // The folder path is built from hashD3, docId and type, and Doc1 and PDF match doc1 and
        // pdf despite case. Only Doc1/PDF counts: a (3) + sub/b (4) = 7, so nested folders add in,
        // while html/c and Doc2's d do not.
        write("files/offline/h1/Doc1/PDF/a", 3);
        write("files/offline/h1/Doc1/PDF/sub/b", 4);
        write("files/offline/h1/Doc1/html/c", 5);
        write("files/offline/h1/Doc2/pdf/d", 6);
        d3smartmobile activity = Launch.start(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals("OK \"7\";", call(activity, "getSize", "[{\"docId\":\"doc1\",\"type\":\"pdf\",\"hashD3\":\"h1\"}]"));
        // No folder for hash h2 gives "0", not an error.
        assertEquals("OK \"0\";", call(activity, "getSize", "[{\"docId\":\"doc1\",\"type\":\"pdf\",\"hashD3\":\"h2\"}]"));
    }

    @Test
    public void missingArgumentsAndUnknownActionsAreInvalid() throws Exception {
        d3smartmobile activity = Launch.start(new Intent(Intent.ACTION_MAIN)).get();
        String file = Uri.fromFile(write("doc.pdf", 4)).toString();
        // An empty array has no options object, and the plugin answers INVALID_ACTION.
        assertEquals("INVALID_ACTION \"Invalid action\";", call(activity, "openWith", "[]"));
        // one answer each, and no action on what is missing
        assertEquals("INVALID_ACTION \"Invalid action\";", call(activity, "openWith", "[{\"content\":\"" + file + "\"}]"));
        // shareWith lacks content here, and below getSize lacks type and hashD3.
        assertEquals("INVALID_ACTION \"Invalid action\";", call(activity, "shareWith", "[{\"mime-type\":\"\"}]"));
        assertEquals("INVALID_ACTION \"Invalid action\";", call(activity, "getSize", "[{\"docId\":\"doc1\"}]"));
        // None of the rejected calls started a chooser.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // copy is not an action of this plugin and gets the same answer.
        assertEquals("INVALID_ACTION \"Invalid action\";", call(activity, "copy", "[{\"mime-type\":\"\",\"content\":\"" + file + "\"}]"));
    }
}
