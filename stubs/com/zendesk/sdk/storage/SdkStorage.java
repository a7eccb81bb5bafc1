/*
 * Stand-in for Zendesk's com.zendesk.sdk.storage.SdkStorage (the help-desk service is not served
 * as a jar): the SDK's storage, in memory.
 */
package com.zendesk.sdk.storage;

public enum SdkStorage {
	INSTANCE;

	private final IdentityStorage identityStorage = new IdentityStorage();

	public IdentityStorage identity() {
		return identityStorage;
	}
}
