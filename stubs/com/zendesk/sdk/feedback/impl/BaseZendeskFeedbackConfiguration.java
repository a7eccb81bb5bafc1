/*
 * Stand-in for Zendesk's com.zendesk.sdk.feedback.impl.BaseZendeskFeedbackConfiguration (the help-
 * desk service is not served as a jar): what the contact screen puts on a new ticket.
 */
package com.zendesk.sdk.feedback.impl;

import java.util.List;

public abstract class BaseZendeskFeedbackConfiguration {
	public abstract String getRequestSubject();

	public abstract List<String> getTags();

	public abstract String getAdditionalInfo();
}
