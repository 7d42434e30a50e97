/*
 * Receives ACTION_SEND and ACTION_SEND_MULTIPLE intents and copies the shared content into the
 * cache share/ directory. It uses the first stream URI, or the shared text when there is no URI.
 * It then starts MainActivity with the file path, name and MIME type as extras. Any exception in
 * handle is turned into a diagnostic string, which is sent to MainActivity as EXTRA_ERROR instead.
 * startMain first tries the explicit class intent, then the package launch intent. The activity
 * finishes right after onCreate and shows nothing but toasts.
 */
package com.meltaza.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ShareReceiverActivity extends Activity {

    private static final String TAG = "ReachoShare";
    private static final int MAX_BYTES = 8 * 1024 * 1024;

    /**
     * MainActivity reads these extra keys and removes them, so both classes must use the same
     * strings.
     */
    static final String EXTRA_PATH = "reacho_share_path";
    static final String EXTRA_NAME = "reacho_share_name";
    static final String EXTRA_MIME = "reacho_share_mime";
    static final String EXTRA_ERROR = "reacho_share_error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 可见弹窗：看它在哪个空间/是否被拉起(工作资料时不为 0)
        toast("Reacho 收到分享(空间 " + (android.os.Process.myUid() / 100000) + ")");
        try {
            handle(getIntent());
        } catch (Exception e) {
            Log.w(TAG, "接收分享失败", e);
            // 失败也带"读 URI 权限"标志+调用方包名,定位是权限/跨空间哪类问题
            android.content.Intent i = getIntent();
            // A null intent is reported as flags 0, so readGrant is false. For example, flags 0x1
            // gives readGrant=true, because FLAG_GRANT_READ_URI_PERMISSION is 0x1.
            int f = (i == null) ? 0 : i.getFlags();
            boolean readGrant = (f & android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0;
            String caller = getCallingPackage() == null ? "?" : getCallingPackage();
            handOffError(e.getClass().getSimpleName() + ": " + fullMsg(e)
                    + "  |readGrant=" + readGrant + " flags=0x" + Integer.toHexString(f) + " caller=" + caller);
        }
        // Runs on success and failure alike; the hand-off to MainActivity has already been started
        // by then.
        finish();
    }

    private void handle(android.content.Intent intent) throws Exception {
        if (intent == null) return;
        String action = intent.getAction();
        if (!android.content.Intent.ACTION_SEND.equals(action)
                && !android.content.Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            return; // 只接收 SEND/SEND_MULTIPLE
        }

        Uri uri = intent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        // When EXTRA_STREAM is absent, the URI of the first ClipData item is used; any further
        // items are ignored.
        if (uri == null && intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
            uri = intent.getClipData().getItemAt(0).getUri();
        }
        // A missing type falls back to a generic binary type; the text branch below overrides it
        // with text/plain.
        String mime = intent.getType() == null ? "application/octet-stream" : intent.getType();

        File out;
        String name;
        if (uri != null) {
            name = displayName(uri);
            out = copyToCache(uri, name);
        } else {
            // 兜底：分享里没附带文件时,把文本当成 .txt 交给 web
            CharSequence text = intent.getCharSequenceExtra(android.content.Intent.EXTRA_TEXT);
            if (text == null || text.length() == 0) {
                toast("没拿到聊天记录:分享里既没有文件也没有文本");
                return;
            }
            name = "whatsapp-chat.txt";
            mime = "text/plain";
            // The text file always gets the same name, so each text share overwrites the previous
            // one.
            out = new File(cacheDirForShare(), name);
            try (OutputStream os = new FileOutputStream(out)) {
                os.write(text.toString().getBytes("UTF-8"));
            }
        }
        // out is only null when copyToCache declined the copy.
        if (out == null) return; // copyToCache 内已 toast 说明

        // 弹可见反馈，方便用户确认"确实收到了"
        toast("已读到聊天记录 " + out.length() + " 字节,正在打开 Reacho…");

        // 交接给主 Activity：传缓存里的文件绝对路径、文件名和类型(主 Activity 读完即删)。
        android.content.Intent go = new android.content.Intent(this, MainActivity.class);
        // If MainActivity is already on top, SINGLE_TOP sends this intent to its onNewIntent
        // instead of creating a new instance.
        go.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
        go.putExtra(EXTRA_PATH, out.getAbsolutePath());
        go.putExtra(EXTRA_NAME, name);
        go.putExtra(EXTRA_MIME, mime);
        startMain(go);
    }

    /**
     * 把 content:// 或 file:// 的内容流式拷到缓存 share/ 下同名文件,
     * 不整读进内存(防 OOM)。超限或读不到返回 null 并 toast 说明。
     */
    private File copyToCache(Uri uri, String name) throws Exception {
        java.io.InputStream in;
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            File srcFile = new File(uri.getPath()).getCanonicalFile();
            String own = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            if (srcFile.getPath().startsWith(own)) { toast("读不到分享的文件"); return null; }
            in = new FileInputStream(srcFile);
        } else {
            in = getContentResolver().openInputStream(uri);
        }
        if (in == null) { toast("读不到分享的文件(空流)"); return null; }
        // Files with the same name overwrite each other in share/.
        File dst = new File(cacheDirForShare(), name);
        int total = 0;
        try (java.io.InputStream src = in; OutputStream os = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192]; int n;
            while ((n = src.read(buf)) > 0) {
                total += n;
                // The total is checked before writing, so no more than 8,388,608 bytes reach dst;
                // try-with-resources still closes both streams on the early return.
                if (total > MAX_BYTES) { toast("文件太大(>8MB),没有导入"); return null; }
                os.write(buf, 0, n);
            }
        }
        return dst;
    }

    /** 分享专用子目录。 */
    private File cacheDirForShare() {
        File dir = new File(getCacheDir(), "share");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private String displayName(Uri uri) {
        String seg = uri.getLastPathSegment();
        if (seg == null) return "whatsapp-chat.zip";
        // getLastPathSegment returns a decoded segment, so an encoded "%2Fdir%2Fchat.zip" becomes
        // "/dir/chat.zip"; cutting after the last '/' leaves "chat.zip".
        int i = seg.lastIndexOf('/');
        String n = i >= 0 ? seg.substring(i + 1) : seg;
        // 清掉文件系统非法字符,防路径穿越/非法名(如 "a:b.zip")
        return n.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * 任何失败都带上诊断信息一起交给主界面显示,手机上不用 logcat 就能看到原因。
     * 同时 toast 一次(只取前 80 字)。
     */
    private void handOffError(String detail) {
        String full = detail + "  [app " + appVersion() + "]";
        // For example, a 100-character message is shown as its first 80 characters followed by
        // "…"; the full text is still passed as the extra.
        String tip = full.length() > 80 ? full.substring(0, 80) + "…" : full;
        toast("导入失败:" + tip);
        android.content.Intent go = new android.content.Intent(this, MainActivity.class);
        go.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
        go.putExtra(EXTRA_ERROR, full);
        startMain(go);
    }

    /**
     * 拉起主界面：优先按类名(显式)；万一失败改用启动器入口兜底，
     * 再不行才给可读的 toast 而不是闪退。
     */
    private void startMain(android.content.Intent go) {
        try {
            startActivity(go);
            return;
        } catch (Exception e) {
            android.util.Log.w(TAG, "按类名拉起主界面失败,改用启动器入口", e);
        }
        try {
            android.content.Intent fb = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (fb == null) { toast("打不开 Reacho 主界面"); return; }
            // Copies the path, name and MIME extras, or the error extra, from the explicit intent
            // onto the launch intent.
            fb.putExtras(go); // 带上文件路径/错误交接
            fb.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                    | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(fb);
        } catch (Exception e2) {
            toast("打不开 Reacho 主界面:" + e2.getClass().getSimpleName());
        }
    }

    private String appVersion() {
        // A null versionName shows up as "null" once it is concatenated in handOffError.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    /** 截更长的一段原始错误信息(最多 600 字),用于界面展示。 */
    private String fullMsg(Exception e) {
        String m = e.getMessage() == null ? "" : e.getMessage();
        // For example, a 1,000-character message keeps only its first 600 characters.
        return m.length() > 600 ? m.substring(0, 600) : m;
    }

    private void toast(String msg) {
        // Uses the application context because this activity finishes right away, while the toast
        // stays on screen after it.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
}
