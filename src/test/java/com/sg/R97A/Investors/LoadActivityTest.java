/*
 * Checks LoadActivity's launch, its offline dialog and each custom link scheme, driving it with
 * Start's launch, settle and tap. Each test then reads what WV2 loaded, which dialogs and toasts
 * appeared, and which activities were started. Files written to the Site rule's folder are what
 * the pdf links download. saved is the directory on external storage where downloads land and are
 * read back. Robolectric gives each test a fresh application, so the started-activity queue read
 * by started begins empty.
 */
package com.sg.R97A.Investors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

/** The web screen's jobs, through LoadActivity with WV2's links tapped as the page would. */
@RunWith(RobolectricTestRunner.class)
public class LoadActivityTest {

    private static final String SITE = CommonUtilities.APP_SERVER_PATH;

    @Rule
    public final Site site = new Site();
    /**
     * This is the same directory LoadActivity writes downloads into, as the pdf assertions compare
     * against it.
     */
    private final File saved = new File(Environment.getExternalStorageDirectory(), CommonUtilities.APP_LOCAL_FILE_DIRECTORY);

    private static WebView page() {
        return LoadActivity.WebViewMain;
    }

    private static Intent started() {
        // Takes the next started activity off the queue, so two calls in a row give two different
        // intents or null.
        return shadowOf(Start.app()).getNextStartedActivity();
    }

    @Test
    public void launchOnlineShowsWelcomeInCookieLanguageThenTheSite() {
        // A language cookie on the site, set before launch, chooses the welcome page. Without one,
        // the offline test below gets the fr page.
        CookieManager.getInstance().setCookie(SITE, "sgo_fr_lang=en");
        LoadActivity activity = Start.launch(true, null).get();
        WebView welcome = activity.findViewById(R.id.WV1);
        assertEquals("file:///android_asset/www/index_en.html", shadowOf(welcome).getLastLoadedUrl());
        // Right after launch WV2 has loaded nothing and is hidden. The switch to the site happens
        // only once settle runs the delayed tasks.
        assertNull(shadowOf(page()).getLastLoadedUrl());
        assertEquals(View.GONE, page().getVisibility());

        Start.settle();
        assertEquals(SITE, shadowOf(page()).getLastLoadedUrl());
        // The user agent carries the registration id that launch obtained from Start's answer to
        // the register request.
        assertTrue(page().getSettings().getUserAgentString().endsWith(" REGID=" + GCMRegistrar.getRegistrationId(activity)));
        assertEquals(View.GONE, welcome.getVisibility());
        assertEquals(View.VISIBLE, page().getVisibility());
    }

    @Test
    public void launchOfflineShowsDialogWhoseButtonOpensOfflinePage() {
        LoadActivity activity = Start.launch(false, null).get();
        assertEquals("file:///android_asset/www/index_fr.html", shadowOf((WebView) activity.findViewById(R.id.WV1)).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.message_no_net), shadowOf(dialog).getMessage());
        // No service was started, so nothing was asked of the push service while offline.
        assertNull(shadowOf(Start.app()).getNextStartedService());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only idle is needed, not settle: the offline page loads straight from the click, without
        // waiting on delayed work.
        Start.idle();
        assertEquals(SITE + CommonUtilities.APP_OFFLINE, shadowOf(page()).getLastLoadedUrl());
    }

    @Test
    public void pdfLinkDownloadsWithProgressThenOpens() throws Exception {
        // The file is placed in the site's folder, and the tap below downloads it by name.
        Files.write(new File(site.folder.getRoot(), "a.pdf").toPath(), "%PDF-1.4 report".getBytes());
        Start.launch(true, null);
        Start.settle();
        Start.tap("ipdf://m.investors.example/a.pdf");
        Start.settle();

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The last dialog is the download's progress dialog, and it has reached 100 by the time
        // settle returns.
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        assertEquals("%PDF-1.4 report", new String(Files.readAllBytes(new File(saved, "a.pdf").toPath())));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer receives a file URI inside saved, not the site's URL.
        assertEquals("file://" + saved + "/a.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());

        // A zero-byte pdf still downloads and opens, so an empty body is not taken as a failure.
        Files.write(new File(site.folder.getRoot(), "empty.pdf").toPath(), new byte[0]);
        Start.tap("ipdf://m.investors.example/empty.pdf");
        Start.settle();
        assertEquals("file://" + saved + "/empty.pdf", started().getDataString());
    }

    @Test
    public void pdfLinkFailsWithoutFileOrOpensSavedCopyAndLeavesNewsPage() throws Exception {
        Start.launch(true, null);
        Start.settle();
        // A news page is opened first to show that the failed download below leaves it and sends
        // WV2 back to the site's root.
        Start.tap(SITE + "news_view.php?id=2");
        Start.settle();
        Start.tap("ipdf://m.investors.example/missing.pdf");
        Start.settle();
        assertEquals(Start.app().getString(R.string.message_download_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(saved, "missing.pdf").exists());
        assertNull(started());
        assertEquals(SITE, shadowOf(page()).getLastLoadedUrl());

        // With a copy already in saved, the tap opens it at once. No settle is needed, and the
        // unchanged dialog count shows that no download ran.
        Files.write(new File(saved, "old.pdf").toPath(), new byte[] {1});
        int dialogs = ShadowDialog.getShownDialogs().size();
        Start.tap("ipdf://m.investors.example/old.pdf");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("file://" + saved + "/old.pdf", started().getDataString());
        assertEquals(SITE, shadowOf(page()).getLastLoadedUrl());
    }

    @Test
    public void savedDocumentsAreListedOnTheOfflinePageOnly() throws Exception {
        Start.launch(true, null);
        Start.settle();
        Start.tap("ioffline://");
        assertEquals(SITE, shadowOf(page()).getLastLoadedUrl());

        Start.tap(SITE + CommonUtilities.APP_OFFLINE);
        Start.settle();
        // mkdirs is needed because nothing has been downloaded in this test, so the directory may
        // not exist yet.
        saved.mkdirs();
        Files.write(new File(saved, "a.pdf").toPath(), new byte[] {1});
        Files.write(new File(saved, "b.pdf").toPath(), new byte[] {1});
        Start.tap("ioffline://");
        String script = shadowOf(page()).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:listSavedDocs(\"") && script.endsWith("\")"));
        // substring(26) drops the 26 characters of javascript:listSavedDocs(" and length minus 2
        // drops the closing "). The names are joined with ^ and compared as sets, since listFiles
        // gives no fixed order.
        assertEquals(new HashSet<>(Arrays.asList("a.pdf", "b.pdf")),
                new HashSet<>(Arrays.asList(script.substring(26, script.length() - 2).split("\\^"))));
    }

    @Test
    public void shareLinkOpensChooserWithTextAndUrl() {
        Start.launch(true, null);
        // Everything after __ is the URL-decoded subject. The part before it, with its scheme
        // changed to http, is the shared URL.
        Start.tap("snxx://m.investors.example/news.php?id=4__Good%20news");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Good news", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Good news\nhttp://m.investors.example/news.php?id=4", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void videoLinkOpensPlayer() {
        Start.launch(true, null);
        Start.tap("video://cdn.investors.example/v.mp4");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://cdn.investors.example/v.mp4", view.getDataString());
        assertEquals("video/mp4", view.getType());
    }

    @Test
    public void linkOffTheSiteOpensBrowserWhileSiteLinksStay() {
        Start.launch(true, null);
        // A host other than the site's is handed to another activity instead of loading in WV2.
        Start.tap("https://other.example/page");
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/page", browser.getDataString());

        Start.tap(SITE + "news.php");
        // A link on the site gets false from shouldOverrideUrlLoading, so WV2 loads it itself and
        // no activity starts.
        assertNull(started());
        assertEquals(SITE + "news.php", shadowOf(page()).getLastLoadedUrl());
    }

    @Test
    public void calendarLinkAddsTimedOrAllDayEvent() {
        Start.launch(true, null);
        // The parts are Title_YYYY/MM/DD/HH/MM. The 03 becomes Calendar.MARCH, so the month in the
        // link counts from 1.
        Start.tap("ical://Annual%20meeting_2027/03/05/14/30");
        Intent timed = started();
        assertEquals(Intent.ACTION_EDIT, timed.getAction());
        assertEquals("vnd.android.cursor.item/event", timed.getType());
        assertEquals("Annual meeting", timed.getStringExtra("title"));
        assertFalse(timed.getBooleanExtra("allDay", true));
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(timed.getLongExtra("beginTime", 0));
        assertArrayEquals(new int[] {2027, Calendar.MARCH, 5, 14, 30}, new int[] {begin.get(Calendar.YEAR),
                begin.get(Calendar.MONTH), begin.get(Calendar.DAY_OF_MONTH), begin.get(Calendar.HOUR_OF_DAY), begin.get(Calendar.MINUTE)});
        // A timed event ends one hour, 3600000 ms, after it begins.
        assertEquals(begin.getTimeInMillis() + 3600000, timed.getLongExtra("endTime", 0));

        // With no hour and minute in the link, the event is all day.
        Start.tap("ical://Results_2027/04/01");
        Intent allDay = started();
        assertTrue(allDay.getBooleanExtra("allDay", false));
        begin.setTimeInMillis(allDay.getLongExtra("beginTime", 0));
        assertArrayEquals(new int[] {2027, Calendar.APRIL, 1},
                new int[] {begin.get(Calendar.YEAR), begin.get(Calendar.MONTH), begin.get(Calendar.DAY_OF_MONTH)});
    }

    @Test
    public void mailLinkComposesMessage() {
        Start.launch(true, null);
        // to and subject are URL-decoded, and to becomes a one-element address array.
        Start.tap("mailto://?to=ir%40investors.example&subject=Annual%20report");
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"ir@investors.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Annual report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void phoneLinkOpensDialer() {
        Start.launch(true, null);
        // A tel: link reaches the dialer unchanged.
        Start.tap("tel:+33123456789");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+33123456789", dial.getDataString());
    }

    @Test
    public void exitLinkEndsTheProcess() {
        Start.launch(true, null);
        // The manager turns System.exit into a SecurityException so the JVM running the tests
        // survives. checkPermission allows everything else, including removing the manager in
        // finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Start.tap("exitapp://");
            fail("the process goes on");
        } catch (SecurityException e) {
            // The status in the message shows the app exited with 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void pauseResumeAndDestroy() {
        // Tasks handed to this executor never run, so the registration task is still pending at
        // destroy and must be cancelled there.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the registration task is still pending
        ActivityController<LoadActivity> controller = Start.launch(true, null);
        controller.pause();
        assertTrue(shadowOf(page()).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(page()).wasOnResumeCalled());

        LoadActivity activity = controller.get();
        controller.pause().stop().destroy();
        assertTrue(activity.mRegisterTask.isCancelled());
        // Destroy also unregisters every runtime receiver the activity registered.
        assertTrue(shadowOf(Start.app()).getRegisteredReceivers().isEmpty());
    }
}
