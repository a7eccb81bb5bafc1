package com.weltenia.commons.http;

import android.content.Context;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class WelteniaSyncHttpClient extends WelteniaAsyncHttpClient {

   /**
    * Class constructor, initializes sync client with http port 80 and https port 443
    */
   public WelteniaSyncHttpClient() {
      super(false, 80, 443);
   }

   /**
    * Class constructor, initializes sync client with the given http port and https port 443
    *
    * @param port http port to be used
    */
   public WelteniaSyncHttpClient(int port) {
      super(false, port, 443);
   }

   /**
    * Class constructor, initializes sync client with the given ports
    *
    * @param httpPort  http port to be used
    * @param httpsPort https port to be used
    */
   public WelteniaSyncHttpClient(int httpPort, int httpsPort) {
      super(false, httpPort, httpsPort);
   }

   public WelteniaSyncHttpClient(SchemeRegistry schemeRegistry) {
      super(schemeRegistry);
   }

   /**
    * Class constructor, initializes sync client with the given arguments
    *
    * @param fixNoHttpResponseException flag passed on to the parent client
    * @param httpPort                   http port to be used
    * @param httpsPort                  https port to be used
    */
   public WelteniaSyncHttpClient(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
      super(fixNoHttpResponseException, httpPort, httpsPort);
   }

   @Override
   protected WelteniaRequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String headerValue, WelteniaResponseHandlerInterface responseHandler, Context context) {
      if (headerValue != null) {
         // The header name is rebuilt from keyBytes on every call and interned into one shared
         // instance; no header is added when headerValue is null.
         uriRequest.addHeader(decodeString(0, 0, (short) 0).intern(), headerValue);
      }
      // Set before the request is built and run, because run() completes the whole exchange within
      // this call.
      responseHandler.setUseSynchronousMode(true);
      WelteniaAsyncHttpRequest request = new WelteniaAsyncHttpRequest(client, httpContext, uriRequest, responseHandler);
      // run() is called on the current thread instead of being queued, so the request finishes and
      // the handler is done before sendRequest returns; the caller blocks meanwhile.
      request.run();

      // The handle wraps no request; nothing is pending by the time it is returned.
      return new WelteniaRequestHandle(null);
   }

   private static byte[] keyBytes = { 0x02,(byte) 0x37,0x40,(byte) 0xEE,0x39,
           0x0C,0x13,(byte) 0xFE,0x16,0x13,(byte) 0xC6,0x34,0x32,0x04,
           0x02 };

   private static int keySeed = 0x6A;

   private static int cursorIndex = 0x000;

   private static int cursorState = 0x001;

   /**
    * Decodes an obfuscated string constant from keyBytes; each output byte is the
    * previous one plus the next data byte minus 13.
    */
   private static String decodeString(final int lengthShift, final int indexShift, final short valueShift) {
      byte[] data = keyBytes;

      int index = indexShift * 4 + 4;

      int value = 67 - valueShift * 2;

      // With zero shifts, decoding starts at index 4 with value 67 and yields 12 bytes. A
      // lengthShift of 3 or more gives a length of zero or less, which fails.
      int length = 12 - lengthShift * 4;

      byte[] decoded = new byte[length];

      int position = 0;

      if (data == null) {
         // without data the start index serves as the first delta
         value = value + index - 13;
         index++;
      }

      while (true) {
         decoded[position] = (byte) value;

         if (position == length - 1) {
            // The hibyte constructor sets each char's high byte to 0, so every char is in 0..255.
            return new String(decoded, 0);
         }

         position++;

         // With index 4 and length 12 the last read is keyBytes[14], the final element, so larger
         // lengths or indexes would overrun the array.
         value = value + data[index] - 13;

         index++;
      }
   }
}
