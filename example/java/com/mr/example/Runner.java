/*
 * Drives the example app under Robolectric the way its JavaScript would. start builds the activity
 * once and opens the bridge, keeping the secret that later prompts carry. send feeds one line
 * through the WebChromeClient's onJsPrompt, runs the main looper and polls for queued results. It
 * then collects the JavaScript the app injected and the activities it started since the previous
 * line. main hands the calls file to the JUnit test, and the plugin tests call start and send
 * directly.
 */
package com.mr.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the example app under Robolectric and does what its JavaScript would do: sends each line
 * of the file named on the command line through Cordova's bridge as cordova.js does, and prints
 * what JavaScript gets back. A line is an action and its arguments as a JSON array, or the action
 * of a system broadcast (android.*), which is sent as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class Runner {
    private static final String PAGE = "file:///android_asset/www/index.html";

    /**
     * Public so tests can destroy the activity between sends.
     */
    public ActivityController<MainActivity> app;
    private WebView view;
    /**
     * The answer to gap_init, sent back in every later gap and gap_poll prompt.
     */
    private String secret;
    /**
     * calls numbers the callback IDs so each is unique; logsSeen counts the CordovaWebViewImpl log
     * entries already reported, so each send reports only new ones.
     */
    private int calls, logsSeen;

    public static void main(String[] args) {
        // JUnit creates the instance itself, so the file path reaches run through a system
        // property.
        System.setProperty("calls", args[0]);
        Result result = JUnitCore.runClasses(Runner.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.isBlank()) {
                System.out.println("> " + line);
                send(line).forEach(out -> System.out.println("  " + out));
            }
        }
    }

    /** Starts the app on a device with BLE and opens the bridge, as cordova.js does on load. */
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        view = app.get().findViewById(100);
        secret = prompt("", "gap_init:0");
    }

    /** Sends one line; answers the callback results, the JS loaded into the WebView and the screens started. */
    public List<String> send(String line) {
        // Splits on the first space only, so the JSON arguments may contain spaces; a bare action
        // sends [].
        String[] call = line.trim().split(" ", 2);
        List<String> out = new ArrayList<>();
        if (call[0].startsWith("android.")) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(call[0]));
        } else {
            // The message is the argument array and the default value names service, action and
            // callback ID; for example, the third call gets callback ID MrBluetoothPlugin3.
            results(prompt(call.length > 1 ? call[1] : "[]", "gap:[" + secret + ",\"MrBluetoothPlugin\",\""
                    + call[0] + "\",\"MrBluetoothPlugin" + ++calls + "\"]"), out);
        }
        // Runs work posted to the main thread, such as delivering broadcasts, so results it queues
        // are there for the poll below.
        shadowOf(Looper.getMainLooper()).idle();
        results(prompt("", "gap_poll:" + secret), out);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CordovaWebViewImpl");
        // The first bound is read before logsSeen is reassigned, so only entries logged since the
        // last send are scanned.
        for (ShadowLog.LogItem log : logs.subList(logsSeen, logsSeen = logs.size())) {
            if (log.msg.startsWith(">>> loadUrl(javascript:")) {
                // 23 is the length of the prefix and the last character is the closing
                // parenthesis, so ">>> loadUrl(javascript:f();)" yields "js f();".
                out.add("js " + log.msg.substring(23, log.msg.length() - 1));
            }
        }
        // getNextStartedActivity removes each activity it returns, so this drains all screens
        // started since the last send.
        for (Intent screen; (screen = shadowOf(app.get()).getNextStartedActivity()) != null; ) {
            out.add("screen " + screen.getAction() + " " + screen.getExtras());
        }
        return out;
    }

    private String prompt(String message, String defaultValue) {
        // The receiver does nothing; only the string the client sets on the result is wanted.
        JsPromptResult result = new JsPromptResult(answered -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, PAGE, message, defaultValue, result);
        return result.getStringResult();
    }

    /** Decodes the bridge's packed results ("11 S01 id sOK") into status and message. */
    private static void results(String packed, List<String> out) {
        // A null or empty string ends the loop, so a poll with nothing queued adds nothing.
        while (packed != null && !packed.isEmpty()) {
            // Each entry is a decimal length, a space and that many characters, so end points just
            // past the entry.
            int space = packed.indexOf(' '), end = space + 1 + Integer.parseInt(packed.substring(0, space));
            String[] result = packed.substring(space + 1, end).split(" ", 3);
            // For the entry "S01 id sOK", the status token minus its first two characters is 1,
            // Status.values()[1] is OK, and the message minus its type character is OK, giving "OK
            // OK"; the split limit of 3 keeps spaces inside the message.
            out.add(PluginResult.Status.values()[Integer.parseInt(result[0].substring(2))] + " " + result[2].substring(1));
            packed = packed.substring(end);
        }
    }
}
