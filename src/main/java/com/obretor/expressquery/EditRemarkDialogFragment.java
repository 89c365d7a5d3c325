/*
 * Dialog for editing one parcel's remark, opened from DetailActivity with the arguments UID,
 * OrderNum and remark. The single-line field starts with the current remark selected, and a
 * one-shot timer toggles the soft keyboard half a second after the dialog is built. OK writes the
 * text to the database through ExpressDBDAO, storing the order number when the field is empty,
 * then broadcasts REMARK_CHANGED so DetailActivity's receiver retitles the screen; Cancel only
 * closes.
 */
package com.obretor.expressquery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obretor.expressquery.dao.ExpressDBDAO;

import java.util.Timer;
import java.util.TimerTask;

public class EditRemarkDialogFragment extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_remark_dialog,container,false);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //延迟弹出软键盘
        final Timer timer = new Timer();
        // The task runs once on the timer's own thread, 500 ms after scheduling.
        timer.schedule(new TimerTask() {
            public void run() {
                // One run only, so the timer's thread ends. A dialog already closed needs no
                // keyboard.
                timer.cancel();
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 500);
        // The caller must set arguments; bundle.getString is called with no null check.
        final Bundle bundle = getArguments();
        final EditText editText = new EditText(getActivity());
        editText.setSingleLine(true);
        editText.setText(bundle.getString("remark"));
        // Selects the whole current remark so typing replaces it.
        editText.selectAll();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(editText);
        builder.setTitle(getResources().getString(R.string.edit_the_remark));
        // Only the two buttons close the dialog. The fragment's flag is the one the dialog keeps.
        setCancelable(false);
        // The listener is empty; the button press alone closes the dialog.
        builder.setNegativeButton(getResources().getString(R.string.keyword_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.setPositiveButton(getResources().getString(R.string.keyword_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ExpressDBDAO expressDBDAO = new ExpressDBDAO(getContext());
                        // An empty field resets the remark to the order number, which is also the
                        // receiver's fallback title; spaces alone are stored as typed.
                        if(editText.getText().toString().equals("")){
                            expressDBDAO.updateExpRemark(bundle.getString("UID"), bundle.getString("OrderNum"));
                        } else {
                            expressDBDAO.updateExpRemark(bundle.getString("UID"), editText.getText().toString());
                        }
                        // The broadcast carries no data; the receiver reads the new remark back
                        // from the database.
                        Intent remarkChanged = new Intent("com.obretor.expressquery.REMARK_CHANGED");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(remarkChanged);
                    }
                });
        return builder.create();
    }
}
