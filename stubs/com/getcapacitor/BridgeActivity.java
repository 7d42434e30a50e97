// Stand-in for Capacitor's BridgeActivity. Capacitor's Android bridge is served only as source for
// Gradle and needs AndroidX, which can't be built here. This one only creates the Bridge and shows
// its WebView: no plugins, no local server, no page loading.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {

    private Bridge bridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this);
        setContentView(bridge.getWebView());
    }

    public Bridge getBridge() {
        return bridge;
    }
}
