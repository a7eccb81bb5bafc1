/*
 * Runs when the agree button is clicked: it saves the agreement through the outer object, then
 * calls handleAgree, then dismisses the dialog.
 */
package com.weltenia.commons.dialog;

import android.view.View;

class WelteniaBaseAgreementDialog$1$2 implements View.OnClickListener {
    final WelteniaBaseAgreementDialog$1 this$1;

    WelteniaBaseAgreementDialog$1$2(final WelteniaBaseAgreementDialog$1 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void onClick(final View view) {
        this.this$1.this$0.saveAgreement();
        this.this$1.this$0.handleAgree();
        this.this$1.dismiss();
    }
}
