/*
 * Runs one Robolectric test as a program: main runs this class through JUnit, prints each
 * failure's stack trace and exits with 0 on success and 1 otherwise. The test launches the app and
 * prints the loaded URL and the JavaScript sent so far. It then finishes loading, sends a single
 * fix and prints what the page was sent last.
 */
package com.dratafen.free;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric's phone, as the README's start command does: the phone grants the
 * manifest's permissions, the page finishes loading and one GPS fix arrives. Prints the URL the
 * app loaded and the JavaScript the page was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        System.out.println("Loaded " + shadowOf(phone.webView).getLastLoadedUrl());
        // This is read before finishLoading, so it shows only what the activity sent while the
        // page was still loading.
        System.out.println("Sent to the page: " + phone.lastJavascript());
        phone.finishLoading();
        phone.sendFix(37.7749, -122.4194);
        System.out.println("Sent to the page: " + phone.lastJavascript());
    }
}
