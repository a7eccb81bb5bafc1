/*
 * Stand-in for Zendesk's com.zendesk.sdk.support.SupportActivity (the help-desk service is not
 * served as a jar): the help-center screen, a plain activity.
 */
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Intent;

public class SupportActivity extends Activity {
	public static class Builder {
		public void show(Activity activity) {
			activity.startActivity(new Intent(activity, SupportActivity.class));
		}
	}
}
