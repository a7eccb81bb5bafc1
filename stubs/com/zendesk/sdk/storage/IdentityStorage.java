/*
 * Stand-in for the identity part of Zendesk's SDK storage (the help-desk service is not served as
 * a jar): the identity last set.
 */
package com.zendesk.sdk.storage;

import com.zendesk.sdk.model.network.AnonymousIdentity;
import com.zendesk.sdk.model.network.Identity;

public class IdentityStorage {
	private Identity identity;

	public Identity getIdentity() {
		return identity;
	}

	/** The stored identity when it is an anonymous one, else null. */
	public AnonymousIdentity anonymiseIdentity() {
		return identity instanceof AnonymousIdentity ? (AnonymousIdentity) identity : null;
	}

	public void storeIdentity(Identity identity) {
		this.identity = identity;
	}
}
