/*
 * Builds the agreement dialog in onCreate by looking up each layout and view through
 * WelteniaParameterLoader.getResourceIdForType, using names produced by decode and the outer
 * object's access$200 value. A frame is sized to half of an outer height value. A WebView, stored
 * back on the outer object, loads a page while a client shows progress. The two buttons call back
 * into the outer object and dismiss this dialog.
 */
package com.weltenia.commons.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

class WelteniaBaseAgreementDialog$1 extends Dialog {
    private static final byte[] ENCODED_DATA = new byte[]{};
    private ProgressBar mProgress;
    final WelteniaBaseAgreementDialog this$0;

    // Decodes an obfuscated string from ENCODED_DATA.
    private static String decode(final byte indexSeed, final int lengthSeed, final byte valueSeed) {
        // The result is lengthSeed plus two bytes long, and its first byte is 108 minus three
        // times valueSeed, so a valueSeed of 2 gives 102.
        final int length = lengthSeed + 2;
        int value = 108 - valueSeed * 3;
        // Because index is incremented before each read, the first data byte used is data[128 -
        // indexSeed]; each later output byte is the previous one minus the next data byte.
        int index = 127 - indexSeed;
        final byte[] data = ENCODED_DATA;
        final byte[] result = new byte[length];
        int pos = 0;
        if (data == null) {
            value = value - index;
        }
        while (true) {
            index++;
            result[pos++] = (byte) value;
            if (pos == length) {
                // The String constructor with a high byte of 0 maps each byte to a char from 0 to
                // 255, and intern returns the pooled instance.
                return new String(result, 0).intern();
            }
            value = value - data[index];
        }
    }

    WelteniaBaseAgreementDialog$1(final WelteniaBaseAgreementDialog this$0, final Context context) {
        super(context);
        this.this$0 = this$0;
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setTitle(WelteniaBaseAgreementDialog.access$000(this.this$0));
        this.setContentView(WelteniaParameterLoader.getResourceIdForType(WelteniaBaseAgreementDialog.access$100(this.this$0), decode((byte) 124, ENCODED_DATA[13], ENCODED_DATA[20]), WelteniaBaseAgreementDialog.access$200(this.this$0)));
        final FrameLayout layout = (FrameLayout) this.findViewById(WelteniaParameterLoader.getResourceIdForType(decode((byte) 119, 29, ENCODED_DATA[20]), decode((byte) 64, ENCODED_DATA[20], ENCODED_DATA[8]), WelteniaBaseAgreementDialog.access$200(this.this$0)));
        // A width of -1 is MATCH_PARENT, and the height is half the outer access$300 value using
        // integer division, so 801 gives 400.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, WelteniaBaseAgreementDialog.access$300(this.this$0) / 2);
        layout.setLayoutParams(params);
        this.mProgress = (ProgressBar) this.findViewById(WelteniaParameterLoader.getResourceIdForType(decode((byte) 89, ENCODED_DATA[33], ENCODED_DATA[20]), decode((byte) 64, ENCODED_DATA[20], ENCODED_DATA[8]), WelteniaBaseAgreementDialog.access$200(this.this$0)));
        WelteniaBaseAgreementDialog.access$402(this.this$0, (WebView) this.findViewById(WelteniaParameterLoader.getResourceIdForType(decode((byte) 34, 33, ENCODED_DATA[20]), decode((byte) 64, ENCODED_DATA[20], ENCODED_DATA[8]), WelteniaBaseAgreementDialog.access$200(this.this$0))));
        // Cache mode 2 is WebSettings.LOAD_NO_CACHE, so each load skips the cache and reads from
        // the network.
        WelteniaBaseAgreementDialog.access$400(this.this$0).getSettings().setCacheMode(2);
        // The client is set before loadUrl so that it gets this load's page events, and it
        // receives the progress bar found above.
        WelteniaBaseAgreementDialog.access$400(this.this$0).setWebViewClient(this.this$0.new LocalClient(this.mProgress));
        WelteniaBaseAgreementDialog.access$400(this.this$0).loadUrl(WelteniaBaseAgreementDialog.access$500(this.this$0));
        final byte seed = ENCODED_DATA[20];
        // This button gets the decline handler, and the one found next gets the agree handler,
        // which saves before it notifies the outer object.
        final Button button = (Button) this.findViewById(WelteniaParameterLoader.getResourceIdForType(decode(seed, (byte) (seed | 0x1e), ENCODED_DATA[20]), decode((byte) 64, ENCODED_DATA[20], ENCODED_DATA[8]), WelteniaBaseAgreementDialog.access$200(this.this$0)));
        button.setOnClickListener(new WelteniaBaseAgreementDialog$1$1(this));
        ((Button) this.findViewById(WelteniaParameterLoader.getResourceIdForType(decode((byte) 63, 28, ENCODED_DATA[20]), decode((byte) 64, ENCODED_DATA[20], ENCODED_DATA[8]), WelteniaBaseAgreementDialog.access$200(this.this$0)))).setOnClickListener(new WelteniaBaseAgreementDialog$1$2(this));
    }
}
