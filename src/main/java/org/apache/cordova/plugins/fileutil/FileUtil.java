/*
 * Connects file hand-offs between Android and JavaScript. onNewIntent records a file shared into
 * the app as a JSON object of mimeType, content Uri and name in jo, but sets jo to null for D3L
 * files so they are left to the D3L handler. execute checks the JavaScript arguments on the UI
 * thread, copies them into the shared fields mimeType, content, docId, type and hashValue, then
 * dispatches. openWith and shareWith build chooser intents through a FileProvider Uri, get returns
 * jo, getMime describes a given content Uri and also replaces jo, and getSize adds up bytes in an
 * offline folder. The fields outlive each call, so values from one call remain visible to the
 * next.
 */
package org.apache.cordova.plugins.fileutil;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtil extends CordovaPlugin {
	private static final String TAG = "FileUtil";
	private static final String OPEN_WITH = "openWith";
	private static final String SHARE_WITH = "shareWith";
	private static final String GET = "get";
	private static final String SET = "set";
	private static final String GET_SIZE = "getSize";
	/**
	 * mimeType and content come from the latest execute arguments and are read by show, send and
	 * getMime.
	 */
	private String mimeType, content;
	private String docId, type, hashValue;
	/**
	 * jo holds the last received or queried file description; when it is null, get answers with an
	 * empty string.
	 */
	private JSONObject jo;

	public FileUtil() {

	}

	@Override
	public void onNewIntent(Intent intent) {
		String action = intent.getAction();
		String type = intent.getType();
		LOG.i(TAG, "intent action: " + intent.getAction());
		LOG.i(TAG, "intent type: " + intent.getType());
		// Any SEND intent is handled, but SENDTO only when it has a type other than
		// "application/d3" (case ignored); VIEW intents are not handled here.
		if (Intent.ACTION_SEND.equals(action) || (Intent.ACTION_SENDTO.equals(action) && type != null && !"application/d3".equalsIgnoreCase(type))) {
			Uri intentUri = intent.getData();
			if (intentUri == null) {
				Bundle extras = intent.getExtras();
				intentUri = (Uri) extras.get(Intent.EXTRA_STREAM);
			}
			LOG.i(TAG, "intent uri: " + intentUri);
			if (intentUri != null) {
				// jo is replaced before the file is checked, so an earlier file's data is gone
				// even if this one turns out to be D3L.
				jo = new JSONObject();
				ContentResolver contentResolver = cordova.getActivity().getContentResolver();
				try {
					String filename = "";
					String intentString = "";
					String mimeType = contentResolver.getType(intentUri);
					LOG.i(TAG, "mime-type from contentresolver: " + mimeType);
					jo.put("mimeType", mimeType);
					Cursor cursor = contentResolver.query(intentUri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
					if(cursor ==null) {
						LOG.i(TAG, "query is null");
						intentString = intentUri.toString();
						jo.put("content", intentUri);
						// Without a cursor, only a "file:" Uri yields a name for the D3L test, and
						// no "name" key is stored in this branch.
						if (intentString.startsWith("file:")) {
							filename = intentUri.toString().substring(intentUri.toString().lastIndexOf('/') + 1);
						}
						if (isD3lFile(filename)) {
							LOG.i(TAG, "sharing d3l makes no sense!? I'll open the file");
							jo = null;
						}
					} else {
						boolean first = cursor.moveToFirst();
						// If the cursor has no row, filename stays "" and jo still gets name ""
						// and the content Uri.
						if (first) filename = cursor.getString(0);
						cursor.close();
						LOG.i(TAG, "display name is "+filename );
						if (isD3lFile(filename)) {
							LOG.i(TAG, "sharing d3l makes no sense!? I'll open the file");
							jo = null;
						} else {
							jo.put("name", filename);
							if(first){
								jo.put("content", intentUri);
								LOG.i(TAG, "intent uri: "+jo.toString(4));
							}else{
								jo.put("content", intentUri);
								LOG.i(TAG, "first is false");
							}
						}
					}
				} catch (JSONException e) {
					Log.w(TAG, e.getMessage());
				}
			}
		}
	}

	/**
	 * A null name is treated as not D3L; the same four suffix spellings as the D3L handler are
	 * accepted.
	 */
	private boolean isD3lFile(String filename) {
		if (filename == null) return false;
		return filename.endsWith(".d3l") || filename.endsWith(".D3L") || filename.endsWith(".d3L") || filename.endsWith(".D3l");
	}

	// receive calls from Java script (JS)
	@Override
	public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
		// execute returns true at once; the result reaches JavaScript through callbackContext once
		// the Runnable has run on the UI thread.
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				LOG.i("IntentChooser", action);
				LOG.i("IntentChooser", "data: " + (data == null ? "null" : data.toString()));
				JSONObject args = null;
				// "get" and "set" skip argument parsing; "set" has no branch in the dispatch below
				// and is answered with INVALID_ACTION.
				if (!GET.equalsIgnoreCase(action) && !SET.equalsIgnoreCase(action)) {
					try {
						args = data.getJSONObject(0);
					} catch (JSONException ex) {
						// Missing content data param.
						Log.d("IntentChooser", "Missing parameters: mime-type and content are required");
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
						return;
					}
					// openWith and shareWith must supply "mime-type"; getMime and getSize need
					// none.
					if (!"getMime".equalsIgnoreCase(action) && !GET_SIZE.equalsIgnoreCase(action)) {
						try {
							mimeType = args.getString("mime-type");
						} catch (JSONException ex) {
							// Missing mimetype data param.
							Log.d("IntentChooser", "Missing MIME Type: the mime-type parameter is required");
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
							return;
						}
					}
					// getSize needs "docId", "type" and "hashD3", while every other action with
					// arguments needs "content".
					if (GET_SIZE.equalsIgnoreCase(action)) {
						try {
							docId = args.getString("docId");
							type = args.getString("type");
							hashValue = args.getString("hashD3");
						} catch (JSONException ex) {
							// Missing size data params.
							Log.d("IntentChooser", "Missing Content: the content parameter is required");
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
							return;
						}
					} else {
						try {
							content = args.getString("content");
						} catch (JSONException ex) {
							// Missing content data param.
							Log.d("IntentChooser", "Missing Content: the content parameter is required");
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
							return;
						}
					}

				}
				PluginResult result;
				if (OPEN_WITH.equalsIgnoreCase(action)) {
					result = show();
				} else if (SHARE_WITH.equalsIgnoreCase(action)) {
					result = send();
				} else if (GET.equalsIgnoreCase(action)) {
					result = get();
				} else if ("getMime".equalsIgnoreCase(action)) {
					result = getMime();
				} else if (GET_SIZE.equalsIgnoreCase(action)) {
					// hashValue is not passed here; getSize reads it from the field set just
					// above.
					result = getSize(docId, type);
				} else {
					// Invalid action
					Log.d("IntentChooser", "Invalid action");
					result = new PluginResult(PluginResult.Status.INVALID_ACTION);
				}
				callbackContext.sendPluginResult(result);
			}
		});
		return true;
	}

	/**
	 * content is parsed as a Uri and its display name read if the query returns a row. Because
	 * org.json's put removes the key for a null value, a missing name or resolver type leaves
	 * "name" or "mimeType" out of the result.
	 */
	private PluginResult getMime() {
		jo = new JSONObject();
		ContentResolver contentResolver = cordova.getActivity().getContentResolver();
		Uri uri = Uri.parse(content);
		Cursor cursor = contentResolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		String name = null;
		if(cursor ==null) {
			LOG.i(TAG, "query is null");
		} else {
			if (cursor.moveToFirst()) name = cursor.getString(0);
			cursor.close();
		}
		LOG.i(TAG, "display name is "+name );
		try {
			jo.put("name", name);
			jo.put("content", content);
			String mimeType = contentResolver.getType(uri);
			jo.put("mimeType", mimeType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("IntentChooser", "getMime() "+jo.toString());
		return new PluginResult(PluginResult.Status.OK, jo);
	}

	private PluginResult get() {
		if (jo != null) {
			Log.i("IntentChooser", "get() " + jo.toString());
			return new PluginResult(PluginResult.Status.OK, jo);
		}
		Log.i("IntentChooser", "get() null");
		return new PluginResult(PluginResult.Status.OK, "");
	}

	/**
	 * With a files directory of "/data/data/pkg/files" and hashD3 "abc", the folder searched is
	 * "/data/data/pkg/files/files/offline/abc".
	 */
	private PluginResult getSize(String docId, String type) {
		String path = cordova.getActivity().getFilesDir().getAbsolutePath();
		path += "/files/offline/";
		path += hashValue;
		File file = new File(path);

		long size = getFolderSize(docId, type, file);
		return new PluginResult(PluginResult.Status.OK, "" + size);
	}

	/**
	 * Inside the hash folder, a child named like docId (case ignored) is searched for a child
	 * named like type, and only those folders are added up. For example ".../abc/DOC1/pdf" counts
	 * for docId "doc1" and type "PDF"; a missing hash folder gives 0.
	 */
	private long getFolderSize(String docId, String type, File dir) {
		long size = 0;
		if (!dir.exists()) return size;
		for (File file : dir.listFiles()) {
			if (file.getName().equalsIgnoreCase(docId)) {
				if (file.list() != null) {
					try {
						for (File file2 : file.listFiles()) {
							if (file2.getName().equalsIgnoreCase(type)) {
								size += getFolderSize(file2);
							}
						}
					} catch (NullPointerException npe) {
						Log.i("FileUtilPlugin", "Error while getting size of null");
					}
				}
			}
		}
		Log.i("SIZE", "Size for id: " + docId + "and type: " + type + " is: " + size);
		return size;
	}

	/**
	 * Adds the lengths of regular files and recurses into everything else, so only file bytes
	 * count. A path whose list() is null, such as a plain file, contributes 0.
	 */
	private long getFolderSize(File file) {
		long size = 0;
		if (file.list() == null) return size;
		try {
			for (File file2 : file.listFiles()) {
				if (file2.isFile()) {
					size += file2.length();

				} else
					size += getFolderSize(file2);
			}
		} catch (NullPointerException npe) {
			Log.i("FileUtilPlugin", "Error while getting size of null 2");
		}

		return size;
	}

	private PluginResult show() {
		try {
			Log.d("IntentChooser", "Called correctly with action: openWith");
			Intent openWithIntent = new Intent(Intent.ACTION_VIEW);
			Uri uri = getUriFromContentProvider(content);
			// An empty, missing or "application/octet-stream" type is guessed from the content
			// string's extension, so ".../report.pdf" becomes "application/pdf"; with no guess it
			// falls back to "application/octet-stream".
			if (mimeType == null || mimeType.equalsIgnoreCase("") || mimeType.equalsIgnoreCase("application/octet-stream")) {
				mimeType = URLConnection.guessContentTypeFromName(content);
				if (mimeType == null) {
					mimeType = "application/octet-stream";
				}
			}
			// The read grant lets the app chosen in the chooser open the FileProvider Uri;
			// setFlags replaces any earlier flags.
			openWithIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			openWithIntent.setDataAndType(uri, mimeType);
			cordova.getActivity().startActivity(Intent.createChooser(openWithIntent, "Select"));
			return new PluginResult(PluginResult.Status.OK);
		} catch (IOException e) {
			e.printStackTrace();
			return new PluginResult(PluginResult.Status.ERROR);
		}
	}

	private PluginResult send() {
		try {
			Log.d("IntentChooser", "Called correctly with action: send");
			Intent importIntent = new Intent(Intent.ACTION_SEND);
			// The share intent always uses "text/html" with an empty title and subject, whatever
			// "mime-type" the caller passed.
			importIntent.setType("text/html");
			importIntent.putExtra(Intent.EXTRA_TITLE, "");
			importIntent.putExtra(Intent.EXTRA_SUBJECT, "");
			importIntent.putExtra(Intent.EXTRA_STREAM, getUriFromContentProvider(content));
			cordova.getActivity().startActivity(Intent.createChooser(importIntent, "Select"));
			return new PluginResult(PluginResult.Status.OK);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new PluginResult(PluginResult.Status.ERROR);
	}

	private Uri getUriFromContentProvider(String path) throws IOException {
		Uri uri = Uri.parse(path);
		File model = new File(uri.getPath());
		return FileProvider.getUriForFile(cordova.getActivity(), cordova.getActivity().getPackageName() + ".fileprovider", model);
	}
}
