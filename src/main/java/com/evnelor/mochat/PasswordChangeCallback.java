/*
 * Reports the outcome of a password change to the change-password activity. Both paths hide the
 * progress message. Success shows a dialog whose button closes the activity; failure shows an
 * error dialog and leaves the activity open.
 */
package com.evnelor.mochat;

import com.evnelor.log.DialogHelper;
import com.evnelor.mochat.core.ChangePasswordCallback;

class PasswordChangeCallback implements ChangePasswordCallback {
  final ChatChpwdActivity activity;
  PasswordChangeCallback(ChatChpwdActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onSuccess() {
    activity.hideMessage();
    DialogHelper.showDialog(activity, "密碼變更成功", "啊哈！", DialogHelper.OK, new PasswordChangeDismissListener(this));
  }
  @Override
  public void onFailure() {
    activity.hideMessage();
    DialogHelper.showDialog(activity, "密碼變更失敗，有可能是輸入的舊密碼錯誤或是目前伺服器壞掉了。", "唉呀！", DialogHelper.OK);
  }
}
