/*
 * When the dialog this is attached to is cancelled, shows an OK-only dialog, in Chinese, warning
 * that some app features may not work without Google Play Services and to contact customer
 * support.
 */
package com.evnelor.mochat;

import android.app.Activity;
import android.content.DialogInterface;

import com.evnelor.log.DialogHelper;

final class GooglePlayServicesCancelListener implements DialogInterface.OnCancelListener {
	final Activity activity;

	GooglePlayServicesCancelListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		DialogHelper.showDialog(activity, "未安裝Google Play Services有可能會造成App部分功能運作不正常。若有發生任何問題請洽客服信箱尋求協助。", "哎唷！", DialogHelper.OK);
	}
}
