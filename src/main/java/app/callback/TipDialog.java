/*
 * Shows a centered dialog with a title, a selectable message and up to two buttons; outside taps
 * and the back key cannot close it. Its texts live in fragment fields that survive recreation
 * through the saved-state bundle, and the callback is carried across as JSON. Confirm only
 * dismisses the dialog. Cancel copies the JSON of the attached EventPayload to the clipboard,
 * shows a toast and then dismisses. The callback is saved, restored and copied only as an
 * EventPayload, so it must be one or null.
 */
package app.callback;

import app.attribution.EventPayload;
import app.attribution.OverseaSdk;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.garrimex.base.oversea.R;

public class TipDialog extends DialogFragment {
    public View contentView;
    /**
     * Must be an EventPayload or null, because onSaveInstanceState and copyToClipboard cast it
     * without checking.
     */
    public DialogCallback callback;
    public TextView titleView, messageView, cancelView, confirmView;
    /**
     * The "OK" and "Cancel" defaults apply only through the three-argument and no-argument
     * constructors. The five-argument constructor overwrites them with whatever it is given.
     */
    public String title, message, confirmText = "OK", cancelText = "Cancel";
    public boolean showCancel = true;

    public interface DialogCallback {
    }

    public TipDialog(String title, String message, boolean showCancel, String confirmText, String cancelText) {
        super();
        this.title = title;
        this.message = message;
        this.showCancel = showCancel;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
    }

    public TipDialog(String title, String message, boolean showCancel) {
        super();
        this.title = title;
        this.message = message;
        this.showCancel = showCancel;
    }

    /**
     * Used when the fragment is restored; onCreate takes the texts and payload back from the saved
     * state.
     */
    public TipDialog() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means first creation, so the values set by the constructor are kept.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            showCancel = savedInstanceState.getBoolean("showCancel");
            confirmText = savedInstanceState.getString("confirmText");
            cancelText = savedInstanceState.getString("cancelText");
            // The payload is stored as a JSON string and parsed into a new EventPayload, so the
            // restored callback is a different object that holds equal data.
            String payload = savedInstanceState.getString("payload");
            if (payload != null) {
                callback = new EventPayload(JSON.parseObject(payload));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putBoolean("showCancel", showCancel);
        outState.putString("confirmText", confirmText);
        outState.putString("cancelText", cancelText);
        // With no callback, no payload key is written. onCreate then reads null and leaves
        // callback null.
        if (callback != null) {
            outState.putString("payload", ((EventPayload) callback).data.toJSONString());
        }
    }

    private void copyToClipboard(View v) {
        if (callback != null) {
            // Only the payload's JSON is copied, not the message shown in the dialog. The dialog
            // is dismissed whether or not anything was copied.
            ClipData clipData = ClipData.newPlainText("text", ((EventPayload) callback).data.toJSONString());
            ClipboardManager manager = (ClipboardManager) OverseaSdk.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
            manager.setPrimaryClip(clipData);
            Toast.makeText(OverseaSdk.appContext, "copy success", Toast.LENGTH_SHORT).show();
        }
        // dismissAllowingStateLoss lets the dismissal go through even after the host has saved its
        // state.
        dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key on both key-down and key-up. Every other
                // key is passed on.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        // The inflated view is kept and reused if onCreateView runs again. The child views are
        // looked up and filled in again on every call.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.dialog_tip, container, false);
        }
        titleView = contentView.findViewById(R.id.tv_title);
        messageView = contentView.findViewById(R.id.tv_message);
        cancelView = contentView.findViewById(R.id.tv_cancel);
        confirmView = contentView.findViewById(R.id.tv_confirm);

        titleView.setText(title);
        messageView.setText(message);
        messageView.setTextIsSelectable(true);

        cancelView.setText(cancelText);
        confirmView.setText(confirmText);

        // Hiding the cancel button also removes the only way to reach copyToClipboard.
        if (showCancel) {
            cancelView.setVisibility(View.VISIBLE);
        } else {
            cancelView.setVisibility(View.GONE);
        }

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // The cancel button copies the payload before dismissing; it does not simply close.
        cancelView.setOnClickListener(v -> copyToClipboard(v));
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // A transparent window background lets only the layout's own background show.
        window.setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;

        params.dimAmount = 0.7f;
        // Width is the screen width minus 100 raw pixels, not dp: a 1080 px wide screen gives a
        // 980 px dialog.
        params.width = getResources().getDisplayMetrics().widthPixels - 100;
        window.setAttributes(params);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        // Replaces DialogFragment.show with a plain add committed with commitAllowingStateLoss, so
        // showing after the host has saved its state does not throw.
        transaction.add(this, tag).commitAllowingStateLoss();
    }
}
