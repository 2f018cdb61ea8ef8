/*
 * Launches the app under Robolectric against the harness's music server, with the server setting
 * pointed at it and the first-run screens skipped. It then reports the outcome. It waits for the
 * home menu, lets later work settle, prints the request count and every visible text, and writes a
 * PNG of the screen under target.
 */
package com.garmerex.android.squeezectrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): the music server stand-in, the app's server setting pointed at it, then the
 * real SqueezeCtrl and MainActivity. Prints what the screen shows and saves a picture of it.
 * Run with: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            app.launch();
            app.waitFor("the home menu", () -> app.shows("My Music"));
            // The extra second and the idle give replies that arrive after the home menu shows
            // time to land, so the count and the texts are settled.
            Thread.sleep(1000);
            app.idle();
            System.out.println("Server stand-in at " + app.server.url() + " saw " + app.server.seen.size() + " requests");
            System.out.println("The screen shows:");
            for (String text : app.screenTexts()) System.out.println("  " + text);
            File picture = new File("target/screen.png");
            app.savePicture(picture);
            System.out.println("Picture: " + picture.getAbsolutePath());
        }
    }
}
