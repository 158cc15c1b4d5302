/*
 * Builds an alert that can ask for text. On OK it passes the text to the subclass's onOkClicked,
 * and any other button goes to onCancelClicked.
 */
package com.veldefen.zodiac;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public abstract class PromptDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {

    private final EditText input;
    private boolean showInput;
    public PromptDialog(Context context, int title, int message, boolean showInput, String arg) {
        super(context);
        setTitle(title);
        setMessage(message);
        this.showInput = showInput;
        input = new EditText(context);
        if (arg != null) {
            input.setText(arg);
        }
        // For the preset copy and paste titles, no edit field or cancel button is added. Yet with
        // showInput true, OK still passes arg, the field's prefilled text, to onOkClicked.
        if (showInput && title != R.string.preset_copy && title != R.string.preset_paste) {
            setView(input);
            setNegativeButton(R.string.cancel, this);
        }
        setPositiveButton(R.string.ok, this);
    }

    public abstract boolean onOkClicked(String input);

    public void onCancelClicked(DialogInterface dialog) {
        dialog.dismiss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Dismisses only when onOkClicked returns true. With showInput false, onOkClicked is
            // never called.
            if (showInput &&  onOkClicked(input.getText().toString())) {
                dialog.dismiss();
            }
        } else {
            onCancelClicked(dialog);
        }
    }
}
