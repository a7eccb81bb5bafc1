/*
 * Stand-in for Zendesk's com.zendesk.sdk.model.network.Identity (the help-desk service is not
 * served as a jar): who the tickets come from.
 */
package com.zendesk.sdk.model.network;

public interface Identity {
}
