/*
 * Hosts the Cordova web app. On creation it loads the bundled Android start page into the web
 * view, passes the launch intent to the plugins, and makes sure a random per-install token file
 * exists in private storage. Releases of the hardware back, menu and search keys become JavaScript
 * document events instead of getting native handling. The public static wasInBackground flag is
 * shared with the local-authentication plugin and its lock screen: it starts true, is set true
 * again whenever this activity stops, and is cleared by those classes once a credential prompt has
 * been dealt with.
 */
package com.talvora.mobile.d3mobile.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.talvora.mobile.d3mobile.localauth.LocalAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;
import org.json.JSONArray;

public class d3smartmobile extends CordovaActivity  
{
	private JSONArray jsonArray;
	String FILENAME = "deviceToken.txt";

    /**
     * LocalAuth reads and clears this flag, so a credential prompt only starts after a fresh
     * launch or after this activity has stopped.
     */
    public static boolean wasInBackground = true;

    LocalAuth authPlugin = new LocalAuth();

	/**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Hardware volume keys adjust the ringer stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_RING);
		Intent intent = getIntent();
        super.init();
        super.loadUrl("file:///android_asset/www/index.android.html");
    	// Hands the launch intent to the plugins, so any plugin that reacts to new intents also
    	// sees the one that started the app.
    	appView.getPluginManager().onNewIntent(intent);

        try {
            writeDeviceTokenIfNotExist();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Forwards hardware key presses to the web view as document events.
	 */
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    LOG.d(TAG, "KeyUp has been triggered on the view" + keyCode);
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// Returning true consumes the key, so the page's backbutton handler decides what back
	    	// does rather than the platform.
	    	this.loadUrl("javascript:cordova.fireDocumentEvent('backbutton');");
	    	return true;
	    }
	    // If menu button has been pressed
	    if(keyCode == KeyEvent.KEYCODE_MENU) {
	    	this.loadUrl("javascript:cordova.fireDocumentEvent('menubutton');");
	    	return true;
	    }
	    // If search button has been pressed - keycode 84
	    if(keyCode == KeyEvent.KEYCODE_SEARCH) {
	    	this.loadUrl("javascript:cordova.fireDocumentEvent('searchbutton');");
	    	return true;
	    }
	    else {
	    	// Other keys are not consumed and get the default handling.
	    	return false;
	    }
	}
	
	/**
	 * Called when the app should be destroyed.
	 */
	@Override
    public void onDestroy()
    {
    	super.onDestroy();
    }
	
	@Override
    protected void onRestart() {
        super.onRestart();
    }

	@Override
    protected void onResume() {
		
		super.onResume();
    }
	
	@Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop(){
        // Marks the next return to the app as coming back from the background, which lets
        // LocalAuth prompt again.
        wasInBackground = true;
        super.onStop();
    }
    
	public Object onMessage(String id, Object data){
		Object ret = super.onMessage(id, data);
		if("onPageFinished".equalsIgnoreCase(id)){
			// The array is injected only when it is set, and the page then sees it as
			// window.idlist after each page load.
			if(jsonArray != null) {
				Log.i(TAG, "onPageFinished -> " + jsonArray.toString());		
				this.loadUrl("javascript:window.idlist="+jsonArray.toString());
			}
		}
		Log.i(TAG, String.valueOf(ret));				
		return ret;
	}
    
	/**
	 * Called when the orientation of the device changes (horizontal/vertical).
	 * 
	 * @param newConfig
	 *            The new configuration for the device.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
    /**
     * Called when the system is running low on memory.
     */
	@Override
    public void onLowMemory() { super.onLowMemory(); }

	private void writeDeviceTokenIfNotExist() throws IOException {
		// An existing file is left untouched, so the token written on first launch stays the same
		// on later launches. An IO failure is only printed and startup continues.
		if (new File(getFilesDir(), FILENAME).exists()) return;
		FileOutputStream out = openFileOutput(FILENAME, MODE_PRIVATE);
		try {
			out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
