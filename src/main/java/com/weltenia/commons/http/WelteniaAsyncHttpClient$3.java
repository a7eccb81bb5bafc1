/*
 * Redirect handler whose decision depends only on a flag captured at construction, never on the
 * response or context.
 */
package com.weltenia.commons.http;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

class WelteniaAsyncHttpClient$3 extends DefaultRedirectHandler {
    final WelteniaAsyncHttpClient this$0;
    final boolean val$enableRedirects;

    WelteniaAsyncHttpClient$3(WelteniaAsyncHttpClient welteniaAsyncHttpClient, boolean z) {
        this.this$0 = welteniaAsyncHttpClient;
        this.val$enableRedirects = z;
    }

    @Override
    public boolean isRedirectRequested(HttpResponse httpResponse, HttpContext httpContext) {
        // True requests a redirect for every response, whatever its status.
        return this.val$enableRedirects;
    }
}
