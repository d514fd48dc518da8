/*
 * Before each test, creates the folder, starts a SiteServer serving it and sends the JVM's plain
 * HTTP through it as a proxy; afterwards it stops the server, then deletes the folder.
 */
package com.sg.R97A.Investors;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.SiteServer;

/** A test's replacement server on a folder of its own, the app's HTTP pointed at it, background tasks in turn. */
final class Site extends ExternalResource {

    final TemporaryFolder folder = new TemporaryFolder();
    SiteServer server;

    @Override
    protected void before() throws Throwable {
        folder.create();
        server = new SiteServer(folder.getRoot(), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Override
    protected void after() {
        server.stop();
        folder.delete();
    }
}
