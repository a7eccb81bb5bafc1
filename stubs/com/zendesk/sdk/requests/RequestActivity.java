/*
 * Stand-in for Zendesk's com.zendesk.sdk.requests.RequestActivity (the help-desk service is not
 * served as a jar): the ticket-list screen, a plain activity.
 */
package com.zendesk.sdk.requests;

import android.app.Activity;

public class RequestActivity extends Activity {
}
