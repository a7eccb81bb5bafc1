/*
 * Stand-in for Zendesk's com.zendesk.sdk.model.CustomField (the help-desk service is not served as
 * a jar): a ticket field's id and value.
 */
package com.zendesk.sdk.model;

public class CustomField {
	private final Long id;
	private final String value;

	public CustomField(Long id, String value) {
		this.id = id;
		this.value = value;
	}

	public Long getId() {
		return id;
	}

	public String getValue() {
		return value;
	}
}
