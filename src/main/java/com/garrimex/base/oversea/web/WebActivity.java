/*
 * Hosts a WebView that opens a fixed portal address and gives its scripts a bridge named
 * "my_webview". In onCreate, the navigation client keeps links with the same scheme and host in
 * the view and sends all others to an external viewer, while the chrome client drives the progress
 * bar. The back key walks page history before closing. The bridge hands the page device and
 * session data, closes the activity, starts logout (whose callback also closes it), opens a store
 * link and records events. The "page" intent extra read in onCreate is later used by init to build
 * the page path.
 */
package com.garrimex.base.oversea.web;

import app.report.AdReporter;
import app.attribution.Logger;
import app.attribution.OverseaSdk;
import app.attribution.Tracker;
import app.config2.ReportInfo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garrimex.base.oversea.R;
import com.garrimex.base.oversea.YcResultListener;

public class WebActivity extends AppCompatActivity {
    public static String host = "m.portal.example";
    public static String protocol = "https";

    private Context ctx;
    private WebView webview;
    private ProgressBar progressBar;
    /**
     * May be null when the intent lacks the extra; init then builds "/pages/null" through string
     * concatenation.
     */
    private String page;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The application context is kept for the bridge's openStore call.
        this.ctx = getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        webview = findViewById(R.id.web_webview);
        progressBar = findViewById(R.id.web_progress);
        page = getIntent().getStringExtra("page");

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAllowFileAccessFromFileURLs(true);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webview.addJavascriptInterface(new JsBridge(), "my_webview");
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only the portal stays here with the bridge; other sites open in the browser.
                Uri url = request.getUrl();
                if (protocol.equals(url.getScheme()) && host.equals(url.getAuthority())) {
                    return false;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, url));
                return true;
            }
        });
        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                progressBar.setProgress(progress);
                // Any value below 100 shows the bar again, so it reappears whenever a new
                // navigation starts loading.
                if (progress == 100){
                    progressBar.setVisibility(View.GONE);
                }else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        webview.loadUrl(protocol + "://" + host);
    }

    @Override
    public void onDestroy() {
        if (webview != null){
            webview.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, so the activity finishes only once WebView history is empty.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webview.canGoBack()){
                webview.goBack();
            }else {
                finish();
            }
            return true;
        }
        return false;
    }

    /**
     * Methods exposed to page scripts as "my_webview".
     */
    public class JsBridge {
        /**
         * Called back by registerLogout; the code and the object are ignored, so the activity
         * finishes whatever the result.
         */
        private void onLogoutResult(YcResultListener.CodeEnum code, JSONObject obj) {
            finish();
        }

        /**
         * When deviceInfo is null, only the "page" key is sent, e.g. {"page":"/pages/home"} for a
         * "home" extra.
         */
        @JavascriptInterface
        public String init(){
            ReportInfo info = OverseaSdk.deviceInfo;
            JSONObject json = new JSONObject();
            if (info != null){
                json.put("yc_id", info.ycId);
                json.put("session", Tracker.getPref("session"));
                json.put("source", info.store);
                json.put("plat", "android");
                json.put("language", info.language);
                json.put("pkg", info.packageName);
                json.put("device", info.toJson());
            }
            json.put("page", "/pages/" + page);
            // the session token is kept out of the log
            JSONObject logged = (JSONObject) json.clone();
            logged.remove("session");
            Logger.logInfo("init = " + logged.toJSONString());
            return json.toJSONString();
        }

        @JavascriptInterface
        public void close(){
            finish();
        }

        @JavascriptInterface
        public void logout() {
            AdReporter.registerLogout((code, obj) -> onLogoutResult(code, obj));
        }

        @JavascriptInterface
        public String getDevice(){
            ReportInfo info = OverseaSdk.deviceInfo;
            // Scripts get an empty string rather than null when no device info exists yet;
            // otherwise they get its toString form, not the toJson form that init uses.
            if (info == null){
                return "";
            }
            return info.toString();
        }

        @JavascriptInterface
        public void openStore(String url){
            OverseaSdk.openMarket(ctx, url);
        }

        /**
         * The event value is always passed as 0, and the extra string must parse as a JSON object.
         */
        @JavascriptInterface
        public void report(String name, String extra){
            // A page passes the extra data as a JSON string; the bridge can't carry script objects.
            OverseaSdk.recordEvent(name, 0, JSON.parseObject(extra));
        }
    }
}
