/*
 * Starts the app the way a launcher would, then, if the share or text system property is set,
 * builds a send intent and runs it through ShareReceiverActivity. Any intent that activity starts
 * goes to the MainActivity that is already running. Only after that does the main looper run, so
 * the page sees the share. The program then prints the script handed to the WebView and answers
 * it, and prints every toast shown along the way.
 */
package com.meltaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.net.URLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start under Robolectric (not a test; Surefire's default includes skip it):
 * mvn -q test -Dtest=Launch [-Dshare=PATH | -Dtext="..."]. It plays the launcher, the chat app's
 * share sheet and the page, and prints what the page receives and each toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so its bridge and WebView
        // exist before any share is delivered.
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, launcher).setup();

        String share = System.getProperty("share");
        String text = System.getProperty("text");
        // If both properties are set, the file wins and the text is ignored.
        if (share != null || text != null) {
            Intent send = new Intent(Intent.ACTION_SEND);
            if (share != null) {
                // Made absolute so the file URI carries a full path whatever the working directory
                // is.
                File file = new File(share).getAbsoluteFile();
                // Guessed from the extension alone, e.g. "chat.txt" gives "text/plain". Unknown
                // extensions return null, which falls back to the generic binary type.
                String mime = URLConnection.guessContentTypeFromName(file.getName());
                send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                send.setType(mime == null ? "application/octet-stream" : mime);
            } else {
                send.putExtra(Intent.EXTRA_TEXT, text);
                send.setType("text/plain");
            }
            // Only create() is needed: the receiver does its work there, and the activity it
            // starts is recorded by the shadow application instead of being launched.
            Robolectric.buildActivity(ShareReceiverActivity.class, send).create();
            Intent started = shadowOf(app).getNextStartedActivity();
            // The result is null when the receiver refused the share and toasted instead.
            // Otherwise newIntent hands the result to the existing MainActivity rather than
            // building a second one.
            if (started != null) main.newIntent(started);
        }

        // Runs the tasks posted to the main looper, including the one that evaluates the script on
        // the page.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView page = shadowOf(main.get().getBridge().getWebView());
        if (page.getLastEvaluatedJavascript() != null) {
            System.out.println("page: " + page.getLastEvaluatedJavascript());
            // Answering "true" plays a page that accepted the payload, which stops MainActivity
            // from asking again.
            page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        }
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // The toast's text is read by reflection from the shadow's "text" field.
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
    }
}
