/*
 * Robolectric tests of the SDK's screens: the update offer and its dialog, the error TipDialog
 * with its copy action, the web portal with its JavaScript bridge and link handling, and the store
 * link. Every test but the store-link one inits the SDK first. Answers are set through
 * server.settings, and the tests check dialogs, started intents, the clipboard, prefs and posted
 * bodies.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garrimex.base.oversea.R;
import com.garrimex.base.oversea.YcResultListener.CodeEnum;
import com.garrimex.base.oversea.web.WebActivity;

import app.attribution.OverseaSdk;
import app.attribution.Tracker;
import app.callback.TipDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreensTest extends SdkTest {

    private JSONObject checkUpdate(int type) {
        // A single-slot array is used because the lambda can only capture effectively final
        // locals. The callback also asserts SUCCESS for every check.
        JSONObject[] answer = new JSONObject[1];
        OverseaSdk.checkUpdate(activity, type, (code, data) -> {
            assertEquals(CodeEnum.SUCCESS, code);
            answer[0] = data;
        });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    private void offer(int force) {
        // An update answer with code 0 and version 2.0.0, where force 1 marks the offer as forced.
        server.settings.put("update", JSON.parseObject("{\"code\":0,\"url\":\"https://game.example/new\","
                + "\"version\":\"2.0.0\",\"content\":\"New levels\",\"force\":" + force + "}"));
    }

    @Test
    public void updateTypeZeroReturnsTheOfferAndTypeOneSkipsAnIgnoredVersion() {
        init();
        offer(0);
        // Type 0 hands back the offer without showing any dialog.
        assertEquals("2.0.0", checkUpdate(0).getString("version"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With 2.0.0 ignored, type 1 shows nothing for an unforced offer. A forced offer still
        // shows a dialog, with its cancel button set to GONE.
        Tracker.putPref("ignore_version", "2.0.0");
        checkUpdate(1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        offer(1);
        checkUpdate(1);
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(forced.isShowing());
        assertEquals(android.view.View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void updateDialogCancelSavesTheIgnoredVersionAndUpdateOpensTheUrl() {
        init();
        offer(0);
        checkUpdate(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New Version", shadowOf(dialog).getTitle().toString());
        // The message is the offer content, a newline, then the current v1.0 and the offered
        // version.
        assertEquals("New levels\nv1.0 -> v2.0.0", shadowOf(dialog).getMessage().toString());
        // Update starts a view intent for the offer URL and leaves the dialog up. Cancel then
        // closes it and saves the offered version as ignored.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(Uri.parse("https://game.example/new"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertFalse(dialog.isShowing());
        assertEquals("2.0.0", Tracker.getPref("ignore_version"));
    }

    @Test
    public void errorDialogShowsCodeAndMessageAndCopyItCopiesTheJson() {
        init();
        // SUCCESS returns false and shows nothing. OTHER_ERROR returns true and adds a TipDialog
        // fragment.
        assertFalse(OverseaSdk.showErrorIfFailed(activity, CodeEnum.SUCCESS, null));
        assertTrue(OverseaSdk.showErrorIfFailed(activity, CodeEnum.OTHER_ERROR,
                JSON.parseObject("{\"code\":7,\"msg\":\"Server busy\"}")));
        waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 1);
        TipDialog dialog = (TipDialog) activity.getSupportFragmentManager().getFragments().get(0);
        // The title carries the enum's number (2 for OTHER_ERROR), not the answer's code 7. The
        // message is the answer's msg.
        assertEquals("ERROR[2]", dialog.titleView.getText().toString());
        assertEquals("Server busy", dialog.messageView.getText().toString());
        assertEquals("OK", dialog.confirmView.getText().toString());
        assertEquals("Copy It", dialog.cancelView.getText().toString());

        // Copy It closes the dialog and copies the answer JSON with client_error_code set to the
        // enum number.
        dialog.cancelView.performClick();
        waitFor(() -> activity.getSupportFragmentManager().getFragments().isEmpty());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        JSONObject copied = JSON.parseObject(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Server busy", copied.getString("msg"));
        assertEquals(2, copied.getIntValue("client_error_code"));

        // NO_DATA with null data still shows a dialog, and OK closes it.
        OverseaSdk.showErrorIfFailed(activity, CodeEnum.NO_DATA, null);
        waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 1);
        ((TipDialog) activity.getSupportFragmentManager().getFragments().get(0)).confirmView.performClick();
        waitFor(() -> activity.getSupportFragmentManager().getFragments().isEmpty());

        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        OverseaSdk.showErrorIfFailed(host.get(), CodeEnum.NO_DATA, null);
        waitFor(() -> host.get().getSupportFragmentManager().getFragments().size() == 1);
        // Recreating the host activity restores the dialog with its code, and Copy It still works
        // afterwards, copying 1 for NO_DATA.
        host.recreate();
        TipDialog restored = (TipDialog) host.get().getSupportFragmentManager().getFragments().get(0);
        assertEquals("ERROR[" + CodeEnum.NO_DATA.getCode() + "]", restored.titleView.getText().toString());
        restored.cancelView.performClick();
        copied = JSON.parseObject(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(CodeEnum.NO_DATA.getCode(), copied.getIntValue("client_error_code"));
    }

    private static WebResourceRequest request(String url) {
        // A minimal main-frame GET with a gesture, which is all shouldOverrideUrlLoading needs
        // here.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    @Test
    public void webPortalLoadsTheHostAndItsBridgeInitsAndLogsOut() {
        init();
        boolean[] loggedIn = new boolean[1];
        // Logs in with code7 first so a session pref exists for the bridge and for logout.
        OverseaSdk.sendRequest("code7", (code, data) -> loggedIn[0] = true);
        waitFor(() -> loggedIn[0]);
        OverseaSdk.setUserInfo(user("gp_code7"));
        // Points the portal at the local server fixture, so the page loads over plain http.
        WebActivity.host = "127.0.0.1:" + server.port();
        Intent intent = new Intent(activity, WebActivity.class).putExtra("page", "wallet");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

        WebView view = web.findViewById(R.id.web_webview);
        assertEquals("http://127.0.0.1:" + server.port(), shadowOf(view).getLastLoadedUrl());
        WebActivity.JsBridge bridge = (WebActivity.JsBridge) shadowOf(view).getJavascriptInterface("my_webview");
        JSONObject page = JSON.parseObject(bridge.init());
        // init maps the page extra wallet to /pages/wallet and returns yc_id, the saved session
        // and the package name.
        assertEquals("/pages/wallet", page.getString("page"));
        assertEquals(OverseaSdk.deviceInfo.ycId, page.getString("yc_id"));
        assertEquals(Tracker.getPref("session"), page.getString("session"));
        assertEquals(activity.getPackageName(), page.getString("pkg"));
        assertEquals(OverseaSdk.deviceInfo.toString(), bridge.getDevice());
        // report sends the event with its JSON string parsed into ext, here coins 5.
        bridge.report("wallet_open", "{\"coins\":5}");
        waitFor(() -> sentEvents().contains("wallet_open"));
        assertEquals(5, bodies("/events").stream().flatMap(b -> b.getJSONArray("events").stream())
                .map(e -> (JSONObject) e).filter(e -> "wallet_open".equals(e.getString("key")))
                .findFirst().get().getJSONObject("ext").getIntValue("coins"));
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Pages on the same host stay in the WebView (false), while other hosts are handed to an
        // outside viewer (true).
        assertFalse(client.shouldOverrideUrlLoading(view, request("http://127.0.0.1:" + server.port() + "/pages/shop")));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://other.example/")));
        assertEquals(Uri.parse("https://other.example/"), shadowOf(web).getNextStartedActivity().getData());
        // openStore opens the web listing, started from the application rather than the portal
        // activity.
        bridge.openStore("com.example.game");
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.game"),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());

        // logout posts the session that init reported, then clears the user and the session pref
        // and finishes the page.
        bridge.logout();
        waitFor(web::isFinishing);
        assertEquals(page.getString("session"), bodies("/logout").get(0).getString("session"));
        assertNull(OverseaSdk.userInfo);
        assertEquals("", Tracker.getPref("session"));
    }

    @Test
    public void storeLinkUsesThePlayStoreAppWhenItHandlesMarketLinksElseTheWebListing() {
        // With nothing resolving market links, openMarket returns false and opens the web listing.
        // Once the package manager resolves the market intent to a store app, it returns true and
        // targets that app with the market URI.
        assertFalse(OverseaSdk.openMarket(activity, "com.example.game"));
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.game"),
                shadowOf(activity).getNextStartedActivity().getData());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        assertTrue(OverseaSdk.openMarket(activity, "com.example.game"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", started.getComponent().getPackageName());
        assertEquals(market.getData(), started.getData());
    }
}
