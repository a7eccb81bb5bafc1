/*
 * Builds the dialog that WelteniaAgreementDialog shows. onCreate decodes each resource name and
 * type from the byte table with decryptString and passes them, with the outer object's Context
 * from access$000, to WelteniaParameterLoader. It uses the returned ints to set the title and
 * layout, size a frame, keep the progress bar and store the WebView on the outer object. It then
 * loads the access$300 address and attaches the two button listeners.
 */
package com.weltenia.gcm;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

class WelteniaAgreementDialog$1 extends Dialog {
   // Counters driving the obfuscator's branch predicates; both sides of each check do the same work.
   private static int flowCounter;
   private static int flowState;
   // Packed table from which resource names are decoded.
   private static final byte[] encryptedData;
   private static int initMarker;
   /**
    * Set in onCreate and passed to the LocalClient, so it must be assigned before that client is
    * built.
    */
   private ProgressBar mProgress;
   final WelteniaAgreementDialog this$0;

   static {
      flowCounter = 0;
      flowState = 1;
      encryptedData = new byte[]{};
      int step = flowCounter;
      step = (step & 67) + (step | 67);
      flowState = step % 128;
      if(step % 2 == 0) {
      }

      initMarker = 81;
   }

   // Decodes a string of (lengthSeed + 2) chars; each char is derived from the previous one and the table byte at the running offset.
   private static String decryptString(byte lengthSeed, short valueSeed, int offset) {
      byte[] data = encryptedData;
      // The first char is 108 - valueSeed; the first table byte read sits at offset + 5, because
      // index is bumped before each char is stored.
      int value = 108 - valueSeed;
      int index = offset + 4;
      // lengthSeed must be at least -1: -2 gives an empty array that the first store overruns, and
      // lower values give a negative array size.
      int length = lengthSeed + 2;
      byte[] out = new byte[length];
      int last = length - 1;
      int position = 0;
      if(data == null) {
         value = last - value + 1;
      }

      while(true) {
         index++;
         out[position] = (byte)value;
         if(position == last) {
            // With hibyte 0 the String(byte[], int) constructor turns each byte into the char of
            // its unsigned value, with no charset decoding.
            return new String(out, 0).intern();
         }

         // Example: lengthSeed 0 yields two chars, the second being the first minus data[offset +
         // 5] plus one, truncated to a byte.
         value = value - data[index] + 1;
         position++;
      }
   }

   WelteniaAgreementDialog$1(WelteniaAgreementDialog dialog, Context context) {
      super(context);
      this.this$0 = dialog;
   }

   @Override
   protected void onCreate(Bundle bundle) {
      // These parity checks have empty bodies, so only their writes to flowState or flowCounter
      // have any effect.
      int step = flowCounter;
      step = (step & 57) + (step | 57);
      flowState = step % 128;
      if(step % 2 == 0) {
      }

      super.onCreate(bundle);
      byte titleLength = encryptedData[31];
      String titleKey = decryptString(titleLength, (short)32, 177);
      Context context = WelteniaAgreementDialog.access$000(this.this$0);
      String title = WelteniaParameterLoader.getString(titleKey, context);
      this.setTitle(title);
      byte layoutNameLength = encryptedData[20];
      byte layoutNameSeed = encryptedData[129];
      String layoutName = decryptString(layoutNameLength, layoutNameSeed, (short)(layoutNameSeed | 0x36));
      step = flowState;
      // This check writes flowCounter, so the step values computed by the later checks depend on
      // it.
      step = (step & 83) + (step ^ 83 | step & 83);
      flowCounter = step % 128;
      if(step % 2 != 0) {
      }

      byte layoutTypeLength = encryptedData[4];
      byte layoutTypeSeed = encryptedData[129];
      String layoutType = decryptString(layoutTypeLength, layoutTypeSeed, (short)(layoutTypeSeed | 0xac));
      Context layoutContext = WelteniaAgreementDialog.access$000(this.this$0);
      int layoutId = WelteniaParameterLoader.getResourceIdForType(layoutName, layoutType, layoutContext);
      // The content view must be set before the findViewById calls below, which search this
      // layout.
      this.setContentView(layoutId);
      byte frameNameLength = (byte)(encryptedData[189] + 1);
      byte frameNameSeed = encryptedData[129];
      short frameNameOffset = (short)encryptedData[11];
      // The frame gets MATCH_PARENT width (-1) and half the access$100 value as height by integer
      // division, so 1201 gives 600.
      String frameName = decryptString(frameNameLength, frameNameSeed, frameNameOffset);
      ((FrameLayout)this.findViewById(WelteniaParameterLoader.getResourceIdForType(frameName,
            decryptString(encryptedData[129], encryptedData[130], 137),
            WelteniaAgreementDialog.access$000(this.this$0))))
            .setLayoutParams(new LinearLayout.LayoutParams(-1, WelteniaAgreementDialog.access$100(this.this$0) / 2));
      byte progressNameLength = (byte)(encryptedData[28] - 1);
      step = flowCounter;
      step = ((step | 39) << 1) - (step ^ 39);
      flowState = step % 128;
      if(step % 2 == 0) {
      }

      byte progressNameSeed = encryptedData[129];
      this.mProgress = (ProgressBar)this.findViewById(WelteniaParameterLoader.getResourceIdForType(
            decryptString(progressNameLength, progressNameSeed, (short)(progressNameSeed | 0x1d)),
            decryptString(encryptedData[129], encryptedData[130], 137),
            WelteniaAgreementDialog.access$000(this.this$0)));
      WelteniaAgreementDialog dialog = this.this$0;
      step = flowCounter;
      step = ((step | 17) << 1) - (step ^ 17);
      flowState = step % 128;
      if(step % 2 == 0) {
      }

      byte webViewNameSeed = encryptedData[129];
      // The WebView is kept on the outer object via access$202 and read back through access$200,
      // so this store must precede the next three lines.
      WelteniaAgreementDialog.access$202(dialog, (WebView)this.findViewById(WelteniaParameterLoader.getResourceIdForType(
            decryptString((byte)33, webViewNameSeed, (short)(webViewNameSeed | 0x8a)),
            decryptString(encryptedData[129], encryptedData[130], 137),
            WelteniaAgreementDialog.access$000(this.this$0))));
      // Mode 2 is WebSettings.LOAD_NO_CACHE, so pages are fetched from the network rather than the
      // cache.
      WelteniaAgreementDialog.access$200(this.this$0).getSettings().setCacheMode(2);
      // LocalClient is built on the outer instance and given mProgress, which was assigned above.
      WelteniaAgreementDialog.access$200(this.this$0).setWebViewClient(this.this$0.new LocalClient(this.mProgress));
      WelteniaAgreementDialog.access$200(this.this$0).loadUrl(WelteniaAgreementDialog.access$300(this.this$0));
      ((Button)this.findViewById(WelteniaParameterLoader.getResourceIdForType(
            decryptString((byte)30, encryptedData[129], (short)encryptedData[3]),
            decryptString(encryptedData[129], encryptedData[130], 137),
            WelteniaAgreementDialog.access$000(this.this$0))))
            .setOnClickListener(new WelteniaAgreementDialog$1$1(this));
      byte secondButtonNameLength = encryptedData[189];
      byte secondButtonNameSeed = encryptedData[129];
      ((Button)this.findViewById(WelteniaParameterLoader.getResourceIdForType(
            decryptString(secondButtonNameLength, secondButtonNameSeed, (short)(secondButtonNameSeed | 0x4d)),
            decryptString(encryptedData[129], encryptedData[130], 137),
            WelteniaAgreementDialog.access$000(this.this$0))))
            .setOnClickListener(new WelteniaAgreementDialog$1$2(this));
   }
}
