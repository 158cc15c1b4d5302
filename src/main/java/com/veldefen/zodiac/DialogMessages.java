/*
 * Shows an alert with one OK button and a "don't show" checkbox, unless the user has already
 * ticked that box for the given key. Both overloads read and write a boolean named by prefs in the
 * counterFacePrefs preferences file. The second overload can also hide the checkbox while keeping
 * the same flow.
 */
package com.veldefen.zodiac;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class DialogMessages {

        /**
         * Preferences file that holds one do-not-show flag per dialog key.
         */
        private static final String SETTINGS_KEY = "counterFacePrefs";

    public static void buildMyDialog(final Context c, final String prefs, String message, String title) {
        SharedPreferences p = c.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
        // A key that was never stored reads as false, so a dialog with a new key is shown at least
        // once.
        boolean doNotShow = p.getBoolean(prefs, false);
        if (!doNotShow) {
            View checkBoxView = View.inflate(c, R.layout.dialog_checkbox, null);
            CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
            // Saves the flag on every toggle rather than when OK is pressed, so unticking the box
            // before closing undoes it. commit writes synchronously.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences p = c.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor pe = p.edit();
                    pe.putBoolean(prefs, isChecked);
                    pe.commit();
                }
            });
            checkBox.setText(getString(c, R.string.dont_show));
            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setTitle(title);
            // The dialog is not cancelable, so back or a tap outside does not close it. The empty
            // OK handler relies on the builder's default dismiss on button click.
            builder.setMessage(message).setView(checkBoxView).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            }).show();
        }
    }

    public static void buildMyDialog(final Context c, final String prefs, String message, String title, boolean isHiddenCheckbox) {
        SharedPreferences p = c.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
        boolean doNotShow = p.getBoolean(prefs, false);
        if (!doNotShow) {
            View checkBoxView = View.inflate(c, R.layout.dialog_checkbox, null);
            CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
            if (isHiddenCheckbox) {
                // INVISIBLE keeps the checkbox's space in the layout. A hidden box cannot be
                // ticked, so the dialog keeps appearing for this key.
                checkBox.setVisibility(View.INVISIBLE);
            }
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    SharedPreferences p = c.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
                    p.edit();
                    SharedPreferences.Editor pe = p.edit();
                    pe.putBoolean(prefs, isChecked);
                    pe.commit();
                }
            });
            checkBox.setText(getString(c, R.string.dont_show));
            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setTitle(title);
            builder.setMessage(message).setView(checkBoxView).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            }).show();
        }
    }

        /**
         * The cast to String holds only for plain, unstyled string resources.
         */
        public static String getString(Context context, int resourceId) {
            return (String) context.getResources().getText(resourceId);
        }

}
