/*
 * Click handler for the dialog's second button: calls access$500 on the enclosing
 * WelteniaAgreementDialog, then dismisses the dialog.
 */
package com.weltenia.gcm;

import android.view.View;

class WelteniaAgreementDialog$1$2 implements View.OnClickListener {
   final WelteniaAgreementDialog$1 this$1;

   WelteniaAgreementDialog$1$2(WelteniaAgreementDialog$1 dialog) {
      this.this$1 = dialog;
   }

   @Override
   public void onClick(View view) {
      WelteniaAgreementDialog.access$500(this.this$1.this$0);
      this.this$1.dismiss();
   }
}
