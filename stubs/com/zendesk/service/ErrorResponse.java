/*
 * Stand-in for Zendesk's com.zendesk.service.ErrorResponse (the help-desk service is not served as
 * a jar): why a call failed.
 */
package com.zendesk.service;

public interface ErrorResponse {
	String getReason();
}
