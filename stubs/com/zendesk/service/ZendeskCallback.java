/*
 * Stand-in for Zendesk's com.zendesk.service.ZendeskCallback (the help-desk service is not served
 * as a jar): the answer to a call.
 */
package com.zendesk.service;

public abstract class ZendeskCallback<T> {
	public abstract void onSuccess(T result);

	public abstract void onError(ErrorResponse error);
}
