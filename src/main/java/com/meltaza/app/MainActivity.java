/*
 * Takes hand-offs from the share receiver activity and delivers them to the Capacitor web page as
 * JSON. A hand-off is either an error summary or a path to a file in the cache share/ directory.
 * handleShare runs from both onCreate and onNewIntent. It checks the path, reads the file, deletes
 * it and base64-encodes it into pendingPayload. inject then pushes that JSON into the web view,
 * retrying every 750 ms for up to 60 attempts until the page reports it is ready. The payload's
 * reference identity ties each retry chain to one share, so a newer share silently ends older
 * chains.
 */
package com.meltaza.app;

import android.os.Bundle;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

import java.io.File;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "ReachoShare";
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private static final long RETRY_MS = 750;
    private static final int RETRY_MAX = 60; // 最多等 ~45 秒 web 端就绪

    /**
     * Compared by reference, not equals, so two shares with identical content still count as
     * separate hand-offs; cleared once the page accepts it or the retries run out.
     */
    private String pendingPayload; // 待注入 web 的 JSON

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleShare(getIntent());
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // With SINGLE_TOP, a hand-off that arrives while this activity is on top lands here, so
        // getIntent must be updated to match.
        setIntent(intent);
        handleShare(intent);
    }

    /** 若本次启动来自分享接收器，把文件封成 JSON 排队等 web 就绪后注入。 */
    private void handleShare(android.content.Intent intent) {
        if (intent == null) return;
        // 分享接收器在原生侧就失败了(如文件读不到)：把错误摘要排队，等 web 侧展示
        String err = intent.getStringExtra(ShareReceiverActivity.EXTRA_ERROR);
        if (err != null) {
            // Removing the extra means handling the same Intent object again does not queue the
            // error a second time.
            intent.removeExtra(ShareReceiverActivity.EXTRA_ERROR);
            try {
                JSONObject eo = new JSONObject();
                eo.put("error", err);
                pendingPayload = eo.toString();
                inject(pendingPayload, 0);
            } catch (Exception ignored) {}
            return;
        }
        String path = intent.getStringExtra(ShareReceiverActivity.EXTRA_PATH);
        if (path == null) return;
        // 立刻清掉 extra，避免同一个 Intent 被反复处理
        intent.removeExtra(ShareReceiverActivity.EXTRA_PATH);

        try {
            File f = new File(path);
            // Both paths are canonicalized first, so a path that uses ".." or a symlink to point
            // outside share/ is rejected.
            if (!isInShareDir(f)) {
                android.util.Log.w(TAG, "交接路径不在分享缓存目录内,忽略");
                return;
            }
            if (!f.isFile()) { toast("导入失败:临时文件不见了"); return; }
            // A single read may return fewer bytes than asked, so the loop advances off until the
            // buffer is full or read reports no more data.
            byte[] data = new byte[(int) f.length()];
            try (java.io.InputStream in = new java.io.FileInputStream(f)) {
                int off = 0, n;
                while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
            }
            //  读完就删,不长期占用缓存
            f.delete();

            JSONObject o = new JSONObject();
            o.put("name", intent.getStringExtra(ShareReceiverActivity.EXTRA_NAME));
            o.put("mime", intent.getStringExtra(ShareReceiverActivity.EXTRA_MIME));
            // NO_WRAP keeps the base64 on one line, so it sits inside a single JSON string value.
            o.put("dataBase64", android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP));
            pendingPayload = o.toString();
            inject(pendingPayload, 0);
        } catch (Exception e) {
            android.util.Log.w(TAG, "读取交接文件失败", e);
            toast("导入失败 " + e.getClass().getSimpleName());
        }
    }

    /** 把待注入的 JSON 挂到 window，并广播事件；web 未就绪则稍后重试。 */
    private void inject(String payload, int attempt) {
        // 已注入成功，或已被更新的分享取代：这条重试链到此为止
        if (payload != pendingPayload) return;
        if (attempt >= RETRY_MAX) { pendingPayload = null; toast("导入失败:页面未就绪,请把 App 完全关掉重开再试"); return; }
        if (getBridge() == null || getBridge().getWebView() == null) {
            // The bridge or web view does not exist yet, so this counts as a failed attempt and is
            // retried later on the decor view.
            getWindow().getDecorView().postDelayed(() -> inject(payload, attempt + 1), RETRY_MS);
            return;
        }
        // The payload is spliced in as a JavaScript object literal. The event is dispatched on
        // every attempt, but the script only returns true once the page has set its readiness
        // flag, so an event fired before any listener exists is resent.
        String js = "(function(){try{window.__reachoShared="
                + pendingPayload
                + ";window.dispatchEvent(new CustomEvent('reacho-share'));return !!window.__reachoShareReady;}catch(e){return false}})()";
        // 必须在 UI 线程调 evaluateJavascript
        getBridge().getWebView().post(() -> getBridge().getWebView().evaluateJavascript(js,
                value -> {
                    // evaluateJavascript passes the result in JSON form, so success arrives as the
                    // string "true"; false or an error result schedules another attempt.
                    if (!"true".equals(value)) {
                        getWindow().getDecorView().postDelayed(() -> inject(payload, attempt + 1), RETRY_MS);
                    } else if (payload == pendingPayload) {
                        pendingPayload = null;
                    }
                }));
    }

    /** 交接文件只能来自分享接收器写入的缓存 share/ 子目录。 */
    private boolean isInShareDir(File f) throws java.io.IOException {
        // The trailing separator stops a sibling such as cache/share2/x from passing the prefix
        // test.
        String base = new File(getCacheDir(), "share").getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(base);
    }

    private void toast(String msg) {
        // Called from callbacks that may not be on the UI thread, so the toast is posted there.
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
    }
}
