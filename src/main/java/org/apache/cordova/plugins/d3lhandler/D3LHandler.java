/*
 * Reads a D3L list file handed to the app by an intent and keeps the parsed result for JavaScript
 * to fetch. onNewIntent finds the content Uri in the intent data or in the EXTRA_STREAM extra. It
 * accepts the file if the provider reports "application/d3" or the display name ends in ".d3l",
 * and passes the stream to handleFile. handleFile stores either a header type plus id lines
 * through setD3LObject, or an error code through markD3LObjectInvalid. A later "get" call to
 * execute reports whichever state was stored last.
 */
package org.apache.cordova.plugins.d3lhandler;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class D3LHandler extends CordovaPlugin {
	private static final String TAG = "D3LHandler";

	/**
	 * These codes become the numeric payload of the ERROR result in execute; ERROR_NO_DATA (0) is
	 * what a "get" returns before any file has been parsed.
	 */
	private static final int ERROR_NO_DATA = 0;
	private static final int ERROR_IOERROR = 1;
	private static final int ERROR_TOO_LONG = 2;
	private static final int ERROR_FORMAT = 3;
	private static final int ERROR_NOT_FOUND = 4;
	
	/**
	 * type, ids and invalid are written together by setD3LObject; while invalid is true, type and
	 * ids are not reported.
	 */
	private String type;
	private List<String> ids;
	private boolean invalid;
	private int errorCode = ERROR_NO_DATA;

	public D3LHandler() {
		invalid = true;
		LOG.i(TAG, "intent created");

	}

	@Override
	public void onNewIntent(Intent intent) {
		String action = intent.getAction();
		String type = intent.getType();
		LOG.i(TAG, "intent action: " + intent.getAction());
		LOG.i(TAG, "intent type: " + intent.getType());
		// Intents without a MIME type are ignored and leave the stored state unchanged.
		if (type != null) {
			Uri intentUri = intent.getData();
			// Send-style intents carry the file as the EXTRA_STREAM extra rather than as data, so
			// that is the second place to look.
			if (intentUri == null) {
				Bundle extras = intent.getExtras();
				intentUri = (Uri) extras.get(Intent.EXTRA_STREAM);
			}
			InputStream inputStream = null;
			LOG.i(TAG, "" + intentUri);
			if (intentUri != null) {
				LOG.i(TAG, "intent uri: " + intentUri);
				try {
					ContentResolver contentResolver = cordova.getActivity().getContentResolver();
					String mimeType = contentResolver.getType(intentUri);
					Log.i(TAG, "mime-type from D3L: " + mimeType);
					Log.i(TAG, "intent.getType in D3L: " + intent.getType());
					
					// When the provider does not report "application/d3", the file name decides:
					// the display name column, or for a "file:" Uri with no cursor the last path
					// segment.
					if (mimeType == null || !mimeType.equals("application/d3")) {
						String filename = "";
						Cursor cursor = contentResolver.query(intentUri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
						if(cursor ==null) {
							LOG.i(TAG, "query is null");
							String intentString = intentUri.toString();
							if (intentString.startsWith("file:")) {
								filename = intentUri.toString().substring(intentUri.toString().lastIndexOf('/') + 1);
							}
						}else{
							if (cursor.moveToFirst() && !cursor.isNull(0)) filename = cursor.getString(0);
							cursor.close();
							LOG.i(TAG, "display name is "+filename );
						}
						// The suffix test covers the four upper and lower case spellings of
						// ".d3l".
						if (filename.endsWith(".d3l")||filename.endsWith(".D3L")||filename.endsWith(".d3L")||filename.endsWith(".D3l")) {
							inputStream = contentResolver.openInputStream(intentUri);
							handleFile(inputStream);
						}else{
							// Only a VIEW intent shows the error dialog, and its OK button
							// finishes the whole activity; other actions drop an unknown file
							// silently.
							if (Intent.ACTION_VIEW.equals(action)) {
								final String errorMsg;
								final String errorTitle;
								// German text is used when the default locale's language is "de",
								// English otherwise.
								if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
								errorTitle = "Fehler";
								errorMsg = "Die Datei " +filename+ " kann nicht geöffnet werden.";
								}else{
								errorTitle = "Error";
								errorMsg = "Cannot open file "+filename+".";
								}
								AlertDialog alertDialog = new AlertDialog.Builder(cordova.getActivity()).create();
								alertDialog.setTitle(errorTitle);
								alertDialog.setMessage(errorMsg);
								alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										cordova.getActivity().finish();
									}
								});
								
								alertDialog.show();
							}
						}
					} else {
						inputStream = contentResolver.openInputStream(intentUri);
						handleFile(inputStream);
					}
				} catch (FileNotFoundException e) {
					// A stream that cannot be opened is recorded as ERROR_NOT_FOUND, so a later
					// "get" reports code 4.
					markD3LObjectInvalid(ERROR_NOT_FOUND);
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							// ignore
						}
					}
				}
			}

		}
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		try {
			Log.i(TAG, action);
			// Only "get" (any case) is answered; any other action returns false and sends no
			// callback.
			if ("get".equalsIgnoreCase(action)) {
				PluginResult result;
				if (invalid) {
					result = new PluginResult(Status.ERROR, errorCode);
				} else {
					JSONObject d3lObject = new JSONObject();
					d3lObject.put("type", type);
					JSONArray jsonIdList = new JSONArray();
					// ids is non-null here because invalid becomes false only in setD3LObject,
					// which sets ids at the same time.
					for (String id : ids) {
						jsonIdList.put(id);
					}
					d3lObject.put("list", jsonIdList);
					result = new PluginResult(Status.OK, d3lObject);
				}

				callbackContext.sendPluginResult(result);
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			Log.w(TAG, e);

		}
		return false;
	}

	private void setD3LObject(String type, List<String> ids) {
		this.type = type;
		this.ids = ids;
		this.invalid = false;
	}

	/**
	 * The old type and ids are kept in the fields but hidden by the invalid flag.
	 */
	private void markD3LObjectInvalid(int errorCode) {
		this.errorCode = errorCode;
		this.invalid = true;
	}

	/**
	 * The first line must be exactly "idlist" or "holdfile", and each further line becomes one id.
	 * An empty stream gives a null header and ends as ERROR_FORMAT.
	 */
	private void handleFile(InputStream inputStream) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream));
			String header = reader.readLine();

			if ("idlist".equals(header)||"holdfile".equals(header)) {
				// The length counter adds header and line characters without line breaks. Once it
				// passes 1024 * 1024 = 1,048,576, parsing stops with ERROR_TOO_LONG and the
				// partial list is discarded.
				int size = header.length();
				List<String> ids = new LinkedList<String>();
				String line;
				do {
					line = reader.readLine();
					if (line!=null) {
						ids.add(line);
						size += line.length();
						if (size > 1024 * 1024) {
							markD3LObjectInvalid(ERROR_TOO_LONG);
							return;
						}
					} else {
						break;
					}
				} while (true);
				setD3LObject(header, ids);

			} else {
				markD3LObjectInvalid(ERROR_FORMAT);
			}
		} catch (FileNotFoundException e) {
			markD3LObjectInvalid(ERROR_NOT_FOUND);
		} catch (IOException e) {
			markD3LObjectInvalid(ERROR_IOERROR);
		} finally {
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e2) {
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

	}

}
