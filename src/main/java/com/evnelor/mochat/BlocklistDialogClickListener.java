package com.evnelor.mochat;

import android.content.DialogInterface;

/**
 * 黑名單按下對話框按鈕偵聽器。
 */
class BlocklistDialogClickListener implements DialogInterface.OnClickListener {

    final TalkBlocklistActivity activity;

    BlocklistDialogClickListener(TalkBlocklistActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int action) {
        // The positive button saves the block list. Every other button closes the activity.
        if (action == DialogInterface.BUTTON_POSITIVE) {
            activity.saveBlocklist();
        } else {
            activity.finish();
        }
    }
}
