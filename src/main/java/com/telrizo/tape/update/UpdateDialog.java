/*
 * Shows a centred update prompt with a changelog and two buttons, built from a custom layout
 * inside an AlertDialog. The context must be non-null for showDialog to do anything. The enable
 * button calls OnUpdateDialogCallback.onSure, and both buttons then cancel the dialog.
 */
package com.telrizo.tape.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telrizo.tape.R;

public class UpdateDialog {

    private Dialog dialog;
    private Context mContext;

    public UpdateDialog(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * False before the first showDialog call.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void showDialog(String content, final OnUpdateDialogCallback updateDialogCallback) {
        if (mContext == null) {
            return;
        }
        // Each call creates a new dialog and replaces the stored reference; an earlier dialog is
        // not dismissed here. isShowing refers to the newest one, and each dialog's buttons
        // cancel that dialog itself.
        final Dialog dialog = new AlertDialog.Builder(mContext).create();
        this.dialog = dialog;
        // show() runs before the content view is set because the dialog installs its own layout
        // when first shown, which would overwrite an earlier one; the findViewById calls below
        // therefore find views in the custom layout.
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // Removing the window background leaves only what the custom layout draws.
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().setContentView(R.layout.view_online_update_dialog);
        dialog.getWindow().setGravity(Gravity.CENTER);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        TextView tv_update_log = dialog.findViewById(R.id.tv_update_log);
        // Null content shows an empty log rather than the layout's default text.
        if (content != null) {
            tv_update_log.setText(content);
        } else {
            tv_update_log.setText("");
        }

        Button reminders_button = dialog.findViewById(R.id.reminders_button);
        reminders_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });
        Button enable_button = dialog.findViewById(R.id.enable_button);
        enable_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (updateDialogCallback != null) {
                    // onSure runs before the dialog is cancelled; cancelling also fires the empty
                    // cancel listener.
                    updateDialogCallback.onSure();
                }
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });
    }

    public interface OnUpdateDialogCallback {
        void onSure();
    }
}
