/*
 * Click handler that calls access$400 on the enclosing WelteniaAgreementDialog, then dismisses the
 * dialog it belongs to.
 */
package com.weltenia.gcm;

import android.view.View;

class WelteniaAgreementDialog$1$1 implements View.OnClickListener {
   // Counters driving the obfuscator's branch predicates; both branches below do the same work.
   private static int flowCounter = 0;
   private static int flowState = 1;
   final WelteniaAgreementDialog$1 this$1;

   WelteniaAgreementDialog$1$1(WelteniaAgreementDialog$1 dialog) {
      this.this$1 = dialog;
   }

   @Override
   public void onClick(View view) {
      WelteniaAgreementDialog.access$400(this.this$1.this$0);
      int step = flowCounter;
      // flowCounter is never changed in this class, so step is always (0 ^ 12) + 0 - 1 = 11,
      // flowState becomes 11 and the odd branch runs.
      step = (step ^ 12) + ((step & 12) << 1) - 1;
      flowState = step % 128;
      if(step % 2 != 0) {
         this.this$1.dismiss();
      } else {
         this.this$1.dismiss();
      }

   }
}
