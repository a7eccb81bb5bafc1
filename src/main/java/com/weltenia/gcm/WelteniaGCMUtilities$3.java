/*
 * Click listener that, on any button press, asks the outer class for a new Google Play services
 * dialog built from the stored result code, activity and context, and shows it.
 */
package com.weltenia.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

final class WelteniaGCMUtilities$3 implements DialogInterface.OnClickListener {
  final Activity activity;
  
  final Context context;
  
  final int retCode;
  
  WelteniaGCMUtilities$3(int retCode, Activity activity, Context context) {
    this.retCode = retCode;
    this.activity = activity;
    this.context = context;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    WelteniaGCMUtilities.getGooglePlayServiceDialog(this.retCode, this.activity, this.context).show();
  }
}
