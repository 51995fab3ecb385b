/*
 * Shows one non-cancelable "Loading" ProgressDialog at a time over a stored activity, using static
 * state shared by all callers. show records the request and builds the dialog on the UI thread,
 * and dismiss clears the request and closes any dialog that is showing. The volatile showRequested
 * flag lets a dismiss that arrives before the UI thread runs createDialog cancel the pending
 * dialog.
 */
package app.attribution;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;
import android.text.TextUtils;

public class LoadingDialog {

    public static void show(Activity activity, String message) {
        LoadingDialog.showRequested = true;
        LoadingDialog.activity = activity;
        if (Looper.getMainLooper().isCurrentThread()) {
            createDialog(message);
        } else {
            // The dialog must be built and shown on the UI thread, so calls from other threads
            // post the work to it.
            activity.runOnUiThread(() -> LoadingDialog.createDialog(message));
        }
    }

    public static void createDialog(String message) {
        // A dialog still up from an earlier show is closed before it is replaced
        if (LoadingDialog.dialog != null && LoadingDialog.dialog.isShowing()) {
            LoadingDialog.dialog.dismiss();
        }
        LoadingDialog.dialog = new ProgressDialog(LoadingDialog.activity);
        LoadingDialog.dialog.setTitle("Loading");
        if (!TextUtils.isEmpty(message)) {
            LoadingDialog.dialog.setMessage(message);
        }
        // Not cancelable, so the user cannot close it and only dismiss removes it.
        LoadingDialog.dialog.setCancelable(false);
        // A dismiss may have arrived before the dialog was created on the UI thread
        if (!LoadingDialog.showRequested) {
            LoadingDialog.dialog = null;
        } else {
            LoadingDialog.dialog.show();
        }
    }

    public static void dismiss() {
        LoadingDialog.showRequested = false;
        if (LoadingDialog.dialog != null && LoadingDialog.dialog.isShowing()) {
            LoadingDialog.dialog.dismiss();
        }
    }

    public static ProgressDialog dialog;
    public static volatile boolean showRequested;
    public static Activity activity;
}
