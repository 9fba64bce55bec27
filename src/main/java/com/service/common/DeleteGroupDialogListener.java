/*
 * Responds to a click by opening a second dialog that asks the user to confirm deleting one group.
 * Its fields carry the activity, title, listener and group id; DeleteGroupConfirmListener reads
 * them back through its reference to this object. OK passes control to that confirmation listener,
 * and Cancel notifies the listener.
 */
package com.service.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.resources.StringRes;

class DeleteGroupDialogListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final String title;
    final AppHelper.GroupCreateListener listener;
    final long groupId;

    DeleteGroupDialogListener(Activity activity, String title, AppHelper.GroupCreateListener listener, long groupId) {
        this.activity = activity;
        this.title = title;
        this.listener = listener;
        this.groupId = groupId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setIcon(AppHelper.getSecondaryIcon(activity))
                .setMessage(StringRes.confirm_delete_group)
                .setPositiveButton(android.R.string.ok, new DeleteGroupConfirmListener(this))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A listener that is only a GroupCreateListener gets no cancel callback.
                        // The OK path, by contrast, casts without checking.
                        if (listener instanceof AppHelper.GroupEditListener)
                            ((AppHelper.GroupEditListener) listener).onCancel();
                    }
                })
                .show();
    }
}
