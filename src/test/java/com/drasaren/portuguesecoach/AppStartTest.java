/*
 * Starts MainActivity under Robolectric against a stub HTTPS server and waits until the document
 * receives a state naming an available release, printing snapshots on the way; the server is
 * stopped in finally so a failed wait still releases it.
 */
package com.drasaren.portuguesecoach;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The README's start: MainActivity against the stub server serving the folder given as -Dreleases
 * (by default a newer release made here), printing each state the document receives.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsAndShowsTheCheckedRelease() throws Exception {
        String given = System.getProperty("releases");
        // Without -Dreleases a new folder gets a version 2 release published into it; a given
        // folder is served unchanged, so the versionCode 2 assertion then rests on that folder.
        Path folder = given == null ? MainActivityTest.releaseFolder() : Paths.get(given);
        if (given == null) {
            MainActivityTest.publish(folder, 2, true, MainActivityTest.apkHash);
        }
        HttpsServer server = StubHostsServer.start(folder);
        try {
            ShadowWebView web = MainActivityTest.webOf(Robolectric.setupActivity(MainActivity.class));
            MainActivityTest.bridge(web).command("state");
            System.out.println("document received: " + web.getLastEvaluatedJavascript());
            String state = MainActivityTest.await(web, "\"status\":\"available\"");
            System.out.println("document received: " + state);
            assertTrue(state.contains("\"versionCode\":2"));
        } finally {
            server.stop(0);
        }
    }
}
