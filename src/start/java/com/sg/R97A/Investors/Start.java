/*
 * Drives LoadActivity step by step from command-line words and, after each step, prints only what
 * changed on screen and in the app's stored state. main passes the words through a system property
 * to the run test. run launches the activity, then for each word delivers a push intent, clicks a
 * dialog button, moves the lifecycle or taps a link, and then settles and reports. Every pass over
 * the main looper is followed by answerPushService until no started service is left, because each
 * answer to a register or unregister request can post more work. The printed map and reported set
 * remember what earlier reports already showed.
 */
package com.sg.R97A.Investors;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The start: Robolectric stands for the Android host and launches LoadActivity as the phone's launcher would;
 * this class does the rest of the host's part. It plays the device's push service (it answers the app's
 * register and unregister requests and hands it push messages), finishes WV2's page loads and taps links in
 * WV2 through its WebViewClient, and prints what the app shows and starts after each step.
 *
 * Input, one step a word on the command line:
 *   offline             launch with no network (as the first word)
 *   entry=PATH          launch as a notification's tap does, with app_entry PATH (as the first word)
 *   push:QUERY          a push message with the extras in QUERY, e.g. message=Hello&app_entry=news.php&nid=3
 *                       or message_type=deleted_messages&total_deleted=2
 *   registration:QUERY  a registration answer of the push service, e.g. unregistered=1 or error=ACCOUNT_MISSING
 *   button              press the offline dialog's button
 *   pause, resume, destroy
 *   anything else       a link tapped in the site's page (WV2)
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Counts registration answers for the whole process, so ids run device-1, device-2 and so on
     * across launches in one JVM.
     */
    private static int registrations;

    /**
     * Holds the last value printed for each label. change prints a label again only when its value
     * differs.
     */
    private final Map<String, String> printed = new HashMap<>();
    /**
     * Compares by identity, so distinct dialogs, toasts or notifications are each printed once
     * even if they are equal.
     */
    private final Set<Object> reported = Collections.newSetFromMap(new IdentityHashMap<>());

    public static void main(String[] args) {
        // The words travel through a system property because JUnitCore.runClasses takes classes,
        // not arguments.
        System.setProperty("start.input", String.join("\n", args));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit status is 1 when any failure was printed, such as an exception thrown by a
        // step.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty("start.input", "").split("\n")));
        // An empty input splits to one empty word. Dropping empty strings makes it mean no steps
        // at all.
        steps.removeIf(String::isEmpty);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // background tasks run in turn
        // remove takes out the first "offline" wherever it stands in the list, not only at the
        // front.
        boolean online = !steps.remove("offline");
        // entry= is looked for only in the first word left after offline is removed. substring(6)
        // drops the prefix, so entry=news.php gives news.php.
        String entry = !steps.isEmpty() && steps.get(0).startsWith("entry=") ? steps.remove(0).substring(6) : null;
        System.out.println("> launch " + (online ? "online" : "offline") + (entry == null ? "" : ", app_entry " + entry));
        ActivityController<LoadActivity> controller = launch(online, entry);
        // Reports after launch, after delayed tasks and after the page finishes, so each stage's
        // changes print separately.
        report(controller.get());
        runTasks();
        report(controller.get());
        finishPage();
        report(controller.get());
        for (String step : steps) {
            System.out.println("> " + step);
            if (step.startsWith("push:")) {
                // substring(5) drops "push:", so push:message=Hi gives the query message=Hi;
                // substring(13) below drops "registration:".
                deliver(extras(new Intent(GCMBaseIntentService.INTENT_RECEIVE), step.substring(5)));
            } else if (step.startsWith("registration:")) {
                deliver(extras(new Intent(GCMBaseIntentService.INTENT_REGISTRATION), step.substring(13)));
            } else if (step.equals("button")) {
                // Clicks the dialog shown last, which is the offline dialog only if no other
                // dialog has appeared since.
                ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            } else if (step.equals("pause")) {
                controller.pause();
            } else if (step.equals("resume")) {
                controller.resume();
            } else if (step.equals("destroy")) {
                // Pause and stop come first so the activity passes through the same order of
                // states before destroy.
                controller.pause().stop().destroy();
            } else {
                tap(step);
            }
            // Settling before the report lets timers, posted work and the page load they cause all
            // finish first.
            settle();
            report(controller.get());
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches LoadActivity from the launcher, or from a notification when appEntry is given. */
    static ActivityController<LoadActivity> launch(boolean online, String appEntry) {
        if (!online) {
            shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        // Created before setup so that it already exists while the activity is being created.
        CookieSyncManager.createInstance(app()); // as the device's WebView does when it starts
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (appEntry != null) {
            intent.putExtra(CommonUtilities.EXTRA_APP_ENTRY, appEntry);
        }
        // setup runs create, start, postCreate, resume and visible, so the activity is on screen
        // when idle runs.
        ActivityController<LoadActivity> controller = Robolectric.buildActivity(LoadActivity.class, intent).setup();
        // idle runs only work that is already due. Work posted with a delay waits for settle,
        // which is why WV2 has loaded nothing right after launch.
        idle();
        return controller;
    }

    /** Runs the work that is due on the main thread, the push service answering the app's requests. */
    static void idle() {
        do {
            // An answer delivered to GCMIntentService can post new main-thread work or start
            // another service, hence the loop.
            shadowOf(Looper.getMainLooper()).idle();
        } while (answerPushService());
    }

    /** Lets time pass until the main thread has nothing left to do, and finishes WV2's new page. */
    static void settle() {
        runTasks();
        finishPage();
    }

    private static void runTasks() {
        do {
            // runToEndOfTasks advances the looper's clock through every scheduled task, delayed
            // ones included.
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        } while (answerPushService());
    }

    private static void finishPage() {
        WebView page = LoadActivity.WebViewMain;
        String url = shadowOf(page).getLastLoadedUrl();
        // The tag remembers the last URL reported as finished, so onPageFinished runs once per new
        // load. javascript: URLs run script in the current page and are not treated as page loads.
        if (url != null && !url.startsWith("javascript:") && !url.equals(page.getTag())) {
            page.setTag(url);
            shadowOf(page).getWebViewClient().onPageFinished(page, url);
        }
    }

    /** Taps a link in the site's page: WV2's client takes it, or WV2 loads it. */
    static void tap(String url) {
        WebView page = LoadActivity.WebViewMain;
        // Mirrors WebView: a true return means the client handled the link, and nothing loads.
        if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url)) {
            page.loadUrl(url);
        }
    }

    /** The push service hands the app's GCMIntentService one of its intents. */
    static void deliver(Intent intent) {
        // The service runs its whole lifecycle synchronously for one intent. The idle that follows
        // runs the toasts and other work it posted to the main thread.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean answerPushService() {
        // Each call consumes one started service. A service other than register or unregister is
        // taken without an answer but still returns true, so the loop looks again.
        Intent request = shadowOf(app()).getNextStartedService();
        if (request == null) {
            return false;
        }
        Intent answer = new Intent(GCMBaseIntentService.INTENT_REGISTRATION);
        if (GCMRegistrar.INTENT_REGISTER.equals(request.getAction())) {
            // The pre-increment numbers ids from 1, so the first register request receives
            // device-1.
            deliver(answer.putExtra("registration_id", "device-" + ++registrations));
        } else if (GCMRegistrar.INTENT_UNREGISTER.equals(request.getAction())) {
            deliver(answer.putExtra("unregistered", app().getPackageName()));
        }
        return true;
    }

    private static Intent extras(Intent intent, String query) {
        for (String pair : query.split("&")) {
            // The limit 2 keeps any later = inside the value, and a pair without = gets the empty
            // string. Only values are URL-decoded, so message=Hello%20you&flag gives message
            // "Hello you" and flag "".
            String[] keyValue = pair.split("=", 2);
            intent.putExtra(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
        }
        return intent;
    }

    private void report(LoadActivity activity) {
        WebView welcome = activity.findViewById(R.id.WV1);
        WebView page = LoadActivity.WebViewMain;
        // Whichever WebView is visible counts as the screen. WV1 is checked first because it is
        // the one shown until the site's page replaces it.
        change("screen", welcome.getVisibility() == View.VISIBLE
                ? "WV1 " + shadowOf(welcome).getLastLoadedUrl() : "WV2 " + shadowOf(page).getLastLoadedUrl());
        change("WV2 loads", shadowOf(page).getLastLoadedUrl());
        change("WV2 user agent", page.getSettings().getUserAgentString());
        change("WV2 onPause/onResume called", shadowOf(page).wasOnPauseCalled() + "/" + shadowOf(page).wasOnResumeCalled());
        // Counts receivers registered at runtime. The count drops after destroy unregisters them.
        change("message receivers registered", String.valueOf(shadowOf(app()).getRegisteredReceivers().size()));
        change("registration id", GCMRegistrar.getRegistrationId(app()));
        change("registered on server", String.valueOf(GCMRegistrar.isRegisteredOnServer(app())));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A progress dialog is printed once, with its progress at that report. Later progress
            // of the same dialog is not printed.
            if (dialog instanceof ProgressDialog && reported.add(dialog)) {
                ProgressDialog progress = (ProgressDialog) dialog;
                print("progress dialog: reached " + progress.getProgress() + "%" + (progress.isShowing() ? "" : ", dismissed"));
            } else if (reported.add(dialog)) {
                print("dialog: " + shadowOf((AlertDialog) dialog).getMessage() + " ["
                        + ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
            }
        }
        for (Toast toast : shadowOf(app()).getShownToasts()) {
            if (reported.add(toast)) {
                // The toast's text is taken from its shadow's text field.
                print("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
            }
        }
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (reported.add(notification)) {
                print("notification: " + notification.extras.get(Notification.EXTRA_TITLE) + ": "
                        + notification.extras.get(Notification.EXTRA_TEXT) + ", its tap starts "
                        + describe(shadowOf(notification.contentIntent).getSavedIntent()));
            }
        }
        // The loop drains the started-activity queue, so each start prints once and is gone for
        // later calls.
        for (Intent started; (started = shadowOf(app()).getNextStartedActivity()) != null; ) {
            print("activity started: " + describe(started));
        }
        // listFiles gives null while the directory does not exist, which is treated as no files.
        File[] saved = new File(Environment.getExternalStorageDirectory(), CommonUtilities.APP_LOCAL_FILE_DIRECTORY).listFiles();
        for (File file : saved == null ? new File[0] : saved) {
            change("saved file " + file.getName(), file.length() + " bytes");
        }
    }

    private void change(String what, String value) {
        // put returns the previous value, so a first value prints and a repeated one does not. A
        // null value is skipped and leaves the earlier one in place.
        if (value != null && !value.equals(printed.put(what, value))) {
            print(what + ": " + value);
        }
    }

    private static void print(String line) {
        System.out.println("  " + line);
    }

    static String describe(Intent intent) {
        // A null action prints as "null".
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getComponent() != null) {
            text.append(" ").append(intent.getComponent().getShortClassName());
        }
        if (intent.getData() != null) {
            text.append(" data=").append(intent.getData());
        }
        if (intent.getType() != null) {
            text.append(" type=").append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        // Keys are sorted with a TreeSet so the output does not depend on the Bundle's order. An
        // Intent value is described recursively in brackets, and a String array is printed element
        // by element.
        for (String key : extras == null ? Collections.<String>emptySet() : new TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            text.append(" ").append(key).append("=").append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
                    : value instanceof String[] ? Arrays.toString((String[]) value) : value);
        }
        return text.toString();
    }
}
