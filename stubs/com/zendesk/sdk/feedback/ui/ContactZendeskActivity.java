/*
 * Stand-in for Zendesk's com.zendesk.sdk.feedback.ui.ContactZendeskActivity (the help-desk service
 * is not served as a jar): the contact screen, a plain activity.
 */
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;

public class ContactZendeskActivity extends Activity {
}
