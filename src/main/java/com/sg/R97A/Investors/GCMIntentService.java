/*
 * Handles push-service callbacks for the app. On registration it reports the id to the app server
 * and appends it to the main web view's user agent. Unregistration is passed to the server only if
 * the device was registered there. Incoming messages are broadcast to the running activity and
 * also posted as a status-bar notification; tapping it reopens LoadActivity with the message's
 * app_entry path. The user-agent update reads LoadActivity.WebViewMain, so it depends on the
 * activity's onCreate having set that static field.
 */
package com.sg.R97A.Investors;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * {@link IntentService} responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    @SuppressWarnings("hiding")
    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        // The base class uses this sender id for its registration work.
        super(CommonUtilities.SENDER_ID);
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        ServerUtilities.register(context, registrationId);
		
		// WebView settings must be changed on the UI thread, so the user-agent update is posted to
		// the main looper instead of running on this service thread.
		Handler mainHandler = new Handler(context.getMainLooper());
		
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				// Reads the static view that LoadActivity.onCreate assigns, then appends the new
				// registration id to its current user agent.
				String myUserAgent = LoadActivity.WebViewMain.getSettings().getUserAgentString();
	    		myUserAgent += registrationId;
	    		LoadActivity.WebViewMain.getSettings().setUserAgentString(myUserAgent);
			}
		};
		
		mainHandler.post(myRunnable);
		Log.d("AppDevelopers", "Reset WebView User Agent in other thread!");
        
    }

    /**
     * Method called on device unregistred
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
        // Tells a real unregistration apart from the one LoadActivity's background task triggers
        // after failing to register with the app server.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, registrationId);
        } else {
            // This callback results from the call to unregister made on
            // ServerUtilities when the registration to the server failed.
            Log.i(TAG, "Ignoring unregister callback");
        }
    }

    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");
        // The "message", app_entry and nid extras are read from the push payload; msg is used both
        // for the broadcast and the notification text.
        String msg = intent.getExtras().getString("message");
        String app_entry = intent.getExtras().getString(CommonUtilities.EXTRA_APP_ENTRY);
        String nid = intent.getExtras().getString(CommonUtilities.EXTRA_NID);
        // Sends the broadcast first, which shows a toast if the activity's receiver is registered.
        // The notification is then posted whether or not the activity is running.
        CommonUtilities.displayMessage(context, msg);
        // notifies user
        generateNotification(context, msg, app_entry, nid);
    }

    /**
     * Method called on receiving a deleted message
     * */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
        // The gcm_deleted resource is formatted with the number of messages the server dropped.
        String message = getString(R.string.gcm_deleted, total);
        // notifies user
        generateNotification(context, message, "", "0");
    }

    /**
     * Method called on Error
     * */
    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Returns the base class's choice on whether to retry.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String message, String app_entry, String nid) {
        // The notification reopens LoadActivity and carries app_entry, so the activity can load
        // that page under APP_SERVER_PATH.
        int icon = R.drawable.ic_stat_gcm;
        long when = System.currentTimeMillis();
        
        String title = context.getString(R.string.app_name);
        
        int id;
        try {
            // The numeric nid serves as both the PendingIntent request code and the notification
            // id. For example, nid "42" gives id 42, so a later message with the same nid replaces
            // that notification. Different nids keep separate PendingIntents, so
            // FLAG_UPDATE_CURRENT does not overwrite another notification's app_entry.
            id = Integer.parseInt(nid);
        } catch (NumberFormatException e) {
            id = 0; // a message without a numeric id takes the deleted-messages notice's id
        }
        
        Intent notificationIntent = new Intent(context, LoadActivity.class);
        notificationIntent.putExtra(CommonUtilities.EXTRA_APP_ENTRY, app_entry);
        
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent =
                PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification(icon, message, when);          
        notification.setLatestEventInfo(context, title, message, intent);
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Play default notification sound and vibrate
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManager notificationManager = (NotificationManager) 
            context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(id, notification);
    }
}
