/*
 * Background task that deletes the Google Instance ID and reports the unregistration, then removes
 * the locally stored registration ID, logging any exception.
 */
package com.weltenia.gcm;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

final class WelteniaGCMUtilities$1 implements Runnable {
  final Context context;
  
  WelteniaGCMUtilities$1(Context context) {
    this.context = context;
  }
  
  @Override
  public void run() {
    try {
      InstanceID.getInstance(this.context).deleteInstanceID();
      WelteniaGCMUtilities.sendUnregistrationInfo(this.context);
    } catch (Exception e) {
      e.printStackTrace();
      // Returning here keeps the local registration ID whenever remote deletion or reporting
      // failed.
      return;
    }
    try {
      WelteniaGCMUtilities.deleteLocalRegistrationID(this.context);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
