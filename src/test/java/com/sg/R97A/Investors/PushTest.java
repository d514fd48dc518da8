/*
 * Checks the push flow: Start.launch has the activity register, Start's push service answers with
 * a device id, and the app registers that id on the Site rule's server. The other tests hand
 * GCMIntentService messages and registration answers through Start.deliver. They then read back
 * notifications, toasts, log lines and the state GCMRegistrar stores. The notification helper
 * looks up a posted notification by the id it was posted with.
 */
package com.sg.R97A.Investors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The push jobs, through GCMIntentService and LoadActivity, the push service's part played by Start. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final Site site = new Site();

    private static Context app() {
        return Start.app();
    }

    private static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void firstLaunchRegistersWithPushServiceThenServer() {
        Start.launch(true, null);
        String regId = GCMRegistrar.getRegistrationId(app());
        // Ids answered by Start always start with device- followed by its counter.
        assertTrue(regId, regId.startsWith("device-"));
        // The id reached the server, so registration did not stop at the push service.
        assertTrue(site.server.registered.contains(regId));
        assertTrue(GCMRegistrar.isRegisteredOnServer(app()));
        assertTrue(LoadActivity.WebViewMain.getSettings().getUserAgentString().endsWith(" REGID=" + regId));
    }

    @Test
    public void failedServerRegistrationUnregistersFromPushService() {
        site.server.stop();
        // With the server stopped every post fails, so register uses all three attempts, with its
        // 500 and 1000 ms pauses, before giving up.
        Start.launch(true, null);
        // The stored id is empty once the server refused it and Start has answered the resulting
        // unregister request.
        assertEquals("", GCMRegistrar.getRegistrationId(app()));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app()));
        assertEquals(app().getString(R.string.server_register_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unregisteredAnswerReachesServerOnlyWhenRegisteredThere() {
        Start.launch(true, null);
        String regId = GCMRegistrar.getRegistrationId(app());
        Intent unregistered = new Intent(GCMBaseIntentService.INTENT_REGISTRATION).putExtra("unregistered", "1");
        Start.deliver(unregistered);
        // While the id is registered on the server, an unregistered answer removes it there and
        // clears the flag.
        assertFalse(site.server.registered.contains(regId));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app()));

        // A fresh id registers on the server. The flag is then forced false, so the next
        // unregistered answer does not reach the server.
        Start.deliver(new Intent(GCMBaseIntentService.INTENT_REGISTRATION).putExtra("registration_id", "device-x"));
        GCMRegistrar.setRegisteredOnServer(app(), false);
        Start.deliver(unregistered);
        // device-x stays on the server because the server unregister was skipped.
        assertTrue(site.server.registered.contains("device-x"));
    }

    @Test
    public void messageShowsToastAndNotificationThatOpensItsEntry() {
        Start.launch(true, null);
        // nid chooses the notification id, and app_entry goes into the intent the notification's
        // tap starts.
        Start.deliver(new Intent(GCMBaseIntentService.INTENT_RECEIVE)
                .putExtra("message", "Results are out").putExtra("app_entry", "news.php?id=9").putExtra("nid", "5"));
        assertEquals("Results are out", ShadowToast.getTextOfLatestToast());
        Notification notification = notification(5);
        assertEquals(app().getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Results are out", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoadActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("news.php?id=9", tap.getStringExtra(CommonUtilities.EXTRA_APP_ENTRY));

        Start.deliver(new Intent(GCMBaseIntentService.INTENT_RECEIVE).putExtra("message", "No id"));
        // Without nid, the notification is posted with id 0.
        assertEquals("No id", notification(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void openFromNotificationLoadsItsEntry() {
        // The entry is appended to APP_SERVER_PATH once settle runs the delayed load.
        Start.launch(true, "news.php?id=9");
        Start.settle();
        assertEquals(CommonUtilities.APP_SERVER_PATH + "news.php?id=9", shadowOf(LoadActivity.WebViewMain).getLastLoadedUrl());
    }

    @Test
    public void deletedMessagesNotifyAndErrorsAreLogged() {
        // There is no launch here, so the service works without the activity. total_deleted
        // arrives as the string "3" and appears as the number 3 in gcm_deleted.
        Start.deliver(new Intent(GCMBaseIntentService.INTENT_RECEIVE)
                .putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        assertEquals(app().getString(R.string.gcm_deleted, 3), notification(0).extras.getString(Notification.EXTRA_TEXT));

        Start.deliver(new Intent(GCMBaseIntentService.INTENT_REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        Start.deliver(new Intent(GCMBaseIntentService.INTENT_REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
        StringBuilder log = new StringBuilder();
        ShadowLog.getLogsForTag("GCMIntentService").forEach(item -> log.append(item.msg).append('\n'));
        // SERVICE_NOT_AVAILABLE is logged as recoverable and ACCOUNT_MISSING as a plain error,
        // both under the GCMIntentService tag.
        assertTrue(log.toString(), log.toString().contains("Received recoverable error: SERVICE_NOT_AVAILABLE\n"));
        assertTrue(log.toString(), log.toString().contains("Received error: ACCOUNT_MISSING\n"));
    }
}
