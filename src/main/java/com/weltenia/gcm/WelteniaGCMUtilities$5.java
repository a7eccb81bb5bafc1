/*
 * Click listener with an empty body, so pressing its button has no further effect.
 */
package com.weltenia.gcm;

import android.content.DialogInterface;

final class WelteniaGCMUtilities$5 implements DialogInterface.OnClickListener {
  
  WelteniaGCMUtilities$5() {}
  
  @Override
  public void onClick(DialogInterface dialog, int which) {}
}
