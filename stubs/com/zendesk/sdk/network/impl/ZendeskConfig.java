/*
 * Stand-in for Zendesk's com.zendesk.sdk.network.impl.ZendeskConfig (the help-desk service is not
 * served as a jar): holds in memory what the app configures. init succeeds when the app id, client
 * id and an https server URL are given.
 */
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.feedback.impl.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.model.CustomField;
import com.zendesk.sdk.model.network.Identity;
import com.zendesk.sdk.storage.SdkStorage;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.List;

public enum ZendeskConfig {
	INSTANCE;

	private boolean initialized;
	private BaseZendeskFeedbackConfiguration contactConfiguration;
	private DefaultSdkOptions sdkOptions;
	private List<CustomField> customFields;

	public void init(Context context, final String appId, String oAuthId, String url, ZendeskCallback<String> callback) {
		if (appId == null || appId.isEmpty() || oAuthId == null || oAuthId.isEmpty() || url == null || !url.startsWith("https://")) {
			callback.onError(new ErrorResponse() {
				@Override
				public String getReason() {
					return "app id, client id and https server URL are needed";
				}
			});
			return;
		}
		initialized = true;
		callback.onSuccess(appId);
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setContactConfiguration(BaseZendeskFeedbackConfiguration configuration) {
		contactConfiguration = configuration;
	}

	public BaseZendeskFeedbackConfiguration getContactConfiguration() {
		return contactConfiguration;
	}

	public void setSdkOptions(DefaultSdkOptions options) {
		sdkOptions = options;
	}

	public DefaultSdkOptions getSdkOptions() {
		return sdkOptions;
	}

	public void setCustomFields(List<CustomField> fields) {
		customFields = fields;
	}

	public List<CustomField> getCustomFields() {
		return customFields;
	}

	/** The identity is kept in the SDK's storage. */
	public void setIdentity(Identity identity) {
		SdkStorage.INSTANCE.identity().storeIdentity(identity);
	}
}
