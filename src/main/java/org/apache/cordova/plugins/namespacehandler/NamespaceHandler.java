/*
 * Holds the link from the latest incoming intent whose URI scheme is d3 or d3config, and returns
 * it to JavaScript when the get action is called. onNewIntent stores the full URI string in data,
 * and execute reads it, strips the scheme and replies. Until a matching intent arrives, get
 * answers with an error.
 */
package org.apache.cordova.plugins.namespacehandler;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class NamespaceHandler extends CordovaPlugin {
	
	private static final String TAG = "NamespaceHandler";
	
	private static final int ERROR_NO_DATA = 0;
	private static final int ERROR_IOERROR = 1;
	private static final int ERROR_TOO_LONG = 2;
	private static final int ERROR_FORMAT = 3;
	private static final int ERROR_NOT_FOUND = 4;
	private int errorCode = ERROR_NO_DATA;
    private String data;
    private List<String> ids;
	

	public NamespaceHandler() {
		LOG.i(TAG, "intent created");
	}

    @Override
    public void onNewIntent(Intent intent) {
        Uri uri = intent.getData();
		LOG.i(TAG, "intent data:" + intent.getData());
		// Any other scheme, or an intent without data, clears the stored link, so a later get
		// fails.
		if (uri != null && (uri.getScheme().equals("d3") || uri.getScheme().equals("d3config"))) {
			data = uri.toString();
		} else {
            data = "";
        }
    }

	@Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

		Log.i(TAG, action);
		if ("get".equalsIgnoreCase(action)) {
			PluginResult result = null; 

			// Null before any intent, empty after a non-matching one.
			if (data == null || data.isEmpty()) {
				result = new PluginResult(PluginResult.Status.ERROR, "no d3-intent yet");
			} else {
                // strip the "d3config://" or "d3://" prefix; data keeps the whole link
                String link;
                if (data.startsWith("d3config")) {
                    link = "config" + data.substring(11);
                } else {
                    link = data.substring(5);
                }
                LOG.i(TAG, "return result");
                result = new PluginResult(PluginResult.Status.OK, link);
			}
            callbackContext.sendPluginResult(result);

			return true;
		} else {
            // Returning false tells Cordova the action is unknown.
            return false;
        }
	}

}
