package com.evnelor.log;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a message dialog. The buttons are flags: 1 = OK, 2 = Cancel, 4 = Yes, 8 = No
 * (so 3 = OK and Cancel, 12 = Yes and No). OK and Yes are the positive button, Cancel and No the
 * negative one. The listener hears every button.
 */
public final class DialogHelper {
    public static final int OK = 1;
    public static final int CANCEL = 2;
    public static final int YES = 4;
    public static final int NO = 8;

    private DialogHelper() {
    }

    public static AlertDialog showDialog(Context context, String message, String title, int buttons) {
        return showDialog(context, message, title, buttons, null);
    }

    public static AlertDialog showDialog(Context context, String message, String title, int buttons,
            DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message);
        if ((buttons & OK) != 0)
            builder.setPositiveButton("確定", listener);
        else if ((buttons & YES) != 0)
            builder.setPositiveButton("是", listener);
        if ((buttons & CANCEL) != 0)
            builder.setNegativeButton("取消", listener);
        else if ((buttons & NO) != 0)
            builder.setNegativeButton("否", listener);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
