package com.talvora.mobile.d3mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, outside the plain test run: starts d3smartmobile under Robolectric with an
 * intent from the system properties d3.action, d3.data, d3.type and d3.stream (a plain MAIN launch
 * when none is given) and, when d3.plugin and d3.call are given, calls that plugin action with the
 * JSON array d3.args as the page's cordova.exec would. The tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    public static ActivityController<d3smartmobile> start(Intent intent) throws Exception {
        // Each test has a files dir of its own, as a new process would: FileProvider forgets the
        // paths it cached statically for the last one.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        return Robolectric.buildActivity(d3smartmobile.class, intent).setup();
    }

    public static String lastUrl(d3smartmobile activity) {
        // CordovaActivity gives its web view the id 100.
        return shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
    }

    /** Calls a plugin action and returns the results it sent; INVALID_ACTION when it declines. */
    public static List<PluginResult> call(d3smartmobile activity, String plugin, String action, String args)
            throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        CordovaWebView appView = (CordovaWebView) field.get(activity);
        final List<PluginResult> results = new ArrayList<PluginResult>();
        CallbackContext callback = new CallbackContext(action, appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        if (!appView.getPluginManager().getPlugin(plugin).execute(action, new JSONArray(args), callback)) {
            results.add(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        return results;
    }

    /** A result as its status and message, the way the launcher prints it. */
    public static String text(PluginResult result) {
        return PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage();
    }

    @Test
    public void run() throws Exception {
        Intent intent = new Intent(System.getProperty("d3.action", Intent.ACTION_MAIN));
        String data = System.getProperty("d3.data"), type = System.getProperty("d3.type");
        String stream = System.getProperty("d3.stream");
        if (data != null || type != null) intent.setDataAndType(data == null ? null : Uri.parse(data), type);
        if (stream != null) intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(stream));
        d3smartmobile activity = start(intent).get();
        System.out.println("page: " + lastUrl(activity));
        String plugin = System.getProperty("d3.plugin");
        if (plugin == null) return;
        // {files} in the arguments stands for the app's private files directory.
        String args = System.getProperty("d3.args", "[]").replace("{files}", activity.getFilesDir().getPath());
        for (PluginResult result : call(activity, plugin, System.getProperty("d3.call"), args)) {
            System.out.println("result: " + text(result));
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            Intent chosen = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("started: " + started.toUri(0) + (chosen == null ? "" : " over " + chosen.toUri(0) + " " + chosen.getExtras()));
        }
    }
}
