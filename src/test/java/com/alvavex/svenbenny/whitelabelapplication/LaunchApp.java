/*
 * Runs the single LauncherTest method libraryShowsTheServersIssues through JUnitCore from a plain
 * main method. It prints each failure's trace to standard error and exits with 0 on success,
 * otherwise 1.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app: the fulfilment server stand-in with its issues, then WhiteLabelActivity from the
 * launcher intent under Robolectric; writes a PNG of the library screen.
 * Usage: mvn -q test-compile exec:exec@launch   (target/screenshots/launcher.png)
 */
public final class LaunchApp {
    public static void main(String[] args) {
        // The output path comes from the first argument or the default and reaches the test
        // through a system property, since JUnitCore passes the test no arguments.
        System.setProperty("screenshot.file", args.length > 0 ? args[0] : "target/screenshots/launcher.png");
        Result result = new JUnitCore().run(Request.method(LauncherTest.class, "libraryShowsTheServersIssues"));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
