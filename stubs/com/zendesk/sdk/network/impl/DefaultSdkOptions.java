/*
 * Stand-in for Zendesk's com.zendesk.sdk.network.impl.DefaultSdkOptions (the help-desk service is
 * not served as a jar): the SDK's options, overridden by the app.
 */
package com.zendesk.sdk.network.impl;

public class DefaultSdkOptions {
	public boolean overrideResourceLoadingInWebview() {
		return false;
	}
}
