/*
 * Holds the shared settings for the push-message service and the web-view activity: server and
 * asset paths, the custom URL schemes the activity intercepts, intent extra keys and one broadcast
 * helper. The service calls displayMessage, which sends DISPLAY_MESSAGE_ACTION with the text under
 * EXTRA_MESSAGE. The activity registers a receiver for that action and reads the same key.
 */
package com.sg.R97A.Investors;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {
    // give your server registration url here
	static final String SERVER_URL = "http://push.investors.example/";

	/**
	 * Base of every in-app page load; http and https links that do not start with this prefix are
	 * opened in the external browser instead.
	 */
	static final String APP_SERVER_PATH = "http://m.investors.example/";
	static final String APP_LOCAL_PATH = "file:///android_asset/www";
	/**
	 * Folder name under external storage where downloaded documents are saved and from which the
	 * offline file list is built.
	 */
	static final String APP_LOCAL_FILE_DIRECTORY = "com.symexeconomics.sgo";
	static final String APP_NAME = "Investor Companion";
	static final String APP_OFFLINE = "offline.php";
	/**
	 * Delay in milliseconds, 1000 here, before the main web view loads its first remote page.
	 */
	static final Integer APP_DELAY = 1000;
	
	static final String PROTOCOL_PDF = "ipdf://";
	static final String PROTOCOL_VIDEO = "video://";
	static final String PROTOCOL_CALENDAR = "ical://";
	static final String PROTOCOL_MAILTO = "mailto://";
	static final String PROTOCOL_TEL = "tel:";
	static final String PROTOCOL_OFFLINE = "ioffline://";
	static final String PROTOCOL_EXIT = "exitapp://";

    // Give your GCM Sender ID here
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
 
    // Tag used on Log messages.
    static final String TAG = "GCMDemo";
    
    static final String APP_ID = "7";
    
    // String extra for GCMIntentService
    static final String EXTRA_APP_ENTRY = "app_entry";
    static final String EXTRA_NID = "nid";
 
    // intent filter action
    static final String DISPLAY_MESSAGE_ACTION =
            "com.sg.R97A.Investors.DISPLAY_MESSAGE";
 
    // variables to send to GCM Intent Service
    static final String EXTRA_MESSAGE = "message";
 
    /**
     * Notifies UI to display a message.
     * <p>
     * This method is defined in the common helper because it's used both by
     * the UI and the background service.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // Any receiver registered for this action gets the text under EXTRA_MESSAGE.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
