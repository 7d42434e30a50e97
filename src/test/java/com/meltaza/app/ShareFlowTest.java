/*
 * Drives the share path end to end under Robolectric. A registered content stream feeds
 * ShareReceiverActivity, which copies it under cacheDir/share or records an error, then starts
 * MainActivity with path, name or error extras. MainActivity turns those into a JSON payload that
 * it assigns to window.__reachoShared through evaluateJavascript, and it asks again until the page
 * answers "true". Every test shares the main ShadowLooper, and the helpers follow that order:
 * stream registers input, share runs the receiver, open builds MainActivity and page drains the
 * looper and parses the payload.
 */
package com.meltaza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShareFlowTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    private Uri stream(String path, InputStream in) {
        Uri uri = Uri.parse("content://chat.provider/").buildUpon().appendPath(path).build();
        // The shadow resolver returns this stream when the URI is opened. The stream is a single
        // object, so each registration can be read only once.
        shadowOf(app.getContentResolver()).registerInputStream(uri, in);
        return uri;
    }

    private Uri stream(String path, byte[] data) {
        return stream(path, new ByteArrayInputStream(data));
    }

    private static Intent send(Uri uri) {
        return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri);
    }

    /** Runs the share target on the intent and returns the intent it started, or null. */
    private Intent share(Intent send) {
        Robolectric.buildActivity(ShareReceiverActivity.class, send).create();
        // This pops the next recorded start and returns null when the receiver started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    private static MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Lets the main looper run and returns the payload handed to the page, or null. */
    private JSONObject page(MainActivity main) throws Exception {
        // idle() runs only tasks already due. Any later asks the page receives need idleFor.
        looper.idle();
        String js = shadowOf(main.getBridge().getWebView()).getLastEvaluatedJavascript();
        if (js == null) return null;
        String start = "window.__reachoShared=";
        // Takes the JSON between the assignment marker and the first ";window." after it, e.g.
        // "window.__reachoShared={...};window.f()" yields "{...}".
        return new JSONObject(js.substring(js.indexOf(start) + start.length(), js.indexOf(";window.")));
    }

    private static String data(JSONObject payload) throws Exception {
        // NO_WRAP matches the single-line Base64 in the payload. The bytes are read back as UTF-8.
        return new String(Base64.decode(payload.getString("dataBase64"), Base64.NO_WRAP),
                StandardCharsets.UTF_8);
    }

    @Test
    public void openingTheAppShowsThePageAndHandsItNothing() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = open(launcher);
        WebView web = main.getBridge().getWebView();
        assertTrue(web.isAttachedToWindow());
        // The WebView's root is the window's decor view, so it is the window's content and not a
        // detached view.
        assertSame(main.getWindow().getDecorView(), web.getRootView());
        assertNull(page(main));
    }

    @Test
    public void sharedFileReachesThePageAndItsCopyIsDeleted() throws Exception {
        // The zero and 0xff bytes would not survive a text round trip, so only an exact byte copy
        // passes.
        byte[] bytes = {'P', 'K', 0, (byte) 0xff};
        Intent started = share(send(stream("chat.zip", bytes)).setType("application/zip"));
        File copy = new File(started.getStringExtra(ShareReceiverActivity.EXTRA_PATH));
        assertEquals(new File(app.getCacheDir(), "share/chat.zip"), copy);
        assertTrue(copy.isFile());

        JSONObject payload = page(open(started));
        assertEquals("chat.zip", payload.getString("name"));
        assertEquals("application/zip", payload.getString("mime"));
        assertArrayEquals(bytes, Base64.decode(payload.getString("dataBase64"), Base64.NO_WRAP));
        // The cache copy is removed once the payload has been handed to the page.
        assertFalse(copy.exists());
    }

    @Test
    public void sharedTextArrivesAsChatTextFile() throws Exception {
        // Non-ASCII text checks that the text is encoded as UTF-8 before Base64.
        String text = "12:00 - 小明: 你好";
        JSONObject payload = page(open(share(
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text))));
        assertEquals("whatsapp-chat.txt", payload.getString("name"));
        assertEquals("text/plain", payload.getString("mime"));
        assertEquals(text, data(payload));
    }

    @Test
    public void shareReachesTheRunningApp() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        // The share arrives after the activity is already resumed, through newIntent instead of a
        // fresh launch.
        main.newIntent(share(send(stream("later.txt", "later".getBytes()))));
        assertEquals("later", data(page(main.get())));
    }

    @Test
    public void failedShareReachesThePageAsError() throws Exception {
        // This stream fails on its first read, so the copy fails and the page gets an error
        // payload instead of data.
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("disk gone");
            }
        };
        JSONObject payload = page(open(share(send(stream("broken.zip", broken)))));
        // The error starts with the exception's simple class name and message; startsWith allows
        // for more text after them.
        assertTrue(payload.getString("error").startsWith("IOException: disk gone"));
    }

    @Test
    public void refusedSharesToastAndStartNothing() throws Exception {
        // One byte past 8 MiB is refused with a toast and starts nothing.
        assertNull(share(send(stream("big.zip", new byte[8 * 1024 * 1024 + 1]))));
        assertEquals("文件太大(>8MB),没有导入", ShadowToast.getTextOfLatestToast());

        // A send with neither a stream nor text is refused.
        assertNull(share(new Intent(Intent.ACTION_SEND)));
        assertEquals("没拿到聊天记录:分享里既没有文件也没有文本", ShadowToast.getTextOfLatestToast());

        File own = new File(app.getFilesDir(), "own.db");
        own.getParentFile().mkdirs();
        new FileOutputStream(own).close();
        // A file URI pointing into the app's own private files is refused as unreadable.
        assertNull(share(send(Uri.fromFile(own))));
        assertEquals("读不到分享的文件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendMultipleImportsTheFirstClipItem() throws Exception {
        Uri first = stream("first.txt", "first".getBytes());
        Uri second = stream("second.txt", "second".getBytes());
        ClipData clip = ClipData.newRawUri(null, first);
        clip.addItem(new ClipData.Item(second));
        // The URIs appear both in the EXTRA_STREAM list and in ClipData; only the first item is
        // imported.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(first, second)));
        send.setClipData(clip);
        JSONObject payload = page(open(share(send)));
        assertEquals("first.txt", payload.getString("name"));
        assertEquals("first", data(payload));
    }

    @Test
    public void displayNameKeepsTheLastSegmentAndReplacesIllegalCharacters() {
        // Only the part after the last '/' is kept, here a\b:c*d"e?f<g>h|i.txt, and each of \ : *
        // " ? < > | becomes '_'. The colon in "primary:Download" falls before that slash and is
        // dropped with the rest of the prefix.
        Uri uri = stream("primary:Download/chats/a\\b:c*d\"e?f<g>h|i.txt", "x".getBytes());
        assertEquals("a_b_c_d_e_f_g_h_i.txt",
                share(send(uri)).getStringExtra(ShareReceiverActivity.EXTRA_NAME));
    }

    @Test
    public void mainIgnoresPathsOutsideTheShareCache() throws Exception {
        new File(app.getCacheDir(), "share").mkdirs();
        // "share2" only shares a name prefix with the share directory, and "share/../" climbs out
        // of it. MainActivity must hand neither to the page nor delete either file.
        for (String path : new String[] {"share2/chat.txt", "share/../chat.txt"}) {
            File file = new File(app.getCacheDir(), path);
            file.getParentFile().mkdirs();
            new FileOutputStream(file).close();
            assertNull(page(open(new Intent(app, MainActivity.class)
                    .putExtra(ShareReceiverActivity.EXTRA_PATH, file.getPath()))));
            assertTrue(file.exists());
        }
    }

    private ShadowWebView pageAwaitingAnswer() {
        // An error extra alone is enough for MainActivity to build a payload and start asking the
        // page.
        MainActivity main = open(new Intent(app, MainActivity.class)
                .putExtra(ShareReceiverActivity.EXTRA_ERROR, "failed"));
        looper.idle();
        return shadowOf(main.getBridge().getWebView());
    }

    @Test
    public void pageIsAskedEvery750msAndGivenUpAfter60Attempts() {
        ShadowWebView web = pageAwaitingAnswer();
        // Each "false" answer schedules the next ask exactly 750 ms later: at 749 ms the callback
        // is unchanged, at 750 ms it is new. After the 60th answer no new ask comes, and the
        // give-up toast appears instead.
        for (int attempt = 1; attempt <= 60; attempt++) {
            assertNull(ShadowToast.getLatestToast());
            ValueCallback<String> asked = web.getLastEvaluatedJavascriptCallback();
            asked.onReceiveValue("false");
            looper.idleFor(Duration.ofMillis(749));
            assertSame(asked, web.getLastEvaluatedJavascriptCallback());
            looper.idleFor(Duration.ofMillis(1));
            if (attempt < 60) assertNotSame(asked, web.getLastEvaluatedJavascriptCallback());
        }
        assertEquals("导入失败:页面未就绪,请把 App 完全关掉重开再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trueAnswerStopsTheAsking() {
        ShadowWebView web = pageAwaitingAnswer();
        ValueCallback<String> asked = web.getLastEvaluatedJavascriptCallback();
        asked.onReceiveValue("true");
        // Sixty seconds pass after "true" without another evaluation.
        looper.idleFor(Duration.ofSeconds(60));
        assertSame(asked, web.getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void newerShareKeepsItsOwnAttemptsAfterTheOlderRunsOut() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(ShareReceiverActivity.EXTRA_ERROR, "older")).setup();
        ShadowWebView web = shadowOf(main.get().getBridge().getWebView());
        ValueCallback<String> answered = null;
        // Steps in 25 ms, answering each new ask "false". The newer share arrives at 30.3 s, and
        // the older one's 60 attempts would run out during the loop. Even so, no toast may appear
        // and the last script must carry the newer payload.
        for (int ms = 0; ms < 70_000; ms += 25) {
            if (ms == 30_300) {
                main.newIntent(new Intent(app, MainActivity.class)
                        .putExtra(ShareReceiverActivity.EXTRA_ERROR, "newer"));
            }
            looper.idleFor(Duration.ofMillis(25));
            ValueCallback<String> asked = web.getLastEvaluatedJavascriptCallback();
            if (asked != answered) (answered = asked).onReceiveValue("false");
        }
        assertNull(ShadowToast.getLatestToast());
        assertTrue(web.getLastEvaluatedJavascript().contains("newer"));
    }
}
