/*
 * Handles the OK button of the delete-group confirmation. It asks the stored listener to delete
 * the group and refreshes the activity only when the delete reports success.
 */
package com.service.common;

import android.content.DialogInterface;

class DeleteGroupConfirmListener implements DialogInterface.OnClickListener {
    final DeleteGroupDialogListener dialog;

    DeleteGroupConfirmListener(DeleteGroupDialogListener dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DeleteGroupDialogListener instance = this.dialog;
        // Throws ClassCastException unless the listener also implements GroupEditListener.
        AppHelper.GroupEditListener groupListener = ((AppHelper.GroupEditListener) instance.listener);
        if (groupListener.onDeleteGroup(instance.groupId))
            AppHelper.refreshIfRefreshable(instance.activity);
    }
}
