/*
 * Builds an OK/Cancel dialog fragment. OK reports a stored position to a listener, and Cancel
 * dismisses the dialog and notifies the same listener. getInstance keeps one static instance and
 * overwrites the static title, body, position and listener on every call. The dialog therefore
 * shows whatever the latest getInstance call stored before onCreateDialog runs. Because this state
 * is static, an instance the framework recreates with the public no-argument constructor still
 * sees the last values for the life of the process.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sec.knox.containeragent2.R;

public class KnoxSettingsDialog extends DialogFragment {

    private static KnoxSettingsDialog instance = null;
    private static String mTitle;
    private static String mBody;
    private static int mPosition;
    private static DialogListener mDialogListener = null;
    private AlertDialog alertDialog = null;

    /**
     * The arguments are ignored here; init stores them in the static fields instead.
     */
    private KnoxSettingsDialog(int position, String title, String body, DialogListener dialogListener) {
    }

    /**
     * A public no-argument constructor lets the framework recreate the fragment; its content comes
     * from the static fields.
     */
    public KnoxSettingsDialog() {
    }
    
    private static void init (int position, String title, String body, DialogListener dialogListener) {
        mDialogListener = dialogListener;
        mTitle = title;
        mBody = body;
        mPosition = position;
    }

    public static KnoxSettingsDialog getInstance(int position, String title, String body, DialogListener dialogListener) {
        if (instance == null) {
            instance = new KnoxSettingsDialog(position, title, body, dialogListener);
        }
        // Runs on every call, not just the first, so a reused instance picks up the new title,
        // body, position and listener.
        init(position, title, body, dialogListener);
        return instance;
    }

    /**
     * False until onCreateDialog has built the AlertDialog.
     */
    public boolean isShowing() {
        return ((alertDialog != null) ? alertDialog.isShowing() : false);
    }

    public interface DialogListener {
        public void onPositiveButtonClick(int position);
        public void onCancelButtonClick();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        alertDialog = new AlertDialog.Builder(getActivity())
            .setTitle(mTitle)
            .setMessage(mBody)
            .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mDialogListener != null) {
                            // The position passed in the most recent getInstance call is handed
                            // back, so the caller knows which item was confirmed.
                            mDialogListener.onPositiveButtonClick(mPosition);
                        }
                    }
                })
            .setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(
                        DialogInterface dialog,
                        int which) {
                        // An AlertDialog button already closes the dialog after its handler; this
                        // explicit dismiss runs before the listener is told.
                        dialog.dismiss();
                        if (mDialogListener != null) {
                            mDialogListener.onCancelButtonClick();
                        }
                    }
                })
            .create();
        // Touches outside the dialog do not close it; the back key can still cancel it, and that
        // calls neither listener method.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }
}
