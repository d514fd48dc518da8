/*
 * Sends the device's registration id, together with the app id, to the push registration server as
 * a form POST, and records in GCMRegistrar whether the server holds it. register calls post up to
 * three times with a doubling pause between attempts, and reports its progress through
 * CommonUtilities.displayMessage. unregister tries only once. Both catch any IOException from
 * post, including one raised for a non-200 answer, then log it and show a message rather than
 * passing it on.
 */
package com.sg.R97A.Investors;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Helper class used to communicate with the push registration server.
 */
public final class ServerUtilities {

    private static final String TAG = "ServerUtilities";
    private static final int MAX_ATTEMPTS = 3;
    private static final long BACKOFF_MILLI_SECONDS = 500;

    /**
     * Registers the device on the server, with a few attempts and a growing pause between them.
     *
     * @return whether the registration succeeded.
     */
    static boolean register(Context context, String regId) {
        // The pause doubles after each failed attempt: 500 ms after the first and 1000 ms after
        // the second. The third failure breaks out without sleeping, so at most 1.5 s is spent
        // waiting.
        long backoff = BACKOFF_MILLI_SECONDS;
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            CommonUtilities.displayMessage(context, context.getString(R.string.server_registering, i, MAX_ATTEMPTS));
            try {
                post(CommonUtilities.SERVER_URL + "register", regId);
                // The flag is set only after post has returned, which happens only when the server
                // answered 200.
                GCMRegistrar.setRegisteredOnServer(context, true);
                CommonUtilities.displayMessage(context, context.getString(R.string.server_registered));
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Failed to register on attempt " + i, e);
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Activity finished before we complete - exit.
                    Thread.currentThread().interrupt();
                    // The interrupt flag was restored above for the caller. This path also returns
                    // without showing server_register_error, unlike running out of attempts.
                    return false;
                }
                backoff *= 2;
            }
        }
        CommonUtilities.displayMessage(context, context.getString(R.string.server_register_error));
        return false;
    }

    /**
     * Unregisters the device from the server.
     */
    static void unregister(Context context, String regId) {
        try {
            post(CommonUtilities.SERVER_URL + "unregister", regId);
            // If post throws, this line is skipped, so the registered-on-server flag stays true.
            GCMRegistrar.setRegisteredOnServer(context, false);
            CommonUtilities.displayMessage(context, context.getString(R.string.server_unregistered));
        } catch (IOException e) {
            // The server keeps the id; it will get an error when sending to it.
            Log.e(TAG, "Failed to unregister", e);
            CommonUtilities.displayMessage(context, context.getString(R.string.server_unregister_error));
        }
    }

    /** Posts the registration id and the app's id, failing unless the server answers 200. */
    private static void post(String endpoint, String regId) throws IOException {
        // Both values are URL-encoded so that an & or = inside them cannot split the form fields.
        byte[] body = ("regId=" + URLEncoder.encode(regId, "UTF-8") + "&appId="
                + URLEncoder.encode(CommonUtilities.APP_ID, "UTF-8")).getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            conn.setDoOutput(true);
            // The fixed length must equal body.length, because exactly the bytes of body are
            // written below.
            conn.setFixedLengthStreamingMode(body.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            // Reading the response code completes the request. Any status other than 200,
            // redirects included, becomes an IOException, which register treats as a failed
            // attempt.
            int status = conn.getResponseCode();
            if (status != 200) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            conn.disconnect();
        }
    }
}
