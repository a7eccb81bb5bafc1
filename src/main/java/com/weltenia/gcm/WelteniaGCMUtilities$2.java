/*
 * Cancel listener that, when its dialog is cancelled, builds a fresh dialog through the outer
 * class from the saved result code, activity and context, and shows it again.
 */
package com.weltenia.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

final class WelteniaGCMUtilities$2 implements DialogInterface.OnCancelListener {
  final Activity activity;
  
  final Context context;
  
  final int retCode;
  
  WelteniaGCMUtilities$2(int retCode, Activity activity, Context context) {
    this.retCode = retCode;
    this.activity = activity;
    this.context = context;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // A new builder is used each time, so the dialog keeps reappearing until dismissed another
    // way.
    AlertDialog.Builder builder = WelteniaGCMUtilities.access$000(this.retCode, this.activity, this.context);
    builder.show();
  }
}
